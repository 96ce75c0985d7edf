// Stand-in for SDL2's Java activity (org.libsdl.app.SDLActivity), part of the engine. It holds only
// what the app uses: a plain view in place of the GL surface, inside a RelativeLayout set as the
// content view. It loads no library and starts no native thread.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    public static SDLActivity mSingleton;
    protected static View mSurface;
    protected static ViewGroup mLayout;

    /**
     * Nothing in this stub calls getLibraries, unlike SDL2, whose onCreate loads each listed
     * library in turn.
     */
    protected String[] getLibraries() { return new String[] {"SDL2", "main"}; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mSurface = new View(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    /** Called by the engine when it creates its window. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {}
}
