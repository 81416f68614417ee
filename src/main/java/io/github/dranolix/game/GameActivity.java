package io.github.dranolix.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class GameActivity extends SDLActivity {

    private static final String TAG = "tssm";

    /** Request code of the file-save picker; its result is handed back to the game
     *  through nativeSaveDocumentPicked. */
    private static final int REQUEST_SAVE_DOCUMENT = 30035;

    private static native void nativeSaveDocumentPicked(String uri);

    /** Whether the launch settings (TSSM_ANDROID_ACCEL=1) let the accelerometer through;
     *  read by GameSurface when SDL asks to enable a sensor. While it is false, SDL's
     *  request to enable the accelerometer is ignored. */
    private static volatile boolean sAccelerometer = false;

    @Override
    protected String[] getLibraries() {
        return new String[] {
            "main"
        };
    }

    /**
     * Starts the game. Before SDL starts, the save provider is told the game is starting
     * and the app's "assets" folder is created; afterwards the linked assets folder and
     * any test-launch settings are passed to the game as environment variables.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Let the save provider know the game is starting; runs before super.onCreate.
        SaveShareProvider.gameStarting();

        // Make sure the "assets" folder exists in the app's external files directory.
        // Warn in the log if it cannot be created or there is no such directory.
        File external = getExternalFilesDir(null);
        if (external != null) {
            File assets = new File(external, "assets");
            // mkdirs also returns false for a folder that already exists, so exists is checked
            // first to avoid a false warning.
            if (!assets.exists() && !assets.mkdirs()) {
                Log.w(TAG, "could not create " + assets.getAbsolutePath());
            }
        } else {
            Log.w(TAG, "no external files directory; assets must come from config.ini");
        }

        // nativeSetenv is called only after this, since SDLActivity.onCreate loads the libraries
        // from getLibraries; an earlier call could not link.
        super.onCreate(savedInstanceState);

        try {
            // Pass the linked assets folder, if there is one, to the game as TSSM_ASSETS.
            String assets = ImportActivity.linkedPath(this);
            if (assets != null) {
                nativeSetenv("TSSM_ASSETS", assets);
            }

            for (Map.Entry<String, String> kv : TestLaunch.settings(this, getIntent()).entrySet()) {
                Log.i(TAG, "test launch: " + kv.getKey() + "=" + kv.getValue());
                nativeSetenv(kv.getKey(), kv.getValue());
                // TSSM_ANDROID_ACCEL=1 lets the accelerometer through (see GameSurface).
                if (kv.getKey().equals("TSSM_ANDROID_ACCEL")) {
                    // Any value other than exactly "1" leaves the accelerometer held back.
                    sAccelerometer = kv.getValue().equals("1");
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // nativeSetenv could not be reached; the settings above are not passed on.
            Log.w(TAG, "could not pass the assets folder", e);
        }
    }

    /**
     * Ends the app's process once the activity is finishing and the game's SDL thread
     * has ended (or never ran).
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read once, so the null check and isAlive see the same thread.
        Thread sdlThread = mSDLThread;
        // Only a finishing activity whose SDL thread is done ends the process. A destroy for a
        // configuration change, or one while the game thread still runs, leaves the process alone.
        if (isFinishing() && (mSDLMainFinished || sdlThread == null || !sdlThread.isAlive())) {
            Log.i(TAG, "the game has ended; ending the app's process");
            System.exit(0);
        }
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        // Installs GameSurface so that sensor requests pass through the accelerometer gate.
        return new GameSurface(context);
    }

    /**
     * Opens Android's file-save picker for the user to choose where to put a file.
     * Returns true only if it opened; the picked uri is reported later through
     * nativeSaveDocumentPicked.
     */
    public static boolean showSaveDocument(String filename, String extension) {
        Activity act = mSingleton;
        if (act == null) {
            return false;
        }
        String type = null;
        // An empty or unrecognised extension leaves type null, so the picker gets
        // application/octet-stream.
        if (!extension.isEmpty()) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type != null ? type : "application/octet-stream");
        // With an empty filename no title is suggested, and the picker chooses its own.
        if (!filename.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TITLE, filename);
        }
        try {
            act.startActivityForResult(intent, REQUEST_SAVE_DOCUMENT);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app saves documents", e);
            return false;
        }
    }

    /** Reports the picked file's uri (or null if cancelled) back to the game. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes never reach the game.
        if (requestCode != REQUEST_SAVE_DOCUMENT) {
            return;
        }
        // A cancel, or a result with no data or no uri, is reported as null.
        Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        nativeSaveDocumentPicked(uri != null ? uri.toString() : null);
    }

    /**
     * Writes data to a document the player picked with the file-save picker (a
     * content:// uri).
     *
     * "wt" opens the document for writing and truncates it, so a save never keeps
     * leftover data from a longer earlier one. If the storage app refuses "wt", this
     * falls back on "w".
     */
    public static void writeDocument(String uri, byte[] data) throws IOException {
        ContentResolver reso = resolver();
        Uri target = Uri.parse(uri);
        ParcelFileDescriptor pfd;
        try {
            pfd = reso.openFileDescriptor(target, "wt");
        } catch (IllegalArgumentException | UnsupportedOperationException | FileNotFoundException e) {
            Log.i(TAG, "writeDocument: \"wt\" refused (" + e + "); trying \"w\"");
            // If "w" is refused too, its FileNotFoundException goes to the caller.
            pfd = reso.openFileDescriptor(target, "w");
        }
        if (pfd == null) {
            throw new FileNotFoundException("the storage app gave no file for " + uri);
        }
        // Closing this stream also closes pfd, so the size check below must stay inside the try,
        // while pfd is still open.
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
            out.write(data);
            out.flush();
            // Ask for the bytes to be forced to storage; a failure here is ignored.
            try {
                out.getFD().sync();
            } catch (IOException e) {
            }
            // The document must hold exactly what was written, e.g. when "w" left
            // data from a longer earlier save behind.
            long size = pfd.getStatSize();   // -1 when the size is unknown
            // Size -1 skips the check. A mismatch throws after the bytes were already written. For
            // example, "w" writing 60 bytes over an earlier 100-byte save leaves size 100.
            if (size >= 0 && size != data.length) {
                throw new IOException("wrote " + data.length + " bytes, but the document holds " + size);
            }
        }
    }

    /** Reads all bytes of a document given by its content uri. */
    public static byte[] readDocument(String uri) throws IOException {
        try (InputStream in = resolver().openInputStream(Uri.parse(uri))) {
            if (in == null) {
                throw new FileNotFoundException("the storage app gave nothing for " + uri);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            // Reads until -1; an empty document yields a zero-length array.
            for (int n; (n = in.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    private static ContentResolver resolver() {
        Activity act = mSingleton;
        // Reading and writing documents need a live activity; without one this throws instead of
        // returning null.
        if (act == null) {
            throw new IllegalStateException("the game's activity is gone");
        }
        return act.getContentResolver();
    }

    /**
     * A SDLSurface that holds the accelerometer back unless the launch settings allow it.
     */
    private static final class GameSurface extends SDLSurface {
        GameSurface(Context context) {
            super(context);
        }

        @Override
        protected void enableSensor(int sensortype, boolean enabled) {
            // Only the accelerometer is held back, and only while it is not allowed;
            // every other sensor request passes through.
            if (sensortype == Sensor.TYPE_ACCELEROMETER && !sAccelerometer) {
                return;
            }
            super.enableSensor(sensortype, enabled);
        }
    }
}
