package io.github.dranolix.game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The shared save files, as a value. Knows nothing about IPC - it works
 * inside one directory the caller hands it.
 *
 * A read can name a save file or one of its backups; a write can name a save
 * file or a damaged copy, and only a bare slot can be rolled up into backups.
 */
final class SaveFolder {

    /**
     * Largest file that leaves here, and that comes back. Bounds both ends to
     * keep memory small.
     */
    static final int MAX_FILE = 256 * 1024;

    /** Rolling backups kept per slot. */
    static final int BACKUPS = 3;

    /** A save slot. */
    private static final String NAME = "SpongeBobMovie0[1-3]";

    /**
     * The folders a save can live in: the main one, second/, and more/2/ to
     * more/9/.
     */
    private static final String DIR =
            "(?:|second/|more/[2-9]/)";

    /** What may be written: a slot, or its damaged copy. */
    private static final Pattern WRITABLE = Pattern.compile(
            DIR + "(?:" + NAME + "(?:\\.tga|\\.gchead)?"
                    + "|backup/" + NAME + "\\.damaged[2-9]?)");

    /** What may be read: the slots, plus their rolling numbered backups. */
    private static final Pattern READABLE = Pattern.compile(
            DIR + "(?:" + NAME + "(?:\\.tga|\\.gchead)?"
                    + "|backup/" + NAME + "\\.(?:[1-3]|damaged[2-9]?))");

    /** The bare slot names only. */
    private static final Pattern SLOT = Pattern.compile(DIR + NAME);

    /**
     * Marks a file that exists but cannot be hashed. Callers test for it before comparing the
     * claim, so no claim can ever match it.
     */
    private static final String UNREADABLE = "?";

    /** A filesystem operation SaveFolder relies on, so it can be stubbed in tests. */
    interface Fs {
        /**
         * Returns false instead of throwing when the rename fails.
         */
        boolean rename(File from, File to);
        void syncDir(File dir);
        /**
         * True only when f itself is a symbolic link; a missing file must count as no link.
         */
        boolean isLink(File f);
    }

    /** One listed save file. */
    static final class Entry {
        /**
         * Relative to the root with forward slashes, such as "second/backup/SpongeBobMovie01.2".
         */
        final String path;
        final long size;
        final long mtime;
        /**
         * Lower-case hex, 64 characters.
         */
        final String sha256;

        Entry(String path, long size, long mtime, String sha256) {
            this.path = path;
            this.size = size;
            this.mtime = mtime;
            this.sha256 = sha256;
        }
    }

    private final File root;
    private final Fs fs;

    SaveFolder(File root, Fs fs) {
        this.root = root;
        this.fs = fs;
    }

    static boolean readable(String path) {
        return path != null && READABLE.matcher(path).matches();
    }

    static boolean writable(String path) {
        return path != null && WRITABLE.matcher(path).matches();
    }

    static boolean isSlot(String path) {
        return path != null && SLOT.matcher(path).matches();
    }

    /** Where a relative path meets the wire, or null if it must not. */
    File resolve(String rel, boolean forWrite) {
        // The pattern check comes first: it already rules out "..", absolute paths and any name
        // outside the fixed layout.
        if (!(forWrite ? writable(rel) : readable(rel))) {
            return null;
        }
        try {
            File canon = root.getCanonicalFile();
            File real = new File(canon, rel).getCanonicalFile();
            // The canonical path must equal the plain join, so any component that resolves
            // elsewhere is refused.
            if (!real.getPath().equals(new File(canon, rel).getPath())) {
                return null;
            }
            // The file must lie strictly below the root and can never be the root itself.
            if (!real.getPath().startsWith(canon.getPath() + File.separator)) {
                return null;
            }
            // Canonical names alone cannot stop a link: walk every component
            // and refuse the path if any of them is one.
            File cur = canon;
            // Checks each prefix, the last name too; a component that does not exist yet is not a
            // link and passes.
            for (String seg : rel.split("/")) {
                cur = new File(cur, seg);
                if (fs.isLink(cur)) {
                    return null;
                }
            }
            return real;
        } catch (IOException e) {
            // A path that cannot be canonicalised is refused like any other.
            return null;
        }
    }

    /**
     * The order is fixed: each folder, then its backup/, with the main folder first, then second/,
     * then more/2/ to more/9/. Names within a folder are sorted.
     */
    List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        List<String> dirs = new ArrayList<>();
        dirs.add("");
        dirs.add("second/");
        for (int i = 2; i <= 9; i++) {
            dirs.add("more/" + i + "/");
        }
        for (String dir : dirs) {
            listInto(out, dir);
            listInto(out, dir + "backup/");
        }
        return out;
    }

    private void listInto(List<Entry> out, String dir) {
        // Null when the folder is missing or is not a directory.
        String[] names = new File(root, dir).list();
        if (names == null) {
            return;
        }
        Arrays.sort(names);
        for (String name : names) {
            String rel = dir + name;
            // Names that fail the read pattern, such as leftover ".tmp" files, are skipped here.
            File f = resolve(rel, false);
            // Oversized files are skipped before they are read, so no file larger than MAX_FILE is
            // loaded for the list.
            if (f == null || !f.isFile() || f.length() > MAX_FILE) {
                continue;
            }
            try {
                byte[] data = readAll(f);
                out.add(new Entry(rel, f.length(), f.lastModified(), sha256(data)));
            } catch (IOException ignored) {
                // an unreadable file is left out of the list
            }
        }
    }

    /**
     * A refused path and a missing or oversized file both throw; the provider reports either one
     * as E_IO.
     */
    byte[] read(String rel) throws IOException {
        File f = resolve(rel, false);
        if (f == null) {
            throw new IOException("path");
        }
        if (!f.isFile() || f.length() > MAX_FILE) {
            throw new IOException("no file " + rel);
        }
        return readAll(f);
    }

    /** The outcome of a commit: a value, not an exception, so it crosses IPC. */
    static final class Result {

        final boolean ok;

        final String error;

        final String message;

        /** The disk's current hash - the next round's claim. */
        final String sha256;

        private Result(boolean ok, String error, String message, String sha256) {
            this.ok = ok;
            this.error = error;
            this.message = message;
            this.sha256 = sha256;
        }

        static Result done(String sha256) {
            return new Result(true, null, null, sha256);
        }

        static Result fail(String error, String message, String sha256) {
            return new Result(false, error, message, sha256);
        }
    }

    /** Error codes a peer app can act on. */
    static final String E_PATH = "path";

    static final String E_SIZE = "size";

    static final String E_ARGS = "args";

    static final String E_IO = "io";

    /** Someone else wrote the file; refresh and re-decide, do not overwrite. */
    static final String E_CHANGED = "changed";

    /**
     * Commits one save file. `backup` rolls the old file up first; only a
     * slot can be rolled up.
     *
     * `claim` is the hash the caller last saw at `rel` (an empty string for a
     * file they believe is not there). It must match the file on disk right
     * now, or nothing touches the disk and the disk's hash comes back, so a
     * save written meanwhile is never overwritten.
     *
     * `mtime`, when positive, is stamped on the written file.
     */
    Result write(String rel, byte[] data, boolean backup, String claim,
            long mtime) {
        if (data == null || claim == null) {
            return Result.fail(E_ARGS, "no data or no expected hash", null);
        }
        File f = resolve(rel, true);
        // A rolling backup only ever rolls up a slot.
        if (f == null || (backup && !(isSlot(rel) && !fs.isLink(backupDir(f))))) {
            return Result.fail(E_PATH, "not a save file: " + rel, null);
        }
        if (data.length > MAX_FILE) {
            return Result.fail(E_SIZE, data.length + " bytes is too large", null);
        }
        // An empty claim matches only a file that does not exist.
        String at = current(f);
        // Also hit when a directory sits at the path.
        if (at.equals(UNREADABLE)) {
            return Result.fail(E_IO, "cannot read " + rel, null);
        }
        if (!at.equals(claim)) {
            return Result.fail(E_CHANGED, rel
                    + " is not the file the co-op app last saw", at);
        }
        File parent = f.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            return Result.fail(E_IO, "cannot make the folder " + parent, at);
        }
        // The backup runs before the write, so ".1" holds the contents being replaced.
        if (backup) {
            backup(f);
        }
        if (!writeFile(f, data)) {
            // The disk's hash comes back so the caller can claim again. After a failed rename the
            // old file is still in place.
            return Result.fail(E_IO, "cannot write " + rel, current(f));
        }
        // The timestamp goes on AFTER writeFile: the rename puts a new file
        // in place.
        if (mtime > 0) {
            f.setLastModified(mtime);
        }
        // The hash of the bytes sent, not re-read from disk.
        return Result.done(sha256(data));
    }

    Result remove(String rel, boolean backup, String claim) {
        if (claim == null) {
            return Result.fail(E_ARGS, "no expected hash", null);
        }
        File f = resolve(rel, true);
        if (f == null || (backup && !(isSlot(rel) && !fs.isLink(backupDir(f))))) {
            return Result.fail(E_PATH, "not a save file: " + rel, null);
        }
        String at = current(f);
        if (at.equals(UNREADABLE)) {
            return Result.fail(E_IO, "cannot read " + rel, null);
        }
        if (!at.equals(claim)) {
            return Result.fail(E_CHANGED, rel
                    + " is not the file the co-op app last saw", at);
        }
        // Nothing is there and nothing is expected, so this succeeds without touching the disk.
        if (at.isEmpty()) {
            return Result.done("");
        }
        if (backup) {
            backup(f);
        }
        if (!f.delete()) {
            return Result.fail(E_IO, "cannot remove " + rel, current(f));
        }
        // Makes the removal itself durable.
        fs.syncDir(f.getParentFile());
        return Result.done("");
    }

    /** Writes config.ini under the same claim rule as a save file. */
    static Result writeConfig(File f, byte[] data, String claim, Fs fs) {
        if (data == null || claim == null) {
            return Result.fail(E_ARGS, "no data or no expected hash", null);
        }
        if (data.length > MAX_FILE) {
            return Result.fail(E_SIZE, data.length + " bytes is too large", null);
        }
        // A single zero byte anywhere rejects the whole file.
        for (byte b : data) {
            if (b == 0) {
                return Result.fail(E_ARGS, "config.ini is text", null);
            }
        }
        if (fs.isLink(f)) {
            return Result.fail(E_PATH, "config.ini is a link", null);
        }
        String at = current(f);
        if (at.equals(UNREADABLE)) {
            return Result.fail(E_IO, "cannot read config.ini", null);
        }
        if (!at.equals(claim)) {
            return Result.fail(E_CHANGED,
                    "config.ini is not the file the co-op app last saw", at);
        }
        if (!writeFile(f, data, fs)) {
            return Result.fail(E_IO, "cannot write config.ini", current(f));
        }
        return Result.done(sha256(data));
    }

    private static File backupDir(File f) {
        return new File(f.getParentFile(), "backup");
    }

    /** Rolls `name.1` .. `name.2` up by one, dropping the oldest, then copies the file to `name.1`. */
    private void backup(File f) {
        if (!f.isFile()) {
            return;
        }
        File dir = backupDir(f);
        dir.mkdirs();
        String name = f.getName();
        // With BACKUPS at 3 this drops "name.3"; then "name.2" becomes "name.3" and "name.1"
        // becomes "name.2". Only suffixes 1 to 3 match READABLE, so a larger BACKUPS would make
        // files that list and read never see.
        new File(dir, name + "." + BACKUPS).delete();
        // Counts down so each rename's target has already been moved away.
        for (int i = BACKUPS - 1; i >= 1; i--) {
            File older = new File(dir, name + "." + i);
            if (older.exists()) {
                fs.rename(older, new File(dir, name + "." + (i + 1)));
            }
        }
        try {
            // A copy, not a rename, so the slot stays in place until the new data replaces it. A
            // failed copy leaves no ".1" and does not stop the write.
            writeFile(new File(dir, name + ".1"), readAll(f));
        } catch (IOException ignored) {
        }
    }

    private boolean writeFile(File f, byte[] data) {
        return writeFile(f, data, fs);
    }

    /** Writes to a synced temp file, then renames it over the target. */
    private static boolean writeFile(File f, byte[] data, Fs fs) {
        // The temp file sits beside the target so the rename stays within one filesystem. An older
        // ".tmp" is overwritten.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.flush();
            // The data reaches the disk before the rename, so after a crash the target holds
            // either the old file or the whole new one.
            out.getFD().sync();
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        if (fs.rename(tmp, f)) {
            // Syncs the directory so the rename itself survives a crash.
            fs.syncDir(f.getParentFile());
            return true;
        }
        tmp.delete();
        return false;
    }

    /** The file's hash: empty when absent, UNREADABLE when it cannot be read. */
    private static String current(File f) {
        if (!f.exists()) {
            return "";
        }
        if (!f.isFile()) {
            return UNREADABLE;
        }
        try (InputStream in = new FileInputStream(f)) {
            // Streams the file, so hashing has no size limit, unlike readAll.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            return hex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return UNREADABLE;
        }
    }

    /**
     * Gives up as soon as more than MAX_FILE bytes are buffered, so memory stays under MAX_FILE
     * plus one 64 KiB chunk.
     */
    private static byte[] readAll(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            while (true) {
                int n = in.read(buf);
                if (n == -1) {
                    return out.toByteArray();
                }
                out.write(buf, 0, n);
                if (out.size() > MAX_FILE) {
                    throw new IOException(f + " is too large");
                }
            }
        }
    }

    static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking drops the sign bits: byte -85 (0xab) yields "ab". The output is always two
            // lower-case digits per byte.
            sb.append(Character.forDigit(b >> 4 & 0xf, 16))
                    .append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * The lock name for a saves folder: a 32-bit FNV-1a hash of the path with
     * forward slashes, no trailing slash and ASCII letters lower-cased.
     */
    static String claimKey(String path) {
        // For example, "C:\Saves\\" becomes "C:/Saves" before hashing, while "/" alone is kept.
        // Only bytes A to Z are lower-cased, so other UTF-8 bytes hash unchanged.
        String norm = path.replace('\\', '/');
        while (norm.length() > 1 && norm.endsWith("/")) {
            norm = norm.substring(0, norm.length() - 1);
        }
        int hash = 0x811c9dc5;
        for (byte b : norm.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c >= 'A' && c <= 'Z') {
                c += 32;
            }
            // The int multiplication wraps modulo 2^32, as FNV-1a needs.
            hash = (hash ^ c) * 16777619;
        }
        // %08x prints the unsigned value in eight digits, so -1 becomes "ffffffff".
        return String.format(Locale.ROOT, "tssm-saves-%08x", hash);
    }
}
