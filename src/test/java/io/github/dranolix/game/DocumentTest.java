/*
 * Exercises GameActivity's static document calls under Robolectric: showSaveDocument opening a
 * create-document picker, and writeDocument and readDocument against content uris. Before every
 * test, start builds a fresh live GameActivity, because the picker call returns false once no
 * activity is alive. It also registers the provider class StorageAppStandIn under the authority
 * documents.test, and the tests check that provider's files under files/documents. What reaches
 * the engine is observed through the lines logged under the engine tag, which engineLog collects.
 */
package io.github.dranolix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Jobs 6 to 8: the save picker, and writing and reading a picked document, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    private static final String DOCS = "content://documents.test/document/";

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<GameActivity> game;

    @Before
    public void start() {
        // mSDLThread is static, so clearing it keeps the activity built next from seeing a thread
        // left by an earlier test.
        SDLActivity.mSDLThread = null;
        game = Robolectric.buildActivity(GameActivity.class, new Intent()).setup();
        Robolectric.setupContentProvider(StorageAppStandIn.class, "documents.test");
    }

    @Test
    public void savePickerHandsThePickedDocumentToTheGame() {
        assertTrue(GameActivity.showSaveDocument("slot1.txt", "txt"));
        ShadowActivity activity = shadowOf(game.get());
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/plain", picker.getType());
        assertEquals("slot1.txt", picker.getStringExtra(Intent.EXTRA_TITLE));

        // receiveResult answers the request just started, so the picked uri must appear as the
        // engine's only log line.
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(DOCS + "slot1.txt")));
        assertEquals(List.of("save document picked: " + DOCS + "slot1.txt"), engineLog());
    }

    @Test
    public void savePickerTypeIsOctetStreamForAnEmptyOrUnknownExtension() {
        ShadowActivity activity = shadowOf(game.get());
        // With an empty name and extension, the type falls back to octet-stream and no title extra
        // is set. The unrecognised extension zzsave below gets the same type.
        assertTrue(GameActivity.showSaveDocument("", ""));
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals("application/octet-stream", picker.getType());
        assertFalse(picker.hasExtra(Intent.EXTRA_TITLE));
        assertTrue(GameActivity.showSaveDocument("slot1", "zzsave"));
        assertEquals("application/octet-stream", activity.getNextStartedActivityForResult().intent.getType());
    }

    @Test
    public void savePickerCancelReachesTheGameAsNullAndOtherResultsNothing() {
        ShadowActivity activity = shadowOf(game.get());
        GameActivity.showSaveDocument("slot1", "sav");
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Request code 1 is not the picker's, so this RESULT_OK must reach the engine as nothing;
        // the cancel above is the only logged line and shows up as null.
        activity.callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse(DOCS + "x")));
        assertEquals(List.of("save document picked: null"), engineLog());
    }

    @Test
    public void savePickerIsFalseWithNoPickerOrNoLiveActivity() {
        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, so the
        // picker cannot start and the call reports false.
        shadowOf(app).checkActivities(true);
        assertFalse(GameActivity.showSaveDocument("slot1", "sav"));
        // Once the activity is destroyed there is no live activity, which also gives false.
        game.pause().stop().destroy();
        assertFalse(GameActivity.showSaveDocument("slot1", "sav"));
    }

    @Test
    public void writeDocumentLeavesExactlyTheLastBytes() throws Exception {
        GameActivity.writeDocument(DOCS + "a.sav", new byte[100]);
        // "sixty" repeated 12 times is 60 bytes, written over 100 zero bytes. Reading back exactly
        // 60 bytes shows that the old tail was cut off and not left in place.
        byte[] shorter = "sixty".repeat(12).getBytes();
        GameActivity.writeDocument(DOCS + "a.sav", shorter);
        assertArrayEquals(shorter, Files.readAllBytes(document("a.sav").toPath()));
    }

    @Test
    public void writeDocumentFallsBackOnWAndRefusesALongerLeftover() throws Exception {
        Robolectric.setupContentProvider(RefusesTruncate.class, "refusing.test");
        String uri = "content://refusing.test/document/b.sav";
        // RefusesTruncate throws on mode wt. The first write still lands all 100 bytes, because
        // the document did not exist yet and the fallback mode w writes it whole.
        GameActivity.writeDocument(uri, new byte[100]);
        assertEquals(100, document("b.sav").length());
        // The second write through w would leave old bytes 60 to 99 in place, so writeDocument
        // compares the document's length with what it wrote and throws, naming both sizes.
        IOException e = assertThrows(IOException.class, () -> GameActivity.writeDocument(uri, new byte[60]));
        assertEquals("wrote 60 bytes, but the document holds 100", e.getMessage());
    }

    @Test
    public void readDocumentGivesAllBytesAndAnEmptyOneAsNone() throws Exception {
        byte[] data = new byte[70_000];
        // The nonzero last byte shows that the whole 70,000 bytes were read, not only a
        // zero-filled prefix.
        data[69_999] = 7;
        // No write has created the documents folder yet in this test, so it is made here.
        document("c.sav").getParentFile().mkdirs();
        Files.write(document("c.sav").toPath(), data);
        Files.write(document("empty.sav").toPath(), new byte[0]);
        assertArrayEquals(data, GameActivity.readDocument(DOCS + "c.sav"));
        // An empty document reads as a zero-length array, not as null.
        assertEquals(0, GameActivity.readDocument(DOCS + "empty.sav").length);
    }

    /** A storage app that refuses to truncate. */
    public static class RefusesTruncate extends StorageAppStandIn {
        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only wt is refused; w and r go through to the parent provider, which forces
            // writeDocument onto its fallback.
            if (mode.equals("wt")) {
                throw new FileNotFoundException("no truncating here");
            }
            return super.openFile(uri, mode);
        }
    }

    private File document(String name) {
        // The provider keeps its documents in files/documents, named by the uri's last segment, as
        // the tests above rely on.
        return new File(app.getFilesDir(), "documents/" + name);
    }

    private static List<String> engineLog() {
        // The messages are collected in order and compared as whole lists, so an extra or missing
        // engine call fails the test.
        return ShadowLog.getLogsForTag("engine").stream().map(item -> item.msg).toList();
    }
}
