/*
 * Exercises the screen that lists received files under Robolectric, with a new DownloadManager for
 * each test. Each test seeds the history through received, which sets a timestamp and writes a
 * chosen number of bytes so that a row reads as complete, incomplete or deleted. It then builds
 * the activity and checks the row texts, their order and what a tap opens. The second test calls
 * onClickDownload directly to check the MIME type put on the viewing intent and the fallbacks used
 * when no app resolves it.
 */
package fm.mystage.xbeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    private Application app;
    private DownloadManager downloads;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the singleton so getInstance builds a new manager on this test's application;
        // otherwise downloads recorded by an earlier test would still be listed.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        downloads = DownloadManager.getInstance(app);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain"); // the device's MIME types
    }

    /** A download in the history at the given time, with that many bytes on disk, or no file when written < 0. */
    private Download received(String name, long bytes, int written, long time) throws Exception {
        Download dl = downloads.createDownload(name, bytes, "");
        // Overwritten after creation so the test controls the sort order; the values are epoch
        // milliseconds.
        dl.timestamp = new Date(time);
        if (written >= 0) {
            // Writes exactly written zero bytes; written 0 still creates an empty file, while a
            // negative value leaves none.
            Files.write(new File(dl.path).toPath(), new byte[written]);
        }
        return dl;
    }

    @Test
    public void historyIsListedNewestFirstAndACompleteRowOpens() throws Exception {
        Download complete = received("old.txt", 3, 3, 1000L);
        received("new.txt", 5, 2, 3000L);
        received("mid.txt", 4, -1, 2000L);
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();

        assertEquals("Note: Files you receive are stored in\n" + downloads.getStorageDir().getCanonicalPath(),
                ((TextView) activity.findViewById(R.id.dl_storagedir)).getText().toString());
        ListView list = activity.findViewById(R.id.dl_list);
        // Expected rows, newest first: new.txt (3000) has 2 of 5 bytes, so it reads Incomplete;
        // mid.txt (2000) has no file, so it reads Deleted; old.txt (1000) has all 3 bytes, so it
        // shows its size.
        String[][] rows = {{"new.txt", "Incomplete", "3000"}, {"mid.txt", "Deleted", "2000"}, {"old.txt", "3 bytes", "1000"}};
        View[] views = new View[rows.length];
        for (int i = 0; i < rows.length; i++) {
            views[i] = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) views[i].findViewById(R.id.dl_fname)).getText().toString());
            assertEquals(rows[i][1], ((TextView) views[i].findViewById(R.id.dl_filesize)).getText().toString());
            assertEquals(Util.formatDate(new Date(Long.parseLong(rows[i][2])), activity),
                    ((TextView) views[i].findViewById(R.id.dl_timestamp)).getText().toString());
        }
        // performClick returns false when no click listener ran, so incomplete and deleted rows
        // must have none and must start nothing.
        assertFalse(views[0].performClick());
        assertFalse(views[1].performClick());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(views[2].performClick());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data must be the file's own file: Uri, built from the stored path.
        assertEquals(Uri.fromFile(new File(complete.path)), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void openFallsBackToAnyTypeThenToAToast() throws Exception {
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        activity.onClickDownload(received("README", 1, 1, 1000L)); // no extension
        // With no extension there is nothing to look up, so the type falls back to the wildcard.
        assertEquals("*/*", shadowOf(activity).getNextStartedActivity().getType());

        // a viewer that takes images only: a text file goes out as any type
        shadowOf(app).checkActivities(true);
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.ViewActivity");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/png");
        packages.addIntentFilterForActivity(viewer, filter);
        Download text = received("a.txt", 1, 1, 2000L);
        activity.onClickDownload(text);
        assertEquals("*/*", shadowOf(activity).getNextStartedActivity().getType());

        // no viewer at all
        packages.clearIntentFilterForActivity(viewer);
        // With the filter cleared, even the wildcard intent resolves to nothing, so both attempts
        // fail and only the toast is left.
        activity.onClickDownload(text);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("You don't have an app installed to open files of this type", ShadowToast.getTextOfLatestToast());
    }
}
