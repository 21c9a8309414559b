/*
 * Wraps a Dialog that the user cannot cancel. create builds it, setStyle puts a spinner in as its
 * content, show displays it, and dismiss closes it only while it is showing.
 */
package tv.ixtavik.publisher.hud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A modal spinner shown while a request is in flight.
 */
public class KProgressHUD {

	public enum Style {
		SPIN_INDETERMINATE
	}

	private final Dialog dialog;

	private KProgressHUD(Context context) {
		dialog = new Dialog(context);
		// Neither the back key nor an outside tap closes it; only dismiss does.
		dialog.setCancelable(false);
	}

	public static KProgressHUD create(Context context) {
		return new KProgressHUD(context);
	}

	public KProgressHUD setStyle(Style style) {
		ProgressBar spinner = new ProgressBar(dialog.getContext());
		spinner.setIndeterminate(style == Style.SPIN_INDETERMINATE);
		dialog.setContentView(spinner);
		// A transparent window background leaves only the spinner visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return this;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		// A second dismiss, or a dismiss before show, does nothing.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
