/*
 * Drives MainActivity under Robolectric the way the launcher and the web page would. launch
 * resolves the activity from the manifest, page calls the JavaScript bridge object by reflection,
 * snackbar reads the message bar after idling the main looper, and pick plays out a file chooser
 * round trip. Each test starts with a fresh DownloadManager singleton and storage permission
 * granted. The tests then check downloads written to storage and history, the wake lock, file
 * picking and zipping, the options menu, link handling and the storage permission flow.
 */
package fm.mystage.xbeam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Dropping the singleton gives every test an empty history; the grant below keeps launch
        // from asking for storage unless a test revokes it.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** MainActivity started as the launcher starts it: resolved from the manifest's MAIN/LAUNCHER filter. */
    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("fm.mystage.xbeam");
        // Fails before anything is built if the manifest's launcher entry is not MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives the lifecycle through create, start and resume and makes the activity
        // visible, so onStart and onResume have both run on return.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static WebView webview(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** The page's script calling a method of the object registered as AndroidInterface. */
    static Object page(Activity activity, String method, Object... args) throws Exception {
        Object js = shadowOf(webview(activity)).getJavascriptInterface("AndroidInterface");
        // getMethods lists public methods, inherited ones included. The first one with a matching
        // name is called, so overloads are not told apart, and a wrong argument count throws
        // IllegalArgumentException.
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Needed when the bridge's class is not public: invoking even a public method
                // through a non-public class is otherwise refused with IllegalAccessException.
                m.setAccessible(true);
                return m.invoke(js, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The text of the Snackbar on show, with its action button clicked when click is set. */
    static String snackbar(Activity activity, boolean click) {
        // Runs the main-thread tasks queued for the next second, which include showing the
        // Snackbar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup root = activity.findViewById(R.id.main_layout);
        // Relies on the Snackbar being added as the newest child of main_layout.
        ViewGroup bar = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        if (click) {
            bar.findViewById(R.id.snackbar_action).performClick();
        }
        return ((TextView) bar.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void startShowsThePageWithItsInterfacesAndHoldsAWakeLock() {
        MainActivity activity = launch();
        assertTrue(activity.getSupportActionBar().isShowing());
        WebView webview = webview(activity);
        assertTrue(webview.isShown());
        assertEquals(MainActivity.WEBVIEW_URL, shadowOf(webview).getLastLoadedUrl());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webview).getJavascriptInterface("AndroidInterface") != null);
        assertTrue(shadowOf(webview).getWebChromeClient() instanceof MyWebChromeClient);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The flags are read from the lock's private field and must be the partial kind, which
        // keeps the CPU running while the screen may go off.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
    }

    @Test
    public void receivedFileLandsInDownloadsAndHistoryAndOpens() throws Exception {
        MainActivity activity = launch();
        // dlNew2 announces a file as JSON, dlAppend adds one base64 data URL chunk to the file of
        // that name, and dlComplete finishes it. The two chunks together must give the 11 bytes
        // announced as filesize.
        page(activity, "dlNew2", "{\"filename\":\"notes.txt\",\"filesize\":11,\"sha1\":\"abc\"}");
        page(activity, "dlAppend", "data:application/octet-stream;base64,aGVsbG8g", "notes.txt");
        page(activity, "dlAppend", "data:application/octet-stream;base64,d29ybGQ=", "notes.txt");
        page(activity, "dlComplete", "notes.txt");
        // The Open action must still open notes.txt after another download has begun.
        page(activity, "dlNew2", "{\"filename\":\"next.txt\",\"filesize\":1}"); // before Open is tapped

        // The file is stored in the storage directory under the announced name with a bracketed
        // host prefix.
        File file = new File(DownloadManager.getInstance(app).getStorageDir(), "[transfer.example]notes.txt");
        assertEquals("hello world", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("Download complete 'notes.txt'", snackbar(activity, true));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());

        // the history, read back from the default SharedPreferences by a new DownloadManager
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        List<Download> history = DownloadManager.getInstance(app).getDownloads();
        // Index 0 must be notes.txt, with its canonical path and announced size, even though
        // next.txt was begun later.
        assertEquals(file.getCanonicalPath(), history.get(0).path);
        assertEquals(11, history.get(0).bytes);
    }

    @Test
    public void nameLeavingTheFolderAndBadBase64AreRefused() throws Exception {
        MainActivity activity = launch();
        // A name that climbs out of the storage directory with .. must end in an error bar on
        // completion and leave no history entry.
        page(activity, "dlNew2", "{\"filename\":\"../../../x\",\"filesize\":1}");
        page(activity, "dlComplete", "../../../x");
        assertEquals("Error saving file '../../../x'", snackbar(activity, false));
        assertTrue(DownloadManager.getInstance(app).getDownloads().isEmpty());

        page(activity, "dlNew2", "{\"filename\":\"b.bin\",\"filesize\":1}");
        // A chunk whose payload is not base64 fails at once, on dlAppend, with no dlComplete
        // needed.
        page(activity, "dlAppend", "data:;base64,@@not*base64", "b.bin");
        assertEquals("Error saving file 'b.bin'", snackbar(activity, false));
    }

    @Test
    public void wakeLockFollowsTheTransfer() throws Exception {
        MainActivity activity = launch();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        page(activity, "uploadFinished", "a.txt"); // taken once in onStart, once in onResume
        // One dataChannelClosed is enough to release the lock that was acquired at start.
        page(activity, "dataChannelClosed");
        assertFalse(lock.isHeld());
        // Any transferred chunk takes the lock again, and closing the channel drops it once more.
        page(activity, "transferredChunk", "a.txt");
        assertTrue(lock.isHeld());
        page(activity, "dataChannelClosed");
        assertFalse(lock.isHeld());
        // Compared as an Integer, so getVersion must return an int; a long 13 would not be equal.
        assertEquals(13, page(activity, "getVersion"));
    }

    /** The page opens its file picker, which answers with resultCode and data. */
    static void pick(MainActivity activity, ValueCallback<Uri[]> page, int resultCode, Intent data) {
        MyWebChromeClient chrome = (MyWebChromeClient) shadowOf(webview(activity)).getWebChromeClient();
        // onShowFileChooser must return true, telling the WebView that the callback will be
        // answered.
        assertTrue(chrome.onShowFileChooser(webview(activity), page, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.FILE_SELECT_CODE, chooser.requestCode);
        // The started intent is a wrapper whose EXTRA_INTENT carries the GET_CONTENT request
        // allowing several files.
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Delivers the result to the activity as if the picker had finished; this is when the
        // page's callback gets its answer.
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
    }

    @Test
    public void fileChooserHandsBackOneFileAZipOfSeveralOrNull() throws Exception {
        MainActivity activity = launch();
        List<Uri[]> received = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        // Records each answer and the thread it arrived on, so the test can check the order and
        // that the zip comes back on the UI thread.
        ValueCallback<Uri[]> page = uris -> { received.add(uris); threads.add(Thread.currentThread()); };
        Uri one = Uri.parse("content://picker/one");
        pick(activity, page, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, received.get(0));
        pick(activity, page, Activity.RESULT_CANCELED, null);
        // A cancel still answers the callback, with null.
        assertNull(received.get(1));

        // several files: one zip, entries named by the provider's display name
        File dir = Files.createTempDirectory("picked").toFile();
        Intent picked = new Intent();
        for (String name : new String[]{"first", "second"}) {
            File f = new File(dir, name);
            Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
            Uri uri = Uri.fromFile(f);
            // Each Uri gets its own cursor, so zip entries are named by display name: the file
            // first becomes entry first.txt.
            shadowOf(app.getContentResolver()).setCursor(uri, displayName(name + ".txt"));
            // The first Uri creates the ClipData with no label; later ones are added as items,
            // which keeps the pick order.
            if (picked.getClipData() == null) picked.setClipData(ClipData.newRawUri(null, uri));
            else picked.getClipData().addItem(new ClipData.Item(uri));
        }
        pick(activity, page, Activity.RESULT_OK, picked);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog must be showing as soon as the several-file result arrives, before the
        // zip is handed back.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Polls up to 100 times at 100 ms, about ten seconds. Sleeping lets work off the main
        // thread run, idle runs whatever that work posted to the main thread, and the loop stops
        // once the third answer is in.
        for (int i = 0; i < 100 && received.size() < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Looper.getMainLooper().getThread(), threads.get(2)); // handed back on the UI thread
        assertFalse(progress.isShowing());

        // The answer is one Uri whose path is the zip. Entries must come in pick order, each
        // holding the bytes of its source file, and there must be exactly two.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(received.get(2)[0].getPath()))) {
            for (String name : new String[]{"first", "second"}) {
                assertEquals(name + ".txt", zip.getNextEntry().getName());
                assertEquals(name, new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertNull(zip.getNextEntry());
        }
    }

    /** The picker's provider answering a query for a file's display name. */
    static BaseCursor displayName(String name) {
        // Answers every query the same way: any column name maps to index 0 and getString returns
        // the name, so whatever column the activity reads, it gets the display name.
        return new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return name; }
            @Override public void close() { }
        };
    }

    @Test
    public void optionsMenuOpensDownloadsHelpAndPages() {
        MainActivity activity = launch();
        WebView webview = webview(activity);
        // A PopupMenu's Menu serves as an empty menu for onCreateOptionsMenu to fill; six items
        // are expected.
        Menu menu = new PopupMenu(activity, webview).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(6, menu.size());

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.opt_downloads)));
        assertEquals(DownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        int[] items = {R.id.opt_imprint, R.id.opt_terms, R.id.opt_privacy};
        String[] pages = {"aboutus", "terms", "privacy"};
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(menu.findItem(items[i]));
            // Each of these three items loads its own page on the same host in the WebView.
            assertEquals("https://transfer.example/" + pages[i] + ".html", shadowOf(webview).getLastLoadedUrl());
        }
        activity.onOptionsItemSelected(menu.findItem(R.id.opt_reload));
        // The reload appears only after the main looper runs its pending tasks, so the URL is
        // checked after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.WEBVIEW_URL, shadowOf(webview).getLastLoadedUrl());

        activity.onOptionsItemSelected(menu.findItem(R.id.opt_help));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.explanation), message.getText().toString());
    }

    @Test
    public void onlyTheHomePageLinkIsFollowedToTheAppPage() {
        MainActivity activity = launch();
        WebView webview = webview(activity);
        webview.loadUrl("https://transfer.example/terms.html");
        // Both links return true, meaning the app handled them; the foreign one loads nothing, so
        // the terms page stays current.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "https://elsewhere.example/"));
        assertEquals("https://transfer.example/terms.html", shadowOf(webview).getLastLoadedUrl());
        // The home page link is turned into a load of WEBVIEW_URL itself.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "https://transfer.example/index.html"));
        assertEquals(MainActivity.WEBVIEW_URL, shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void storagePermissionIsAskedExplainedOrSentToSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied and no rationale due, launch must request it at once with
        // REQUEST_STORAGE.
        MainActivity asked = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(asked).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_STORAGE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // denied for good: OK opens the app's settings
        asked.onRequestPermissionsResult(MainActivity.REQUEST_STORAGE, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial with no rationale due leads to a bar that points to the app settings; its
        // action opens the details page for this package.
        assertTrue(snackbar(asked, true).contains("app settings"));
        Intent settings = shadowOf(asked).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:fm.mystage.xbeam", settings.getDataString());

        // a rationale to show: its OK asks
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MainActivity explained = launch();
        // When a rationale is due, launch explains first and asks only once the bar's action is
        // clicked.
        assertNull(shadowOf(explained).getLastRequestedPermission());
        assertTrue(snackbar(explained, true).startsWith("Please enable storage permission."));
        assertEquals(MainActivity.REQUEST_STORAGE, shadowOf(explained).getLastRequestedPermission().requestCode);

        // granted: nothing asked
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }
}
