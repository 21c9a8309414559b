/*
 * Exercises watermark editing on MainActivity in landscape. Pictures picked through a gallery
 * provider are copied and shown as draggable WaterImage views in the main layout. On confirmation,
 * they are handed to a newly built pusher as position fractions. setUp writes a 600x300 PNG,
 * registers the provider under the MediaStore authority and opens MainActivity through
 * MainActivityTest helpers. Touch helpers turn layout coordinates into the view-local events a
 * parent would deliver. Tests cover the copy's size and placement, the three-picture limit, an
 * unreadable file and the drag limits.
 */
package tv.ixtavik.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ixtavik.publisher.MainActivityTest.click;
import static tv.ixtavik.publisher.MainActivityTest.pusher;
import static tv.ixtavik.publisher.MainActivityTest.toast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.alivc.live.pusher.AlivcLivePusher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.ixtavik.publisher.customviews.WaterImage;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = MainActivityTest.NullTextToast.class)
public class WatermarkTest {

    /** The gallery an ACTION_PICK result points into: one row whose DATA is the picture's path. */
    public static class Gallery extends ContentProvider {
        /**
         * The path given back for every query; setting it to null makes the picked picture
         * unreadable.
         */
        static String picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Each row holds a single value, so a query asking for any other number of columns
            // would fail when addRow checks the row length.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {picture});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // The copied picture is written under /sdcard, so the directory has to exist on the host
        // file system.
        new File("/sdcard").mkdirs();
        File picture = File.createTempFile("picture", ".png");
        picture.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 600x300 picture, which the tests expect to be shrunk to 400x200.
            Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.picture = picture.getPath();
        // Registering under MediaStore.AUTHORITY makes the picked image URI resolve to Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        main = MainActivityTest.open(Robolectric.buildActivity(PushStreamActivity.class).setup().get(), false);
    }

    /** Add picture, then the gallery's answer to the pick. */
    private void pick() {
        // The started activity must be a pick request. It is answered with image id 7, which
        // Gallery ignores.
        click(main, R.id.btn_add_pictures);
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<WaterImage> watermarks() {
        List<WaterImage> found = new ArrayList<>();
        ViewGroup layout = main.findViewById(R.id.mainLayout);
        // Only direct WaterImage children of the layout count; their delete and scale buttons are
        // siblings and are skipped.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WaterImage) {
                found.add((WaterImage) layout.getChildAt(i));
            }
        }
        return found;
    }

    /**
     * A finger goes down at (x, y) of the layout and moves by (dx, dy). The events reach the view
     * as its parent hands them on, from a screen where the layout sits below a 25 px status bar.
     */
    private static void drag(View view, int x, int y, int dx, int dy) {
        // Both events share one down time so they form a single gesture, with the move 100 ms
        // after the press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(handedOn(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y + 25, 0)));
        view.dispatchTouchEvent(handedOn(view, MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy + 25, 0)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent handedOn(View view, MotionEvent onScreen) {
        // Subtracting the view's position and the 25 px bar turns screen coordinates into the
        // view's own, as its parent would before dispatching.
        onScreen.offsetLocation(-view.getLeft(), -view.getTop() - 25);
        return onScreen;
    }

    @Test
    public void pickedPictureIsShrunkPlacedAndHandedToTheRebuiltPusher() {
        // Sound is switched first so the test can check that mute carries over to the rebuilt
        // pusher.
        click(main, R.id.btn_sound);
        click(main, R.id.btn_pictures);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_add_pictures).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_start_capture).getVisibility());
        // The pusher in use while editing; confirming must destroy it and build a new one.
        AlivcLivePusher editing = pusher(main);
        assertTrue(editing.config.waterMarks.isEmpty());

        pick();
        WaterImage mark = watermarks().get(0);
        assertTrue(mark.imagePath, mark.imagePath.startsWith("/sdcard/mudu_watermark/"));
        // 600x300 becomes 400x200, keeping the 2:1 ratio.
        Bitmap copy = BitmapFactory.decodeFile(mark.imagePath);
        assertEquals(400, copy.getWidth());
        assertEquals(200, copy.getHeight());
        // The delete and scale buttons sit in the same parent as the picture rather than inside
        // it.
        assertSame(mark.getParent(), mark.deleteBtn.getParent());
        assertSame(mark.getParent(), mark.scaleBtn.getParent());

        // A drag of (100, 50) from the top-left corner moves the mark to left 100, top 50.
        drag(mark, 10, 10, 100, 50);
        assertEquals(100, mark.getLeft());
        assertEquals(50, mark.getTop());
        // Pulling the scale button by (100, 40) grows the mark from 200x100 to 280x140, still 2:1.
        drag(mark.scaleBtn, 300, 150, 100, 40);
        assertEquals(280, mark.getWidth());
        assertEquals(140, mark.getHeight());

        click(main, R.id.btn_sure_pictures);
        assertTrue(editing.destroyed);
        AlivcLivePusher rebuilt = pusher(main);
        assertEquals(1, rebuilt.config.waterMarks.size());
        // Each entry is the path, then left, top and width as fractions of the 470x320 layout:
        // 100/470 is about 0.213, 50/320 is 0.156, 280/470 about 0.596.
        Object[] added = rebuilt.config.waterMarks.get(0);
        assertEquals(mark.imagePath, added[0]);
        assertEquals(100 / 470f, (float) added[1], 1e-6);
        assertEquals(50 / 320f, (float) added[2], 1e-6);
        assertEquals(280 / 470f, (float) added[3], 1e-6);
        assertNull(mark.getParent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_start_capture).getVisibility());

        // Calling the surface callbacks by hand starts the preview on the rebuilt pusher. It must
        // also keep mute and beauty on.
        SurfaceView surface = (SurfaceView) ((ViewGroup) main.findViewById(R.id.camera_surface)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue(rebuilt.previewing && rebuilt.mute && rebuilt.beautyOn);
    }

    @Test
    public void atMostThreeDeleteFreesASlotAndEditingWaitsForPushToStop() {
        click(main, R.id.btn_pictures);
        pick();
        pick();
        pick();
        assertEquals(3, watermarks().size());
        // A fourth add is refused with a toast and starts no pick.
        click(main, R.id.btn_add_pictures);
        assertEquals("水印图片数量不能超过三个", toast());
        assertNull(shadowOf(main).getNextStartedActivity());

        WaterImage first = watermarks().get(0);
        // Delete removes the mark and its scale button, which frees a slot for another pick.
        first.deleteBtn.performClick();
        assertEquals(2, watermarks().size());
        assertNull(first.scaleBtn.getParent());
        pick();
        assertEquals(3, watermarks().size());

        click(main, R.id.btn_sure_pictures);
        assertEquals(3, pusher(main).config.waterMarks.size());
        assertTrue(watermarks().isEmpty());
        // While pushing, opening the editor is refused with a toast, and no marks are restored.
        click(main, R.id.btn_start_capture);
        click(main, R.id.btn_pictures);
        assertEquals("请停止推流之后再进行操作", toast());
        assertTrue(watermarks().isEmpty());
        // The second press stops the push. The editor then puts the three marks back, and the
        // current pusher holds none.
        click(main, R.id.btn_start_capture);
        click(main, R.id.btn_pictures);
        assertEquals(3, watermarks().size());
        assertTrue(pusher(main).config.waterMarks.isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureThatCannotBeReadAddsNoWatermark() {
        click(main, R.id.btn_pictures);
        Gallery.picture = null;
        pick();
        assertTrue(watermarks().isEmpty());
        assertEquals("创建失败!", toast());
    }

    @Test
    public void dragStopsAtTheScreenEdges() {
        click(main, R.id.btn_pictures);
        pick();
        WaterImage mark = watermarks().get(0);
        // A drag far past the edge stops the 200x100 mark at left 270 and top 220, and the delete
        // button stays 30 px left of it.
        drag(mark, 10, 10, 1000, 1000);
        assertEquals(470 - 200, mark.getLeft());
        assertEquals(320 - 100, mark.getTop());
        assertEquals(470 - 200 - 30, mark.deleteBtn.getLeft());
        // The second drag starts at (300, 250), inside the mark at its new place, and is stopped
        // at 0, 0.
        drag(mark, 300, 250, -1000, -1000);
        assertEquals(0, mark.getLeft());
        assertEquals(0, mark.getTop());
    }
}
