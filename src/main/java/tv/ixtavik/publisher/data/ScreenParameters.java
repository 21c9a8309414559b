/*
 * Scales an input size by the display density of the activity given through setTargetActivity,
 * keeping separate cached width and height results in one shared singleton. setTargetActivity must
 * be called before either gainPhysical method, because the density lookups go through that
 * activity's window manager.
 */
package tv.ixtavik.publisher.data;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenParameters
{
    private static class InsideSingletion
    {
        private static final ScreenParameters singletonExample = new ScreenParameters();
    }
    static public final ScreenParameters shareSingleton()
    {
        return InsideSingletion.singletonExample;
    }
    private Activity targetActivity;

    private int displayWidth = 0;
    private int displayHeight = 0;

    private ScreenParameters()
    {
        customInitilizer();
    }
    private void customInitilizer()
    {

    }
    public void setTargetActivity(Activity activity)
    {
        targetActivity = activity;
    }

    // 结果只在第一次调用时计算并缓存
    public int gainPhysicalWidthFromInputInt(int input)
    {
        // A result of 0 is never cached, so it is recomputed on each call; once a nonzero result
        // is stored, later inputs are ignored.
        if(displayWidth == 0)
        {
            // With input 100 and xdpi 320: 100 * 320 / 160 = 200, and integer division drops any
            // remainder.
            displayWidth = input * gainWidthPPI() / DisplayMetrics.DENSITY_DEFAULT;
        }

        return displayWidth;
    }

    public int gainPhysicalHeightFromInputInt(int input)
    {
        if(displayHeight == 0)
        {
            displayHeight = input * gainHeightPPI() / DisplayMetrics.DENSITY_DEFAULT;
        }

        return displayHeight;
    }

    private int gainWidthPPI()
    {

        DisplayMetrics metrics = new DisplayMetrics();
        targetActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The float density is truncated to int before it is used in the multiply.
        return (int)metrics.xdpi;
    }

    private int gainHeightPPI()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        targetActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return (int)metrics.ydpi;
    }
}
