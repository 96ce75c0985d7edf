/*
 * Only when a change leaves the navigation bar visible, replaces any pending refit with one fresh
 * post of the shared runnable, which restores immersive mode and the transforms.
 */
package com.mivivan.abplus;

import android.view.View;

/** Reasserts immersive layout + refits the surface when the nav bar reappears. */
class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    private final IsaacActivity activity;
    SystemUiListener(final IsaacActivity activity) { this.activity = activity; }
    @Override public void onSystemUiVisibilityChange(int vis) {
        if ((vis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            activity.getWindow().getDecorView().removeCallbacks(activity.refitRunnable);
            activity.getWindow().getDecorView().post(activity.refitRunnable);
        }
    }
}
