/*
 * Tests MainActivity, the push screen opened from the logged-out PushStreamActivity settings page.
 * The tests read and set the public fields of the pusher held in mLivePusher: previewing, pushing,
 * pushUrl, flash, cameraType, mute, beautyOn, config and its listeners. They cover starting and
 * stopping a push and losing the network, flash that depends on the camera, beauty and mute,
 * comments only for channel pushes, the control bar that slides on a tap, the back button and back
 * key dialogs, reconnect and error callbacks, and how the settings page's frame rate, resolution,
 * bit rate and orientation reach the push config. Toast text is read from the TextView that
 * customToast puts into its own view.
 */
package tv.ixtavik.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alivc.live.pusher.AlivcFpsEnum;
import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum;
import com.alivc.live.pusher.AlivcLivePushConfig;
import com.alivc.live.pusher.AlivcLivePushError;
import com.alivc.live.pusher.AlivcLivePusher;
import com.alivc.live.pusher.AlivcPreviewOrientationEnum;
import com.alivc.live.pusher.AlivcResolutionEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.ixtavik.publisher.customviews.SegmentView;
import tv.ixtavik.publisher.settings.ScreamConfiguration;
import tv.ixtavik.publisher.tools.Tools;

/**
 * The NullTextToast shadow replaces Toast.makeText for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.NullTextToast.class)
public class MainActivityTest {

    /**
     * customToast calls Toast.makeText with null text and then sets its own view, which Android
     * accepts; Robolectric's ShadowToast.makeText calls text.toString() and throws.
     */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Builds a plain Toast and never reads the text, so a null text passes. customToast
            // sets the view afterwards.
            Toast toast = new Toast(context);
            toast.setDuration(duration);
            return toast;
        }
    }

    /**
     * A fresh, logged-out settings page for each test; several tests open more than one
     * MainActivity from it.
     */
    private PushStreamActivity page;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        page = Robolectric.buildActivity(PushStreamActivity.class).setup().get();
    }

    /** OK on the logged-out settings page opens the push screen: typed address, or channel 101 on the channel side. */
    static MainActivity open(PushStreamActivity page, boolean channel) {
        ((EditText) page.findViewById(R.id.textView3)).setText("rtmp://127.0.0.1/live/test");
        // On the channel side, OK uses the channel map's address and not the typed one.
        if (channel) {
            Map<String, Object> map = new HashMap<>();
            // The entries mirror a channel from the channel list; the id is stored as the Double
            // 101.0.
            map.put("id", 101.0);
            map.put("name", "Channel 101");
            map.put("rtmp_publish_addr", "rtmp://127.0.0.1/live/101");
            ScreamConfiguration.shareScreamConfiguration().setSegmentSide(SegmentView.SideEnum.LeftSide);
            ScreamConfiguration.shareScreamConfiguration().setCurrentChannelMap(map);
        }
        page.findViewById(R.id.pushscream_surebutton).performClick();
        // Builds MainActivity from the Intent that OK started, so it receives whatever the
        // settings page put into that Intent.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    static AlivcLivePusher pusher(MainActivity main) {
        // Reads the private mLivePusher field by reflection.
        return ReflectionHelpers.getField(main, "mLivePusher");
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle() runs the main-looper work that the click posted, such as toasts and dialogs,
        // before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of MainActivity.customToast's latest toast. */
    static String toast() {
        return text(ShadowToast.getLatestToast());
    }

    private static String text(Toast toast) {
        // customToast's view is a ViewGroup whose first child is the TextView that holds the
        // message.
        return ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    private static String dialogMessage() {
        // The standard android.R.id.message TextView of the latest AlertDialog.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Where the view's slide animation leaves it on the y axis. */
    private static float slidTo(View view) {
        // Evaluates the animation at its end: it is initialized with zero sizes, started at time 0
        // and sampled at 10000 ms, well past its start. The y translation of the resulting matrix
        // is where the view is left.
        Animation animation = view.getAnimation();
        animation.initialize(0, 0, 0, 0);
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation(10000, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    private static void tap(MainActivity main) {
        // The camera surface's first child receives the touch events.
        View surface = ((ViewGroup) main.findViewById(R.id.camera_surface)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void startPushesToTheTypedAddressAndStops() {
        MainActivity main = open(page, false);
        // A typed-address push uses the settings page's default landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        AlivcLivePusher pusher = pusher(main);

        // The first click starts both the preview and the push to the typed address; the second
        // click stops the push.
        click(main, R.id.btn_start_capture);
        assertTrue(pusher.previewing && pusher.pushing);
        assertEquals("rtmp://127.0.0.1/live/test", pusher.pushUrl);
        assertEquals("推流成功!", toast());
        click(main, R.id.btn_start_capture);
        assertFalse(pusher.pushing);
        assertEquals("结束推流!", toast());

        // A null active network means disconnected, so start refuses with a toast and nothing is
        // pushed.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(main, R.id.btn_start_capture);
        assertEquals("网络断开", toast());
        assertFalse(pusher.pushing);
    }

    @Test
    public void flashOnlyOnTheBackCameraBeautyAndMute() {
        MainActivity main = open(page, false);
        AlivcLivePusher pusher = pusher(main);

        // The front camera is the starting one, so flash is refused and stays off.
        click(main, R.id.btn_flash);
        assertEquals("闪光灯只在后置摄像头情况下有效", toast());
        assertFalse(pusher.flash);
        click(main, R.id.btn_switch_camera);
        assertEquals(AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK, pusher.cameraType);
        click(main, R.id.btn_flash);
        assertEquals("闪光灯开启", toast());
        assertTrue(pusher.flash);
        // Switching back to the front camera turns the flash off.
        click(main, R.id.btn_switch_camera);
        assertEquals(AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT, pusher.cameraType);
        assertFalse(pusher.flash);

        // Beauty starts on, so the first click turns it off; mute starts off, so the first click
        // turns it on.
        click(main, R.id.btn_beauty);
        assertEquals("美颜关闭", toast());
        assertFalse(pusher.beautyOn);
        click(main, R.id.btn_beauty);
        assertTrue(pusher.beautyOn);
        click(main, R.id.btn_sound);
        assertEquals("静音开启", toast());
        assertTrue(pusher.mute);
        click(main, R.id.btn_sound);
        assertFalse(pusher.mute);
    }

    @Test
    public void commentsShowOnlyForChannelPushesInPortrait() {
        MainActivity typed = open(page, false);
        // A typed-address push has no channel, so the comment list stays hidden.
        click(typed, R.id.btn_show_comment);
        assertEquals("只有频道推流才能显示评论", toast());
        assertEquals(View.INVISIBLE, typed.findViewById(R.id.lvComment).getVisibility());

        // Portrait is chosen on the settings page before the channel push opens, and MainActivity
        // then requests portrait.
        page.findViewById(R.id.pushscream_orientation_portrait).performClick();
        MainActivity main = open(page, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // Start pushes to the channel's own address, not the typed one.
        click(main, R.id.btn_start_capture);
        assertEquals("rtmp://127.0.0.1/live/101", pusher(main).pushUrl);
        click(main, R.id.btn_show_comment);
        assertEquals("评论显示", toast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lvComment).getVisibility());
        // A second click hides the list again.
        click(main, R.id.btn_show_comment);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lvComment).getVisibility());
    }

    @Test
    public void tapSlidesTheControlBarExceptWhileEditingWatermarks() {
        MainActivity main = open(page, false);
        View bar = main.findViewById(R.id.main_rootconstraintlayout);
        View back = main.findViewById(R.id.button);
        // The slide distance is 60 dp converted to pixels by Tools.Dp2Px.
        float length = Tools.Dp2Px(main, 60f);
        // The bar starts hidden, shifted up by one length.
        assertEquals(-length, slidTo(bar), 0.01);
        // A tap slides both the bar and the back button to 0; a second tap hides them again.
        tap(main);
        assertEquals(0, slidTo(bar), 0.01);
        assertEquals(0, slidTo(back), 0.01);
        tap(main);
        assertEquals(-length, slidTo(back), 0.01);

        // With the watermark editor open, a tap leaves the bar's current animation object as it
        // is.
        click(main, R.id.btn_pictures);
        Animation editing = bar.getAnimation();
        tap(main);
        assertSame(editing, bar.getAnimation());

        page.findViewById(R.id.pushscream_orientation_portrait).performClick();
        MainActivity portrait = open(page, false);
        // In portrait the back button hides downward, at +length, and a tap brings it to 0.
        assertEquals(length, slidTo(portrait.findViewById(R.id.button)), 0.01);
        tap(portrait);
        assertEquals(0, slidTo(portrait.findViewById(R.id.button)), 0.01);
    }

    @Test
    public void backButtonLeavesAtOnceButAsksWhilePushing() {
        // When not pushing, the back button finishes the screen at once.
        MainActivity idle = open(page, false);
        click(idle, R.id.button);
        assertTrue(idle.isFinishing());

        MainActivity main = open(page, false);
        AlivcLivePusher pusher = pusher(main);
        click(main, R.id.btn_start_capture);
        click(main, R.id.button);
        assertEquals("是否停止直播返回设置页?", dialogMessage());
        // Here the positive button is the cancel one: pushing goes on and the screen stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertTrue(pusher.pushing);

        click(main, R.id.button);
        // The negative button confirms: previewing and pushing stop and the screen finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertFalse(pusher.pushing || pusher.previewing);
    }

    @Test
    public void backKeyAsksInAStyledDialogThenClosesEveryScreen() {
        MainActivity main = open(page, false);
        // onKeyDown is called directly with a back key-down event.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定退出吗？", dialogMessage());
        // The positive button is labelled 否 and keeps the screen; the negative button confirms the
        // exit.
        Button no = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button yes = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("否", no.getText().toString());
        assertEquals(Color.BLACK, no.getCurrentTextColor());
        // The confirm button's text takes the R.color.backsure color, while the message and the
        // other button are black.
        assertEquals(main.getResources().getColor(R.color.backsure), yes.getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) dialog.findViewById(android.R.id.message)).getCurrentTextColor());

        // Confirming finishes the push screen and also the settings page it was opened from.
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(page.isFinishing());
    }

    @Test
    public void reconnectCallbacksShowOnScreenAndSetWhatStartDoes() {
        MainActivity main = open(page, false);
        AlivcLivePusher pusher = pusher(main);
        click(main, R.id.btn_start_capture);

        // The listener callbacks are called by hand, as the SDK would call them.
        pusher.networkListener.onReconnectStart(pusher);
        assertEquals("尝试网络重连", toast());
        // After a failed reconnect pushing is off, so the next start begins a push rather than
        // stopping one.
        pusher.networkListener.onReconnectFail(pusher);
        assertEquals("网络连接错误", dialogMessage());
        click(main, R.id.btn_start_capture);
        assertEquals("推流成功!", toast());
        click(main, R.id.btn_start_capture);
        assertEquals("结束推流!", toast());

        pusher.pushing = true; // the SDK got the stream back by itself
        // After a successful reconnect pushing is on, so the next start stops it.
        pusher.networkListener.onReconnectSucceed(pusher);
        assertEquals("重连成功，开始推流!", toast());
        click(main, R.id.btn_start_capture);
        assertEquals("结束推流!", toast());
        assertFalse(pusher.pushing);
    }

    @Test
    public void pusherErrorsCloseThePushScreen() {
        MainActivity main = open(page, false);
        AlivcLivePusher pusher = pusher(main);
        // An SDK error shows a toast about the address and finishes the screen.
        pusher.errorListener.onSDKError(pusher, new AlivcLivePushError(1, "bad address"));
        assertEquals("推流失败,推流地址可能不正确!", toast());
        assertTrue(main.isFinishing());

        MainActivity other = open(page, false);
        AlivcLivePusher otherPusher = pusher(other);
        click(other, R.id.btn_start_capture);
        otherPusher.errorListener.onSystemError(otherPusher, new AlivcLivePushError(2, "camera"));
        // The system-error toast is second to last, because stopping the push shows its own toast
        // after it.
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        assertEquals("系统错误", text(toasts.get(toasts.size() - 2)));
        assertEquals("结束推流!", toast());
        assertTrue(other.isFinishing());
        // The system error stops both preview and push before the screen finishes.
        assertFalse(otherPusher.pushing || otherPusher.previewing);
    }

    @Test
    public void pushConfigTakesFrameRateResolutionBitRateAndOrientationFromTheSettings() {
        // Five presses of button3 bring the frame rate down to 8, the first value below. Each
        // press of button2 then steps up one value, through 30.
        for (int i = 0; i < 5; i++) {
            page.findViewById(R.id.button3).performClick();
        }
        for (int rate : new int[] {8, 10, 12, 15, 20, 25, 30}) {
            AlivcLivePushConfig config = pusher(open(page, false)).config;
            assertEquals(AlivcFpsEnum.valueOf("FPS_" + rate), config.fps);
            // A landscape push uses the home-right preview orientation.
            assertEquals(AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_RIGHT, config.previewOrientation);
            page.findViewById(R.id.button2).performClick();
        }

        // Each row holds a resolution's radio button, the expected enum and the bit rate. Target
        // and initial take that rate and the minimum takes half of it, so 1500 gives 750.
        Object[][] resolutions = {
            {R.id.pushscream_resolution480, AlivcResolutionEnum.RESOLUTION_480P, 500},
            {R.id.pushscream_resolution720, AlivcResolutionEnum.RESOLUTION_720P, 1500},
            {R.id.pushscream_resolution540, AlivcResolutionEnum.RESOLUTION_540P, 1000},
        };
        for (Object[] resolution : resolutions) {
            page.findViewById((Integer) resolution[0]).performClick();
            AlivcLivePushConfig config = pusher(open(page, false)).config;
            assertEquals(resolution[1], config.resolution);
            assertEquals(resolution[2], config.targetVideoBitrate);
            assertEquals(resolution[2], config.initialVideoBitrate);
            assertEquals((Integer) resolution[2] / 2, config.minVideoBitrate);
        }

        ((SeekBar) page.findViewById(R.id.pushscream_seekbar)).setProgress(301);
        page.findViewById(R.id.pushscream_orientation_portrait).performClick();
        // With the seek bar at 301 the target is 801 and the minimum 401, which is progress + 500
        // and progress + 100. These replace the defaults of the last resolution chosen, and
        // portrait gives the portrait preview orientation.
        AlivcLivePushConfig config = pusher(open(page, false)).config;
        assertEquals(801, config.targetVideoBitrate);
        assertEquals(401, config.minVideoBitrate);
        assertEquals(AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT, config.previewOrientation);
    }
}
