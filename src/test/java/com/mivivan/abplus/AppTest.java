/*
 * Base for Robolectric tests that start IsaacActivity through setup() and a window focus gain,
 * then check the strings ShadowNativeBridge records in calls, such as "key 87 true". launch must
 * run before the view helpers, which read activity, and idle moves the main looper's clock so
 * posted and delayed work runs. calls is shared and cleared before each test; subclasses clear it
 * again after launch when start-up calls are not under test.
 */
package com.mivivan.abplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import enginestub.ShadowNativeBridge;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches IsaacActivity as the host does and reads what reached the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Kept for lifecycle and configuration changes; a second launch replaces it and activity.
     */
    ActivityController<IsaacActivity> controller;
    IsaacActivity activity;
    final List<String> calls = ShadowNativeBridge.calls;

    @Before
    public void clearCalls() {
        calls.clear();
    }

    IsaacActivity launch() {
        controller = Robolectric.buildActivity(IsaacActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // Runs what start-up queued without moving the clock.
        idle(0);
        return activity;
    }

    /**
     * Delayed work such as fades and timed key releases runs only when a test advances the clock
     * here.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The views of the given type stacked in the content frame, top last. */
    <T extends View> T content(Class<T> type) {
        ViewGroup frame = activity.findViewById(android.R.id.content);
        // Keeps overwriting, so the last match, the one drawn on top, wins; null when none
        // matches.
        T found = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (type.isInstance(frame.getChildAt(i))) found = type.cast(frame.getChildAt(i));
        }
        return found;
    }

    /** SDL's surface, inside SDL's layout at the bottom of the content frame. */
    View surface() {
        ViewGroup frame = activity.findViewById(android.R.id.content);
        // Relies on the frame's first child being SDL's layout with the surface first inside it,
        // the order StartTest checks.
        return ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
    }

    /** The first view under root whose text is the given word. */
    static View withText(View root, String word) {
        // Depth-first, parent before children; contentEquals compares characters, so any
        // CharSequence label matches.
        if (root instanceof TextView && word.contentEquals(((TextView) root).getText())) return root;
        if (!(root instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) root;
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = withText(g.getChildAt(i), word);
            if (v != null) return v;
        }
        return null;
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer with downTime equal to eventTime; dispatchTouchEvent runs the view's full
        // touch handling, and the event is recycled afterwards.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
