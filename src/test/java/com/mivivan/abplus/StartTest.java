/*
 * Tests start-up and lifecycle handling in IsaacActivity: the content frame's stacking order and
 * the landscape lock after start, audio calls on pause and resume with a refit on resume, the back
 * key closing panels before it sends Escape, and the settings export written on resume only while
 * a debug file exists.
 */
package com.mivivan.abplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTest {
    @Test
    public void startStacksOverlayAndLoadingAboveTheSurface() {
        launch();
        idle(1000); // the later landscape lock and the immersive reasserts run
        ViewGroup frame = activity.findViewById(android.R.id.content);
        int n = frame.getChildCount();
        assertTrue(frame.getChildAt(0) instanceof RelativeLayout);
        // SDL's layout is at the bottom, the overlay second from top and the loading screen on
        // top, covering the overlay until it fades.
        assertTrue(frame.getChildAt(n - 2) instanceof TouchOverlayView);
        assertTrue(frame.getChildAt(n - 1) instanceof LoadingScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Start-up sends the engine only one audio call.
        assertEquals(Arrays.asList("audio false"), calls);
    }

    @Test
    public void pauseAndResumeTheEnginesAudioAndResumeRefits() {
        launch();
        calls.clear();
        controller.pause();
        // Pause sends audio true and resume audio false; the mode saved in between is applied by
        // the resume, giving 568 px.
        assertEquals(Arrays.asList("audio true"), calls);
        PortSettingsPanel.prefs(activity).edit().putInt("aspect_mode", PortSettingsPanel.MODE_169).apply();
        controller.resume();
        assertEquals(Arrays.asList("audio true", "audio false"), calls);
        assertEquals(320 * 16 / 9, surface().getLayoutParams().width);
    }

    @Test
    public void backClosesKeyboardThenPanelThenSendsEscape() {
        launch();
        activity.showPortSettings();
        activity.showKeyboard();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Each back press undoes one layer: the keyboard first, leaving the panel, then the panel
        // with no engine call, and only then Escape as a press and release of 65307.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(withText(activity.getWindow().getDecorView(), "CLOSE"));
        assertTrue(withText(activity.getWindow().getDecorView(), "Port Settings") != null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(withText(activity.getWindow().getDecorView(), "Port Settings"));
        assertEquals(Arrays.asList("audio false"), calls);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(Arrays.asList("audio false", "key 65307 true", "key 65307 false"), calls);
    }

    @Test
    public void resumeExportsTheSettingsOnlyWithADebugFile() throws Exception {
        // A temporary directory serves as external media so the export has a place to land.
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("media").toString());
        launch();
        // commit writes synchronously, so the prefs file on disk holds the value before any export
        // copies it.
        PortSettingsPanel.prefs(activity).edit().putInt("aspect_mode", 2).commit();
        File media = activity.getExternalMediaDirs()[0];
        media.mkdirs();
        File export = new File(media, "port_settings_export.xml");
        controller.pause().resume();
        // Without a debug file in the media dir, resume writes no export.
        assertFalse(export.exists());

        new File(media, "debug").createNewFile();
        controller.pause().resume();
        // With it, the export is a byte-for-byte copy of the port_settings prefs file.
        assertArrayEquals(Files.readAllBytes(activity.getSharedPreferencesPath("port_settings").toPath()),
            Files.readAllBytes(export.toPath()));
    }
}
