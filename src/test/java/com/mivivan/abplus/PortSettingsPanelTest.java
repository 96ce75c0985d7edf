/*
 * Tests the port settings panel: each choice or slider writes its preference and the activity
 * applies it at once to the surface, the overlay's sticks and the DROP button. Its buttons open
 * the keyboard, start edit mode or close the panel. open() returns the topmost FrameLayout, which
 * is the panel.
 */
package com.mivivan.abplus;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class PortSettingsPanelTest extends AppTest {
    FrameLayout open() {
        activity.showPortSettings();
        return content(FrameLayout.class);
    }

    /**
     * Depth-first, parent before children, so the indices follow the panel's layout order.
     */
    static void seekBars(View v, List<SeekBar> out) {
        if (v instanceof SeekBar) out.add((SeekBar) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) seekBars(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void eachControlSavesWhatItNamesAndAppliesIt() {
        launch();
        SharedPreferences prefs = PortSettingsPanel.prefs(activity);
        FrameLayout panel = open();
        assertNotNull(withText(panel, activity.windowInfoText()));
        withText(panel, "16:9").performClick();
        assertEquals(PortSettingsPanel.MODE_169, prefs.getInt("aspect_mode", 0));
        // Aspect changes resize the surface at once: 320 × 16 / 9 = 568, and Fullscreen gives back
        // 470.
        assertEquals(320 * 16 / 9, surface().getLayoutParams().width);
        withText(panel, "Fullscreen").performClick();
        assertEquals(470, surface().getLayoutParams().width);

        List<SeekBar> bars = new ArrayList<>();
        seekBars(panel, bars);
        // The asserts pin what each position stores: 100 gives 1.6 and 0 gives 0.6 for the scales,
        // 45 gives 60 and 0 gives 15 for the dead zones.
        bars.get(0).setProgress(100);
        bars.get(1).setProgress(0);
        bars.get(2).setProgress(45);
        bars.get(3).setProgress(0);
        assertEquals(1.6f, prefs.getFloat("stick_scale", 0), 1e-6);
        assertEquals(0.6f, prefs.getFloat("btn_scale", 0), 1e-6);
        assertEquals(60, prefs.getInt("deadzone_left", 0));
        assertEquals(15, prefs.getInt("deadzone_right", 0));
        // The left stick now reaches 102 px from its centre, and its dead zone 61 px.
        TouchOverlayView overlay = content(TouchOverlayView.class);
        calls.clear();
        // 50 px right lies inside both the 102 px radius and the 61 px dead zone, so nothing is
        // sent; 90 px passes the dead zone and presses D (68).
        touch(overlay, ACTION_DOWN, 0.15f * 470 + 50, 0.70f * 320);
        assertEquals(Collections.emptyList(), calls);
        touch(overlay, ACTION_MOVE, 0.15f * 470 + 90, 0.70f * 320);
        assertEquals(Arrays.asList("key 68 true"), calls);

        // withText returns the first OFF in tree order: DROP first, and once that is on, the
        // edit-mode switch.
        withText(panel, "OFF").performClick(); // DROP
        assertTrue(prefs.getBoolean("btn_drop_enabled", false));
        calls.clear();
        // With DROP on, a touch on its centre presses KEY_DROP, 65507.
        touch(overlay, ACTION_DOWN, 0.88f * 470, 0.30f * 320);
        assertEquals(Arrays.asList("key 65507 true"), calls);

        withText(panel, "OFF").performClick(); // edit mode
        assertTrue(prefs.getBoolean("edit_mode", false));
        assertNull(content(FrameLayout.class));
    }

    @Test
    public void openShowsTheKeyboardAndDoneOrATapOutsideClose() {
        launch();
        // OPEN swaps the panel for the keyboard.
        withText(open(), "OPEN").performClick();
        assertNotNull(withText(content(FrameLayout.class), "CLOSE"));
        assertNull(withText(activity.getWindow().getDecorView(), "Port Settings"));
        activity.closeKeyboard();

        withText(open(), "Done").performClick();
        assertNull(content(FrameLayout.class));
        // A click on the panel's root, outside its content, closes it like Done.
        open().performClick();
        assertNull(content(FrameLayout.class));
    }
}
