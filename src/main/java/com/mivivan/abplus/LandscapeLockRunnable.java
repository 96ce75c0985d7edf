/*
 * Requests sensor landscape when run; the activity posts it right after its first request in
 * onCreate.
 */
package com.mivivan.abplus;

/** Deferred landscape re-lock, decoupled from the activity. */
class LandscapeLockRunnable implements Runnable {
    private final IsaacActivity activity;
    LandscapeLockRunnable(final IsaacActivity activity) { this.activity = activity; }
    @Override public void run() { activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }
}
