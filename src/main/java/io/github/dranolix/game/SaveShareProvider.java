/*
 * Serves this app's save folder to other callers through Android's content provider interface.
 * Each entry point first runs checkCaller. `call` then builds a SaveFolder over files/tssm/saves,
 * backed by the Os-based FS, and dispatches on the call name. Every reply is a Bundle carrying
 * api, ok and, on failure, error and message. The commits (write, remove and config) run under
 * LOCK and are refused once gameStarting has set sGameStarted. The only file that openFile hands
 * out is a lock file, named by hashing the canonical saves path.
 */
package io.github.dranolix.game;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * This instance's side of the co-op save exchange. Saves travel as
 * {@code Bundle} values over one {@code call}; the only file that can be
 * opened is the claim lock.
 */
public final class SaveShareProvider extends ContentProvider {

    static final String AUTHORITY = "io.github.dranolix.game.saves";
    static final String PERMISSION = "io.github.dranolix.permission.SHARED_SAVES";
    /**
     * Put on every reply, including error replies, so a peer can tell which protocol answered.
     */
    static final int API = 1;

    /** Guards sGameStarted, which is set when the game starts and never cleared. */
    private static final Object LOCK = new Object();

    /**
     * Read and written only while holding LOCK.
     */
    private static boolean sGameStarted;

    /**
     * Commits hold LOCK for their whole run, so this waits for any commit in progress, and no
     * commit can start after it returns.
     */
    static void gameStarting() {
        synchronized (LOCK) {
            sGameStarted = true;
        }
    }

    /**
     * Only a caller that holds the permission and is signed with this app's
     * key may reach the provider; anyone else gets a SecurityException.
     */
    private void checkCaller() {
        Context ctx = getContext();
        int uid = Binder.getCallingUid();
        // A null context rejects the caller too. The signature check compares this process's uid
        // with the calling uid.
        if (ctx == null
                || ctx.checkCallingPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED
                || ctx.getPackageManager().checkSignatures(Process.myUid(), uid)
                        != PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException("uid " + uid + " is not signed with this app's key");
        }
    }

    private File filesDir() throws IOException {
        // savesDir builds on this canonical path, and openFile hashes that path into the lock
        // name, so the lock name follows the resolved directory rather than its spelling.
        return getContext().getFilesDir().getCanonicalFile();
    }

    private File savesDir() throws IOException {
        return new File(filesDir(), "tssm/saves");
    }

    /**
     * After the caller check, failures come back in the bundle as error and
     * message rather than as exceptions.
     */
    @Override
    public Bundle call(String name, String arg, Bundle in) {
        // Runs outside the try, so a SecurityException reaches the caller as an exception, not as
        // an error bundle.
        checkCaller();
        Bundle out = new Bundle();
        out.putInt("api", API);
        // With Bundle.EMPTY every getter returns its default: null data or expect makes SaveFolder
        // return E_ARGS, backup is false, and mtime 0 means no timestamp is stamped.
        Bundle args = in != null ? in : Bundle.EMPTY;
        try {
            // A fresh SaveFolder per call holds only the root and FS, so no state carries over
            // between calls.
            SaveFolder folder = new SaveFolder(savesDir(), FS);
            // A null name becomes "", which falls through to the default branch.
            switch (name != null ? name : "") {
                case "hello":
                    synchronized (LOCK) {
                        out.putBoolean("gameStarted", sGameStarted);
                    }
                    out.putBoolean("ok", true);
                    return out;
                case "list": {
                    putList(out, folder.list());
                    out.putBoolean("ok", true);
                    return out;
                }
                case "read":
                    // Deliberately no gameStarted gate: a read changes nothing.
                    out.putByteArray("data", folder.read(arg));
                    out.putBoolean("ok", true);
                    return out;
                case "write": {
                    // Checking the flag and committing under one LOCK hold means gameStarting
                    // cannot slip in between the check and the write.
                    synchronized (LOCK) {
                        if (sGameStarted) {
                            fail(out, "busy", "the game is running");
                            return out;
                        }
                        SaveFolder.Result r = folder.write(arg,
                                args.getByteArray("data"),
                                args.getBoolean("backup"),
                                args.getString("expect"),
                                args.getLong("mtime"));
                        out.putBoolean("ok", r.ok);
                        if (!r.ok) fail(out, r.error, r.message);
                        // sha256 comes back after a success (the new hash), with E_CHANGED (the
                        // disk's hash) and with some io failures. It is left out when the Result
                        // carries null, as for E_ARGS, E_PATH and E_SIZE.
                        if (r.sha256 != null) out.putString("sha256", r.sha256);
                        return out;
                    }
                }
                case "remove": {
                    synchronized (LOCK) {
                        if (sGameStarted) {
                            fail(out, "busy", "the game is running");
                            return out;
                        }
                        // A successful remove, including one whose claim was "" for a file already
                        // absent, returns "" as the hash.
                        SaveFolder.Result r = folder.remove(arg,
                                args.getBoolean("backup"),
                                args.getString("expect"));
                        out.putBoolean("ok", r.ok);
                        if (!r.ok) fail(out, r.error, r.message);
                        if (r.sha256 != null) out.putString("sha256", r.sha256);
                        return out;
                    }
                }
                case "config": {
                    synchronized (LOCK) {
                        if (sGameStarted) {
                            fail(out, "busy", "the game is running");
                            return out;
                        }
                        // config.ini sits directly in the files directory, outside the saves
                        // folder, so it skips the path patterns. writeConfig instead refuses a
                        // link, NUL bytes and oversized data, and applies the same claim check.
                        SaveFolder.Result r = SaveFolder.writeConfig(
                                new File(filesDir(), "config.ini"),
                                args.getByteArray("data"),
                                args.getString("expect"),
                                FS);
                        out.putBoolean("ok", r.ok);
                        if (!r.ok) fail(out, r.error, r.message);
                        if (r.sha256 != null) out.putString("sha256", r.sha256);
                        return out;
                    }
                }
                case "settings": {
                    // config.ini, when small enough, and the linked assets path.
                    File cfg = new File(filesDir(), "config.ini");
                    // A config.ini larger than MAX_FILE is simply left out; the reply still says
                    // ok.
                    if (cfg.isFile() && cfg.length() <= SaveFolder.MAX_FILE) {
                        out.putByteArray("config", readAll(cfg));
                    }
                    // The assets entry is added only when the lookup returns a non-null path.
                    String assets = ImportActivity.linkedPath(getContext());
                    if (assets != null) {
                        out.putString("assets", assets);
                    }
                    out.putBoolean("ok", true);
                    return out;
                }
                default:
                    // An unknown name is answered with ok false and error "args" rather than with
                    // an exception.
                    fail(out, SaveFolder.E_ARGS, "no such call");
                    return out;
            }
        } catch (IOException | RuntimeException e) {
            // A fresh bundle drops anything already put into out, such as half-built list arrays,
            // and keeps only api and the error.
            Bundle err = new Bundle();
            err.putInt("api", API);
            fail(err, SaveFolder.E_IO,
                    e.getMessage() != null ? e.getMessage() : e.toString());
            return err;
        }
    }

    /** Parallel arrays, one per field. */
    private static void putList(Bundle out, List<SaveFolder.Entry> entries) {
        // Index i in all four arrays describes the same entry, in the order SaveFolder.list
        // produced.
        String[] paths = new String[entries.size()];
        long[] sizes = new long[entries.size()];
        long[] mtimes = new long[entries.size()];
        String[] sha256 = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            SaveFolder.Entry e = entries.get(i);
            paths[i] = e.path;
            sizes[i] = e.size;
            mtimes[i] = e.mtime;
            sha256[i] = e.sha256;
        }
        out.putStringArray("paths", paths);
        out.putLongArray("sizes", sizes);
        out.putLongArray("mtimes", mtimes);
        out.putStringArray("sha256", sha256);
    }

    private static void fail(Bundle out, String error, String message) {
        out.putBoolean("ok", false);
        out.putString("error", error);
        out.putString("message", message);
    }

    private static byte[] readAll(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            // The buffer is sized from the length at open time. If the file shrinks meanwhile, got
            // stays below n and the read fails; any bytes added later are not read. The only
            // caller checks that the length is at most MAX_FILE, so the int cast cannot overflow.
            int n = (int) f.length();
            byte[] out = new byte[n];
            int got = 0;
            while (got < n) {
                int r = in.read(out, got, n - got);
                if (r == -1) {
                    break;
                }
                got += r;
            }
            if (got != n) {
                throw new IOException("cannot read " + f.getName());
            }
            return out;
        }
    }

    private static final SaveFolder.Fs FS = new SaveFolder.Fs() {
        @Override
        public boolean rename(File from, File to) {
            try {
                // rename(2) replaces an existing target in one step, which the temp-then-rename
                // writes in SaveFolder depend on.
                Os.rename(from.getPath(), to.getPath());
                return true;
            } catch (ErrnoException e) {
                return false;
            }
        }

        @Override
        public void syncDir(File dir) {
            // A failed directory sync is ignored.
            try {
                // Opening the directory and calling fsync on it persists the directory entries
                // that a rename or delete changed.
                FileDescriptor fd = Os.open(dir.getPath(), OsConstants.O_RDONLY, 0);
                try {
                    Os.fsync(fd);
                } finally {
                    Os.close(fd);
                }
            } catch (ErrnoException ignored) {
            }
        }

        @Override
        public boolean isLink(File f) {
            try {
                // lstat does not follow the link. Any error, such as a missing component, counts
                // as not a link, so a path that does not exist yet still passes the link walk in
                // resolve.
                return OsConstants.S_ISLNK(Os.lstat(f.getPath()).st_mode);
            } catch (ErrnoException e) {
                return false;
            }
        }
    };

    @Override
    public int delete(Uri uri, String sel, String[] selArgs) {
        // delete, insert, query and update do nothing, but they still run checkCaller, so an
        // unpermitted caller gets a SecurityException instead of an empty answer.
        checkCaller();
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkCaller();
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; the context is looked up lazily on each call.
        return true;
    }

    /**
     * Opens the claim lock file for this saves folder, read-write, creating
     * it if needed. Nothing else can be opened.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        checkCaller();
        List<String> segs = uri.getPathSegments();
        // Only mode "rw" and a URI whose path is exactly /claim are accepted; any other mode or
        // path is refused.
        if (!"rw".equals(mode) || segs.size() != 1 || !"claim".equals(segs.get(0))) {
            throw new FileNotFoundException(
                    "only the claim can be opened, read-write");
        }
        File lock;
        try {
            File dir = new File(filesDir(), "locks");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new FileNotFoundException("cannot make " + dir);
            }
            // Named from claimKey of the canonical saves path, giving "tssm-saves-" followed by
            // eight hex digits and ".lock".
            lock = new File(dir,
                    SaveFolder.claimKey(savesDir().getPath()) + ".lock");
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        // MODE_CREATE makes the file if it is absent. The provider only hands out the descriptor
        // and never locks or reads the file itself.
        return ParcelFileDescriptor.open(lock,
                ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        checkCaller();
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] selArgs) {
        checkCaller();
        return 0;
    }
}
