/*
 * Wires the overlay's callbacks to the activity: finishing edit mode stores it as off, applies
 * that and reopens the settings panel. A settings request opens the panel, and any touch fades the
 * loading screen.
 */
package com.mivivan.abplus;

/** Routes touch overlay actions back into the activity's UI flow. */
class OverlayListener implements TouchOverlayView.Listener {
    private final IsaacActivity activity;
    OverlayListener(final IsaacActivity activity) { this.activity = activity; }
    @Override public void onEditDone() {
        PortSettingsPanel.prefs(activity).edit().putBoolean("edit_mode", false).apply();
        activity.applyOverlayEditMode();
        activity.showPortSettings();
    }
    @Override public void onPortSettingsRequested() { activity.showPortSettings(); }
    @Override public void onAnyTouch() { activity.fadeLoadingOnly(); }
}
