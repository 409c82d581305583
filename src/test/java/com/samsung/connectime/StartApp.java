package com.samsung.connectime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.samsung.connectime.app.SEPViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would, with Robolectric as the host, and prints what the screen holds
 * and what the app sent to the page. Not part of the test run; the README's start command selects
 * it. Options in -Dargs: --link URL (launched from a room link), --signed-out (no account on the
 * device).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String link = null;
        boolean signedOut = false;
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--link") && i + 1 < args.length) {
                link = args[++i];
            } else if (args[i].equals("--signed-out")) {
                signedOut = true;
            }
        }
        AppHost host = new AppHost(!signedOut);
        Intent intent = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)) : new Intent(Intent.ACTION_MAIN);
        SEPViewerActivity activity = host.launch(intent.setClassName(host.app, SEPViewerActivity.class.getName()));
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            AppHost.idle(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }

        StringBuilder out = new StringBuilder("\n==== ConnecTime started (Robolectric host) ====\n");
        out.append("Page URL loaded into SEPView: ").append(shadowOf(host.webView()).getLastLoadedUrl()).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog showing: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        Snackbar.SnackbarLayout snackbar = AppHost.snackbar(activity);
        if (snackbar != null && snackbar.isShown()) {
            out.append("Snackbar: ").append(texts(snackbar)).append('\n');
        }
        for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            out.append("Activity started: ").append(started.getComponent() != null ? started.getComponent().getClassName() : started.getAction()).append('\n');
        }
        out.append("Messages to the page:\n");
        for (String message : AppHost.pageMessages()) {
            out.append("  ").append(message).append('\n');
        }
        System.out.println(out);
        // the process ends here: threads still waiting for the device's registration are left as they are
        host.controller.pause().stop().destroy();
        host.rest.stop();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
