package com.mivivan.abplus;

/** Maps a view-space touch coordinate into game space via the surface matrix. */
class CoordMapper implements TouchOverlayView.CoordMap {
    private final IsaacActivity activity;
    CoordMapper(final IsaacActivity activity) { this.activity = activity; }
    /**
     * Delegates to mapToGame; the point comes back unchanged when there is no surface.
     */
    @Override public float[] map(float vx, float vy) { return activity.mapToGame(vx, vy); }
}
