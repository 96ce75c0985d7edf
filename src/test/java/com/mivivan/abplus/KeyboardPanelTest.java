/*
 * Tests the on-screen keyboard: a key tap sends a press and a timed release, modifiers latch until
 * the panel closes, and closing by CLOSE or by a tap outside releases what is latched. open() lets
 * the loading screen's fade finish and clears calls, so only the keyboard's calls are checked.
 */
package com.mivivan.abplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.widget.Button;
import android.widget.FrameLayout;
import java.util.Arrays;
import org.junit.Test;

public class KeyboardPanelTest extends AppTest {
    FrameLayout open() {
        activity.showKeyboard();
        idle(300); // the loading screen's fade runs the clock on
        calls.clear();
        return content(FrameLayout.class);
    }

    @Test
    public void aTapPressesThenReleasesAfter100msAndARepeatWhileHeldSendsNothing() {
        launch();
        FrameLayout kb = open();
        // Two clicks at the same moment: the second, while W is held, sends nothing, and the one
        // release comes at 100 ms, not 99.
        withText(kb, "W").performClick();
        withText(kb, "W").performClick();
        idle(99);
        assertEquals(Arrays.asList("key 87 true"), calls);
        idle(1);
        assertEquals(Arrays.asList("key 87 true", "key 87 false"), calls);
    }

    @Test
    public void modifiersLatchAndLightUpShiftSwapsLabelsAndClosingReleasesAll() {
        launch();
        FrameLayout kb = open();
        Button shift = (Button) withText(kb, "SHIFT");
        // While latched SHIFT turns white and digits give way to shifted labels; unlatching shows
        // in calls as a press and release of 65505.
        shift.performClick();
        assertEquals(Color.WHITE, shift.getCurrentTextColor());
        assertNotNull(withText(kb, "!"));
        assertNull(withText(kb, "1"));
        shift.performClick();
        assertNotNull(withText(kb, "1"));

        // CTRL latches, A is pressed with it, and CLOSE releases both, CTRL's release listed
        // before A's.
        withText(kb, "CTRL").performClick();
        withText(kb, "A").performClick();
        withText(kb, "CLOSE").performClick();
        idle(200);
        assertEquals(Arrays.asList("key 65505 true", "key 65505 false", "key 65507 true", "key 65 true",
            "key 65507 false", "key 65 false"), calls);
        assertNull(content(FrameLayout.class));

        kb = open();
        // Reopened, ALT latches and a tap outside the keys closes the panel and releases it.
        withText(kb, "ALT").performClick();
        kb.performClick(); // outside the keys
        assertEquals(Arrays.asList("key 65513 true", "key 65513 false"), calls);
        assertNull(content(FrameLayout.class));
    }
}
