/*
 * Drives the overlay with MotionEvents and checks the exact key, mouse and motion calls: stick
 * directions and dead zones, held buttons and the optional DROP, pointers bound to what they went
 * down on, the mouse in game space, the settings button, hiding on gamepad input and the layout
 * editor. Each test starts with a launched activity and empty calls. Positions are fractions of
 * the 470x320 overlay or pixels worked out from the control defaults.
 */
package com.mivivan.abplus;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;

/** The default display is 320x470 at density 1, so the overlay is 470x320, turned 90°. */
public class TouchOverlayViewTest extends AppTest {
    TouchOverlayView overlay;

    @Before
    public void start() {
        launch();
        overlay = content(TouchOverlayView.class);
        calls.clear();
    }

    /**
     * Fractions of the overlay's size, the form the controls' default positions use.
     */
    void at(int action, float fx, float fy) {
        touch(overlay, action, fx * overlay.getWidth(), fy * overlay.getHeight());
    }

    void tap(float fx, float fy) {
        at(ACTION_DOWN, fx, fy);
        at(ACTION_UP, fx, fy);
    }

    @Test
    public void leftStickPressesMovementKeysPastItsDeadZoneAndReleasesOnLift() {
        float cx = 0.15f * 470, cy = 0.70f * 320; // radius 64, dead zone 30%
        touch(overlay, ACTION_DOWN, cx, cy);
        // 15 px lies inside the 19.2 px dead zone; 50 px right presses D, (50, -50) adds W,
        // straight up drops D, and the lift releases W.
        touch(overlay, ACTION_MOVE, cx + 15, cy);
        assertEquals(Collections.emptyList(), calls);
        touch(overlay, ACTION_MOVE, cx + 50, cy);
        touch(overlay, ACTION_MOVE, cx + 50, cy - 50);
        touch(overlay, ACTION_MOVE, cx, cy - 50);
        touch(overlay, ACTION_UP, cx, cy - 50);
        assertEquals(Arrays.asList("key 68 true", "key 87 true", "key 68 false", "key 87 false"), calls);

        // The dead zone is the stick's own option.
        PortSettingsPanel.prefs(activity).edit().putInt("deadzone_left", 60).apply();
        // With deadzone_left at 60, a 30 px pull, which would press S under the 19.2 px default,
        // sends nothing.
        activity.applyOverlayOptions();
        calls.clear();
        touch(overlay, ACTION_DOWN, cx, cy);
        touch(overlay, ACTION_MOVE, cx, cy + 30);
        assertEquals(Collections.emptyList(), calls);
        touch(overlay, ACTION_UP, cx, cy + 30);
    }

    @Test
    public void rightStickPressesArrows() {
        float cx = 0.85f * 470, cy = 0.70f * 320;
        touch(overlay, ACTION_DOWN, cx, cy);
        // Down-left: setKeys walks up, down, left, right, so down (65364) is pressed before left
        // (65361) and released first too.
        touch(overlay, ACTION_MOVE, cx - 50, cy + 50);
        touch(overlay, ACTION_UP, cx - 50, cy + 50);
        assertEquals(Arrays.asList("key 65364 true", "key 65361 true", "key 65364 false", "key 65361 false"),
            calls);
    }

    @Test
    public void buttonsHoldTheirKeyAndDropOnlyWhenEnabled() {
        // BOMB's centre presses E (69) and holds it until the lift.
        at(ACTION_DOWN, 0.64f, 0.70f);
        assertEquals(Arrays.asList("key 69 true"), calls);
        at(ACTION_UP, 0.64f, 0.70f);
        tap(0.88f, 0.30f); // DROP is off: the touch is the mouse
        // The hidden DROP spot acts as the mouse, after BOMB's release, and sends no DROP key.
        assertEquals("key 69 false", calls.get(1));
        assertFalse(calls.contains("key 65507 true"));

        PortSettingsPanel.prefs(activity).edit().putBoolean("btn_drop_enabled", true).apply();
        activity.applyOverlayOptions();
        calls.clear();
        // Enabled through applyOverlayOptions, the same spot presses and releases KEY_DROP.
        tap(0.88f, 0.30f);
        assertEquals(Arrays.asList("key 65507 true", "key 65507 false"), calls);
    }

    /** One event with a pointer (id = index) at each x, y pair. */
    void pointers(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Time 0, then the action, pointer count, ids and coordinates, zero meta and button state,
        // precision 1, and zero device, edge flags, source and flags.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void eachPointerDrivesWhatItWentDownOnUntilItLifts() {
        float sx = 0.15f * 470, sy = 0.70f * 320, bx = 0.64f * 470, by = 0.70f * 320;
        // Pointer index 1 goes into the action's index bits, so POINTER_DOWN and POINTER_UP name
        // the second pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        pointers(ACTION_DOWN, sx, sy);
        // Pointer 1 presses E on BOMB while pointer 0 holds the stick; the move sends D for
        // pointer 0 and nothing for the button, lifting pointer 1 releases E, and pointer 0 alone
        // then turns up, so W is pressed before D is released.
        pointers(MotionEvent.ACTION_POINTER_DOWN | second, sx, sy, bx, by);
        pointers(ACTION_MOVE, sx + 50, sy, bx, by);
        pointers(MotionEvent.ACTION_POINTER_UP | second, sx + 50, sy, bx, by);
        pointers(ACTION_MOVE, sx, sy - 50);
        pointers(ACTION_UP, sx, sy - 50);
        assertEquals(Arrays.asList("key 69 true", "key 68 true", "key 69 false", "key 87 true", "key 68 false",
            "key 87 false"), calls);
    }

    @Test
    public void aTouchOnNoControlIsTheMouseInGameSpace() {
        // In 16:9 the surface is 568 px wide, 49 px past each side of the overlay.
        PortSettingsPanel.prefs(activity).edit().putInt("aspect_mode", PortSettingsPanel.MODE_169).apply();
        // The 16:9 mode is applied and laid out before the touches.
        activity.applyDisplayTransforms();
        idle(0);
        touch(overlay, ACTION_DOWN, 100, 100);
        touch(overlay, ACTION_MOVE, 110, 120);
        touch(overlay, ACTION_UP, 110, 120);
        // x 100 reaches the game as 149, the 49 px offset; the lift sends its motion again before
        // the button comes up.
        assertEquals(Arrays.asList("motion 149 100", "mouse 1 true", "motion 159 120", "motion 159 120",
            "mouse 1 false"), calls);
    }

    @Test
    public void settingsButtonOpensThePortSettingsPanel() {
        // SETTINGS only calls the listener, so the engine gets nothing.
        tap(0.94f, 0.10f);
        assertNotNull(withText(activity.getWindow().getDecorView(), "Port Settings"));
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void gamepadHidesTheControlsAndReleasesThem() {
        float cx = 0.15f * 470, cy = 0.70f * 320;
        touch(overlay, ACTION_DOWN, cx, cy);
        touch(overlay, ACTION_MOVE, cx + 50, cy);
        // Gamepad input hides the controls, releasing the D the stick held; a tap on BOMB's spot
        // is then the mouse, its second call the mouse press.
        IsaacActivity.onGamepadEvent(1, 3);
        idle(0);
        assertEquals(Arrays.asList("key 68 true", "key 68 false"), calls);
        calls.clear();
        tap(0.64f, 0.70f);
        assertEquals("mouse 1 true", calls.get(1));

        // Another gamepad event brings the controls back and BOMB works again.
        IsaacActivity.onGamepadEvent(0, 0);
        idle(0);
        calls.clear();
        tap(0.64f, 0.70f);
        assertEquals(Arrays.asList("key 69 true", "key 69 false"), calls);
    }

    @Test
    public void editorMovesResizesSavesResetsAndReturnsToSettings() {
        PortSettingsPanel.prefs(activity).edit().putBoolean("edit_mode", true).apply();
        activity.applyOverlayEditMode();
        // Select BOMB, drag it up, pull its handle out to twice the radius.
        tap(0.64f, 0.70f);
        // The first tap selected BOMB; this down grabs it with no offset and the move drags its
        // centre to (0.40, 0.45).
        at(ACTION_DOWN, 0.64f, 0.70f);
        at(ACTION_MOVE, 0.40f, 0.45f);
        at(ACTION_UP, 0.40f, 0.45f);
        // The handle is 30 × 0.7071 ≈ 21.2 px right and down of the centre; dragging it 21.2 px
        // further each way puts the finger about 60 px out, size 2.
        float hx = 0.40f * 470 + 21.2f, hy = 0.45f * 320 + 21.2f;
        touch(overlay, ACTION_DOWN, hx, hy);
        touch(overlay, ACTION_MOVE, hx + 21.2f, hy + 21.2f);
        touch(overlay, ACTION_UP, hx + 21.2f, hy + 21.2f);
        // Bar centres on the 470x320 overlay: SAVE x 127, RESET 235, DONE 343, all at y 288.
        touch(overlay, ACTION_DOWN, 127, 288); // SAVE
        touch(overlay, ACTION_DOWN, 343, 288); // DONE
        // Editing sends nothing to the engine, and DONE returns to the settings panel.
        assertEquals(Collections.emptyList(), calls);
        assertNotNull(withText(activity.getWindow().getDecorView(), "Port Settings"));

        // A new launch reads the saved layout: 50 px below the moved centre is inside the 60 px
        // radius but outside the default 30.
        launch();
        overlay = content(TouchOverlayView.class);
        calls.clear();
        tap(0.40f, 0.45f + 50f / 320); // inside the doubled radius
        assertEquals(Arrays.asList("key 69 true", "key 69 false"), calls);

        activity.closePortPanel();
        PortSettingsPanel.prefs(activity).edit().putBoolean("edit_mode", true).apply();
        activity.applyOverlayEditMode();
        // RESET restores defaults in memory and DONE closes edit mode without SAVE, yet BOMB
        // answers at its default spot again.
        touch(overlay, ACTION_DOWN, 235, 288); // RESET
        touch(overlay, ACTION_DOWN, 343, 288); // DONE
        assertFalse(PortSettingsPanel.prefs(activity).getBoolean("edit_mode", true));
        calls.clear();
        tap(0.64f, 0.70f);
        assertTrue(calls.contains("key 69 true"));
    }
}
