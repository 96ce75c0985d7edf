/*
 * Hosts the SDL game in a landscape-only, immersive window and stacks the app's own views over
 * SDL's layout: the touch overlay, a loading screen, and on demand a settings panel and an
 * on-screen keyboard. applyDisplayTransforms sizes the surface from the display's long and short
 * sides and rotates it by 90° when the display reports portrait, so the game stays landscape.
 * Every stacked view gets the same rotation, and mapToGame undoes that transform for touches.
 * Focus, configuration, resume and inset changes all re-run the immersive layout and the
 * transforms. The static hooks reach the running instance through SDL's singleton and switch to
 * the UI thread.
 */
package com.mivivan.abplus;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import np.dcc.protect.EntryPoint;

import org.libsdl.app.SDLActivity;

public class IsaacActivity extends SDLActivity {
    @Override
    protected String[] getLibraries() { return new String[] {"SDL2", "main"}; }

    private TouchOverlayView overlay;
    private LoadingScreen loading;
    /**
     * Non-null only while the settings panel is shown; Back handling, the focus re-stack and the
     * transforms all test it.
     */
    private FrameLayout portPanel;
    /**
     * Non-null only while the on-screen keyboard is shown, checked before the settings panel when
     * Back is pressed.
     */
    private FrameLayout keyboardPanel;
    /**
     * Set by whichever fade request comes first, so the loading screen fades only once.
     */
    private volatile boolean loadingHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SDL builds mLayout with its surface and sets it as the content view; the app's own views
        // stack above it in the same content frame.
        super.onCreate(savedInstanceState);
        // The overlay is added after SDL's layout and the loading screen after the overlay, so the
        // loading screen covers the controls until it fades.
        overlay = new TouchOverlayView(this, new CoordMapper(this), new OverlayListener(this));
        addContentView(overlay, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loading = new LoadingScreen(this);
        addContentView(loading, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        View decor = getWindow().getDecorView();
        decor.setOnApplyWindowInsetsListener(new InsetsListener(this));
        decor.setOnSystemUiVisibilityChangeListener(new SystemUiListener(this));

        // Landscape is requested here, again from the queue after onCreate returns, and once more
        // a second later.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        decor.post(new LandscapeLockRunnable(this));
        decor.postDelayed(new LandscapeRetryRunnable(this), 1000);

        // Applied at once, then repeated by immersiveReassert every 250 ms for a limited number of
        // runs.
        applyImmersiveLayout();
        decor.post(immersiveReassert);
        applyOverlayOptions();
        applyOverlayEditMode();
        // The first refit runs from the message queue, after onCreate has returned.
        decor.post(new RefitRunnable(this));
    }

    static {
        EntryPoint.stub(7);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each bringToFront moves a view to the top, so this order leaves the keyboard topmost,
        // then the settings panel, the loading screen and the overlay.
        if (overlay != null)        overlay.bringToFront();
        if (loading != null)        loading.bringToFront();
        if (portPanel != null)      portPanel.bringToFront();
        if (keyboardPanel != null)  keyboardPanel.bringToFront();
        // Only gaining focus re-applies the layout; losing it leaves everything as it is.
        if (hasFocus) { applyImmersiveLayout(); applyDisplayTransforms(); }
    }

    /**
     * Copies the stored settings file byte for byte into the first external media directory, but
     * only when a file named "debug" already exists there. Any missing piece returns early, and
     * every error is swallowed.
     */
    private void exportPortSettings() {
        try {
            File[] mediaDirs = getExternalMediaDirs();
            if (mediaDirs == null || mediaDirs.length == 0) return;
            File debugMarker = new File(mediaDirs[0], "debug");
            if (!debugMarker.exists()) return;
            File settingsFile = new File(getApplicationInfo().dataDir + "/shared_prefs/port_settings.xml");
            if (!settingsFile.exists()) return;
            File target = new File(mediaDirs[0], "port_settings_export.xml");
            FileInputStream in = new FileInputStream(settingsFile);
            FileOutputStream out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            out.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Fades the loading screen over 250 ms. Later calls do nothing, as do calls after hideLoading
     * has started its fade or before the screen exists.
     */
    void fadeLoadingOnly() {
        if (loadingHidden || loading == null) return;
        loadingHidden = true;
        loading.fadeOut(250);
    }

    void applyOverlayEditMode() {
        if (overlay == null) return;
        // Edit mode counts as off when the key has never been stored.
        overlay.setEditMode(PortSettingsPanel.prefs(this).getBoolean("edit_mode", false));
    }

    void applyOverlayOptions() {
        if (overlay == null) return;
        SharedPreferences p = PortSettingsPanel.prefs(this);
        float s = p.getFloat("stick_scale", 1.0f);
        float b = p.getFloat("btn_scale", 1.0f);
        // Dead zones are stored as whole percentages, so the default 30 becomes 0.30.
        float dzL = p.getInt("deadzone_left", 30) / 100f;
        float dzR = p.getInt("deadzone_right", 30) / 100f;
        boolean drop = p.getBoolean("btn_drop_enabled", false);
        overlay.applyOptions(s, b, dzL, dzR, drop);
    }

    /**
     * Turns a point in the caller's view space into surface pixels. It shifts the point by the
     * surface's left and top, because getMatrix works from the view's own origin, then undoes the
     * rotation with the inverted matrix. Finally it clamps to 0..width-1 and 0..height-1, so on a
     * 1920-wide surface an x of 2000 becomes 1919. Without a surface the point comes back
     * unchanged.
     */
    final float[] mapToGame(float vx, float vy) {
        View surface = SDLActivity.mSurface;
        if (surface == null) return new float[] { vx, vy };
        Matrix inv = new Matrix();
        surface.getMatrix().invert(inv);
        float[] pt = { vx - surface.getLeft(), vy - surface.getTop() };
        inv.mapPoints(pt);
        pt[0] = Math.max(0f, Math.min(pt[0], surface.getWidth()  - 1));
        pt[1] = Math.max(0f, Math.min(pt[1], surface.getHeight() - 1));
        return pt;
    }

    /**
     * Type 0 shows the touch controls only when value is 0, and any other type hides them. The
     * change runs on the UI thread and is skipped before an instance or overlay exists.
     */
    public static void onGamepadEvent(int type, int value) {
        IsaacActivity a = (IsaacActivity) mSingleton;
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (a.overlay == null) return;
                if (type == 0) a.overlay.setTouchControlsVisible(value == 0);
                else           a.overlay.setTouchControlsVisible(false);
            }
        });
    }

    // ---- system UI ----

    final void applyImmersiveLayout() {
        // Lets the window draw into short-edge cutouts; on platforms without this field the error
        // is caught and ignored.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        try { lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES; } catch (Throwable t) {}
        getWindow().setAttributes(lp);
        // From API 30 the insets controller hides both system bars and lets a swipe show them
        // briefly; the older flags below are set on every version as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowInsetsController c = getWindow().getInsetsController();
                if (c != null) {
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    c.hide(WindowInsets.Type.systemBars());
                }
            } catch (Throwable t) {}
        }
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Display metrics may now report the other orientation, so the surface is refit.
        applyDisplayTransforms();
        applyImmersiveLayout();
    }

    /**
     * Shared by the insets and system-UI listeners, which remove this same instance before posting
     * it so that pending refits don't pile up.
     */
    final Runnable refitRunnable = new Runnable() { public void run() { applyImmersiveLayout(); applyDisplayTransforms(); } };

    /**
     * dispW and dispH take the long and short sides of the real display, so a 1080×2400 display
     * gives 2400 and 1080 in either orientation.
     */
    private int dispW() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    private int dispH() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Portrait means the real display is taller than wide; a square display counts as landscape.
     */
    private boolean displayPortrait() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels > dm.widthPixels;
    }

    /**
     * Never reset, so the run budget of immersiveReassert covers the activity's whole lifetime.
     */
    private int immersiveReasserts;
    // Re-applies the immersive layout every 250 ms, at most 40 times.
    private final Runnable immersiveReassert = new Runnable() {
        @Override public void run() {
            // Post-increment lets counts 0 to 39 reapply and reschedule, and the 41st run stops:
            // 40 reasserts over about ten seconds.
            if (immersiveReasserts++ < 40) {
                applyImmersiveLayout();
                getWindow().getDecorView().postDelayed(this, 250);
            }
        }
    };

    /**
     * Sizes and rotates the surface and every stacked view from the real display size, and returns
     * early until SDL has both its surface and its layout.
     */
    void applyDisplayTransforms() {
        View surface = SDLActivity.mSurface;
        if (surface == null) return;
        ViewGroup layout = SDLActivity.mLayout;
        if (layout == null) return;

        // A 90° turn about the view's centre makes a landscape-sized view fill a portrait display.
        float rotation = displayPortrait() ? 90f : 0f;

        int screenW = dispW(), screenH = dispH();
        // Fullscreen mode stretches to the full width. Otherwise the width is 16:9 of the short
        // side, e.g. 1080 * 16 / 9 = 1920, with integer division after the multiply.
        int tgtW = (PortSettingsPanel.aspectMode(this) == PortSettingsPanel.MODE_FULLSCREEN) ? screenW : screenH * 16 / 9;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(tgtW, screenH);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // RelativeLayout clamps a child to its own size less the margins; negative ones keep the
        // surface landscape-sized on a portrait display, and centring ignores them.
        lp.setMargins(-tgtW, -screenH, -tgtW, -screenH);
        surface.setLayoutParams(lp);
        surface.setRotation(rotation);

        // With clipping off, the rotated surface is still drawn where its unrotated bounds overrun
        // a portrait parent.
        layout.setClipChildren(false);
        ViewGroup parent = (ViewGroup) layout.getParent();
        if (parent != null) parent.setClipChildren(false);

        layout.setBackgroundColor(Color.BLACK);

        if (overlay != null) {
            // Each stacked view gets the full long×short size, centred and rotated like the
            // surface, so its coordinates line up with the game area.
            overlay.setLayoutParams(new FrameLayout.LayoutParams(screenW, screenH, Gravity.CENTER));
            overlay.setRotation(rotation);
        }

        if (loading != null) {
            loading.setLayoutParams(new FrameLayout.LayoutParams(screenW, screenH, Gravity.CENTER));
            loading.setRotation(rotation);
        }

        if (portPanel != null) {
            portPanel.setLayoutParams(new FrameLayout.LayoutParams(screenW, screenH, Gravity.CENTER));
            portPanel.setRotation(rotation);
        }

        if (keyboardPanel != null) {
            keyboardPanel.setLayoutParams(new FrameLayout.LayoutParams(screenW, screenH, Gravity.CENTER));
            keyboardPanel.setRotation(rotation);
        }
    }

    /**
     * Whatever size or hint SDL passes, landscape is requested again.
     */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    // ---- activity lifecycle ----

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always gets consumed. It closes the keyboard first, then the settings panel,
        // otherwise it sends a press and release of Escape (0xff1b) to the game.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboardPanel != null) { closeKeyboard(); return true; }
            if (portPanel != null) { closePortPanel(); return true; }
            NativeBridge.nativeKeyInject(0xff1b, true);
            NativeBridge.nativeKeyInject(0xff1b, false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Native audio resumes here and is paused in onPause before SDL's own pause handling runs.
        NativeBridge.nativeAudioSetPaused(false);
        applyImmersiveLayout();
        applyDisplayTransforms();
        applyOverlayOptions();

        // Runs on every resume, so a debug marker that appears while the app is in the background
        // takes effect on return.
        exportPortSettings();
    }

    @Override
    protected void onPause() {
        NativeBridge.nativeAudioSetPaused(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ---- in-game overlays ----

    void closePortPanel() {
        // Detaches the panel and clears the field that Back and the re-stack test; does nothing
        // when the panel is already closed.
        if (portPanel == null) return;
        ViewGroup parent = (ViewGroup) portPanel.getParent();
        if (parent != null) parent.removeView(portPanel);
        portPanel = null;
    }

    void showPortSettings() {
        // Any request for the panel fades the loading screen, even when the panel is already open.
        fadeLoadingOnly();
        if (portPanel != null) return;
        portPanel = PortSettingsPanel.build(this);
        // A clickable, mostly opaque backdrop takes touches that would otherwise reach the overlay
        // beneath.
        portPanel.setBackgroundColor(0xc0000000);
        portPanel.setClickable(true);
        addContentView(portPanel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The panel is added full-size and then refit, so it gets the display size and rotation.
        applyDisplayTransforms();
    }

    String windowInfoText() {
        View surface = SDLActivity.mSurface;
        // Reads 0×0 for the game window before a surface exists.
        int gw = surface == null ? 0 : surface.getWidth();
        int gh = surface == null ? 0 : surface.getHeight();
        return "Screen: " + dispW() + "×" + dispH()
            + " • Game window: " + gw + "×" + gh;
    }

    void closeKeyboard() {
        if (keyboardPanel == null) return;
        KeyboardPanel.releaseAllHeld();
        ViewGroup parent = (ViewGroup) keyboardPanel.getParent();
        if (parent != null) parent.removeView(keyboardPanel);
        keyboardPanel = null;
    }

    void showKeyboard() {
        fadeLoadingOnly();
        if (keyboardPanel != null) return;
        // Held keys are released both when the keyboard opens and when it closes.
        KeyboardPanel.releaseAllHeld();
        keyboardPanel = KeyboardPanel.build(this);
        // The backdrop alpha here is lower than the settings panel's 0xc0, so more of the game
        // shows through.
        keyboardPanel.setBackgroundColor(0x42000000);
        keyboardPanel.setClickable(true);
        addContentView(keyboardPanel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        applyDisplayTransforms();
    }

    // ---- loading screen ----

    public static void hideLoading() {
        // Reaches the running instance through SDL's singleton and fades the loading screen over
        // 350 ms on the UI thread. The flag is checked there too, so together with fadeLoadingOnly
        // the screen fades only once.
        final IsaacActivity a = (IsaacActivity) mSingleton;
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (a.loadingHidden || a.loading == null) return;
                a.loadingHidden = true;
                a.loading.fadeOut(350);
            }
        });
    }
}
