/*
 * Connects the WebView's file input to the system chooser and returns the picked files to the
 * page. setup installs this client and keeps the activity, which must pass its FILE_SELECT_CODE
 * result to handleOnFileChooserResult. The pending ValueCallback waits in mCallback. It is
 * answered with one URI for a single pick, or null on cancel. For several picks, it is answered
 * after a background task packs them into one temporary zip.
 */
package fm.mystage.xbeam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MyWebChromeClient extends WebChromeClient {
    private static final String TAG = "MyWebChromeClient";

    private ValueCallback<Uri[]> mCallback;
    private Activity mActivity;

    public void setup(WebView webView, Activity activity) {
        webView.setWebChromeClient(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mActivity = activity;
    }

    // Open a file chooser that allows selecting multiple files
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // A callback still waiting gets null first, because WebView expects each callback to be
        // answered before a new one replaces it.
        if (mCallback != null) {
            mCallback.onReceiveValue(null);
        }
        mCallback = filePathCallback;

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Multiple selection is requested on both the inner intent and the chooser; pickers that
        // honour it return several items in ClipData.
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Choose (multiple) file");
        chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        mActivity.startActivityForResult(chooserIntent, MainActivity.FILE_SELECT_CODE);
        // Returning true tells WebView that this client will answer the callback itself.
        return true;
    }

    // Create a temp file in the public pictures directory
    private File createImageFile() throws IOException {
        // createTempFile adds a random part after this seconds-resolution prefix, so two calls in
        // the same second still get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("xbeam_up_" + timeStamp, ".tmp", storageDir);
    }

    public void handleOnFileChooserResult(int resultCode, Intent intent) {
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (mCallback == null) return;

            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            // The data string is checked first, so a single pick reported through both the data
            // URI and ClipData yields just that URI.
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            } else if (clipData != null && clipData.getItemCount() == 1) {
                results = new Uri[]{clipData.getItemAt(0).getUri()};
            } else if (clipData != null && clipData.getItemCount() > 1) {
                // Returns early and leaves mCallback set; clipDataToZip answers it when the task
                // finishes.
                clipDataToZip(clipData);
                return;
            }
        }

        // Reached on cancel, and on RESULT_OK with neither data nor ClipData. Both pass null,
        // which WebView treats as no file chosen.
        mCallback.onReceiveValue(results);
        mCallback = null;
    }

    private void clipDataToZip(final ClipData clip) {
        AsyncTask<Void, Integer, Boolean> asyncTask = new AsyncTask<Void, Integer, Boolean>() {

            // Built when the task object is created, on the calling UI thread, and only touched
            // from the UI-thread callbacks.
            private ProgressDialog dialog = new ProgressDialog(mActivity);
            private File tmp;

            protected Boolean doInBackground(Void... args) {
                ZipOutputStream zip = null;
                try {
                    tmp = File.createTempFile("xbeam_multiple_files", ".zip");
                    FileOutputStream fos = new FileOutputStream(tmp);
                    zip = new ZipOutputStream(new BufferedOutputStream(fos));
                    tmp.deleteOnExit();

                    // add comment
                    zip.setComment("We hope you had a pleasant flight with transfer.example");
                    // setup method & level
                    zip.setMethod(ZipOutputStream.DEFLATED);
                    // Level zero stores the data uncompressed while keeping the DEFLATED entry
                    // format.
                    zip.setLevel(Deflater.NO_COMPRESSION);
                    for (int i=0; i < clip.getItemCount(); i++) {
                        Uri url = clip.getItemAt(i).getUri();
                        Cursor returnCursor = mActivity.getContentResolver().query(url, null, null, null, null);
                        returnCursor.moveToFirst();
                        // The provider's DISPLAY_NAME becomes the entry name. Two picks with the
                        // same name make putNextEntry throw ZipException, an IOException, so the
                        // whole zip fails.
                        String filename = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        returnCursor.close();

                        byte[] buf = new byte[4096];
                        ParcelFileDescriptor parcelFd = mActivity.getContentResolver().openFileDescriptor(url, "r");
                        FileInputStream fis = new FileInputStream(parcelFd.getFileDescriptor());
                        ZipEntry entry = new ZipEntry(filename);
                        zip.putNextEntry(entry);
                        // Copies in 4096-byte reads until read returns -1.
                        for(int read; -1 != (read = fis.read(buf)); ) {
                            zip.write(buf, 0, read);
                        }
                        fis.close();
                        parcelFd.close();
                        // Counts finished files, so the dialog reads 2/5 after the second of five.
                        publishProgress(i+1);
                    }
                    zip.close();

                    return true;
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground: ", e);
                    // Closes the zip quietly and reports false; onPostExecute then shows the error
                    // and answers null.
                    try { if (zip != null) zip.close(); } catch (IOException ignored) { }
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                dialog.setMessage("Creating a zip from " + progress[0] + "/" + clip.getItemCount() + " files ...");
            }

            protected void onPreExecute() {
                dialog.setMessage("Creating a zip from " + clip.getItemCount() + " files ...");
                dialog.setMax(clip.getItemCount());
                dialog.setCancelable(false);
                dialog.show();
            }

            protected void onPostExecute(Boolean result) {
                this.dialog.dismiss();
                if (!result) {
                    new AlertDialog.Builder(mActivity).setCancelable(true)
                            .setTitle("Error").setMessage("Sorry, an error occurred. Maybe the files you have selected are too large.").show();
                }
                // On success the page gets a file URI for the temporary zip; on failure it gets
                // null, so the input resets.
                mCallback.onReceiveValue(result ? new Uri[]{ Uri.fromFile(tmp) } : null);
                mCallback = null;
            }
        };

        asyncTask.execute();
    }

}
