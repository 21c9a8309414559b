/*
 * Runs a comment request on a new background thread and hands the returned string to the callback
 * through a Handler, so the callback runs on the thread that called sendCommentRequest.
 */
package tv.ixtavik.commentlib;

import android.os.Handler;

/**
 * Sends a comment off the calling thread and hands the server's answer back on the calling
 * thread.
 */
public class SendComment {

    public static void sendCommentRequest(final String sendCommentUrl, final String content, final String user,
                                          final String visitorId, final String avatar, final Callback callback) {
        // Created before the worker thread starts, so it binds to the caller's Looper. The calling
        // thread must have a Looper, as the main thread does.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = RequestHttp.sendCommentRequest(sendCommentUrl, content, user, visitorId, avatar);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the caller's thread, where the worker's result is passed in
                        // unchanged.
                        callback.handle(result);
                    }
                });
            }
        }).start();
    }

    public interface Callback {
        void handle(String result);
    }
}
