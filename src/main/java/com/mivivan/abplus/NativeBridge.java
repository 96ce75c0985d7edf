package com.mivivan.abplus;

public final class NativeBridge {
    static {
        // Runs once on first use of the class, binding the native methods below before any of them
        // is called.
        System.loadLibrary("main");
    }
    /**
     * Static members only; no instances.
     */
    private NativeBridge() {}

    /** Pause or resume native audio output. */
    public static native void nativeAudioSetPaused(boolean paused);

    /** Feed a pointer position to the native side. */
    public static native void nativeMotionInject(int x, int y);

    /** Press (pressed=true) or release a mouse button. */
    public static native void nativeMouseInject(int button, boolean pressed);

    /** Inject a key press or release for an X keysym. Drives the in-app
     *  virtual keyboard panel. */
    public static native void nativeKeyInject(int keysym, boolean pressed);
}
