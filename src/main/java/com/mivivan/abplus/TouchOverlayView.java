/*
 * Turns touches on an overlay into engine input through NativeBridge. Each pointer is bound on its
 * down event to the topmost shown control under it, or to MOUSE when none is hit, and that binding
 * in byPointer decides what its moves and lift do until it lifts. Sticks press and release four
 * keys by direction, buttons hold one key, and SETTINGS only calls the listener. In edit mode the
 * same events select, drag and resize controls, and the SAVE / RESET / DONE bar laid out in
 * onSizeChanged acts on the layout kept in the shared preferences. releaseAll runs before
 * visibility or mode changes so no key stays down.
 */
package com.mivivan.abplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch controls drawn over the game: a movement stick, a shooting stick, game buttons and a
 * settings button. A touch on none of them is the mouse. In edit mode the controls are selected,
 * moved and resized instead, and no game input is sent. All input goes to the game as X keysyms.
 */
public class TouchOverlayView extends View {
    /** Maps a point in the overlay's parent into game space. */
    public interface CoordMap { float[] map(float vx, float vy); }

    /**
     * onAnyTouch runs on every pointer down in either mode, onPortSettingsRequested when SETTINGS
     * is pressed, and onEditDone when DONE is tapped in the editor.
     */
    public interface Listener {
        void onEditDone();
        void onPortSettingsRequested();
        void onAnyTouch();
    }

    /**
     * MOUSE has kind -1, so none of the kind branches in move or release apply to it.
     */
    private static final int STICK = 0, BUTTON = 1, SETTINGS = 2;
    /**
     * shown() finds the DROP button by this being its first key, so DROP is hidden unless
     * dropEnabled.
     */
    private static final int KEY_DROP = 0xFFE3; // left Ctrl

    /**
     * ARGB ints for Paint.setColor; COL_ACTIVE marks a held button or a stick with any direction
     * pressed, and COL_SELECTED and COL_HANDLE appear only in edit mode.
     */
    private static final int COL_BASE     = 0x40F2E9DC;
    private static final int COL_KNOB     = 0xA0F2E9DC;
    private static final int COL_BUTTON   = 0x90302418;
    private static final int COL_SETTINGS = 0x90453629;
    private static final int COL_ACTIVE   = 0xE0C13330;
    private static final int COL_TEXT     = 0xFFF2E9DC;
    private static final int COL_SELECTED = 0xFFFFD54F;
    private static final int COL_HANDLE   = 0xFF2196F3;
    private static final int COL_BAR      = 0xF02E241C;

    /**
     * One control. Its centre is kept as fractions of the view's size, so a saved layout fits any
     * screen; size is the factor set by the editor's handle.
     */
    private static final class Control {
        final String name;
        final int kind;
        final int[] keys; // a stick's keys: up, down, left, right
        /**
         * RESET and a missing saved value fall back to defX and defY; x and y are the live centre.
         */
        final float defX, defY;
        float x, y, size = 1f;
        /**
         * Fraction of the radius inside which a stick presses nothing; only the two sticks use it,
         * set through applyOptions.
         */
        float deadzone = 0.3f;
        /**
         * held is for buttons and down[] for sticks, in the same up, down, left, right order as
         * keys; they record what is pressed now, so release sends key-ups only for earlier
         * presses.
         */
        boolean held;
        final boolean[] down = new boolean[4];
        /**
         * Knob offset from the centre in pixels, clamped to the radius by steer and zeroed by
         * release.
         */
        float knobX, knobY;

        Control(String name, int kind, float defX, float defY, int... keys) {
            this.name = name;
            this.kind = kind;
            this.keys = keys;
            this.defX = x = defX;
            this.defY = y = defY;
        }
    }

    /**
     * Index 0 is the movement stick and 1 the shooting stick; later ones draw on top. None lies
     * where the editor's SAVE / RESET / DONE bar stands.
     */
    private final Control[] controls = {
        new Control("MOVE", STICK, 0.15f, 0.70f, 'W', 'S', 'A', 'D'),
        new Control("SHOOT", STICK, 0.85f, 0.70f, 0xff52, 0xff54, 0xff51, 0xff53),
        new Control("BOMB", BUTTON, 0.64f, 0.70f, 'E'),
        new Control("ITEM", BUTTON, 0.64f, 0.46f, ' '),
        new Control("CARD", BUTTON, 0.74f, 0.30f, 'Q'),
        new Control("DROP", BUTTON, 0.88f, 0.30f, KEY_DROP),
        new Control("MAP", BUTTON, 0.42f, 0.10f, 0xff09),
        new Control("PAUSE", BUTTON, 0.58f, 0.10f, 0xff1b),
        new Control("SETTINGS", SETTINGS, 0.94f, 0.10f),
    };
    /** Stands for a pointer that drives the mouse. */
    private static final Control MOUSE = new Control("", -1, 0f, 0f);
    /**
     * Labels for editBar, in the order of editAction's indices 0, 1 and 2.
     */
    private static final String[] EDIT_WORDS = { "SAVE", "RESET", "DONE" };

    private final CoordMap coordMap;
    private final Listener listener;
    /**
     * Pixels per dp; every radius, bar size, handle and stroke width is multiplied by it.
     */
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** What each pointer went down on, until it lifts. */
    private final SparseArray<Control> byPointer = new SparseArray<>();
    /**
     * Filled in onSizeChanged; before the first layout they are empty, so contains() misses them.
     */
    private final RectF[] editBar = { new RectF(), new RectF(), new RectF() };

    /**
     * Multipliers on the base radii of 64 dp for sticks and 30 dp for buttons.
     */
    private float stickScale = 1f, btnScale = 1f;
    private boolean dropEnabled, controlsVisible = true, editMode;
    private Control selected;
    private boolean resizing;
    /**
     * Offset in pixels from the touch to the selected centre, so a drag does not snap the centre
     * to the finger.
     */
    private float grabX, grabY;

    public TouchOverlayView(Context c, CoordMap coordMap, Listener listener) {
        super(c);
        this.coordMap = coordMap;
        this.listener = listener;
        density = c.getResources().getDisplayMetrics().density;
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        text.setColor(COL_TEXT);
        // Each control reads layout_<name>_x, _y and _size as SAVE writes them, falling back to
        // its defaults when they are absent.
        SharedPreferences p = PortSettingsPanel.prefs(c);
        for (Control k : controls) {
            k.x = p.getFloat(key(k, "x"), k.defX);
            k.y = p.getFloat(key(k, "y"), k.defY);
            k.size = p.getFloat(key(k, "size"), 1f);
        }
    }

    private static String key(Control c, String what) { return "layout_" + c.name + "_" + what; }

    /**
     * Indices 0 and 1 must stay the movement and shooting sticks for the dead zones to land on
     * them.
     */
    public void applyOptions(float stickScale, float btnScale, float deadzoneLeft, float deadzoneRight,
                             boolean dropEnabled) {
        this.stickScale = stickScale;
        this.btnScale = btnScale;
        controls[0].deadzone = deadzoneLeft;
        controls[1].deadzone = deadzoneRight;
        this.dropEnabled = dropEnabled;
        invalidate();
    }

    /** Hiding lets go of whatever the sticks and buttons hold; SETTINGS stays. */
    public void setTouchControlsVisible(boolean visible) {
        // Releasing before the flag changes sends key-ups for anything held, the mouse button
        // included; showing needs no release.
        if (!visible) releaseAll();
        controlsVisible = visible;
        invalidate();
    }

    public void setEditMode(boolean on) {
        // Switching modes in either direction leaves no key or mouse button down and no selection.
        releaseAll();
        editMode = on;
        selected = null;
        invalidate();
    }

    /**
     * At density 1 and size 1 a stick is 64 px and a button 30 px; a stick scale of 1.6 gives
     * 102.4 px.
     */
    private float radius(Control c) {
        return density * (c.kind == STICK ? 64f * stickScale : 30f * btnScale) * c.size;
    }

    private boolean shown(Control c) {
        // SETTINGS is checked first because its keys array is empty and keys[0] would throw; it
        // also stays visible when the controls are hidden.
        if (c.kind == SETTINGS) return true;
        return controlsVisible && (c.keys[0] != KEY_DROP || dropEnabled);
    }

    /**
     * Scans from the last control down so the one drawn on top wins where circles overlap; a point
     * on the rim counts as a hit.
     */
    private Control hit(float x, float y) {
        for (int i = controls.length - 1; i >= 0; i--) {
            Control c = controls[i];
            if (shown(c) && Math.hypot(x - c.x * getWidth(), y - c.y * getHeight()) <= radius(c)) return c;
        }
        return null;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // The action index names the pointer that went down or up; for ACTION_MOVE every pointer
        // is read in the loop instead.
        int i = e.getActionIndex();
        int id = e.getPointerId(i);
        float x = e.getX(i), y = e.getY(i);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                listener.onAnyTouch();
                if (editMode) editDown(x, y); else down(id, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // The editor follows only the first pointer.
                if (editMode) { editMove(e.getX(0), e.getY(0)); break; }
                for (int p = 0; p < e.getPointerCount(); p++) move(e.getPointerId(p), e.getX(p), e.getY(p));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // An editor lift does nothing: the selection stays and resizing is decided again
                // on the next down.
                if (!editMode) up(id, x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                break;
        }
        // Redraws after every event so knobs and selection follow the touch; returning true keeps
        // the rest of the gesture coming here.
        invalidate();
        return true;
    }

    // ---- game input ----

    private void down(int id, float x, float y) {
        Control c = hit(x, y);
        // A miss makes this pointer the mouse: the cursor moves to the touch, then button 1 is
        // pressed there.
        if (c == null) {
            byPointer.put(id, MOUSE);
            motion(x, y);
            NativeBridge.nativeMouseInject(1, true);
            return;
        }
        // A control already driven by another pointer stays with that one.
        if (byPointer.indexOfValue(c) >= 0) return;
        // SETTINGS is bound too so its lift finds a binding, which release ignores. A pointer
        // turned away just above stays unbound, so its moves and lift find null and send nothing.
        byPointer.put(id, c);
        if (c.kind == SETTINGS) listener.onPortSettingsRequested();
        else if (c.kind == BUTTON) { c.held = true; NativeBridge.nativeKeyInject(c.keys[0], true); }
        else steer(c, x, y);
    }

    /**
     * Buttons ignore movement, so a finger sliding off a button keeps it held until it lifts.
     */
    private void move(int id, float x, float y) {
        Control c = byPointer.get(id);
        if (c == MOUSE) motion(x, y);
        else if (c != null && c.kind == STICK) steer(c, x, y);
    }

    /**
     * The mouse moves to the lift point before its release, so the button comes up where the
     * finger left.
     */
    private void up(int id, float x, float y) {
        Control c = byPointer.get(id);
        if (c == MOUSE) motion(x, y);
        release(c);
        byPointer.remove(id);
    }

    /**
     * The held check keeps a button's key-up from being sent twice.
     */
    private void release(Control c) {
        if (c == MOUSE) {
            NativeBridge.nativeMouseInject(1, false);
        } else if (c != null && c.kind == BUTTON && c.held) {
            c.held = false;
            NativeBridge.nativeKeyInject(c.keys[0], false);
        } else if (c != null && c.kind == STICK) {
            c.knobX = c.knobY = 0f;
            setKeys(c, false, false, false, false);
        }
    }

    /**
     * Bindings are cleared after the releases, so later moves or lifts of those pointers find
     * nothing.
     */
    private void releaseAll() {
        for (int i = 0; i < byPointer.size(); i++) release(byPointer.valueAt(i));
        byPointer.clear();
    }

    /**
     * Past the dead zone (a fraction of the radius) a direction within 22.5° of an axis presses
     * that axis' key, and one between two axes presses both.
     */
    private void steer(Control c, float x, float y) {
        float r = radius(c);
        float dx = x - c.x * getWidth(), dy = y - c.y * getHeight();
        float d = (float) Math.hypot(dx, dy);
        // k pulls the knob back onto the rim: with r 64 and a finger 128 px right, k is 0.5 and
        // the knob sits 64 px right.
        float k = d > r ? r / d : 1f;
        c.knobX = dx * k;
        c.knobY = dy * k;
        // The dead zone uses the unclamped distance: with r 64 and deadzone 0.3 (19.2 px), 15 px
        // presses nothing and 50 px does.
        boolean out = d > c.deadzone * r;
        // A key is pressed when its axis component exceeds 0.383 of the distance, within 67.5° of
        // that axis; at (50, -50) d is 70.7 and s 27.1, so right and up are both pressed, while at
        // (0, -50) only up is.
        float s = 0.383f * d; // sin 22.5°
        setKeys(c, out && dy < -s, out && dy > s, out && dx < -s, out && dx > s);
    }

    /**
     * Sends only changes, so moving within one sector sends nothing new; the up, down, left, right
     * loop sets the event order when several change; want must hold four values.
     */
    private void setKeys(Control c, boolean... want) {
        for (int i = 0; i < 4; i++) {
            if (c.down[i] != want[i]) {
                c.down[i] = want[i];
                NativeBridge.nativeKeyInject(c.keys[i], want[i]);
            }
        }
    }

    /** The point is taken into the parent's space, where the surface lies, then into the game's. */
    private void motion(float x, float y) {
        float[] p = { x, y };
        // getMatrix applies the view's own rotation and scale, and adding left and top then gives
        // the parent point, which differs from raw view coordinates when the overlay is turned.
        getMatrix().mapPoints(p);
        float[] g = coordMap.map(p[0] + getLeft(), p[1] + getTop());
        NativeBridge.nativeMotionInject((int) g[0], (int) g[1]);
    }

    // ---- layout editor ----

    private void editDown(float x, float y) {
        // The bar is checked first, so a bar tap never selects a control under it.
        for (int i = 0; i < editBar.length; i++) {
            if (editBar[i].contains(x, y)) { editAction(i); return; }
        }
        // The handle sits on the selected control's rim, down and to the right.
        float r = selected == null ? 0f : radius(selected) * 0.7071f;
        resizing = selected != null
            && Math.hypot(x - selected.x * getWidth() - r, y - selected.y * getHeight() - r) <= 16 * density;
        if (resizing) return;
        // A touch on no control clears the selection, so editMove then does nothing.
        selected = hit(x, y);
        if (selected != null) {
            grabX = selected.x * getWidth() - x;
            grabY = selected.y * getHeight() - y;
        }
    }

    private void editMove(float x, float y) {
        if (selected == null) return;
        if (resizing) {
            // base is the radius at size 1, so size is distance over base: a 30 px button pulled
            // to 60 px from its centre gets size 2, and size never drops below 0.4.
            float base = radius(selected) / selected.size;
            float d = (float) Math.hypot(x - selected.x * getWidth(), y - selected.y * getHeight());
            selected.size = Math.max(0.4f, d / base);
        } else {
            selected.x = (x + grabX) / getWidth();
            selected.y = (y + grabY) / getHeight();
        }
    }

    private void editAction(int i) {
        if (i == 0) {
            // SAVE writes every control, moved or not, through apply().
            SharedPreferences.Editor ed = PortSettingsPanel.prefs(getContext()).edit();
            for (Control c : controls) {
                ed.putFloat(key(c, "x"), c.x).putFloat(key(c, "y"), c.y).putFloat(key(c, "size"), c.size);
            }
            ed.apply();
        } else if (i == 1) {
            // RESET changes only the live layout; the saved values stay until SAVE.
            for (Control c : controls) { c.x = c.defX; c.y = c.defY; c.size = 1f; }
        } else {
            listener.onEditDone();
        }
    }

    // ---- drawing ----

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Three 96x40 dp buttons with 12 dp gaps, centred 12 dp above the bottom: on a 470x320
        // view at density 1 their centres are x 127, 235 and 343 at y 288.
        float bw = 96 * density, bh = 40 * density, gap = 12 * density;
        float left = w / 2f - 1.5f * bw - gap, top = h - bh - 12 * density;
        for (int i = 0; i < editBar.length; i++) {
            float l = left + i * (bw + gap);
            editBar[i].set(l, top, l + bw, top + bh);
        }
    }

    @Override protected void onDraw(Canvas cv) {
        for (Control c : controls) {
            if (!shown(c)) continue;
            float cx = c.x * getWidth(), cy = c.y * getHeight(), r = radius(c);
            // A button's down[] is never set, so for buttons only held counts.
            boolean on = c.held || c.down[0] || c.down[1] || c.down[2] || c.down[3];
            paint.setStyle(Paint.Style.FILL);
            if (c.kind == STICK) {
                paint.setColor(COL_BASE);
                cv.drawCircle(cx, cy, r, paint);
                paint.setColor(on ? COL_ACTIVE : COL_KNOB);
                cv.drawCircle(cx + c.knobX, cy + c.knobY, r * 0.4f, paint);
            } else {
                paint.setColor(on ? COL_ACTIVE : c.kind == SETTINGS ? COL_SETTINGS : COL_BUTTON);
                cv.drawCircle(cx, cy, r, paint);
                // 0.45 r, or less for long names: with r 30, MAP gets 13.5 px and SETTINGS 3.2 ×
                // 30 / 8 = 12 px.
                text.setTextSize(Math.min(r * 0.45f, 3.2f * r / c.name.length()));
                // Moving the baseline down a third of the size roughly centres the capitals.
                cv.drawText(c.name, cx, cy + text.getTextSize() / 3f, text);
            }
            if (editMode && c == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
                paint.setColor(COL_SELECTED);
                cv.drawCircle(cx, cy, r, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(COL_HANDLE);
                // The same 45° point editDown tests against.
                cv.drawCircle(cx + r * 0.7071f, cy + r * 0.7071f, 10 * density, paint);
            }
        }
        if (!editMode) return;
        // The button labels above changed the text size, so it is set again for the bar.
        text.setTextSize(15 * density);
        for (int i = 0; i < editBar.length; i++) {
            paint.setColor(COL_BAR);
            cv.drawRoundRect(editBar[i], 8 * density, 8 * density, paint);
            cv.drawText(EDIT_WORDS[i], editBar[i].centerX(), editBar[i].centerY() + 5 * density, text);
        }
    }
}
