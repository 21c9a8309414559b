package tv.ixtavik.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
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

    private final TimeZone zone = TimeZone.getDefault();
    private ListView list;

    /**
     * The push page opens logged out (it sets ScreenParameters' activity); the channel side and
     * channel are then set as the channel list's selection sets them, and OK opens MainActivity.
     */
    @Before
    public void openChannelPush() throws Exception {
        Backend.start();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        new File("/sdcard").mkdirs();
        PushStreamActivity page = Robolectric.buildActivity(PushStreamActivity.class).setup().get();
        list = MainActivityTest.open(page, true).findViewById(R.id.lvComment);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Renders the first row once a message has arrived; a non-JSON message before it makes no row. */
    private TextView row(String message) throws Exception {
        String json = "{\"username\":\"alice\",\"message\":\"" + message + "\",\"dateline\":\"1700000000\"}";
        ListAdapter adapter = list.getAdapter();
        CommenterTest.sendUntil(() -> {
            CommenterTest.publish("comment-101", "not json");
            CommenterTest.publish("comment-101", json);
        }, () -> adapter.getCount() > 0);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.tvMsg);
    }

    @Test
    public void channelMessageBecomesANameMessageRowWithItsDate() throws Exception {
        TextView text = row("hi there");
        assertEquals("alice: hi there\n2023-11-14 22:13", text.getText().toString());
    }

    @Test
    public void imageInAMessageIsDownloadedAndShownInline() throws Exception {
        TextView text = row("look <img src='/assets/smile.png'>");
        Backend.loopUntil(() -> text.getText() instanceof Spanned
                && ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length == 1);

        ImageSpan image = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class)[0];
        String url = System.getProperty("publisher.assetsHost") + "/assets/smile.png";
        assertEquals(url, image.getSource());
        assertSame(EmojiCache.shareSingleton().gainEmoji(url), image.getDrawable());
        Rect bounds = image.getDrawable().getBounds();
        assertTrue(bounds.width() > 0 && bounds.width() == bounds.height());
        assertTrue(text.getText().toString().startsWith("alice: look \uFFFC\n"));
    }
}
