/*
 * A short notice at the bottom of the screen; a success starts with a check mark, an error with a cross.
 */
package com.branovex.campo;

import android.app.Activity;
import android.widget.Toast;

final class AppNotice {
    static void show(Activity activity, String message, boolean success) {
        Toast.makeText(activity, (success ? "✓ " : "✕ ") + message, success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    private AppNotice() {}
}
