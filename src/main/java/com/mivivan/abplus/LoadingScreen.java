/*
 * Draws a full-view splash: a pulsing rounded tile holding the launcher icon, a progress bar under
 * it, an optional status line and a fixed credit line. A self-rescheduling frame runnable
 * invalidates the view every 33 ms while it is attached, visible and not fading. onDraw takes
 * every animation phase from elapsed real time rather than from a frame count. setProgress and
 * setStatus post their changes to the UI thread, so any thread can call them. fadeOut stops the
 * loop, animates alpha to zero and then marks the view done and GONE, after which no callback
 * restarts the loop.
 */
package com.mivivan.abplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/**
 * Boot splash: a breathing launcher-icon tile, a progress bar (determinate or
 * indeterminate) and an optional status line, redrawn at about 30 fps until
 * it is faded out.
 */
public class LoadingScreen extends View {
    /**
     * One paint serves the tile, the icon shader pass and the bar; its shader is reset to null
     * after the icon so that the bar draws in flat color.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private final RectF tileRect = new RectF();
    private final Matrix iconMatrix = new Matrix();

    private Bitmap icon; // decoded from the app's own launcher icon
    private BitmapShader iconShader;
    private float iconTile;   // width/height (px) of the tile the icon is cropped into
    private float density = 1f; // set in the constructor

    /**
     * Volatile so that the UI thread sees writes made by whatever thread calls fadeOut; fading
     * prevents the loop from restarting, and done also turns later fadeOut calls into no-ops.
     */
    private volatile boolean done, fading;
    private float progress = -1f; // <0 = indeterminate
    /**
     * An empty string means no status line is drawn.
     */
    private String status = "";

    private static final long FRAME_MS = 33; // ~30fps is ample for a gentle breath
    private static final long BREATH_PERIOD_MS = 2600;
    /**
     * Each run reschedules itself only while drawing is still wanted; once any check fails the
     * chain ends, and the attach or visibility callbacks start a new one.
     */
    private final Runnable frame = new Runnable() {
        @Override public void run() {
            if (done || fading || getVisibility() != VISIBLE || !isAttachedToWindowCompat()) return;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public LoadingScreen(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        setBackgroundColor(COL_BG);
        text.setTextAlign(Paint.Align.CENTER);
        decodeIcon();
    }

    /**
     * getIdentifier returns 0 when no mipmap named ic_launcher exists, which leaves icon null.
     * Catching Throwable also covers errors such as running out of memory while decoding, and in
     * either case onDraw skips the tile.
     */
    private void decodeIcon() {
        try {
            int resId = getResources().getIdentifier(
                "ic_launcher", "mipmap", getContext().getPackageName());
            if (resId != 0) {
                icon = BitmapFactory.decodeResource(getResources(), resId);
            }
            if (icon != null) {
                iconShader = new BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }
        } catch (Throwable ignored) {
            icon = null; // the fill/text below still draws on its own
        }
    }

    private static final int COL_BG = 0xFF0D0908;
    private static final int COL_FILL = 0xFFC13330;
    private static final int COL_TRACK = 0xFF2E241C;
    private static final int COL_TEXT = 0xFFF2E9DC;
    private static final int COL_DIM = 0xFFA89880;

    /**
     * A window token exists only while the view is attached to a window.
     */
    private boolean isAttachedToWindowCompat() {
        return getWindowToken() != null;
    }

    /** Fade the splash away once boot completes, then hide it. */
    public void fadeOut(final long ms) {
        // Calls made after the fade has finished do nothing.
        if (done) return;
        // Set before posting, so the frame loop stops on its next run even before the animation
        // begins.
        fading = true;
        removeCallbacks(frame);
        // The alpha animation is started from the view's own thread through post; only its end
        // action sets done and hides the view.
        post(new Runnable() {
            @Override public void run() {
                animate().alpha(0f).setDuration(ms).withEndAction(new Runnable() {
                    @Override public void run() {
                        done = true;
                        setVisibility(GONE);
                    }
                }).start();
            }
        });
    }

    /**
     * Starts the frame loop on attach unless the splash is fading or finished.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!done && !fading) postDelayed(frame, FRAME_MS);
    }

    /**
     * Stops both the frame loop and any running fade animation when the view leaves its window.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(frame);
        animate().cancel();
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f;
        // t is the position within a 2600 ms cycle, from 0 up to just under 1. breath follows 0.5
        // - cos(2πt)/2, so it is 0 at t = 0, 1 at t = 0.5 and 0 again at the end of the cycle.
        float t = (SystemClock.elapsedRealtime() % BREATH_PERIOD_MS) / (float) BREATH_PERIOD_MS;
        float breath = 0.5f - (float) Math.cos(t * 2f * Math.PI) * 0.5f; // 0..1

        // -- icon -----------------------------------------------------------
        if (icon != null && iconShader != null) {
            // The tile grows by up to 3%: with iconTile at 280 px it ranges from 280 to 288.4 px,
            // centred horizontally at 30% of the height.
            float tile = iconTile * (1f + 0.03f * breath);
            float tx = cx - tile / 2f;
            float ty = h * 0.30f - tile / 2f;
            tileRect.set(tx, ty, tx + tile, ty + tile);
            float corner = tile * 0.22f;

            // A white rounded tile with a breathing alpha, then the launcher
            // icon drawn over it through a shader clipped to the same shape.
            fill.setShader(null);
            // Tile alpha ranges from 219 at breath 0 to 255 at breath 1.
            fill.setColor(Color.argb((int) (255 * (0.86f + 0.14f * breath)), 255, 255, 255));
            c.drawRoundRect(tileRect, corner, corner, fill);

            iconMatrix.reset();
            // Scaling by the shorter icon side makes the bitmap cover the whole tile; for example,
            // a 192 px icon in a 280 px tile scales by about 1.46. The translation centres it, and
            // drawing the same round rect with the shader clips it to the tile shape.
            float scale = tile / Math.min(icon.getWidth(), icon.getHeight());
            iconMatrix.setScale(scale, scale);
            iconMatrix.postTranslate(
                cx - (icon.getWidth() * scale) / 2f,
                tileRect.top + (tile - icon.getHeight() * scale) / 2f);
            iconShader.setLocalMatrix(iconMatrix);
            fill.setShader(iconShader);
            c.drawRoundRect(tileRect, corner, corner, fill);
            fill.setShader(null);
        }

        // -- progress bar ---------------------------------------------------
        float barW = Math.min(w * 0.42f, 520f), barH = 6 * density;
        float bx = cx - barW / 2f, by = h * 0.30f + iconTile / 2f + 28 * density;
        barRect.set(bx, by, bx + barW, by + barH);
        fill.setColor(COL_TRACK);
        c.drawRoundRect(barRect, barH / 2f, barH / 2f, fill);

        fill.setColor(COL_FILL);
        if (progress < 0f) {
            // indeterminate: a short bright segment sliding back and forth
            float segW = barW * 0.28f;
            // cos(4πt) completes two cycles per breath period, so the segment crosses the bar and
            // returns every 1300 ms; its left edge runs from bx to bx plus 72% of barW, which
            // keeps it inside the track.
            float travel = 0.5f - (float) Math.cos(t * 4f * (float) Math.PI) * 0.5f; // 0..1
            float sx = bx + (barW - segW) * travel;
            barRect.set(sx, by, sx + segW, by + barH);
            c.drawRoundRect(barRect, barH / 2f, barH / 2f, fill);
        } else {
            // Progress is clamped to 0..1, and at 0 the fill is skipped, leaving only the track.
            float fw = barW * Math.max(0f, Math.min(1f, progress));
            if (fw > 0) {
                barRect.set(bx, by, bx + fw, by + barH);
                c.drawRoundRect(barRect, barH / 2f, barH / 2f, fill);
            }
        }

        // -- text -----------------------------------------------------------
        if (status != null && !status.isEmpty()) {
            text.setColor(COL_TEXT);
            text.setTextSize(15 * density);
            // The baseline lies 26 dp below the bar plus half the text size.
            c.drawText(status, cx, by + barH + 26 * density + text.getTextSize() / 2f, text);
        }
        // Credit line at the bottom edge.
        text.setColor(COL_DIM);
        text.setTextSize(13 * density);
        c.drawText("Android Port by Alex Example", cx, h - 26 * density, text);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The tile side is 26% of the shorter dimension, so a 1080 px short side gives 280.8 px;
        // onDraw returns early until a non-zero size arrives.
        iconTile = Math.min(w, h) * 0.26f;
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Pause the breathing frame entirely while hidden.
        if (visibility == VISIBLE && !done && !fading) {
            // Removing pending callbacks before reposting keeps a single frame chain alive when
            // visibility switches to VISIBLE more than once.
            removeCallbacks(frame); postDelayed(frame, FRAME_MS);
        } else removeCallbacks(frame);
    }

    /** <0 shows an indeterminate sliding bar instead of a determinate fill. */
    public void setProgress(final float p) {
        // The new value is applied on the UI thread through post, so a caller on a loader thread
        // never writes draw state directly.
        post(new Runnable() { @Override public void run() { progress = p; invalidate(); } });
    }

    public void setStatus(final String s) {
        // Posted like setProgress; a null or empty status hides the status line.
        post(new Runnable() { @Override public void run() { status = s; invalidate(); } });
    }
}
