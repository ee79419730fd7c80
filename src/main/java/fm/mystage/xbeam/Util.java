/*
 * Helpers used by both activities: formatting a timestamp for list rows and launching a viewer app
 * for a stored download.
 */
package fm.mystage.xbeam;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;

public class Util {
    private static final String TAG = "Util";

    public static String formatDate(Date date, Context ctx) {
        // Shows date and time with an abbreviated month, in the device's locale format.
        return DateUtils.formatDateTime(ctx, date.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static void openDownload(Download dl, Context context) {
        final MimeTypeMap myMime = MimeTypeMap.getSingleton();
        final Intent newIntent = new Intent(Intent.ACTION_VIEW);
        // Finds the extension. For "report.pdf" this gives 6, so the MIME type for "pdf" is looked
        // up.
        int dotpos = dl.name.lastIndexOf(".");
        // From API 24, an intent carrying a file URI can raise FileUriExposedException under
        // StrictMode. This hidden method, reached by reflection, turns that check off for the
        // whole process.
        if (Build.VERSION.SDK_INT >= 24) try {
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "onClick: ", e);
        }
        if (dotpos >= 0) {
            try {
                String mimeType = myMime.getMimeTypeFromExtension(dl.name.substring(dotpos + 1));
                newIntent.setDataAndType(Uri.fromFile(new File(dl.path)), mimeType);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                // Setting dotpos to -1 sends a failed typed launch into the wildcard attempt
                // below; names without a dot go there directly.
                dotpos = -1;
            }
        }
        // Try fallback MIME type
        if (dotpos < 0) {
            try {
                newIntent.setDataAndType(Uri.fromFile(new File(dl.path)), "*/*");
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "You don't have an app installed to open files of this type", Toast.LENGTH_LONG).show();
            }
        }
    }
}
