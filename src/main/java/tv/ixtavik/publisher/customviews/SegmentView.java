/*
 * Builds a two-part toggle from two equal-width text views, where selecting one side deselects the
 * other and records index 0 for left or 1 for right. The text colour comes from a state list that
 * follows each view's selected state, and the right side starts selected. A tap on the side
 * already selected does nothing, while setDefaultSide always reselects and notifies the listener,
 * so a listener set first also receives the starting choice.
 */
package tv.ixtavik.publisher.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.ixtavik.publisher.R;

public class SegmentView extends LinearLayout {
    /**
     * Starts at 1 to match the right side being selected in installUI; the click listeners and
     * setDefaultSide keep it in step with the views.
     */
    private int selectedIndex = 1;
    private TextView leftTextView;
    private TextView rightTextView;
    private onSegmentViewClickListener segmentListener;

    public SegmentView(Context context) {
        super(context);
        installUI();
    }

    public SegmentView(Context context,AttributeSet attributeSet) {
        super(context, attributeSet);
        installUI();
    }

    private void installUI() {
        leftTextView = new TextView(getContext());
        rightTextView = new TextView(getContext());
        // Zero width with weight 1 on both splits the row evenly between the two sides.
        leftTextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        rightTextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        leftTextView.setText("直播频道");
        rightTextView.setText("推流地址");
        // These colours switch with setSelected below, so the selected flag is what marks the
        // active side.
        ColorStateList colorStateList = this.getResources().getColorStateList(R.drawable.segmentcontrol);
        leftTextView.setTextColor(colorStateList);
        rightTextView.setTextColor(colorStateList);
        leftTextView.setGravity(Gravity.CENTER);
        rightTextView.setGravity(Gravity.CENTER);
        leftTextView.setTextSize(13);
        rightTextView.setTextSize(13);
        leftTextView.setBackgroundResource(R.drawable.segmentleftbackground);
        rightTextView.setBackgroundResource(R.drawable.segmentrightbackground);
        rightTextView.setSelected(true);
        leftTextView.setSelected(false);
        // Clearing first leaves exactly the two segment views as children at this point.
        this.removeAllViews();
        this.addView(leftTextView);
        this.addView(rightTextView);
        invalidate();
        // The listener fields are set by their initializers before the constructor body calls
        // installUI, so they are not null here.
        leftTextView.setOnClickListener(this.leftTextViewListener);
        rightTextView.setOnClickListener(this.rightTextViewListener);
    }

    View.OnClickListener leftTextViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView textView = (TextView)v;
            if (textView == leftTextView) {
                // Returning early on a repeat tap keeps the listener from being told about a side
                // that did not change.
                if (leftTextView.isSelected()) {
                    return;
                }
                leftTextView.setSelected(true);
                rightTextView.setSelected(false);
                setSelectedIndex(0);
                if (segmentListener != null) {
                    segmentListener.onSegmentViewClick(leftTextView,0);
                }
            }
        }
    };

    View.OnClickListener rightTextViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView textView = (TextView)v;
            if (textView == rightTextView) {
                if (rightTextView.isSelected()) {
                    return;
                }
                leftTextView.setSelected(false);
                rightTextView.setSelected(true);
                setSelectedIndex(1);
                if (segmentListener != null) {
                    segmentListener.onSegmentViewClick(rightTextView,1);
                }
            }
        }
    };

    /**
     * Unlike a tap, this notifies the listener even when the side is already selected.
     */
    public void setDefaultSide(SideEnum side) {
        switch (side) {
            case LeftSide:
                leftTextView.setSelected(true);
                rightTextView.setSelected(false);
                setSelectedIndex(0);
                if (segmentListener != null) {
                    segmentListener.onSegmentViewClick(leftTextView,0);
                }
                break;
            case RightSide:
                leftTextView.setSelected(false);
                rightTextView.setSelected(true);
                setSelectedIndex(1);
                if (segmentListener != null) {
                    segmentListener.onSegmentViewClick(rightTextView,1);
                }
                break;
        }
    }

    public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
        segmentListener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Stores the index only; the views' selected states are left as they are.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public enum SideEnum {
        LeftSide, RightSide
    }

    public interface onSegmentViewClickListener {
        void  onSegmentViewClick(View segmentBTN, int position);
    }
}
