package com.mivivan.abplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startStacksOverlayAndLoadingAboveTheSurface() {
        launch();
        ViewGroup frame = activity.findViewById(android.R.id.content);
        int n = frame.getChildCount();
        assertTrue(frame.getChildAt(0) instanceof android.widget.RelativeLayout);
        assertTrue(frame.getChildAt(n - 2) instanceof TouchOverlayView);
        assertTrue(frame.getChildAt(n - 1) instanceof LoadingScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(calls.contains("audio false"));
    }
}
