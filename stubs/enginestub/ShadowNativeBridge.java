// Stand-in for the engine's native library "main" behind com.mivivan.abplus.NativeBridge: a
// Robolectric shadow, registered in robolectric.properties, that skips the library load and
// records each call in order ("key 87 true", "motion 10 20", "mouse 1 false", "audio true"),
// so that a run or a test can see what reached the game.
package enginestub;

import com.mivivan.abplus.NativeBridge;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    public static final List<String> calls = new ArrayList<>();

    private static void record(String call) {
        calls.add(call);
        System.out.println("engine: " + call);
    }

    /**
     * Robolectric runs this empty method in place of NativeBridge's own static initializer, so
     * none of that class's static setup happens.
     */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static void nativeAudioSetPaused(boolean paused) { record("audio " + paused); }

    @Implementation
    protected static void nativeMotionInject(int x, int y) { record("motion " + x + " " + y); }

    @Implementation
    protected static void nativeMouseInject(int button, boolean pressed) { record("mouse " + button + " " + pressed); }

    @Implementation
    protected static void nativeKeyInject(int keysym, boolean pressed) { record("key " + keysym + " " + pressed); }
}
