/*
 * Runs the app from its launcher entry inside Robolectric against a local test server and prints
 * where it ends up. launch drives the launcher until it finishes, serving any DownloadManager
 * requests it queues, and returns the next activity it started; open builds that activity, and
 * start idles it and walks its view tree, printing each visible text.
 */
package com.taltalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltalia.data.ApiClient;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import stubserver.StubServer;

/** The app's start in its host (README): the stand-in server, then the launcher activity under Robolectric; prints the screen reached. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The server must be up and baseUrl pointed at it before any activity runs, since requests
        // are built from ApiClient.baseUrl.
        StubServer server = StubServer.start(0);
        ApiClient.baseUrl = server.url();
        Activity screen = open(launch()).get();
        // Lets the opened screen's posted main-thread work run before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    /** Starts the launcher activity as a phone would, lets its work finish and answers the screen it opens. */
    public static Intent launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> launcher = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // At most 1000 rounds of about 10 ms, roughly ten seconds, ending early once the launcher
        // is finishing.
        for (int i = 0; i < 1000 && !launcher.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            serveDownloads(app);
            Thread.sleep(10);
        }
        // The launcher is taken through pause, stop and destroy like a screen being left; the
        // intent it started is read from its shadow afterwards.
        launcher.pause().stop().destroy();
        return shadowOf(launcher.get()).getNextStartedActivity();
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The intent must name an explicit component; setup runs create, start and resume so the
        // views exist.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** The host's DownloadManager: fetches each queued file to its destination and broadcasts its completion. */
    private static void serveDownloads(Context app) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Walks ids 0 through the request count inclusive; ids with no request give null and are
        // skipped.
        for (long id = 0; id <= downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            // Finished requests are skipped so each file is fetched once across the repeated calls
            // from launch.
            if (request != null && shadowOf(request).getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
                try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                    Files.copy(in, Paths.get(shadowOf(request).getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
                }
                shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                // The broadcast carries the id so the app's receiver can match it to its own
                // request.
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // A shown view with empty text prints its hint in brackets instead.
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
