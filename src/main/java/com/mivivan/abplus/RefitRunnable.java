package com.mivivan.abplus;

/** Re-applies the immersive layout and display transforms of the activity. */
class RefitRunnable implements Runnable {
    private final IsaacActivity activity;
    RefitRunnable(final IsaacActivity activity) { this.activity = activity; }
    @Override public void run() { activity.applyImmersiveLayout(); activity.applyDisplayTransforms(); }
}
