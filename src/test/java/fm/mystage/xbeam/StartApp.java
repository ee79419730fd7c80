/*
 * Starts whichever activity the manifest names as launcher, taking it through the full lifecycle
 * and making it visible. It prints the class, the action bar title and the URL its WebView last
 * loaded. It asserts nothing, so it fails only if starting throws.
 */
package fm.mystage.xbeam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start under Robolectric: the launcher activity of the manifest, as Android's launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("fm.mystage.xbeam");
        // Throws if the launcher class cannot be found or is not an AppCompatActivity.
        Class<? extends AppCompatActivity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
        AppCompatActivity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        System.out.println("Started " + launcher.getName() + ": action bar '" + activity.getSupportActionBar().getTitle()
                + "', WebView loading " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
