/*
 * Wraps ListView's touch handling to fire a caller-given callback whenever a touch ends, and to
 * drop the release when the finger lifts over a different row than it went down on. The row is
 * recorded on press and compared on release; when they differ, the press highlight is cleared and
 * ListView never receives the release, so no item click follows.
 */
package tv.ixtavik.publisher.customviews;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;

public class SelfListView extends ListView {

    private int mPosition;
    private ListClickEvent listClickEvent;

    public SelfListView(Context context) {
        super(context);
    }

    public SelfListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelfListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SelfListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // The row under the finger when it goes down; a release elsewhere is not a click.
        if (action == MotionEvent.ACTION_DOWN) {
            mPosition = pointToPosition((int)ev.getX(),(int)ev.getY());
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Moves still reach ListView so scrolling works, but the event is reported as handled
            // whatever ListView returns.
            super.dispatchTouchEvent(ev);
            return true;
        }

        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Called with no null check, so addListClickEvent must come before the first touch
            // ends; it runs for cancelled touches and for releases off the pressed row too.
            listClickEvent.listClick();
            Log.d("Main","点击");
            int position = pointToPosition((int)ev.getX(),(int)ev.getY());
            // pointToPosition gives INVALID_POSITION off any row, so a press and release both
            // outside the rows count as the same row.
            if (position != mPosition) {
                Log.d("Main","点击======");
                setPressed(false);
                invalidate();
                return true;
            }
            Log.d("Main","点击-----");
            return super.dispatchTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    public interface ListClickEvent {

        void listClick();
    }

    public void addListClickEvent(ListClickEvent listClickEvent) {
        this.listClickEvent = listClickEvent;
    }
}
