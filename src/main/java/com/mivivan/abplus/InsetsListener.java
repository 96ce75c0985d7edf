/*
 * On each insets pass, drops any pending refit and posts a fresh one, so a burst of inset changes
 * leads to a single refit; the view's default inset handling still runs.
 */
package com.mivivan.abplus;

import android.view.View;
import android.view.WindowInsets;

/** Re-fits the surface whenever system-bar insets are applied. */
class InsetsListener implements View.OnApplyWindowInsetsListener {
    private final IsaacActivity activity;
    InsetsListener(final IsaacActivity activity) { this.activity = activity; }
    @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        v.removeCallbacks(activity.refitRunnable);
        v.post(activity.refitRunnable);
        return v.onApplyWindowInsets(insets);
    }
}
