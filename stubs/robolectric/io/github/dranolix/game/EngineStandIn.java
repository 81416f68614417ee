/*
 * Stand-in for the game's engine library, which implements GameActivity's native
 * nativeSaveDocumentPicked and is not part of this project: a Robolectric shadow that logs the
 * uri the engine would receive ("null" for none) under the tag "engine".
 */
package io.github.dranolix.game;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivity.class)
public class EngineStandIn extends ShadowActivity {

    @Implementation
    protected static void nativeSaveDocumentPicked(String uri) {
        Log.i("engine", "save document picked: " + uri);
    }
}
