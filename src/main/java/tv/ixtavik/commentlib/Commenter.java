/*
 * Connects to a NATS server, listens on a per-activity subject for incoming comments, and sends
 * outgoing comments through SendComment. connectToChannel must succeed before startSubscribe,
 * because the connection field is only set there; until then startSubscribe returns an error
 * string.
 */
package tv.ixtavik.commentlib;

import android.os.Handler;

import io.nats.client.AsyncSubscription;
import io.nats.client.Connection;
import io.nats.client.Message;
import io.nats.client.Nats;

import java.io.IOException;

public class Commenter {

    /**
     * Both endpoints are read from system properties once, when the class loads. sendComment is a
     * format string whose %d receives the activity id.
     */
    private static final String serverUrl = System.getProperty("commentlib.serverUrl", "tcp://chat.example:4222");
    private static final String sendComment = System.getProperty("commentlib.sendComment", "http://api.example/activity/%d/setcomment");

    private String subject;
    private Connection nc;
    private AsyncSubscription subscription;

    private String sendCommentUrl;
    private String user;
    private String userId;
    private String avatarUrl;

    public Commenter(int activityId, String userName, String userVistorId) {
        // For activity 42 the subject is comment-42, and the send URL has 42 in place of %d.
        subject = String.format("comment-%d", activityId);
        sendCommentUrl = String.format(sendComment, activityId);

        user = userName;
        userId = userVistorId;
        avatarUrl = "";
    }

    public void setAvatarUrl(String url) {
        avatarUrl = url;
    }

    public void connectToChannel(final IConnectCallback cb) {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one. The blocking connect runs on a new thread, and its outcome is posted back
        // to the caller's thread: null on success, the exception text on failure.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    nc = Nats.connect(serverUrl);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.handle(null);
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.handle(e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    public String startSubscribe(final IMessageCallback callback) {
        try {
            // Calling again replaces the earlier subscription instead of adding a second one.
            if (subscription != null) {
                subscription.unsubscribe();
            }
            subscription = nc.subscribe(subject, (Message msg) -> {
                // The payload is decoded with the platform default charset. This callback runs on
                // the client's delivery thread, not through the Handler.
                callback.handle(new String(msg.getData()), msg.getSubject());
            });
            return null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return e.toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return e.toString();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    public void pubilsh(final String msg, final SendComment.Callback callback) {
        SendComment.sendCommentRequest(sendCommentUrl, msg, user, userId, avatarUrl, callback);
    }

    public void unsubscribe() {
        if (subscription != null) {
            try {
                // The field is cleared only when unsubscribe succeeds, so after an IOException the
                // old subscription is kept.
                subscription.unsubscribe();
                subscription = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        if (nc != null && !nc.isClosed()) {
            return true;
        }
        return false;
    }

    @Override
    protected void finalize() {
        // The connection is closed here only when the garbage collector finalizes this object.
        if (nc != null && !nc.isClosed()) {
            nc.close();
        }
    }

    public interface IConnectCallback {
        void handle(String error);
    }

    public interface IMessageCallback {
        void handle(String msg, String subject);
    }
}
