package io.github.dranolix.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the TSSM_* test settings a launch intent carries. They are honored
 * only when the marker file ARMED exists under DIR in the app's private
 * files folder, and every path setting has to resolve inside DIR.
 */
final class TestLaunch {

    private static final String TAG = "tssm";

    /**
     * The directory, relative to context.getFilesDir(), every test
     * path must resolve under, and where the defaults point.
     */
    static final String DIR = "perf-test";

    /** Opt-in marker inside DIR. */
    static final String ARMED = "armed";

    /** Longest honored value. */
    private static final int MAX_VALUE = 2048;

    /**
     * Keys whose value resolves as a path and must canonicalize under
     * DIR.
     */
    private static final Set<String> PATH_KEYS = new HashSet<>(Arrays.asList(
            "TSSM_MOD", "TSSM_MODS_DIR", "TSSM_SAVE_DIR", "TSSM_CONFIG",
            "TSSM_LOG", "TSSM_CAPTURE_DIR",
            "TSSM_PERF_CSV", "TSSM_PERF_PROFILE_OUT"));

    /** Every key the override honors. */
    static final Set<String> KEYS = new HashSet<>(Arrays.asList(
            "TSSM_MOD", "TSSM_MODS_DIR", "TSSM_SAVE_DIR", "TSSM_CONFIG", "TSSM_LOG",
            "TSSM_INPUT", "TSSM_TEST_PLACE", "TSSM_TEST_HOLD",
            "TSSM_EXIT_AFTER", "TSSM_CAPTURE_FRAMES", "TSSM_CAPTURE_DIR",
            "TSSM_PERF", "TSSM_PERF_CSV", "TSSM_PERF_PROFILE", "TSSM_PERF_PROFILE_OUT",
            "TSSM_GL_VAO", "TSSM_GL_STREAM", "TSSM_GL_SWAP_CACHE",
            "TSSM_VSYNC_PACE", "TSSM_PERF_HINT", "TSSM_ANDROID_ACCEL",
            "TSSM_GPU_OPT", "TSSM_GPU_POST", "TSSM_GPU_FIXEDSIZE", "TSSM_GPU_LOG",
            "TSSM_GPU_VERIFY", "TSSM_GPU_MSRTT", "TSSM_GPU_MSDISCARD"));

    /**
     * Defaults, relative to DIR, for the keys an accepted test launch
     * didn't set.
     */
    private static final String[][] DEFAULTS = {
            {"TSSM_CONFIG", "config.ini"},
            {"TSSM_SAVE_DIR", "saves"},
            {"TSSM_MODS_DIR", "mods"},
            {"TSSM_LOG", "tssm-log.txt"},
    };

    private TestLaunch() {}

    /** Copy every TSSM_* string extra from src onto dst. */
    static void forward(Intent src, Intent dst) {
        Bundle extras = src.getExtras();
        if (extras == null) return;
        for (String key : extras.keySet()) {
            if (!key.startsWith("TSSM_")) continue;
            // External intent -- anything can ride in the bundle.
            Object value = extras.get(key);
            // Non-string values are dropped here without logging.
            if (value instanceof String) dst.putExtra(key, (String) value);
        }
    }

    /**
     * Whitelist-only settings for a test launch; empty when none applies
     * (the marker is absent, or the extras carry no TSSM_* key).
     *
     * @param ctx The context whose files folder holds DIR and the marker.
     * @param in  The launching intent, or null.
     */
    static Map<String, String> settings(Context ctx, Intent in) {
        // Insertion order is kept: accepted keys come in bundle order, then defaults.
        Map<String, String> s = new LinkedHashMap<>();
        Bundle extras = in != null ? in.getExtras() : null;
        if (extras == null) return s;
        List<String> tried = new ArrayList<>();
        for (String key : extras.keySet()) {
            // Keys are gathered first so that a launch with no TSSM_* extras neither reads the
            // disk nor logs a warning.
            if (key.startsWith("TSSM_")) tried.add(key);
        }
        if (tried.isEmpty()) return s;
        File files;
        try {
            // This is canonicalized because the canonical paths from inside() are compared against
            // it, so a symlinked files folder still matches.
            files = new File(ctx.getFilesDir(), DIR).getCanonicalFile();
        } catch (IOException e) {
            Log.w(TAG, "test launch: no private files folder; a normal launch", e);
            return s;
        }
        if (!new File(files, ARMED).isFile()) {
            Log.w(TAG, "test launch: " + tried + " given but "
                    + files + "/" + ARMED + " is not there; a normal launch");
            return s;
        }
        // The checks run in a fixed order: whitelist, string type, length and control characters,
        // then path containment. Each refusal is logged and skips only that key.
        for (String key : tried) {
            Object raw = extras.get(key);
            if (!KEYS.contains(key)) {
                Log.w(TAG, "test launch: " + key + " is not a test key; ignored");
                continue;
            }
            if (!(raw instanceof String)) {
                Log.w(TAG, "test launch: " + key + " is not a string (--es); ignored");
                continue;
            }
            String value = (String) raw;
            // The length is counted in UTF-16 chars, so up to 2048 are accepted.
            if (value.length() > MAX_VALUE || hasControl(value)) {
                Log.w(TAG, "test launch: " + key + "'s value is too long or has control characters; ignored");
                continue;
            }
            if (PATH_KEYS.contains(key)) {
                String inside = inside(files, value);
                if (inside == null) {
                    Log.w(TAG, "test launch: " + key + "=" + value
                            + " is not inside " + files + "; ignored");
                    continue;
                }
                value = inside;
            }
            s.put(key, value);
        }
        // Defaults fill only the keys the launch left unset, including ones refused above. They
        // are built on the canonical files, so they already lie under DIR.
        for (String[] def : DEFAULTS) {
            if (!s.containsKey(def[0])) s.put(def[0], new File(files, def[1]).getPath());
        }
        return s;
    }

    /**
     * Canonical path of value, resolved against files when relative, or
     * null when it is empty, can't be resolved, or lies outside files.
     */
    private static String inside(File files, String value) {
        if (value.isEmpty()) return null;
        // An absolute value is kept as given, and a relative one is resolved under files. For
        // example, "saves" becomes files/saves, and "../x" is refused after canonicalizing.
        File f = value.startsWith("/") ? new File(value) : new File(files, value);
        try {
            f = f.getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
        // Symlinks and ".." are resolved first, so a path leading out of
        // files is refused.
        String root = files.getPath() + File.separator;
        // The separator is appended so a sibling such as "perf-test2" fails the prefix test, and
        // DIR itself is refused because only paths strictly under it match.
        return f.getPath().startsWith(root) ? f.getPath() : null;
    }

    /** Whether value has an ASCII control character. */
    private static boolean hasControl(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // This covers tab, newline, NUL and DEL. Non-ASCII characters pass.
            if (c < 0x20 || c == 0x7f) return true;
        }
        return false;
    }
}
