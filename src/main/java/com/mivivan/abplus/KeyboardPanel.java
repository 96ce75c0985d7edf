/*
 * Builds a dismissable overlay of keyboard buttons and turns each tap into key-down and key-up
 * events sent through NativeBridge.nativeKeyInject. build lays out the six rows of Key entries and
 * wires each button to one of two paths. press sends a down event and schedules the matching up
 * event 100 ms later on the main thread. toggleModifier keeps a key down until it is tapped again.
 * The static heldKeys set and shiftLatched flag are the state these paths share, and they outlive
 * any one panel until releaseAllHeld sends up events for whatever is still down and clears them.
 */
package com.mivivan.abplus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * On-screen PC keyboard panel. build(activity) returns a full-screen backdrop
 * with a centered panel of key buttons; every tap is injected into the game
 * as an X keysym through NativeBridge.nativeKeyInject.
 */
public class KeyboardPanel {
    /**
     * Main-looper handler that runs the delayed key-up of every plain tap, so those releases
     * always happen on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final int COL_BG       = 0xA81C130D;
    private static final int COL_KEY      = 0x993A2C22;
    private static final int COL_KEY_DIM  = 0x9930251D;
    private static final int COL_MOD_OFF  = 0x993B2F26;
    private static final int COL_KEY_PRS  = 0xB85C4A3A;
    private static final int COL_ACCENT   = 0xE6C13330;
    private static final int COL_TEXT     = 0xFFFFF2E0;
    private static final int COL_TEXTDIM  = 0xE6C9B99E;

    /**
     * Keysyms currently reported as down, kept in the order they went down; membership is what
     * stops a second down event for a key already held and what keeps each up event from being
     * sent twice.
     */
    private static final LinkedHashSet<Integer> heldKeys = new LinkedHashSet<>();
    /**
     * True while the SHIFT keysym is latched; it decides which caption the keys that have a
     * shiftLabel show.
     */
    private static boolean shiftLatched = false;

    /**
     * How long a plain key stays down before its up event is sent; a second tap on the same key
     * inside this window is dropped by press.
     */
    private static final long RELEASE_DELAY_MS = 100;

    /**
     * One button: caption, optional shifted caption, the keysym it injects, whether it latches as
     * a modifier, and its share of the row width as a LinearLayout weight.
     */
    private static class Key {
        final String label;
        final String shiftLabel; // shown when shift is latched, digits/punct only
        final int keysym;
        final boolean modifier;
        final float weight;

        Key(String label, String shiftLabel, int keysym, boolean modifier, float weight) {
            this.label = label;
            this.shiftLabel = shiftLabel;
            this.keysym = keysym;
            this.modifier = modifier;
            this.weight = weight;
        }
    }

    /**
     * The shorter overloads fill in no shifted caption, non-modifier and weight 1 where these are
     * not given; only the five-argument form can create a modifier.
     */
    private static Key makeKey(String label, int keysym) { return makeKey(label, null, keysym, false, 1f); }
    private static Key makeKey(String label, int keysym, float w) { return makeKey(label, null, keysym, false, w); }
    private static Key makeKey(String label, String shift, int keysym) { return makeKey(label, shift, keysym, false, 1f); }
    private static Key makeKey(String label, String shift, int keysym, float w) { return makeKey(label, shift, keysym, false, w); }
    private static Key makeKey(String label, String shift, int keysym, boolean mod, float w) {
        return new Key(label, shift, keysym, mod, w);
    }

    private static final Key[] ROW_F = {
        makeKey("ESC", 0xff1b), makeKey("F1", 0xffbe), makeKey("F2", 0xffbf),
        makeKey("F3", 0xffc0), makeKey("F4", 0xffc1), makeKey("F5", 0xffc2),
        makeKey("F6", 0xffc3), makeKey("F7", 0xffc4), makeKey("F8", 0xffc5),
        makeKey("F9", 0xffc6), makeKey("F10", 0xffc7), makeKey("F11", 0xffc8),
        makeKey("F12", 0xffc9)
    };

    private static final Key[] ROW1 = {
        makeKey("`", "~", 0x60), makeKey("1", "!", 0x31), makeKey("2", "@", 0x32),
        makeKey("3", "#", 0x33), makeKey("4", "$", 0x34), makeKey("5", "%", 0x35),
        makeKey("6", "^", 0x36), makeKey("7", "&", 0x37), makeKey("8", "*", 0x38),
        makeKey("9", "(", 0x39), makeKey("0", ")", 0x30), makeKey("-", "_", 0x2d),
        makeKey("=", "+", 0x3d), makeKey("BKSP", 0xff08, 1.6f),
        makeKey("INS", 0xff63, 0.9f), makeKey("HOME", 0xff50, 0.9f), makeKey("PGUP", 0xff55, 0.9f)
    };

    /**
     * Letter keys pass the uppercase character itself as the keysym and have no shiftLabel, so
     * their caption never changes with Shift.
     */
    private static final Key[] ROW2 = {
        makeKey("TAB", 0xff09, 1.5f),
        makeKey("Q", 'Q'), makeKey("W", 'W'), makeKey("E", 'E'), makeKey("R", 'R'),
        makeKey("T", 'T'), makeKey("Y", 'Y'), makeKey("U", 'U'), makeKey("I", 'I'),
        makeKey("O", 'O'), makeKey("P", 'P'),
        makeKey("[", "{", 0x5b), makeKey("]", "}", 0x5d), makeKey("\\", "|", 0x5c),
        makeKey("DEL", 0xffff, 0.9f),
        makeKey("END", 0xff57, 0.9f), makeKey("PGDN", 0xff56, 0.9f)
    };

    private static final Key[] ROW3 = {
        makeKey("CAPS", null, 0xffe5, true, 1.8f),
        makeKey("A", 'A'), makeKey("S", 'S'), makeKey("D", 'D'), makeKey("F", 'F'),
        makeKey("G", 'G'), makeKey("H", 'H'), makeKey("J", 'J'), makeKey("K", 'K'),
        makeKey("L", 'L'),
        makeKey(";", ":", 0x3b), makeKey("'", "\"", 0x27),
        makeKey("ENTER", 0xff0d, 1.9f)
    };

    /**
     * Both SHIFT keys use the same keysym, so either one toggles the same latch and both buttons
     * light up together.
     */
    private static final Key[] ROW4 = {
        makeKey("SHIFT", null, 0xFFE1, true, 2.4f),
        makeKey("Z", 'Z'), makeKey("X", 'X'), makeKey("C", 'C'), makeKey("V", 'V'),
        makeKey("B", 'B'), makeKey("N", 'N'), makeKey("M", 'M'),
        makeKey(",", "<", 0x2c), makeKey(".", ">", 0x2e), makeKey("/", "?", 0x2f),
        makeKey("SHIFT", null, 0xFFE1, true, 2.4f)
    };

    /**
     * These weights sum to 12.8, so SPACE takes 4.6/12.8, about 36% of the row; the left and right
     * CTRL and ALT keys have different keysyms and latch independently.
     */
    private static final Key[] ROW5 = {
        makeKey("CTRL", null, 0xFFE3, true, 1.4f),
        makeKey("ALT", null, 0xFFE9, true, 1.1f),
        makeKey("SPACE", 0x0020, 4.6f),
        makeKey("ALT", null, 0xFFEA, true, 1.1f),
        makeKey("CTRL", null, 0xFFE4, true, 1.4f),
        makeKey("←", 0xff51, 0.8f), makeKey("↑", 0xff52, 0.8f),
        makeKey("↓", 0xff54, 0.8f), makeKey("→", 0xff53, 0.8f)
    };

    /**
     * Row order is the on-screen order; index 0 is treated as the function row in build, with
     * shorter keys and smaller, dimmer text.
     */
    private static final Key[][] ROWS = { ROW_F, ROW1, ROW2, ROW3, ROW4, ROW5 };

    /**
     * Creates a new view tree on every call, and only the static key state carries over. The
     * caller shows the returned backdrop, which dismisses itself through activity.closeKeyboard.
     */
    static FrameLayout build(final IsaacActivity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int longEdge = Math.max(dm.widthPixels, dm.heightPixels);
        int shortEdge = Math.min(dm.widthPixels, dm.heightPixels);
        // The panel takes 94% of the long edge and 92% of the short edge, capped at 980x560 dp;
        // for example, on 2400x1080 px at density 2.75 the caps are 2695 and 1540 px, so the panel
        // is 2256x994 px.
        int panelW = Math.min(Math.round(longEdge * 0.94f), dp(activity, 980));
        int panelH = Math.min(Math.round(shortEdge * 0.92f), dp(activity, 560));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));
        panel.setBackground(rounded(activity, COL_BG, 18));
        panel.setElevation(dp(activity, 10));

        // Header: title + close button.
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout headerText = new LinearLayout(activity);
        headerText.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText("\u2328 PC KEYBOARD");
        title.setTextColor(COL_TEXT);
        title.setTextSize(19);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        headerText.addView(title);
        TextView subtitle = new TextView(activity);
        subtitle.setText("Taps are sent to the game as real key presses (US layout). "
                + "Shift / Ctrl / Alt / Caps latch until tapped again.");
        subtitle.setTextColor(COL_TEXTDIM);
        subtitle.setTextSize(11);
        subtitle.setPadding(0, dp(activity, 3), 0, 0);
        headerText.addView(subtitle);
        // Zero width with weight 1 lets the title block take all the width the close button
        // leaves.
        header.addView(headerText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button closeBtn = new Button(activity);
        closeBtn.setText("CLOSE");
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setTextSize(13);
        closeBtn.setPadding(dp(activity, 18), dp(activity, 8),
                dp(activity, 18), dp(activity, 8));
        closeBtn.setBackground(rounded(activity, COL_ACCENT, 18));
        closeBtn.setOnClickListener(v -> activity.closeKeyboard());
        header.addView(closeBtn);
        panel.addView(header);
        panel.addView(spacer(activity, 8));

        // Keys.
        final ArrayList<Button> modifierBtns = new ArrayList<>();
        // Holds a {Button, Key} pair for every key, so refreshStates can recolor modifiers and
        // swap shifted captions after each latch change.
        final ArrayList<Object[]> labelBtns = new ArrayList<>();
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout keyRows = new LinearLayout(activity);
        keyRows.setOrientation(LinearLayout.VERTICAL);
        for (int r = 0; r < ROWS.length; r++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            boolean isFRow = (r == 0);
            // Row height is 36 dp for the function row and 44 dp for every other row.
            int keyH = dp(activity, isFRow ? 36 : 44);
            for (final Key key : ROWS[r]) {
                Button btn = new Button(activity);
                btn.setAllCaps(false);
                // Modifiers and most keys get the bright text color; the function row, the six
                // navigation keys and the up and down arrows get the dim one.
                btn.setTextColor(key.modifier ? COL_TEXT
                        : (isFRow || key.label.equals("INS") || key.label.equals("DEL")
                           || key.label.equals("HOME") || key.label.equals("END")
                           || key.label.equals("PGUP") || key.label.equals("PGDN")
                           || key.label.endsWith("\u2191") || key.label.endsWith("\u2193"))
                        ? COL_TEXTDIM : COL_TEXT);
                // Captions longer than two characters shrink to 11sp; the function row is always
                // 11sp, so F1 matches F10.
                btn.setTextSize(isFRow ? 11 : (key.label.length() > 2 ? 11 : 14));
                btn.setPadding(0, 0, 0, 0);
                btn.setMinWidth(0);
                btn.setMinimumWidth(0);
                // Removing the state list animator drops the default press elevation change,
                // leaving the pressed background from keyBg as the only touch feedback.
                btn.setStateListAnimator(null);
                boolean wide = key.label.length() > 2;
                // Keys with captions longer than two characters, such as TAB or F10, get the
                // dimmer background, while F9 or Q get the normal one; modifiers start with the
                // off color and refreshStates repaints them.
                int bg = key.modifier ? COL_MOD_OFF : (wide ? COL_KEY_DIM : COL_KEY);
                btn.setBackground(keyBg(activity, bg, 8));
                // The first caption already reflects a shift latch left over from an earlier
                // panel.
                btn.setText(shiftLatched && key.shiftLabel != null ? key.shiftLabel : key.label);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A modifier tap toggles its key and then repaints every button, because a
                        // shift change alters captions across all rows; a plain tap only injects.
                        if (key.modifier) {
                            toggleModifier(key);
                            refreshStates(modifierBtns, labelBtns);
                        } else {
                            press(key.keysym);
                        }
                    }
                });
                if (key.modifier) modifierBtns.add(btn);
                labelBtns.add(new Object[] { btn, key });
                // Zero width plus weight splits each row in proportion to the Key weights.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, keyH, key.weight);
                // dp(1.5) is rounded, for example to 4 px at density 2.75, which leaves about 8 px
                // between neighbouring keys.
                int m = dp(activity, 1.5f);
                lp.setMargins(m, m, m, m);
                row.addView(btn, lp);
            }
            keyRows.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        scroll.addView(keyRows, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view whatever height the header leaves, so rows
        // that do not fit in the capped panel height scroll vertically.
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // This first pass makes modifiers that are already latched show the accent color as soon
        // as the panel appears.
        refreshStates(modifierBtns, labelBtns);

        // Full-screen backdrop with the panel centered. Tapping outside closes it.
        FrameLayout root = new FrameLayout(activity);
        // The panel keeps its computed pixel size and is centred; the backdrop itself fills its
        // parent.
        root.addView(panel, new FrameLayout.LayoutParams(panelW, panelH, Gravity.CENTER));
        root.setOnClickListener(v -> activity.closeKeyboard());
        // Prevent clicks inside the panel from bubbling to the backdrop dismiss.
        panel.setClickable(true);
        panel.setOnClickListener(v -> { /* swallow */ });
        return root;
    }

    /**
     * Sends an up event for every key still down, in the order the keys were pressed, and clears
     * the shift latch. The set is copied and cleared before any event is sent, so delayed releases
     * still pending find nothing and send no second up.
     */
    static void releaseAllHeld() {
        shiftLatched = false;
        Integer[] held = heldKeys.toArray(new Integer[0]);
        heldKeys.clear();
        for (Integer keysym : held) {
            inject(keysym, false);
        }
    }

    /**
     * Sends the down event now and schedules the up event 100 ms later; if the keysym is still
     * held from a tap inside that window, the new tap is ignored entirely.
     */
    private static void press(int keysym) {
        if (heldKeys.contains(keysym)) return;
        heldKeys.add(keysym);
        inject(keysym, true);
        handler.postDelayed(new Runnable() { @Override public void run() { release(keysym); } },
                            RELEASE_DELAY_MS);
    }

    /**
     * The first tap records the keysym and sends a down event with no timer, and the next tap
     * sends the up event. Only the SHIFT keysym 0xFFE1 also flips shiftLatched; CAPS, CTRL and ALT
     * only change what the game receives.
     */
    private static void toggleModifier(Key key) {
        if (heldKeys.contains(key.keysym)) {
            release(key.keysym);
            if (key.keysym == 0xFFE1) {
                shiftLatched = false;
            }
        } else {
            heldKeys.add(key.keysym);
            inject(key.keysym, true);
            if (key.keysym == 0xFFE1) {
                shiftLatched = true;
            }
        }
    }

    /**
     * Sends an up event only if the keysym was still recorded, which makes a delayed release a
     * no-op after releaseAllHeld has already sent it.
     */
    private static void release(int keysym) {
        if (heldKeys.remove(keysym)) inject(keysym, false);
    }

    /**
     * A modifier button gets the accent background and white text while its keysym is held; a key
     * with a shiftLabel shows that label while shift is latched. Letter keys have no shiftLabel
     * and are left unchanged.
     */
    private static void refreshStates(ArrayList<Button> modifierBtns, ArrayList<Object[]> allBtns) {
        for (Object[] pair : allBtns) {
            Button b = (Button) pair[0];
            Key k = (Key) pair[1];
            if (k.modifier) {
                boolean on = heldKeys.contains(k.keysym);
                b.setBackground(rounded(b.getContext(), on ? COL_ACCENT : COL_MOD_OFF, 8));
                b.setTextColor(on ? Color.WHITE : COL_TEXT);
            } else if (k.shiftLabel != null) {
                b.setText(shiftLatched ? k.shiftLabel : k.label);
            }
        }
    }

    /**
     * Every key event produced by this class leaves through this one call into native code.
     */
    private static void inject(int keysym, boolean pressed) {
        NativeBridge.nativeKeyInject(keysym, pressed);
    }

    /**
     * The pressed entry has to come first, because StateListDrawable uses the first state set that
     * matches and the empty set matches every state.
     */
    private static StateListDrawable keyBg(Context c, int normal, float r) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[] { android.R.attr.state_pressed }, rounded(c, COL_KEY_PRS, r));
        s.addState(new int[] {}, rounded(c, normal, r));
        return s;
    }

    private static GradientDrawable rounded(Context c, int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    /**
     * Converts dp to pixels with rounding; for example, 16 dp at density 2.75 gives 44 px.
     */
    private static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * An empty view draws nothing, so inside the vertical panel only its height matters.
     */
    private static View spacer(Context c, int heightDp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, heightDp)));
        return v;
    }
}
