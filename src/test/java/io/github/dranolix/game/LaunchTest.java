/*
 * Drives ImportActivity and GameActivity under Robolectric through the launch flow: the folder
 * picker and linking, the game start and the values it hands to SDL, the TSSM_* test settings
 * filtered by TestLaunch, the accelerometer gate on the SDL surface, and whether destroying the
 * game ends the process. Statics on SDLActivity, GameActivity and SaveShareProvider persist across
 * tests, so reset clears them through reflection before each one. setenv reads the values given to
 * SDL back from SDL-tagged log lines. exits installs a security manager that turns System.exit
 * into an exception it can catch.
 */
package io.github.dranolix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 1 to 5: the launcher, the game's start, its test settings, the accelerometer gate, quit. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        // Statics outlive a test: no game thread, accelerometer held back, game not started.
        SDLActivity.mSDLThread = null;
        // false for sAccelerometer holds the accelerometer back until a launch setting turns it
        // on; false for sGameStarted makes the provider accept changes again.
        setStatic(GameActivity.class, "sAccelerometer", false);
        setStatic(SaveShareProvider.class, "sGameStarted", false);
    }

    static void setStatic(Class<?> type, String name, boolean value) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields are private, so access is opened before setBoolean. The target is null
        // because the fields are static.
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    @Test
    public void launchAsksForAFolderLinksItAndStartsTheGame() {
        // TSSM_LOG=log.txt rides on the launch intent and must come out unchanged on the game
        // intent.
        ImportActivity activity = launch("TSSM_LOG", "log.txt");
        ShadowActivity launcher = shadowOf(activity);
        ShadowActivity.IntentForResult picker = launcher.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        File folder = folder("Games/tssm");
        // The tree id primary:Games/tssm maps to Games/tssm under shared storage, which folder
        // created just above, so the link succeeds.
        launcher.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(PhoneStart.tree("primary:Games/tssm")));

        assertEquals(folder.getPath(), ImportActivity.linkedPath(app));
        Intent game = launcher.getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("log.txt", game.getStringExtra("TSSM_LOG"));
        // isFinishing shows that the launcher removed itself after starting the game.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameStartTellsTheProviderMakesAssetsAndPassesTheLinkedFolder() {
        ShadowActivity launcher = shadowOf(launch());
        File folder = folder("Games/tssm");
        launcher.receiveResult(launcher.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(PhoneStart.tree("primary:Games/tssm")));
        // The game is built from the exact intent the launcher started, so it sees whatever
        // startGame forwarded.
        Robolectric.buildActivity(GameActivity.class, launcher.getNextStartedActivity()).setup();

        assertTrue(new File(app.getExternalFilesDir(null), "assets").isDirectory());
        // The linked folder's path reaches SDL as TSSM_ASSETS.
        assertTrue(setenv().contains("TSSM_ASSETS=" + folder));
        // The provider demands this permission even from the app itself, so it is granted before
        // the hello call.
        shadowOf(app).grantPermissions(SaveShareProvider.PERMISSION);
        assertTrue(app.getContentResolver().call(Uri.parse("content://" + SaveShareProvider.AUTHORITY),
                "hello", null, null).getBoolean("gameStarted"));
    }

    @Test
    public void launcherStartsTheGameAtOnceWhenAssetsAreThere() throws Exception {
        // One file in the app's own assets directory makes its listing non-empty, which skips the
        // picker.
        File own = new File(app.getExternalFilesDir(null), "assets/data.pak");
        own.getParentFile().mkdirs();
        own.createNewFile();
        ShadowActivity launcher = shadowOf(launch());
        assertEquals(GameActivity.class.getName(), launcher.getNextStartedActivity().getComponent().getClassName());

        // With the file gone, the assets directory lists zero entries, so only the stored
        // preference can skip the picker. The folder must exist, or linkedPath would ignore the
        // preference.
        own.delete();
        app.getSharedPreferences("import", 0).edit().putString("assets", folder("Games/tssm").getPath()).commit();
        launcher = shadowOf(launch());
        assertEquals(GameActivity.class.getName(), launcher.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherLinksNothingOnCancelOrATreeThatIsNoFolderHere() {
        folder("Games/tssm");
        // Three failures: a cancel with no data, a tree from another documents provider, and a
        // primary tree whose folder was never created. Each must link nothing and still start the
        // game.
        String[] trees = {null, "content://com.android.providers.downloads.documents/tree/raw%3AGames",
                PhoneStart.tree("primary:Games/missing").toString()};
        for (String tree : trees) {
            ShadowActivity launcher = shadowOf(launch());
            launcher.receiveResult(launcher.getNextStartedActivityForResult().intent,
                    tree == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    tree == null ? null : new Intent().setData(Uri.parse(tree)));
            assertNull(ImportActivity.linkedPath(app));
            assertEquals(GameActivity.class.getName(), launcher.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void gamePassesAcceptedTestSettingsAndDefaults() throws Exception {
        // Without the armed marker file the test settings are ignored, as
        // testSettingsNeedTheMarker shows.
        PhoneStart.arm(app);
        game("TSSM_PERF", "1", "TSSM_SAVE_DIR", "saves2");
        // The expected values are resolved against the canonical perf-test dir. The relative
        // TSSM_SAVE_DIR saves2 becomes perf-test/saves2, and TSSM_CONFIG defaults to
        // perf-test/config.ini.
        File dir = new File(app.getFilesDir(), "perf-test").getCanonicalFile();
        List<String> env = setenv();
        assertTrue(env.contains("TSSM_PERF=1"));
        assertTrue(env.contains("TSSM_SAVE_DIR=" + new File(dir, "saves2")));
        assertTrue(env.contains("TSSM_CONFIG=" + new File(dir, "config.ini")));
    }

    @Test
    public void testSettingsNeedTheMarker() {
        assertTrue(TestLaunch.settings(app, intent("TSSM_PERF", "1")).isEmpty());
    }

    @Test
    public void testSettingsRefuseOtherKeysTypesAndValues() throws Exception {
        PhoneStart.arm(app);
        // Refused are an unknown key, a value holding a tab, a value of 2049 characters and,
        // below, an int extra. The 2048-character TSSM_GPU_LOG is kept, so 2048 is the longest
        // allowed value.
        Intent in = intent("TSSM_NOPE", "1", "TSSM_INPUT", "a\tb", "TSSM_PERF", "x".repeat(2049),
                "TSSM_GPU_LOG", "y".repeat(2048));
        in.putExtra("TSSM_EXIT_AFTER", 5);
        Map<String, String> s = TestLaunch.settings(app, in);
        // The expected order puts the one accepted key first and then the defaults TSSM_CONFIG,
        // TSSM_SAVE_DIR, TSSM_MODS_DIR and TSSM_LOG.
        assertEquals(List.of("TSSM_GPU_LOG", "TSSM_CONFIG", "TSSM_SAVE_DIR", "TSSM_MODS_DIR", "TSSM_LOG"),
                new ArrayList<>(s.keySet()));
    }

    @Test
    public void testSettingsKeepPathsStrictlyInsidePerfTest() throws Exception {
        PhoneStart.arm(app);
        File dir = new File(app.getFilesDir(), "perf-test").getCanonicalFile();
        // dir + "2/mods" lies in a sibling perf-test2 that only shares the name prefix, so it is
        // refused and TSSM_MODS_DIR falls back to its default perf-test/mods. The dir itself, an
        // empty value and a ../ path are refused as well, while an absolute path inside perf-test
        // is kept as given.
        Map<String, String> s = TestLaunch.settings(app, intent("TSSM_MOD", "../x",
                "TSSM_MODS_DIR", dir + "2/mods", "TSSM_CAPTURE_DIR", dir.getPath(), "TSSM_PERF_CSV", "",
                "TSSM_LOG", dir + "/logs/a.txt"));
        assertEquals(dir + "/logs/a.txt", s.get("TSSM_LOG"));
        assertEquals(new File(dir, "mods").getPath(), s.get("TSSM_MODS_DIR"));
        assertFalse(s.containsKey("TSSM_MOD") || s.containsKey("TSSM_CAPTURE_DIR") || s.containsKey("TSSM_PERF_CSV"));
    }

    @Test
    public void accelerometerWaitsForTheLaunchSetting() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Without the launch setting, the surface registers no accelerometer listener.
        assertFalse(shadowOf(sensors).hasListener(surface(game().get()), accelerometer));
        PhoneStart.arm(app);
        // Once the marker is armed, TSSM_ANDROID_ACCEL=1 lets the surface register for the
        // accelerometer.
        assertTrue(shadowOf(sensors).hasListener(surface(game("TSSM_ANDROID_ACCEL", "1").get()), accelerometer));
    }

    @Test
    public void otherSensorsPass() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        SensorEventListener surface = surface(game().get());
        // enableSensor is private on SDLSurface, so reflection calls it directly to show that the
        // gate blocks only the accelerometer.
        Method enable = SDLSurface.class.getDeclaredMethod("enableSensor", int.class, boolean.class);
        enable.setAccessible(true);
        enable.invoke(surface, Sensor.TYPE_GYROSCOPE, true);
        assertTrue(shadowOf(sensors).hasListener(surface, gyroscope));
    }

    @Test
    public void quitEndsTheProcessOnceTheGameIsDone() {
        ActivityController<GameActivity> game = game();
        // Calling finish before destroy marks the game as done, and only then must destroy end the
        // process with status 0.
        game.get().finish();
        assertTrue(exits(() -> game.pause().stop().destroy()));
    }

    @Test
    public void quitLeavesTheProcessOnAConfigurationChangeOrWhileTheGameRuns() throws Exception {
        ActivityController<GameActivity> game = game();
        // recreate destroys the activity for a configuration change, which must not exit.
        assertFalse(exits(game::recreate));

        // A sleeping thread set as mSDLThread looks like a running game. The interrupt in finally
        // ends it, so it does not outlive the test.
        Thread running = new Thread(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
            }
        });
        running.start();
        SDLActivity.mSDLThread = running;
        game.get().finish();
        try {
            assertFalse(exits(() -> game.pause().stop().destroy()));
        } finally {
            running.interrupt();
        }
    }

    /** Runs destroy; true when it tried to end the process. */
    private static boolean exits(Runnable destroy) {
        // checkPermission allows everything, so installing this manager blocks nothing but exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            destroy.run();
            return false;
        } catch (RuntimeException e) {
            // The cause chain is walked because the exception can arrive wrapped in another. Only
            // status 0 counts; any other exception is rethrown.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if ("exit 0".equals(t.getMessage())) {
                    return true;
                }
            }
            throw e;
        } finally {
            // The manager is always removed, so later code can exit or install its own.
            System.setSecurityManager(null);
        }
    }

    /** Launches the app as the home screen does, with the given TSSM_* string extras. */
    private ImportActivity launch(String... extras) {
        // The package's own launch intent is used, so action and category match a start from the
        // home screen; the extras are merged in.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtras(intent(extras));
        return Robolectric.buildActivity(ImportActivity.class, launch).setup().get();
    }

    private static ActivityController<GameActivity> game(String... extras) {
        return Robolectric.buildActivity(GameActivity.class,
                intent(extras).setClassName("io.github.dranolix.game", GameActivity.class.getName())).setup();
    }

    private static Intent intent(String... extras) {
        Intent intent = new Intent();
        // The arguments are read in pairs, key then value, so an even count is expected.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private static File folder(String path) {
        File folder = new File(Environment.getExternalStorageDirectory(), path);
        folder.mkdirs();
        return folder;
    }

    private static SensorEventListener surface(Activity game) {
        // The surface is the first child of the content view; it is the SDLSurface that also
        // listens for sensors.
        return (SensorEventListener) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What SDL was handed through nativeSetenv, as NAME=VALUE. */
    private static List<String> setenv() {
        List<String> env = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
            // Only setenv lines are kept, with the prefix cut off, which leaves NAME=VALUE.
            if (item.msg.startsWith("setenv ")) {
                env.add(item.msg.substring("setenv ".length()));
            }
        }
        return env;
    }
}
