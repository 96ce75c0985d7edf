/*
 * Checks how the activity fits SDL's surface, the touch overlay and the settings panel to the
 * display. On the default 320x470 portrait display all three are turned 90° and sized to the long
 * side. A configuration change refits with the saved aspect mode, a burst of inset and system-UI
 * callbacks queues a single refit, and orientation requests end in sensor landscape.
 */
package com.mivivan.abplus;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.util.StringBuilderPrinter;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class DisplayFitTest extends AppTest {
    @Test
    public void portraitDisplayTurnsSurfaceAndPanels() {
        launch();
        // Opened so content(FrameLayout) finds the panel as the top FrameLayout.
        activity.showPortSettings();
        assertEquals(90f, surface().getRotation(), 0f);
        // Once turned, the surface spans the display's long side, 470 px.
        assertEquals(470, surface().getWidth());
        assertEquals(90f, content(TouchOverlayView.class).getRotation(), 0f);
        FrameLayout panel = content(FrameLayout.class);
        assertEquals(90f, panel.getRotation(), 0f);
        assertEquals(470, panel.getLayoutParams().width);
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-land")
    public void modesSizeTheSurfaceAndConfigurationChangesRefit() {
        launch();
        assertEquals(0f, surface().getRotation(), 0f);
        assertEquals(800, surface().getWidth());
        PortSettingsPanel.prefs(activity).edit().putInt("aspect_mode", PortSettingsPanel.MODE_169).apply();
        // The mode is saved before the portrait switch, so the refit on the configuration change
        // uses it: 360 × 16 / 9 = 640.
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-port");
        controller.configurationChange(activity.getResources().getConfiguration());
        assertEquals(90f, surface().getRotation(), 0f);
        assertEquals(640, surface().getLayoutParams().width);
    }

    @Test
    public void aBurstOfInsetsAndNavigationBarReturnsMakesOneRefit() {
        launch();
        PortSettingsPanel.prefs(activity).edit().putInt("aspect_mode", PortSettingsPanel.MODE_169).apply();
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = new WindowInsets.Builder().build();
        decor.dispatchApplyWindowInsets(insets);
        decor.dispatchApplyWindowInsets(insets);
        // Two inset passes leave one refit queued, as do two system-UI changes below.
        assertEquals(1, queuedRefits());
        decor.dispatchSystemUiVisibilityChanged(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(1, queuedRefits());
        idle(0);
        // The refit applies only when the looper runs: 320 × 16 / 9 = 568 in integer division.
        assertEquals(320 * 16 / 9, surface().getLayoutParams().width);
    }

    int queuedRefits() {
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(new StringBuilderPrinter(queue), "");
        String refit = "callback=" + activity.refitRunnable.getClass().getName() + " ";
        // Splitting with limit -1 keeps trailing pieces so a match at the end counts; the trailing
        // space stops a longer class name with the same start from matching.
        return queue.toString().split(Pattern.quote(refit), -1).length - 1;
    }

    @Test
    public void setOrientationBisKeepsSensorLandscape() {
        launch();
        // Portrait is requested first so the assertion shows sensor landscape being set again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.setOrientationBis(1080, 1920, false, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}
