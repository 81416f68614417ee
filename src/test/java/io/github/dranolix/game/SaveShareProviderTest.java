/*
 * Calls SaveShareProvider through the app's own ContentResolver, as another app would, and checks
 * each call method and the claim file descriptor. Saves live under files/tssm/saves and the config
 * in files/config.ini. The helpers put, text and save touch those files directly, so each test can
 * compare the disk with the provider's answers. Changing calls carry an expect value, the SHA-256
 * the caller believes the file has; a mismatch answers E_CHANGED with the actual hash. Before
 * every test, grant resets the static game-started flag and grants the provider's permission.
 */
package io.github.dranolix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;

/** Job 9: the co-op save exchange, called as the peer app calls it. */
@RunWith(RobolectricTestRunner.class)
public class SaveShareProviderTest {

    private static final String SLOT = "SpongeBobMovie01";

    private static final Uri SAVES = Uri.parse("content://" + SaveShareProvider.AUTHORITY);

    private final Application app = RuntimeEnvironment.getApplication();

    private final ContentResolver resolver = app.getContentResolver();

    private File files;

    @Before
    public void grant() throws Exception {
        // sGameStarted is static and survives tests; left true, write, remove and config would all
        // answer busy.
        LaunchTest.setStatic(SaveShareProvider.class, "sGameStarted", false);
        shadowOf(app).grantPermissions(SaveShareProvider.PERMISSION);
        // The canonical form is used so that paths built here, including the one given to
        // claimKey, match the provider's.
        files = app.getFilesDir().getCanonicalFile();
    }

    @Test
    public void helloAnswers() {
        Bundle out = resolver.call(SAVES, "hello", null, null);
        assertTrue(out.getBoolean("ok"));
        assertEquals(SaveShareProvider.API, out.getInt("api"));
        assertFalse(out.getBoolean("gameStarted"));
    }

    @Test
    public void listKeepsItsFixedOrderAndSkipsNamesOutsideTheLayout() throws Exception {
        // The files are put in the reverse of the expected order, and SLOT.tmp is outside the
        // layout. So the listing's order, bare slot, backups, second, then more/N, must come from
        // the provider.
        put("more/2/" + SLOT, "c");
        put("second/" + SLOT, "b");
        put("backup/" + SLOT + ".1", "a1");
        put(SLOT, "a");
        put(SLOT + ".tmp", "x");
        Bundle out = resolver.call(SAVES, "list", null, null);
        assertArrayEquals(new String[] {SLOT, "backup/" + SLOT + ".1", "second/" + SLOT, "more/2/" + SLOT},
                out.getStringArray("paths"));
        // Index 1 is backup/SLOT.1, which holds a1, two bytes.
        assertEquals(2, out.getLongArray("sizes")[1]);
        // Index 2 is second/SLOT, whose content is b.
        assertEquals(sha("b"), out.getStringArray("sha256")[2]);
    }

    @Test
    public void readGivesTheSave() throws Exception {
        put(SLOT, "save");
        assertArrayEquals(bytes("save"), resolver.call(SAVES, "read", SLOT, null).getByteArray("data"));
    }

    @Test
    public void writeLandsTheSaveWithItsTime() throws Exception {
        // An empty expect is accepted because no save exists yet. The given mtime, in
        // milliseconds, must become the file's modification time.
        Bundle out = write(SLOT, bytes("one"), "", false, 1_600_000_000_000L);
        assertTrue(out.getBoolean("ok"));
        assertEquals(sha("one"), out.getString("sha256"));
        assertEquals("one", text(SLOT));
        assertEquals(1_600_000_000_000L, save(SLOT).lastModified());
        // The write leaves no SLOT.tmp behind.
        assertFalse(save(SLOT + ".tmp").exists());
    }

    @Test
    public void removeDeletesTheSave() throws Exception {
        put(SLOT, "one");
        // remove also needs the current hash as its claim.
        Bundle out = resolver.call(SAVES, "remove", SLOT, claim(sha("one")));
        assertTrue(out.getBoolean("ok"));
        assertFalse(save(SLOT).exists());
    }

    @Test
    public void configWritesConfigIni() throws Exception {
        Bundle in = claim("");
        in.putByteArray("data", bytes("fullscreen=1\n"));
        assertTrue(resolver.call(SAVES, "config", null, in).getBoolean("ok"));
        assertEquals("fullscreen=1\n", Files.readString(new File(files, "config.ini").toPath()));
    }

    @Test
    public void settingsGiveConfigIniAndTheLinkedAssets() throws Exception {
        Files.writeString(new File(files, "config.ini").toPath(), "a=1");
        // An existing directory is stored, because linkedPath treats a stored path that is not a
        // directory as unlinked.
        String assets = app.getExternalFilesDir(null).getPath();
        app.getSharedPreferences("import", 0).edit().putString("assets", assets).commit();
        Bundle out = resolver.call(SAVES, "settings", null, null);
        assertArrayEquals(bytes("a=1"), out.getByteArray("config"));
        assertEquals(assets, out.getString("assets"));
    }

    @Test
    public void claimLockOpensReadWrite() throws Exception {
        // Opening claim read-write must create a lock file under files/locks, named by claimKey of
        // the saves path: tssm-saves followed by eight hex digits.
        resolver.openFileDescriptor(Uri.withAppendedPath(SAVES, "claim"), "rw").close();
        String key = SaveFolder.claimKey(new File(files, "tssm/saves").getPath());
        assertTrue(key.matches("tssm-saves-[0-9a-f]{8}"));
        assertTrue(new File(files, "locks/" + key + ".lock").isFile());
    }

    @Test
    public void aClaimThatMissesTheDiskChangesNothing() throws Exception {
        put(SLOT, "disk");
        // Both a wrong hash and an empty expect miss the existing content, and both answers carry
        // the hash of what is on disk.
        for (String claim : new String[] {sha("other"), ""}) {
            Bundle out = write(SLOT, bytes("new"), claim, false, 0);
            assertEquals(SaveFolder.E_CHANGED, out.getString("error"));
            assertEquals(sha("disk"), out.getString("sha256"));
        }
        // The same check guards remove, and the file keeps its content afterwards.
        assertEquals(SaveFolder.E_CHANGED, resolver.call(SAVES, "remove", SLOT, claim("")).getString("error"));
        assertEquals("disk", text(SLOT));
    }

    @Test
    public void backupsRollToThreeAndOnlyForABareSlot() throws Exception {
        // Starting from v0, four writes each claim the previous version's hash with backup on.
        // Backups shift so that .1 is the newest: after v4 lands, .1 holds v3, .2 holds v2, .3
        // holds v1, and v0 is dropped rather than kept as .4.
        put(SLOT, "v0");
        for (int i = 1; i <= 4; i++) {
            assertTrue(write(SLOT, bytes("v" + i), sha("v" + (i - 1)), true, 0).getBoolean("ok"));
        }
        assertEquals("v3", text("backup/" + SLOT + ".1"));
        assertEquals("v2", text("backup/" + SLOT + ".2"));
        assertEquals("v1", text("backup/" + SLOT + ".3"));
        assertFalse(save("backup/" + SLOT + ".4").exists());
        // SLOT.gchead is not a bare slot, so asking for a backup of it is a path error.
        assertEquals(SaveFolder.E_PATH, write(SLOT + ".gchead", bytes("h"), "", true, 0).getString("error"));
    }

    @Test
    public void pathsOutsideTheLayoutOrThroughALinkAreRefused() throws Exception {
        File elsewhere = new File(files, "elsewhere");
        elsewhere.mkdirs();
        save("").mkdirs();
        // second and backup become symlinks to elsewhere, so a write through them would land
        // outside the saves folder.
        Files.createSymbolicLink(save("second").toPath(), elsewhere.toPath());
        Files.createSymbolicLink(save("backup").toPath(), elsewhere.toPath());
        put(SLOT, "a");
        // Refused: a parent escape, an absolute path, a .. segment inside more, a name outside the
        // layout, and a path through the second link.
        for (String path : new String[] {"../" + SLOT, "/" + SLOT, "more/../" + SLOT, "other", "second/" + SLOT}) {
            assertEquals(path, SaveFolder.E_PATH, write(path, bytes("x"), "", false, 0).getString("error"));
        }
        // A write to the bare slot alone would pass, but with backup on it would go into the
        // linked backup folder, so it is refused as well.
        assertEquals(SaveFolder.E_PATH, write(SLOT, bytes("x"), sha("a"), true, 0).getString("error"));
        // elsewhere stays empty, which shows that nothing was written through either link.
        assertEquals(0, elsewhere.list().length);
        // For an escaping path, read answers E_IO rather than E_PATH.
        assertEquals(SaveFolder.E_IO, resolver.call(SAVES, "read", "../" + SLOT, null).getString("error"));
    }

    @Test
    public void aFileOver256KiBIsRefused() {
        // One byte over MAX_FILE, and the save must not be created at all.
        Bundle out = write(SLOT, new byte[SaveFolder.MAX_FILE + 1], "", false, 0);
        assertEquals(SaveFolder.E_SIZE, out.getString("error"));
        assertFalse(save(SLOT).exists());
    }

    @Test
    public void configRefusesANulByteAndALink() throws Exception {
        Bundle in = claim("");
        // A NUL byte in the config data is refused as bad arguments.
        in.putByteArray("data", new byte[] {'a', 0});
        assertEquals(SaveFolder.E_ARGS, resolver.call(SAVES, "config", null, in).getString("error"));
        Files.createSymbolicLink(new File(files, "config.ini").toPath(), new File(files, "other.ini").toPath());
        in.putByteArray("data", bytes("a=1"));
        // With config.ini a symlink, even valid data is a path error.
        assertEquals(SaveFolder.E_PATH, resolver.call(SAVES, "config", null, in).getString("error"));
    }

    @Test
    public void changesAreBusyOnceTheGameHasStarted() throws Exception {
        put(SLOT, "a");
        // gameStarting sets the static flag; after it every change call answers busy, and the disk
        // stays untouched.
        SaveShareProvider.gameStarting();
        Bundle in = claim(sha("a"));
        in.putByteArray("data", bytes("b"));
        for (String call : new String[] {"write", "remove", "config"}) {
            assertEquals(call, "busy", resolver.call(SAVES, call, SLOT, in).getString("error"));
        }
        assertEquals("a", text(SLOT));
        assertFalse(new File(files, "config.ini").exists());
    }

    @Test
    public void anUnknownCallAnswersArgs() {
        // An unknown method answers E_ARGS instead of throwing.
        assertEquals(SaveFolder.E_ARGS, resolver.call(SAVES, "format", null, null).getString("error"));
    }

    @Test
    public void claimLockOpensOnlyReadWriteOnClaim() {
        // Mode r and any path below claim both fail to open.
        assertThrows(FileNotFoundException.class,
                () -> resolver.openFileDescriptor(Uri.withAppendedPath(SAVES, "claim"), "r"));
        assertThrows(FileNotFoundException.class,
                () -> resolver.openFileDescriptor(Uri.withAppendedPath(SAVES, "claim/x"), "rw"));
        // claimKey folds separators, case and trailing slashes, so the backslashed, mixed-case
        // form equals the plain path, while saves2 gives a different key.
        assertEquals(SaveFolder.claimKey("/data/tssm/saves"), SaveFolder.claimKey("\\DATA\\Tssm\\saves\\\\"));
        assertFalse(SaveFolder.claimKey("/data/tssm/saves").equals(SaveFolder.claimKey("/data/tssm/saves2")));
    }

    @Test
    public void aCallerWithoutThePermissionIsRefusedEverywhere() {
        // With the permission denied every entry point throws, down to plain query, insert, update
        // and delete.
        shadowOf(app).denyPermissions(SaveShareProvider.PERMISSION);
        assertThrows(SecurityException.class, () -> resolver.call(SAVES, "hello", null, null));
        assertThrows(SecurityException.class,
                () -> resolver.openFileDescriptor(Uri.withAppendedPath(SAVES, "claim"), "rw"));
        assertThrows(SecurityException.class, () -> resolver.query(SAVES, null, null, null, null));
        assertThrows(SecurityException.class, () -> resolver.insert(SAVES, new ContentValues()));
        assertThrows(SecurityException.class, () -> resolver.update(SAVES, new ContentValues(), null, null));
        assertThrows(SecurityException.class, () -> resolver.delete(SAVES, null, null));
    }

    @Test
    @Config(shadows = OtherKeys.class)
    public void aCallerSignedWithAnotherKeyIsRefused() {
        // With OtherKeys reporting no signature match, a caller whose uid is one above the app's
        // own must be refused even though the permission is granted.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        assertThrows(SecurityException.class, () -> resolver.call(SAVES, "hello", null, null));
        assertThrows(SecurityException.class,
                () -> resolver.openFileDescriptor(Uri.withAppendedPath(SAVES, "claim"), "rw"));
    }

    /** A package manager on which only an app's own uid matches its signature. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class OtherKeys extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int checkSignatures(int uid1, int uid2) {
            // Only identical uids match, so any other caller counts as signed with another key.
            return uid1 == uid2 ? PackageManager.SIGNATURE_MATCH : PackageManager.SIGNATURE_NO_MATCH;
        }
    }

    /**
     * Builds a write call with the claim hash in expect, plus the data, the backup flag and the
     * mtime; tests that do not check the time pass 0.
     */
    private Bundle write(String path, byte[] data, String claim, boolean backup, long mtime) {
        Bundle in = claim(claim);
        in.putByteArray("data", data);
        in.putBoolean("backup", backup);
        in.putLong("mtime", mtime);
        return resolver.call(SAVES, "write", path, in);
    }

    private static Bundle claim(String sha256) {
        Bundle in = new Bundle();
        in.putString("expect", sha256);
        return in;
    }

    private File save(String path) {
        // The empty path gives the saves folder itself, which is created before the links are
        // made.
        return new File(files, "tssm/saves/" + path);
    }

    private void put(String path, String text) throws Exception {
        // Parent folders are created, so nested layout paths such as more/2 can be put directly.
        save(path).getParentFile().mkdirs();
        Files.writeString(save(path).toPath(), text);
    }

    private String text(String path) throws Exception {
        return Files.readString(save(path).toPath());
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String sha(String text) {
        // Hashing goes through SaveFolder.sha256, so the expected values use the same hex form as
        // the provider's answers.
        return SaveFolder.sha256(bytes(text));
    }
}
