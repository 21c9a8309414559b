package tv.ixtavik.publisher.tools;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and unit conversions used when laying out views in code.
 */
public class Tools {

	public static int gainScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int gainScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Converts density-independent pixels to whole pixels, rounded to the nearest one.
	 */
	public static int Dp2Px(Context context, float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (int) (dp * metrics.density + 0.5f);
	}
}
