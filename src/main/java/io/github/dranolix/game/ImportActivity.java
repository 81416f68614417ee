/*
 * Decides at launch whether the game already has assets and, if not, asks the system folder picker
 * for a folder that holds them. Assets count as present when the private preferences hold a linked
 * folder that still exists, or when the assets directory under the app's external files dir lists
 * at least one entry. onCreate either starts the game at once or opens the picker.
 * onActivityResult turns the picked tree uri into a file path through folder, stores it under
 * KEY_ASSETS only when it is an existing directory, and then always starts the game. startGame
 * forwards the launch extras and finishes, so the launcher never stays on the back stack.
 */
package io.github.dranolix.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;

/**
 * The launcher. When the game has no assets yet, it asks for the folder that holds them and
 * links it; then it starts GameActivity with the launch's test settings.
 */
public class ImportActivity extends Activity {

    private static final String TAG = "tssm";

    /** Request code of the folder picker. */
    private static final int REQUEST_ASSETS_FOLDER = 30036;

    private static final String PREFS = "import";

    private static final String KEY_ASSETS = "assets";

    /** The documents provider whose tree ids name folders on the device's own storage. */
    private static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";

    /** The linked assets folder's path, or null when none is linked or it is no longer a folder. */
    static String linkedPath(Context context) {
        String path = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ASSETS, null);
        // The directory is checked again on every call, so a stored path whose folder has gone
        // reads as unlinked, and the picker is shown again on the next launch.
        return path != null && new File(path).isDirectory() ? path : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File external = getExternalFilesDir(null);
        // list returns null for a missing or unreadable directory and an empty array for an empty
        // one; both count as having no assets of its own.
        String[] own = external != null ? new File(external, "assets").list() : null;
        if (linkedPath(this) != null || (own != null && own.length > 0)) {
            startGame();
            return;
        }
        try {
            // The answer arrives in onActivityResult, and the activity stays up until then.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_ASSETS_FOLDER);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app picks a folder; starting without assets", e);
            startGame();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ASSETS_FOLDER) {
            return;
        }
        // A cancel and a result with no intent both leave tree null, so only the first branch
        // below handles them.
        Uri tree = resultCode == RESULT_OK && data != null ? data.getData() : null;
        File folder = tree != null ? folder(tree) : null;
        if (tree == null) {
            Log.w(TAG, "no assets folder picked; nothing linked");
        } else if (folder == null || !folder.isDirectory()) {
            Log.w(TAG, tree + " is not a folder on this device's storage; nothing linked");
        } else {
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so linkedPath in the game started next already sees the path.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(KEY_ASSETS, folder.getPath()).apply();
            Log.i(TAG, "linked assets folder " + folder);
        }
        // Every outcome, linked or not, reaches startGame, so a failed pick never blocks the game.
        startGame();
    }

    /**
     * The file path of a tree picked on the device's storage: "primary:Dir/Sub" lies under the
     * shared storage, another volume id under /storage/id/. Null for any other tree.
     */
    private static File folder(Uri tree) {
        if (!EXTERNAL_STORAGE.equals(tree.getAuthority()) || !DocumentsContract.isTreeUri(tree)) {
            return null;
        }
        String id = DocumentsContract.getTreeDocumentId(tree);
        int colon = id.indexOf(':');
        // An id with no colon has no volume part to map, so it is refused.
        if (colon < 0) {
            return null;
        }
        // For the id primary:Games/tssm the volume is primary, and the result is Games/tssm under
        // the shared storage root. For an id such as ABCD-1234:Music the result is
        // /storage/ABCD-1234/Music.
        String volume = id.substring(0, colon);
        File root = volume.equals("primary")
                ? Environment.getExternalStorageDirectory() : new File("/storage", volume);
        return new File(root, id.substring(colon + 1));
    }

    /** Starts the game, handing on the launch's TSSM_* extras, and leaves. */
    private void startGame() {
        Intent intent = new Intent(this, GameActivity.class);
        // The extras come from the launch intent, so settings given to am start reach the game
        // through this launcher.
        TestLaunch.forward(getIntent(), intent);
        Log.i(TAG, "starting GameActivity");
        startActivity(intent);
        // finish takes the launcher off the back stack, so Back from the game does not return to
        // it.
        finish();
    }
}
