/*
 * Checks the loading screen over the game: it holds the launcher icon as a 48 px bitmap, and it
 * fades to GONE when hideLoading is called from any thread, on the first overlay touch, or when a
 * panel opens.
 */
package com.mivivan.abplus;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Field;
import org.junit.Test;

public class LoadingScreenTest extends AppTest {
    @Test
    public void showsTheLauncherIconAndFadesOnHideLoadingFromAnyThread() throws Exception {
        launch();
        LoadingScreen loading = content(LoadingScreen.class);
        // icon is private, so it is read by reflection.
        Field icon = LoadingScreen.class.getDeclaredField("icon");
        icon.setAccessible(true);
        assertEquals(48, ((Bitmap) icon.get(loading)).getWidth());

        // Called on another thread and joined, so the fade must have been passed to the main
        // looper, which idle then runs.
        Thread engine = new Thread(IsaacActivity::hideLoading);
        engine.start();
        engine.join();
        idle(400);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void aTouchOrAnOpenedPanelFadesIt() {
        launch();
        touch(content(TouchOverlayView.class), MotionEvent.ACTION_DOWN, 100, 100);
        idle(300);
        assertEquals(View.GONE, content(LoadingScreen.class).getVisibility());

        // A second launch gives a fresh activity whose loading screen is still up.
        launch();
        activity.showKeyboard();
        idle(300);
        assertEquals(View.GONE, content(LoadingScreen.class).getVisibility());
    }
}
