/*
 * Builds the port settings card in code and keeps every choice in the "port_settings"
 * SharedPreferences. build assembles the views from top to bottom: window info, a screen-mode
 * picker, four sliders, toggles for the drop button and edit mode, and a keyboard launcher. All of
 * it sits in a ScrollView that is centred on a FrameLayout. Each control writes its preference
 * first and then calls back into IsaacActivity. aspectMode gives other code the stored screen
 * mode, with a stored 0 read as fullscreen.
 */
package com.mivivan.abplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

// Панель настроек порта: режим экрана, управление, раскладка кнопок, клавиатура.
// Центрируется под размеры экрана; слайдеры — настоящие SeekBar'ы.
public class PortSettingsPanel {

    // ---- Режим экрана (сохраняется в prefs) ---------------------------------
    // 0 — прежнее значение, читается как 1
    // 1 — "фуллскрин"
    // 2 — "16:9"
    public static final int MODE_CLEAN = 0;
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_169 = 2;

    /**
     * Defaults to MODE_FULLSCREEN when nothing is stored and folds a stored 0 into 1. Any other
     * stored value is returned unchanged. For example, stored 0 returns 1 and stored 2 returns 2.
     */
    public static int aspectMode(Context c) {
        int m = prefs(c).getInt("aspect_mode", MODE_FULLSCREEN);
        if (m == MODE_CLEAN) return MODE_FULLSCREEN; // значение 0 трактуется как 1
        return m;
    }

    // ---- Цвета / метрики ----------------------------------------------------
    private static final int COL_BG = 0xFF221A14;
    private static final int COL_CARD = 0xFF2E241C;
    private static final int COL_TEXT = 0xFFF2E9DC;
    private static final int COL_TEXTDIM = 0xFFA89880;
    private static final int COL_DIVIDER = 0xFF453629;
    private static final int COL_ACCENT = 0xFFC13330;

    /**
     * makeSlider passes the slider value here, already shifted back into its min..max range, on
     * every progress change.
     */
    interface OnVal { void set(int percent); }

    /**
     * The returned FrameLayout holds the card centred with Gravity.CENTER and closes the panel
     * when tapped outside the card. The single SharedPreferences instance p is captured by every
     * listener below.
     */
    static FrameLayout build(final IsaacActivity a) {
        final SharedPreferences p = prefs(a);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics gives the full physical display size. Taking max and min of the two sides
        // makes the sizing below the same in either orientation.
        a.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // центрируем: ширина ~62% длинной стороны экрана, не больше 520dp;
        // высота ~86% короткой стороны, не больше 640dp (содержимое прокручивается)
        int panelW = Math.min(Math.round(longSide * 0.62f), dp(a, 520));
        // Worked example for a 2400×1080 screen at density 2.75. Width is min(1488, 1430) = 1430
        // px, so the 520dp cap wins. Height is min(round(928.8) = 929, 1760) = 929 px, so the 86%
        // share wins.
        int panelH = Math.min(Math.round(shortSide * 0.86f), dp(a, 640));

        final LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a, 22), dp(a, 22), dp(a, 22), dp(a, 18));
        root.setBackground(rounded(a, COL_BG, 18));
        root.setElevation(dp(a, 10));

        TextView title = new TextView(a);
        title.setText("Port Settings");
        title.setTextColor(COL_TEXT);
        title.setTextSize(21);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        root.addView(title);

        // инфо о геометрии окна
        final TextView infoTv = new TextView(a);
        infoTv.setText(a.windowInfoText());
        infoTv.setTextColor(COL_TEXTDIM);
        infoTv.setTextSize(12);
        infoTv.setTypeface(Typeface.MONOSPACE);
        infoTv.setPadding(0, dp(a, 4), 0, 0);
        root.addView(infoTv);

        root.addView(divider(a));
        root.addView(sectionLabel(a, "Screen mode"));

        // пикер режима экрана (применяется сразу)
        LinearLayout modeRow = new LinearLayout(a);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        // modeVals, modeTitles and segs are parallel arrays that share one index. MODE_CLEAN is
        // not offered, so this picker only ever writes 1 or 2.
        final int[] modeVals = {MODE_FULLSCREEN, MODE_169};
        final String[] modeTitles = {"Fullscreen", "16:9"};
        final Button[] segs = new Button[modeVals.length];
        // A one-element final array holds the repaint routine so that the click lambdas created in
        // the loop can capture it and call it.
        final Runnable[] refreshSegs = new Runnable[1];
        refreshSegs[0] = new Runnable() {
            public void run() {
                // The highlight is read back through aspectMode rather than a local, so it follows
                // what is stored; a legacy 0 highlights Fullscreen.
                int cur = aspectMode(a);
                for (int j = 0; j < segs.length; j++) {
                    segs[j].setBackground(rounded(a, modeVals[j] == cur ? COL_ACCENT : COL_CARD, 12));
                }
            }
        };
        for (int gi = 0; gi < modeVals.length; gi++) {
            final int mode = modeVals[gi];
            final Button b = new Button(a);
            b.setText(modeTitles[gi]);
            b.setTextColor(COL_TEXT);
            b.setTextSize(15);
            b.setPadding(0, dp(a, 10), 0, dp(a, 10));
            b.setBackground(rounded(a, COL_CARD, 12));
            segs[gi] = b;
            b.setOnClickListener(v -> {
                // The preference is written before applyDisplayTransforms and the repaint. apply()
                // updates the in-memory preferences at once, so both later steps see the new mode
                // even though the disk write finishes in the background.
                p.edit().putInt("aspect_mode", mode).apply();
                a.applyDisplayTransforms();
                refreshSegs[0].run();
                infoTv.setText(a.windowInfoText());
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // The first segment gets a 10dp right margin and every later one a 10dp left margin,
            // which leaves a 20dp gap between the two segments.
            lp.setMargins(gi == 0 ? 0 : dp(a, 10), 0, gi == 0 ? dp(a, 10) : 0, 0);
            modeRow.addView(b, lp);
        }
        root.addView(modeRow);
        // This must run after the loop. Before the loop fills segs, its slots are null and the
        // repaint would throw.
        refreshSegs[0].run();

        TextView modeDesc = new TextView(a);
        modeDesc.setText("The white stripe on the intro video is a game engine limitation; it is smaller in 16:9 mode.");
        modeDesc.setTextColor(COL_TEXTDIM);
        modeDesc.setTextSize(12);
        modeDesc.setPadding(0, dp(a, 8), 0, 0);
        root.addView(modeDesc);

        root.addView(divider(a));
        // The two scale sliders store a float factor. The stored value × 100 is the slider value,
        // and a value v is saved as v/100. For example, stick_scale 1.25 starts at 125 (progress
        // 65 on a 0..100 bar), and dragging to 80 saves 0.8. The deadzone sliders store their raw
        // int (15..60, default 30) instead. Every change saves the value and calls
        // applyOverlayOptions.
        root.addView(sectionLabel(a, "Controls"));

        // размер стика
        root.addView(makeSlider(a, "Stick size", 60, 160,
                Math.round(p.getFloat("stick_scale", 1.0f) * 100),
                v -> { p.edit().putFloat("stick_scale", v / 100f).apply();
                       a.applyOverlayOptions(); }));
        // размер кнопок
        root.addView(makeSlider(a, "Button size", 60, 160,
                Math.round(p.getFloat("btn_scale", 1.0f) * 100),
                v -> { p.edit().putFloat("btn_scale", v / 100f).apply();
                       a.applyOverlayOptions(); }));
        // мертвая зона раздельно
        root.addView(makeSlider(a, "Left stick deadzone", 15, 60,
                p.getInt("deadzone_left", 30),
                v -> { p.edit().putInt("deadzone_left", v).apply();
                       a.applyOverlayOptions(); }));
        root.addView(makeSlider(a, "Right stick deadzone", 15, 60,
                p.getInt("deadzone_right", 30),
                v -> { p.edit().putInt("deadzone_right", v).apply();
                       a.applyOverlayOptions(); }));

        // опциональная кнопка DROP (= левый Ctrl) — тогл ON/OFF
        LinearLayout dropRow = new LinearLayout(a);
        dropRow.setOrientation(LinearLayout.HORIZONTAL);
        dropRow.setGravity(Gravity.CENTER_VERTICAL);
        dropRow.setPadding(0, dp(a, 12), 0, 0);
        TextView dropTitle = new TextView(a);
        dropTitle.setText("Drop button (Ctrl)");
        dropTitle.setTextColor(COL_TEXT);
        dropTitle.setTextSize(15);
        dropRow.addView(dropTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final Button dropBtn = new Button(a);
        dropBtn.setTextSize(13);
        dropBtn.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8));
        dropBtn.setTextColor(COL_TEXT);
        dropBtn.setBackground(rounded(a, COL_CARD, 20));
        final Runnable[] updDrop = new Runnable[1];
        updDrop[0] = new Runnable() {
            @Override public void run() {
                // Both the repaint and the click handler read btn_drop_enabled from prefs (default
                // false). The button therefore shows the stored state, not a separate local flag.
                boolean on = p.getBoolean("btn_drop_enabled", false);
                dropBtn.setText(on ? "ON" : "OFF");
                dropBtn.setBackground(rounded(a, on ? COL_ACCENT : COL_CARD, 20));
            }
        };
        updDrop[0].run();
        dropBtn.setOnClickListener(v -> {
            // The toggle inverts the stored value, saves it, calls applyOverlayOptions and then
            // repaints the button.
            boolean now = !p.getBoolean("btn_drop_enabled", false);
            p.edit().putBoolean("btn_drop_enabled", now).apply();
            a.applyOverlayOptions();
            updDrop[0].run();
        });
        dropRow.addView(dropBtn);
        root.addView(dropRow);

        TextView dropDesc = new TextView(a);
        dropDesc.setText("Shows an extra DROP button (PC: left Ctrl) for dropping cards, pills and trinkets.");
        dropDesc.setTextColor(COL_TEXTDIM);
        dropDesc.setTextSize(12);
        dropDesc.setPadding(0, dp(a, 4), 0, 0);
        root.addView(dropDesc);

        // ---- ручная раскладка кнопок ----
        LinearLayout editRow = new LinearLayout(a);
        editRow.setOrientation(LinearLayout.HORIZONTAL);
        editRow.setGravity(Gravity.CENTER_VERTICAL);
        editRow.setPadding(0, dp(a, 12), 0, dp(a, 4));
        TextView editTitle = new TextView(a);
        editTitle.setText("Edit button layout");
        editTitle.setTextColor(COL_TEXT);
        editTitle.setTextSize(15);
        editRow.addView(editTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final Button editBtn = new Button(a);
        editBtn.setTextSize(13);
        editBtn.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8));
        editBtn.setTextColor(COL_TEXT);
        editBtn.setBackground(rounded(a, COL_CARD, 20));
        final Runnable[] updEdit = new Runnable[1];
        updEdit[0] = new Runnable() {
            @Override public void run() {
                boolean on = p.getBoolean("edit_mode", false);
                editBtn.setText(on ? "ON" : "OFF");
                editBtn.setBackground(rounded(a, on ? COL_ACCENT : COL_CARD, 20));
            }
        };
        updEdit[0].run();
        // This uses the same invert-and-store pattern as the drop toggle, applied to edit_mode. It
        // calls applyOverlayEditMode before the repaint.
        editBtn.setOnClickListener(v -> {
            boolean now = !p.getBoolean("edit_mode", false);
            p.edit().putBoolean("edit_mode", now).apply();
            a.applyOverlayEditMode();
            updEdit[0].run();
            // при включении режима панель закрывается
            if (now) a.closePortPanel();
        });
        editRow.addView(editBtn);
        root.addView(editRow);
        TextView editDesc = new TextView(a);
        editDesc.setText("While ON: tap a button to select it, drag to move, use the blue handle to resize. "
                + "SAVE / RESET / DONE appear at the bottom of the screen.");
        editDesc.setTextColor(COL_TEXTDIM);
        editDesc.setTextSize(12);
        editDesc.setPadding(0, 0, 0, dp(a, 4));
        root.addView(editDesc);

        // ---- on-screen PC keyboard ----
        LinearLayout kbRow = new LinearLayout(a);
        kbRow.setOrientation(LinearLayout.HORIZONTAL);
        kbRow.setGravity(Gravity.CENTER_VERTICAL);
        kbRow.setPadding(0, dp(a, 10), 0, 0);
        TextView kbTitle = new TextView(a);
        kbTitle.setText("PC Keyboard");
        kbTitle.setTextColor(COL_TEXT);
        kbTitle.setTextSize(15);
        kbRow.addView(kbTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final Button kbBtn = new Button(a);
        kbBtn.setText("OPEN");
        kbBtn.setTextSize(13);
        kbBtn.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8));
        kbBtn.setTextColor(Color.WHITE);
        kbBtn.setBackground(rounded(a, COL_ACCENT, 20));
        kbBtn.setOnClickListener(v -> {
            a.closePortPanel();
            a.showKeyboard();
        });
        kbRow.addView(kbBtn);
        root.addView(kbRow);
        TextView kbDesc = new TextView(a);
        kbDesc.setText("On-screen PC keyboard (English layout): tap any key to send it to the game - "
                + "seeds, names, menu shortcuts. Shift / Ctrl / Alt / Caps latch until tapped again.");
        kbDesc.setTextColor(COL_TEXTDIM);
        kbDesc.setTextSize(12);
        kbDesc.setPadding(0, dp(a, 4), 0, 0);
        root.addView(kbDesc);

        root.addView(divider(a));
        Button done = new Button(a);
        done.setText("Done");
        done.setTextColor(Color.WHITE);
        done.setTextSize(16);
        done.setPadding(0, dp(a, 12), 0, dp(a, 12));
        done.setBackground(rounded(a, COL_ACCENT, 12));
        done.setOnClickListener(v -> a.closePortPanel());
        LinearLayout.LayoutParams donelp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        donelp.setMargins(0, dp(a, 6), 0, 0);
        root.addView(done, donelp);

        ScrollView scroll = new ScrollView(a);
        // root is sized to its content, so when it is taller than panelH the card scrolls instead
        // of being cut off.
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.setVerticalScrollBarEnabled(false);

        // полноэкранный фон (тап по нему закрывает панель) + центрованная карточка
        FrameLayout container = new FrameLayout(a);
        // The card gets the fixed panelW × panelH size computed above. Taps that land on the
        // container around it close the panel.
        container.addView(scroll, new FrameLayout.LayoutParams(
                panelW, panelH, Gravity.CENTER));
        container.setOnClickListener(v -> a.closePortPanel());
        // A clickable ScrollView consumes taps inside the card, so those taps never reach the
        // container's closing listener.
        scroll.setOnClickListener(v -> { /* не закрывать по тапу внутри */ });
        scroll.setClickable(true);
        return container;
    }

    // ---- helpers ------------------------------------------------------------

    private static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(COL_DIVIDER);
        // The height is 0.75dp rounded, but never below 1 px. At density 0.5 the rounded value is
        // 0; at density 2.75 it is round(2.06) = 2 px.
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.max(1, dp(c, 0.75f)));
        lp.setMargins(0, dp(c, 14), 0, dp(c, 14));
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Converts dp to pixels using the display density and rounds to the nearest pixel. For
     * example, 22dp at density 2.75 is 60.5, which rounds to 61. Taking a float allows fractional
     * sizes such as the 0.75dp divider.
     */
    private static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * SeekBar counts from 0, so the bar runs 0..max-min and the reported value is progress + min.
     * For example, 60..160 with cur 100 gives a bar max of 100 and a starting progress of 40, and
     * progress 25 then reports 85.
     */
    private static LinearLayout makeSlider(Context c, String title,
                                           int min, int max, int cur, final OnVal onVal) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, dp(c, 6), 0, dp(c, 2));

        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView t = new TextView(c);
        t.setText(title);
        t.setTextColor(COL_TEXT);
        t.setTextSize(15);
        row.addView(t, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final TextView val = new TextView(c);
        val.setText(cur + "%");
        val.setTextColor(COL_ACCENT);
        val.setTextSize(15);
        val.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        row.addView(val);
        col.addView(row);

        SeekBar sb = new SeekBar(c);
        sb.setMax(max - min);
        sb.setProgress(cur - min);
        // The listener is attached after setProgress, so setting the starting position does not
        // call onVal and building the panel writes nothing to prefs.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // This fires on every progress step, so during a drag onVal and its preference
                // write run many times.
                int v = p + min;
                val.setText(v + "%");
                onVal.set(v);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        col.addView(sb);
        return col;
    }

    /**
     * build and aspectMode both go through this private file, so aspectMode sees exactly the keys
     * the panel writes.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("port_settings", Context.MODE_PRIVATE);
    }

    private static GradientDrawable rounded(Context c, int fill, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    private static TextView sectionLabel(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text.toUpperCase());
        t.setTextColor(COL_TEXTDIM);
        t.setTextSize(12);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setPadding(0, 0, 0, dp(c, 8));
        return t;
    }
}
