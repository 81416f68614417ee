/*
 * Stand-in for SDL's Java side (org.libsdl.app.SDLActivity), which SDL ships with its native
 * libraries and no registry serves as a jar. It holds only the members GameActivity uses. No
 * engine runs here: nothing is loaded, no game thread starts, and nativeSetenv logs what the
 * game would be handed.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    /** The live activity, or null once it is destroyed. */
    public static SDLActivity mSingleton;

    /** The engine's thread; none runs in this stand-in, so it stays null. */
    public static Thread mSDLThread;

    /** Whether the engine's main function has returned. */
    public static boolean mSDLMainFinished;

    private SDLSurface mSurface;

    /** The native libraries the engine needs, in load order. */
    protected String[] getLibraries() {
        // Here the list holds only main; SDL's own list also names its SDL library ahead of main.
        return new String[] {
            "main"
        };
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            Log.i(TAG, "would load lib" + lib + ".so (no engine in this stand-in)");
        }
        mSingleton = this;
        mSurface = createSDLSurface(this);
        setContentView(mSurface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSurface.enableSensor(Sensor.TYPE_ACCELEROMETER, true);
    }

    @Override
    protected void onPause() {
        mSurface.enableSensor(Sensor.TYPE_ACCELEROMETER, false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Here this only clears the singleton; SDL's onDestroy also tells the engine to quit and
        // waits for its thread.
        mSingleton = null;
        super.onDestroy();
    }

    /** Sets an environment variable for the game. */
    public static void nativeSetenv(String name, String value) {
        Log.i(TAG, "setenv " + name + "=" + value);
    }
}
