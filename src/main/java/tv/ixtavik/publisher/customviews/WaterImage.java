/*
 * An ImageView that the user drags around a FrameLayout by changing its left and top margins, with
 * two square handle views whose margins follow its corners: a delete handle at the top-left and a
 * scale handle at the bottom-right. A drag on the image moves it from the edges it had at
 * touch-down and keeps it within the screen size. A drag on the scale handle resizes the image and
 * keeps the aspect ratio of the source image. Both sizes come from addSize, which has to be called
 * before any drag, because until then the bounds and the ratio are all zero.
 */
package tv.ixtavik.publisher.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tv.ixtavik.publisher.R;

/**
 * Lint is silenced because the class extends the platform ImageView rather than the AppCompat
 * variant.
 */
@SuppressLint("AppCompatCustomView")
public class WaterImage extends ImageView {

    /**
     * Handles are placed only through FrameLayout margins and are centred on a corner of this
     * image by subtracting half of buttonSize.
     */
    public ImageView deleteBtn,scaleBtn;
    /**
     * Size in pixels, because LayoutParams take pixels; with 60 each handle is shifted 30 px up
     * and left of its corner.
     */
    public int buttonSize = 60;
    public String imagePath = "";

    /**
     * Field initializers run before this body, so buttonSize is already 60 when the handle params
     * are built.
     */
    public WaterImage(Context context) {
        super(context);

        deleteBtn = new ImageView(context);

        deleteBtn.setImageResource(R.drawable.ic_delete);

        deleteBtnParams=new FrameLayout.LayoutParams(buttonSize,buttonSize);

        deleteBtn.setLayoutParams(deleteBtnParams);

        scaleBtn = new ImageView(context);

        scaleBtn.setImageResource(R.drawable.ic_scale);

        scaleBtnParams=new FrameLayout.LayoutParams(buttonSize,buttonSize);

        scaleBtn.setLayoutParams(scaleBtnParams);

        // This has to come after scaleBtn exists, because it installs the resize listener on that
        // view.
        scaleImage();

    }

    public WaterImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaterImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WaterImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The start values are raw screen coordinates of the finger and the view's edges, all captured
     * at ACTION_DOWN, so each move is measured against that fixed start.
     */
    private int startX,stopX,startY,stopY,
            screenWidth,screenHeight,
            startL,startT,startR,startB;

    /**
     * Returning true for every event keeps the MOVE and UP events of the gesture coming to this
     * view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()){

            case MotionEvent.ACTION_DOWN:
                startX= (int) event.getRawX();
                startY= (int) event.getRawY();
                startL = getLeft();
                startT = getTop();
                startR = getRight();
                startB = getBottom();

                Log.d("Main---waterimage", "x:"+startX+",rawX,"+event.getRawX()+",left:"+getLeft());

                break;

            // UP shares the MOVE branch, so the finger's final position is applied too.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:

                Log.d("Main~~~", getLeft() + " : " + getTop() + " : " + getRight() + " : " + getBottom() +
                        " -- " + getScaleX() + " : " + getScaleY()+" -- "+getScrollX()+" : "+getScrollY()+" -- ");

                Log.d("Main",event.getRawX()+":"+event.getRawY()+";;"+event.getX()+":"+event.getY());

                stopX= (int) event.getRawX();
                stopY= (int) event.getRawY();

                int disX=stopX-startX;
                int disY=stopY-startY;

                // Worked example: down at raw x 200 with left 50, move to raw x 230, so disX is 30
                // and the new left is 80.
                moveToPosition(startL+disX, startT+disY, startR+disX, startB+disY);

                stopX= (int) event.getRawX();
                stopY= (int) event.getRawY();

                invalidate();
                deleteBtn.invalidate();
                scaleBtn.invalidate();

                break;
        }

        return true;
    }

    private FrameLayout.LayoutParams mParams, deleteBtnParams, scaleBtnParams;

    /**
     * The clamps run in order: first at least 0, then at most screen minus size. If the view is
     * wider than the screen, the second clamp wins and the position ends up negative.
     */
    private void moveToPosition(int positionX, int positionY, int right, int bottom) {

        if (positionX <= 0) {
            positionX = 0;
        }

        if (positionY <= 0) {
            positionY = 0;
        }

        // Worked example: screenWidth 1080, width 300, positionX 900 gives 900+300 ≥ 1080, so the
        // position becomes 780.
        if (positionX + getWidth() >= screenWidth) {
            positionX = screenWidth - getWidth();
        }

        if (positionY + getHeight() >= screenHeight) {
            positionY = screenHeight - this.getHeight();
        }

        // The cast needs the view to carry FrameLayout params; any other params type throws
        // ClassCastException.
        mParams=(FrameLayout.LayoutParams)this.getLayoutParams();

        mParams.setMargins(positionX,positionY,0,0);

        this.setLayoutParams(mParams);

        // The handles are moved after the image, so both track the clamped position.
        attachPostion(positionX,positionY);

    }

    /**
     * Worked example: x=100, y=200, a 300x150 view and buttonSize 60 give delete margins (70,170)
     * and scale margins (370,320).
     */
    private void attachPostion(int x, int y) {

        deleteBtnParams =(FrameLayout.LayoutParams) deleteBtn.getLayoutParams();

        deleteBtnParams.setMargins(x-buttonSize/2,y-buttonSize/2,0,0);

        deleteBtn.setLayoutParams(deleteBtnParams);

        scaleBtnParams =(FrameLayout.LayoutParams) scaleBtn.getLayoutParams();

        scaleBtnParams.setMargins(x+getWidth()-buttonSize/2,y+getHeight()-buttonSize/2,0,0);

        scaleBtn.setLayoutParams(scaleBtnParams);

    }

    private GestureDetector mDetector;

    /**
     * The source image's dimensions, used only as a width-to-height ratio.
     */
    private int imageWidth, imageHeight;

    private void scaleImage(){

        scaleBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking drops the pointer-index bits, so the switch compares only the action
                // type.
                final int action = event.getAction();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // 用来记录坐标点
                        // 获取第一个手指坐标
                        // The finger in the parent's coordinates, which getLeft() and getTop()
                        // use too; raw screen coordinates would add the parent's own offset.
                        scaleStartX = v.getLeft() + event.getX();
                        scaleStartY = v.getTop() + event.getY();


                        break;
                    case MotionEvent.ACTION_MOVE:

                        float fingerControlX = v.getLeft() + event.getX();
                        float fingerControlY = v.getTop() + event.getY();

                        // These distances since touch-down are used only to skip events with no
                        // movement on either axis.
                        float mZoomMoveX = fingerControlX - scaleStartX;
                        float mZoomMoveY = fingerControlY - scaleStartY;

                        // 此处是计算宽的关键
                        float newImgWidth = fingerControlX - getLeft();
                        // The absolute value keeps the width positive when the finger is left of
                        // the image's left edge.
                        if (newImgWidth < 0)
                            newImgWidth = -newImgWidth;

                        // 此处是计算高的关键，宽高比例必须维持不变，否则会相应拉扯
                        float newImgHeight = imageHeight * newImgWidth / imageWidth;

                        // size derived from the vertical distance of the control point
                        float newImgHeight2 = fingerControlY - getTop();
                        if (newImgHeight2 < 0)
                            newImgHeight2 = -newImgHeight2;
                        // Height-based candidate at the source ratio: with a 400x200 image and the
                        // finger 150 below the top, it is 300 wide and 150 high.
                        float newImgWidth2 = imageWidth * newImgHeight2 / imageHeight;

                        // `&&` binds tighter than `||`, so the last clause reads (finger inside
                        // the right or bottom edge) && isMinimal(). The event is consumed without
                        // resizing when there is no movement, when growing past the right edge
                        // while at maximum, or when shrinking while minimal.
                        if (mZoomMoveX == 0 || mZoomMoveY == 0
                                || (fingerControlX - getWidth() - getLeft() > 0
                                && isMaximum())
                                || (fingerControlX - getWidth() - getLeft() < 0
                                || fingerControlY - getHeight() - getTop() < 0)
                                && isMinimal()) {
                            return true;
                        }

                        Log.i("Main-touch::",""+(fingerControlX - getWidth() - getLeft()));

                        // use the smaller of the two candidate sizes
                        if (newImgWidth < newImgWidth2)
                        {


                            // A fresh params object replaces the old one, so the margins are
                            // copied from the current left and top to keep the top-left corner
                            // fixed. The float sizes are truncated to ints.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)newImgWidth, (int)newImgHeight);
                            params.setMargins(getLeft(),getTop(),0,0);
                            WaterImage.this.setLayoutParams(params);
                            WaterImage.this.invalidate();

                            // The computed size is used instead of getWidth()/getHeight(), which
                            // report the old size until the next layout pass.
                            scaleBtnParams =(FrameLayout.LayoutParams) scaleBtn.getLayoutParams();
                            scaleBtnParams.setMargins(getLeft()+(int)newImgWidth-buttonSize/2,
                                    getTop()+(int)newImgHeight-buttonSize/2,0,0);
                            scaleBtn.setLayoutParams(scaleBtnParams);
                            scaleBtn.invalidate();

                        } else {


                            // Worked example: a 400x200 image with the finger 300 right of left
                            // and 100 below top gives candidates 300x150 and 200x100. 300 is not
                            // less than 200, so 200x100 is used here.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)newImgWidth2,(int)newImgHeight2);
                            params.setMargins(getLeft(),getTop(),0,0);
                            WaterImage.this.setLayoutParams(params);
                            WaterImage.this.invalidate();

                            scaleBtnParams =(FrameLayout.LayoutParams) scaleBtn.getLayoutParams();
                            scaleBtnParams.setMargins(getLeft()+(int)newImgWidth2-buttonSize/2,
                                    getTop()+(int)newImgHeight2-buttonSize/2,0,0);
                            scaleBtn.setLayoutParams(scaleBtnParams);

                            scaleBtn.invalidate();

                        }

                        Log.w("Main-touch",
                                "xx:" + (fingerControlX - scaleStartX) + " == yy:"
                                        + (fingerControlY - scaleStartY));

                        break;
                }
                // Returning true keeps the rest of the handle's gesture coming to this listener.
                return true;
            }
        });


        mDetector = new GestureDetector(scaleBtn.getContext(), mGestureListener);

    }


    /**
     * True once either side is at or below 100 px.
     */
    private boolean isMinimal(){

        return (getWidth()<=100||getHeight()<=100);
    }

    /**
     * True once either side reaches the screen size from addSize.
     */
    private boolean isMaximum(){

        return (getWidth()>=screenWidth||getHeight()>=screenHeight);
    }

    /**
     * Finger position at touch-down, in the parent's coordinates.
     */
    private float scaleStartX, scaleStartY;
    /**
     * Only onScroll acts: it changes the width by one pixel per event and derives the height from
     * the source ratio. The other callbacks only log.
     */
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("Main--", "onDown");
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.d("Main--", "onShowPress");

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("Main--", "onSingleTapUp");
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX,
                                final float distanceY) {

            Log.d("Main--", "onScroll == " + distanceX + "::" + distanceY +
                    " == " + e1.getRawX() + "::" + e1.getRawY() + " == " + e2.getRawX() + "::" + e2.getRawY());

            // GestureDetector reports distances as the previous position minus the current one, so
            // both negative means the finger moved right and down, and the image grows.
            if (distanceX<0&&distanceY<0&&!isMaximum()){

                        // The handle is placed at the corner from the pre-resize size, because the
                        // new params take effect only at the next layout.
                        scaleBtnParams =(FrameLayout.LayoutParams) scaleBtn.getLayoutParams();
                        scaleBtnParams.setMargins(getLeft()+getWidth()-buttonSize/2,
                                getTop()+getHeight()-buttonSize/2,0,0);
                        scaleBtn.setLayoutParams(scaleBtnParams);
                        scaleBtn.invalidate();

                        // Worked example: width 300 with a 400x200 source gives 301*200/400 =
                        // 150.5, which truncates to 150.
                        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(getWidth()+1, (int) (
                                (getWidth()+1)*1.0/imageWidth*imageHeight));

                        params.setMargins(getLeft(),getTop(),0,0);

                            WaterImage.this.setLayoutParams(params);

                            WaterImage.this.invalidate();

                        Log.i("Main----", params.width + "::::" + params.height+" === "+getWidth()+":"
                                +getHeight()
                        );


            }else if (distanceX>0&&distanceY>0&&!isMinimal()){

                // Both distances positive means the finger moved up and left, so the width shrinks
                // by one pixel unless the image is already minimal.
                scaleBtnParams =(FrameLayout.LayoutParams) scaleBtn.getLayoutParams();
                scaleBtnParams.setMargins(getLeft()+getWidth()-buttonSize/2,
                        getTop()+getHeight()-buttonSize/2,0,0);
                scaleBtn.setLayoutParams(scaleBtnParams);
                scaleBtn.invalidate();

                FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(getWidth()-1, (int) (
                        (getWidth()-1)*1.0/imageWidth*imageHeight
                ));

                params.setMargins(getLeft(),getTop(),0,0);

                WaterImage.this.setLayoutParams(params);

                WaterImage.this.invalidate();
            }

            // Returning false tells the detector's caller that the event was not consumed.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("Main--", "onLongPress");
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.d("Main--", "onFling");
            return false;
        }

    };

    /**
     * Stores the source image size, whose ratio drives every resize, and the bounds used by drag
     * clamping and isMaximum. Call it before the user touches the view.
     */
    public void addSize(int width,int height,int sWidth,int sHeight){
        this.imageWidth = width;
        this.imageHeight = height;

        this.screenWidth = sWidth;
        this.screenHeight = sHeight;
    }

}
