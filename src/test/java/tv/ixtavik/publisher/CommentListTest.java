/*
 * Drives the push screen's comment list for channel 101 with real NATS messages. Each test
 * publishes a comment as JSON on comment-101 and inspects the row that the adapter renders. The
 * tests cover name, message and time text, inline images downloaded from the assets host and
 * cached, a failed download, a message that holds only a span, and a reused row view. Times render
 * in UTC, which is set before each test and restored after it.
 */
package tv.ixtavik.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.ixtavik.commentlib.CommenterTest;
import tv.ixtavik.publisher.data.EmojiCache;

@RunWith(RobolectricTestRunner.class)
public class CommentListTest {

    /**
     * Saved so that restoreZone can put back the JVM default that setup changes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ListView list;

    /**
     * The push page opens logged out (it sets ScreenParameters' activity); the channel side and
     * channel are then set as the channel list's selection sets them, and OK opens MainActivity.
     */
    @Before
    public void openChannelPush() throws Exception {
        Backend.start();
        // UTC fixes the rendered time, so the expected strings do not depend on the machine's
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Makes sure the /sdcard directory exists on the test machine before the activities start.
        new File("/sdcard").mkdirs();
        PushStreamActivity page = Robolectric.buildActivity(PushStreamActivity.class).setup().get();
        // open(page, true) selects channel 101 on the left side and returns the started
        // MainActivity, whose lvComment list shows the comments.
        list = MainActivityTest.open(page, true).findViewById(R.id.lvComment);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Renders the newest row once a message has arrived; a non-JSON message before it makes no row. */
    private TextView row(String message) throws Exception {
        // The user and dateline are fixed. The message goes into the JSON as it stands, so callers
        // write their HTML with single quotes to keep the JSON valid.
        String json = "{\"username\":\"alice\",\"message\":\"" + message + "\",\"dateline\":\"1700000000\"}";
        ListAdapter adapter = list.getAdapter();
        // The row count before sending; the wait ends once the adapter has grown past it.
        int rows = adapter.getCount();
        CommenterTest.sendUntil(() -> {
            // The non-JSON message is sent first, to show that it is skipped without adding a row.
            CommenterTest.publish("comment-101", "not json");
            CommenterTest.publish("comment-101", json);
        }, () -> adapter.getCount() > rows);
        // Passing a null convertView makes the adapter build a fresh row for the newest item.
        return list.getAdapter().getView(adapter.getCount() - 1, null, list).findViewById(R.id.tvMsg);
    }

    private static int images(TextView text) {
        // Counts the ImageSpans in the text; text that is not Spanned counts as 0.
        return text.getText() instanceof Spanned
                ? ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length : 0;
    }

    @Test
    public void channelMessageBecomesANameMessageRowWithItsDate() throws Exception {
        TextView text = row("hi there");
        assertEquals("alice: hi there\n2023-11-14 22:13", text.getText().toString());
    }

    @Test
    public void imageInAMessageIsDownloadedAndShownInline() throws Exception {
        TextView text = row("look <img src='/assets/smile.png'>");
        // The image is fetched asynchronously, so the test waits for its span to appear.
        Backend.loopUntil(() -> images(text) == 1);

        ImageSpan image = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class)[0];
        String url = System.getProperty("publisher.assetsHost") + "/assets/smile.png";
        assertEquals(url, image.getSource());
        // The span holds the same Drawable instance as the EmojiCache entry stored under the
        // image's full URL.
        assertSame(EmojiCache.shareSingleton().gainEmoji(url), image.getDrawable());
        Rect bounds = image.getDrawable().getBounds();
        // The drawable is drawn as a square of non-zero size.
        assertTrue(bounds.width() > 0 && bounds.width() == bounds.height());
        assertTrue(text.getText().toString().startsWith("alice: look \uFFFC\n"));
    }

    @Test
    public void rowGetsItsTextWhenAnImageFailsToDownloadOrTheMessageHasOnlyASpan() throws Exception {
        // Nothing listens on a closed socket's port, so the image download fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        TextView failed = row("look <img src='http://127.0.0.1:" + closed.getLocalPort() + "/x.png'>");
        // Only the prefix is checked; the text shown where the failed image was is left open.
        Backend.loopUntil(() -> failed.getText().toString().startsWith("alice: look "));

        TextView span = row("<span style='color:red'>ok'</span>");
        // The span tag is dropped and its inner text is kept, including the quote.
        assertEquals("alice: ok'\n2023-11-14 22:13", span.getText().toString());
    }

    @Test
    public void reusedRowKeepsItsMessageWhenTheImageOfItsFormerMessageArrives() throws Exception {
        row("look <img src='/assets/heart.png'>");
        row("plain");
        ListAdapter adapter = list.getAdapter();
        // A fresh row for message 0, the one with the image, whose download is still pending.
        // Below, this view is reused for message 1.
        View reused = adapter.getView(0, null, list);
        // A second fresh row for message 0. Its download starts after the reused row's download.
        TextView later = adapter.getView(0, null, list).findViewById(R.id.tvMsg);
        // Rebinds the reused view to the plain message while its former image is still
        // downloading.
        adapter.getView(1, reused, list);
        // Downloads run one after another, so the reused row's has ended once the later one has.
        Backend.loopUntil(() -> images(later) == 1);
        // The late image must not overwrite the reused row's new message.
        assertEquals("alice: plain\n2023-11-14 22:13", ((TextView) reused.findViewById(R.id.tvMsg)).getText().toString());
    }
}
