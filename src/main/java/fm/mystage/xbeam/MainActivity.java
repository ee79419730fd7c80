/*
 * Hosts the web page that drives transfers in a WebView and exposes a JavaScript bridge through
 * which the page streams received files to disk. dlNew2 opens a file through DownloadManager,
 * dlAppend decodes base64 chunks into it, and dlComplete closes it and saves the history. These
 * calls share one open stream, so files are written one at a time, in that call order. A timed
 * partial wake lock is renewed on chunks and lifecycle starts and released on completion or
 * channel close.
 */
package fm.mystage.xbeam;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity {
    public static String TAG = "MainActiviy";
    public static int REQUEST_STORAGE = 1;
    public static String WEBVIEW_URL = "https://transfer.example/android.html";
    /**
     * MyWebChromeClient starts the chooser with this request code, and onActivityResult matches on
     * it to route the result back.
     */
    public static final int FILE_SELECT_CODE = 7;

    private DownloadManager mDownloadMan;
    private PowerManager.WakeLock mWakelock;

    private MyWebChromeClient webchrome = new MyWebChromeClient();
    private WebView mWebview = null;
    private AtomicInteger mWakelockCount = new AtomicInteger(0);

    private Object jsInterface = new Object() {
        private FileOutputStream downloadFos = null;
        private Download download = null;

        @JavascriptInterface
        public void dlNew2(String metaJson) { // new file to be written
            Log.i(TAG, "dlNew " + metaJson);
            // Gson turns JSON numbers in a plain map into Doubles. For example, 10000000 becomes
            // 1.0E7, and BigDecimal reads that string back as the long 10000000.
            Map<String, Object> meta = new Gson().fromJson(metaJson,  Map.class);

            String filename = "file";
            String sha1 = "";
            Long bytes = 0L;
            try {
                // A new dlNew2 ends any earlier write even without dlComplete. Resetting to null
                // keeps a later failure from leaving the closed stream in place.
                if (downloadFos != null) downloadFos.close(); // the previous file, complete or not
                downloadFos = null;
                filename = meta.get("filename").toString();
                bytes = new BigDecimal(meta.get("filesize").toString()).longValue();
                if (meta.containsKey("sha1")) { sha1 = meta.get("sha1").toString(); }
                // Throws IOException for a name that resolves outside the storage directory; the
                // catch then shows the error snackbar.
                download = mDownloadMan.createDownload(filename, bytes, sha1);

                File file = new File(download.path);
                // Opening the stream truncates any existing file at this path, so receiving the
                // same name again overwrites the earlier file.
                downloadFos = new FileOutputStream(file);
            } catch (IOException e) {
                showSnackbar("Error saving file '" + filename + "'");
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void dlComplete(final String filename) { // done writing
            Log.i(TAG, "dlComplete " + filename);
            try {
                // With no open stream this throws NullPointerException, which the broad catch
                // turns into the error snackbar.
                downloadFos.close();
                mDownloadMan.dlCompleted(download);
                // Copied into a final local so the Open action keeps this record even after a
                // later dlNew2 replaces the field.
                final Download completed = download;
                showSnackbarWithAction("Download complete '" + filename + "'", "Open", Snackbar.LENGTH_LONG, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.openDownload(completed, MainActivity.this);
                    }
                });
            } catch (Exception e) { // IOException or no file open
                showSnackbar("Error saving file '" + filename + "'");
                e.printStackTrace();
            }
            // Runs whether or not saving succeeded, so a failed file still releases the wake lock.
            wakelockRelease();
        }

        @JavascriptInterface
        public void dlAppend(String bytes64, String filename) { // bytes encoded in base64
            try {
                // Everything up to and including "base64," is dropped, so
                // "data:text/plain;base64,QUJD" yields "QUJD". Without the marker, indexOf gives
                // -1, pos becomes 6 and the first six characters are cut.
                int pos = bytes64.indexOf("base64,") + "base64,".length();
                String s = bytes64.substring(pos);
                downloadFos.write(Base64.decode(s, Base64.DEFAULT));
            } catch (Exception e) { // IOException or invalid base64
                showSnackbar("Error saving file '" + filename + "'");
                e.printStackTrace();
            }
            // Each chunk renews the timed wake lock, which keeps the CPU awake while data arrives.
            wakelockAcquire();
        }

        // This method, transferredChunk and dataChannelClosed only drive the wake lock: chunks
        // acquire it, and the other two release it.
        @JavascriptInterface
        public void uploadFinished(final String filename) {
            wakelockRelease();
        }

        @JavascriptInterface
        public void transferredChunk(final String filename) {
            wakelockAcquire();
        }

        @JavascriptInterface
        public void dataChannelClosed() {
            wakelockRelease();
        }

        @JavascriptInterface
        public int getVersion() {
            return 13;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A partial wake lock keeps the CPU running with the screen off. It is created once here
        // and used only through the acquire and release helpers.
        mWakelock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TransferWakelock");

        mDownloadMan = DownloadManager.getInstance(this);
        // setupUi must run first, because it assigns mWebview, which webchrome.setup then
        // configures.
        setupUi();
        webchrome.setup(mWebview, this);
        showPermissionRationale();
    }

    private void setupUi() {
        mWebview = findViewById(R.id.webview);
        mWebview.loadUrl("data:text/html,Loading..."); // offline placeholder
        mWebview.loadUrl(WEBVIEW_URL);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every navigation the page starts. Only the site root and
                // index page are sent back to WEBVIEW_URL; any other link does nothing.
                if (url.equals("https://transfer.example/") || url.equals("https://transfer.example/index.html")) {
                    view.loadUrl(WEBVIEW_URL);
                }
                return true;
            }
        });
        mWebview.addJavascriptInterface(jsInterface, "AndroidInterface");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lifecycle callbacks only acquire the lock; release comes from the bridge or the timeout.
        wakelockAcquire();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakelockAcquire();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.opt_downloads:
                startActivity(new Intent(MainActivity.this, DownloadsActivity.class));
                break;
            case R.id.opt_reload:
                // Posted so the three loads run in order on the view's message queue after the
                // menu callback returns.
                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl(""); // erases page
                        mWebview.loadUrl("data:text/html,Loading...");
                        mWebview.loadUrl(WEBVIEW_URL);
                    }
                });
                break;
            case R.id.opt_help:
                new AlertDialog.Builder(this).setTitle("transfer.example")
                    .setMessage(R.string.explanation).setPositiveButton("Got it", null).show();
                break;
            case R.id.opt_imprint:
                // Loaded directly, so shouldOverrideUrlLoading, which only sees navigations the
                // page starts, does not block these pages.
                mWebview.loadUrl("https://transfer.example/aboutus.html");
                break;
            case R.id.opt_terms:
                mWebview.loadUrl("https://transfer.example/terms.html");
                break;
            case R.id.opt_privacy:
                mWebview.loadUrl("https://transfer.example/privacy.html");
                break;
            default:
                // Returning false lets the framework pass unhandled items on.
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE) {
            // An empty grantResults array, as when the request is interrupted, counts as neither
            // grant nor denial and does nothing.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) { // denied
                // While the system still allows a rationale, the explain-and-ask snackbar comes
                // back. Once it no longer does, the settings screen is the only route left.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionRationale();
                } else { // no rationale to show any more: point to the app settings
                    Snackbar.make(findViewById(R.id.main_layout),
                            "Please enable storage permission in the app settings. This is required for downloading and uploading files.",
                            Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                            startActivity(intent);
                        }
                    }).show();
                }
            }
        }
    }

    private void showPermissionRationale() {
        // Does nothing if the permission is already granted. Otherwise it asks directly, or first
        // shows an explanation whose OK button makes the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showSnackbarWithAction("Please enable storage permission. This is required for downloading and uploading files.",
                        "OK", Snackbar.LENGTH_INDEFINITE, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            }
        }
    }

    public boolean checkStorage() {
        String state = Environment.getExternalStorageState();
        // A read-only mount does not count as available.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // MyWebChromeClient then delivers the chosen URIs to the page.
        if (requestCode == FILE_SELECT_CODE){
            webchrome.handleOnFileChooserResult(resultCode, intent);
        }
    }

    /**
     * Snackbars attach to main_layout, so they need the content view set in onCreate.
     */
    public void showSnackbar(String msg) {
        Snackbar.make(findViewById(R.id.main_layout), msg, Snackbar.LENGTH_LONG).show();
    }

    public void showSnackbarWithAction(String msg, String actionLabel, int duration, View.OnClickListener listener) {
        Snackbar.make(findViewById(R.id.main_layout), msg, duration).setAction(actionLabel, listener).show();
    }

    void wakelockAcquire() {
        // The lock times out after 60*1024 = 61440 ms, just over a minute. Wake locks are
        // reference-counted by default, so each acquire ends with its own release or its own
        // timeout.
        mWakelock.acquire(60*1024L);
        Log.i(TAG, "wakelock acquired");
    }

    void wakelockRelease() {
        try {
            // Releasing a lock that is no longer held throws a RuntimeException; the empty catch
            // absorbs extra releases, such as one after a timeout.
            mWakelock.release();
            Log.i(TAG, "wakelock released");
        } catch (Exception e) {}
    }

}
