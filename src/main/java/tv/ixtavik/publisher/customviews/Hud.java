/*
 * Keeps at most one spinning progress dialog in a static field: showing a new one first dismisses
 * the one already tracked, and hiding dismisses it and clears the field.
 */
package tv.ixtavik.publisher.customviews;

import android.content.Context;

import tv.ixtavik.publisher.hud.KProgressHUD;

public class Hud {

    private static KProgressHUD indetermineHudDialog = null;

    private Hud() {
        //no instance
    }

    public static void showIndetermineHud(Context context) {
        if (indetermineHudDialog != null) {
            indetermineHudDialog.dismiss();
        }
        // Calling show twice in a row leaves only the second dialog open.
        indetermineHudDialog = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        indetermineHudDialog.show();
    }

    public static void hideIndeterminedHud() {
        if (indetermineHudDialog != null) {
            indetermineHudDialog.dismiss();
            // Dropped so the dismissed dialog does not keep its activity alive.
            indetermineHudDialog = null;
        }
    }
}
