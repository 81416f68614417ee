/*
 * Runs the app's launch under Robolectric from the command line and prints every log line to
 * standard output. start turns -Dstart into launch extras and flags, builds the first activity
 * from the package's launch intent, answers the folder picker if one was opened, and then builds
 * whatever activity comes next. LaunchTest also uses arm and tree, to create the armed marker and
 * to build tree uris on external storage.
 */
package io.github.dranolix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: launches the app in Robolectric as a phone's launcher would and prints the
 * app's log. Options, in -Dstart="...": --es KEY VALUE (as am start gives them), --arm (creates
 * files/perf-test/armed first), --pick FOLDER (answers the folder picker with FOLDER under shared
 * storage; without it the picker is cancelled). Surefire's default includes leave this class out.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String pick = null;
        // An empty property splits into one empty string, which the last branch skips. Runs of
        // whitespace separate the tokens, so a value cannot contain spaces.
        String[] args = System.getProperty("start", "").trim().split("\\s+");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--es")) {
                // Each --es takes the next two tokens as key and value.
                launch.putExtra(args[++i], args[++i]);
            } else if (args[i].equals("--arm")) {
                arm(app);
            } else if (args[i].equals("--pick")) {
                pick = args[++i];
            } else if (!args[i].isEmpty()) {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ShadowActivity launcher = shadowOf(start(launch));
        ShadowActivity.IntentForResult next = launcher.getNextStartedActivityForResult();
        // The picker is opened only when no assets are found; otherwise next is already the game's
        // intent.
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.intent.getAction())) {
            Intent picked = null;
            if (pick != null) {
                // The folder is created first, because the launcher links only a path that is an
                // existing directory.
                new File(Environment.getExternalStorageDirectory(), pick).mkdirs();
                picked = new Intent().setData(tree("primary:" + pick));
            }
            launcher.receiveResult(next.intent,
                    picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked);
            // After the answer, the launcher's next started intent is the game's.
            next = launcher.getNextStartedActivityForResult();
        }
        start(next.intent);
    }

    /** Arms the test settings, as a tester does by hand. */
    static void arm(Context app) throws IOException {
        // The marker is the file ARMED in the DIR folder under files; its existence alone arms the
        // settings.
        File armed = new File(app.getFilesDir(), TestLaunch.DIR + "/" + TestLaunch.ARMED);
        armed.getParentFile().mkdirs();
        armed.createNewFile();
    }

    /** The tree uri that the folder picker gives for a folder on the device's storage. */
    static Uri tree(String documentId) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
    }

    /** Builds and resumes the activity that intent names, as Android would start it. */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
