/*
 * Requests sensor landscape again; the activity posts it with a one-second delay during onCreate.
 */
package com.mivivan.abplus;

/** Backup landscape re-lock. */
class LandscapeRetryRunnable implements Runnable {
    private final IsaacActivity activity;
    LandscapeRetryRunnable(final IsaacActivity activity) { this.activity = activity; }
    @Override public void run() { activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }
}
