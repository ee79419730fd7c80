/*
 * Keeps the received-file history as a single shared instance. It loads the history once from
 * default shared preferences as a Gson JSON array and rewrites the whole array after each change.
 * createDownload builds a path in the public Downloads directory, rejects names that resolve
 * outside it, then records and saves the entry. getDownloads returns a copy, so callers can sort
 * it without changing the stored list.
 */
package fm.mystage.xbeam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DownloadManager {
    public static String PREF_DOWNLOAD_HISTORY = "PREF_DOWNLOAD_HISTORY";

    private static DownloadManager instance = null;

    private Context mContext;
    private SharedPreferences mPrefs;
    private Gson mGson = new Gson();
    private List<Download> mDownloads;

    private DownloadManager(Context ctx) {
        mContext = ctx.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing preference falls back to "[]", so the first run starts with an empty list that
        // can still grow.
        mDownloads = new ArrayList<>(Arrays.asList(mGson.fromJson(mPrefs.getString(PREF_DOWNLOAD_HISTORY, "[]"), Download[].class)));
    }

    public static DownloadManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new DownloadManager(ctx);
        }
        return instance;
    }

    public synchronized List<Download> getDownloads() {
        return new ArrayList<>(mDownloads);
    }

    public synchronized Download createDownload(String name, long bytes, String sha1) throws IOException {
        File dir = getStorageDir();
        String base = dir.getCanonicalPath();
        // Canonical paths resolve "..", so a name like "a/../../x" ends up outside base and is
        // rejected. The separator is appended so that a sibling directory whose name merely starts
        // with base also fails.
        String path = new File(dir, "[transfer.example]" + name).getCanonicalPath();
        if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        Download dl = new Download(name, path, new Date(), bytes, sha1);
        mDownloads.add(dl);
        saveDownloads();
        return dl;
    }

    /**
     * Only writes the whole list again; the entry itself is not changed here.
     */
    public void dlCompleted(Download dl) {
        saveDownloads();
    }

    public synchronized void saveDownloads() {
        mPrefs.edit().putString(PREF_DOWNLOAD_HISTORY, mGson.toJson(mDownloads)).apply();
    }

    public File getStorageDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }
}
