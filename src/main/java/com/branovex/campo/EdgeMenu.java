/*
 * Detects a rightward swipe that starts at the left edge and runs the action once per gesture. The
 * caller must pass every touch event of a gesture in order.
 */
package com.branovex.campo;

import android.view.MotionEvent;

final class EdgeMenu {
    private float startX;
    private float startY;
    private boolean active;

    boolean handle(MotionEvent event, float density, Runnable action) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            // With density 2, the edge zone is the first 96 px.
            active = startX < 48 * density;
        }
        // The swipe fires after more than 75 dp of rightward travel with under 45 dp of vertical
        // drift. Clearing active stops a second firing within the same gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && active &&
                event.getX() - startX > 75 * density &&
                Math.abs(event.getY() - startY) < 45 * density) {
            active = false;
            action.run();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) active = false;
        return false;
    }
}
