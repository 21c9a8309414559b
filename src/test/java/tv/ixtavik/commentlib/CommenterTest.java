/*
 * Robolectric tests of the comment library against the NATS server that Backend starts. A
 * Commenter joins the comment-<channel> subject and receives publishes until it unsubscribes. A
 * comment it sends reaches the HTTP comment endpoint and comes back to subscribers on that
 * subject. SendComment reports an unreachable server's error on the main thread. The helpers
 * sendUntil and publish are shared with other test classes that need to deliver NATS messages, and
 * every message received is recorded as "subject message".
 */
package tv.ixtavik.commentlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.nats.client.Connection;
import io.nats.client.Nats;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.ixtavik.publisher.Backend;

@RunWith(RobolectricTestRunner.class)
public class CommenterTest {

    /**
     * A thread-safe list, because the subscription callback may run on a thread other than the
     * test's.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    /**
     * A subscription reaches the server a little after startSubscribe returns, and NATS keeps
     * nothing for late subscribers, so the message is sent again until it arrives.
     */
    public static void sendUntil(Runnable send, BooleanSupplier arrived) throws InterruptedException {
        // Up to 20 sends with a 500 ms wait after each, about 10 s in all. The loop stops as soon
        // as arrived holds.
        for (int attempt = 0; attempt < 20 && !arrived.getAsBoolean(); attempt++) {
            send.run();
            long until = System.currentTimeMillis() + 500;
            while (!arrived.getAsBoolean() && System.currentTimeMillis() < until) {
                // Runs the tasks queued on the main looper, so that callbacks posted there are
                // delivered while the test waits.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        assertTrue("message did not arrive", arrived.getAsBoolean());
    }

    /** Publishes on the chat server from a connection of the test's own. */
    public static void publish(String subject, String payload) {
        // Uses a connection of its own, closed by try-with-resources, so the message is sent
        // independently of the Commenter under test.
        try (Connection nc = Nats.connect("nats://127.0.0.1:" + Backend.natsPort)) {
            nc.publish(subject, payload.getBytes(StandardCharsets.UTF_8));
            // Waits up to 2000 ms for the server to acknowledge, so the message has reached the
            // server before the connection closes.
            nc.flush(2000);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Commenter connected(int channel) throws Exception {
        Commenter commenter = new Commenter(channel, "tester", "");
        // A sentinel value, so the wait can tell a callback that has not run yet apart from a
        // null, which means success.
        String[] result = {"not called"};
        commenter.connectToChannel(error -> result[0] = error);
        Backend.loopUntil(() -> !"not called".equals(result[0]));
        assertEquals(null, result[0]);
        assertTrue(commenter.isConnected());
        // startSubscribe returns null on success. Its callback stores each message as "subject
        // message" in received.
        assertEquals(null, commenter.startSubscribe((msg, subject) -> received.add(subject + " " + msg)));
        return commenter;
    }

    @Test
    public void joinsTheChannelSubjectAndReceivesUntilUnsubscribed() throws Exception {
        Commenter idle = new Commenter(7, "tester", "");
        assertFalse(idle.isConnected());
        // When not connected, startSubscribe returns an error message instead of throwing.
        assertNotNull("subscribing unconnected reports an error", idle.startSubscribe((m, s) -> { }));

        Commenter commenter = connected(7);
        sendUntil(() -> publish("comment-7", "{\"a\":1}"), () -> !received.isEmpty());
        assertEquals("comment-7 {\"a\":1}", received.get(0));

        // After unsubscribing, a publish must not arrive within 300 ms, while the connection
        // itself stays open.
        commenter.unsubscribe();
        received.clear();
        publish("comment-7", "{\"a\":2}");
        Thread.sleep(300);
        assertTrue(received.isEmpty());
        assertTrue(commenter.isConnected());
    }

    @Test
    public void publishedCommentGoesThroughTheCommentEndpointToSubscribers() throws Exception {
        Commenter commenter = connected(8);
        List<String> answers = new CopyOnWriteArrayList<>();
        // Resent until both the subscriber has the broadcast comment and the endpoint's HTTP
        // answer has come back. The non-ASCII text must arrive unchanged.
        sendUntil(() -> commenter.pubilsh("hello 你好", answers::add),
                () -> !received.isEmpty() && !answers.isEmpty());

        assertEquals("{\"status\":\"y\"}", answers.get(0).trim());
        assertTrue(received.get(0).startsWith("comment-8 "));
        JSONObject comment = new JSONObject(received.get(0).substring("comment-8 ".length()));
        assertEquals("tester", comment.getString("username"));
        assertEquals("hello 你好", comment.getString("message"));
        // dateline is a string of ten digits, such as 1700000000 in whole seconds.
        assertTrue(comment.getString("dateline").matches("\\d{10}"));
    }

    @Test
    public void sendCommentHandsAnUnreachableServersErrorBackOnTheCallingThread() throws Exception {
        int port;
        // Opening and then closing a socket on port 0 leaves a port with nothing listening, so the
        // connection attempt is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> answers = new CopyOnWriteArrayList<>();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        SendComment.sendCommentRequest("http://127.0.0.1:" + port + "/activity/8/setcomment", "hi", "tester", "", "",
                result -> { answers.add(result); threads.add(Thread.currentThread()); });
        Backend.loopUntil(() -> !answers.isEmpty());

        // The callback receives the exception's text, which begins with the ConnectException class
        // name.
        assertTrue(answers.get(0), answers.get(0).startsWith("java.net.ConnectException"));
        // The result arrives on the main looper's thread, the same thread that called
        // sendCommentRequest.
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
    }
}
