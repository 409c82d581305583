/*
 * Launches the signed-in app and checks that the page loads at its home route, the account status
 * reaches 2 and all permissions count as granted. It then checks that the WebView keeps
 * same-origin navigation in the app and sends any other origin to the browser, and that mixed
 * content is never allowed.
 */
package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.utils.Values;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void signedInLaunchLoadsThePageAndChecksTheAccount() throws Exception {
        // Robolectric's log goes to standard out so the launch's logs show in the test output.
        ShadowLog.stream = System.out;
        host = new AppHost(true);
        SEPViewerActivity activity = host.launch();
        assertNotNull(activity.findViewById(R.id.sepview));
        AppHost.idleUntil("account status", () -> Values.isSepUser.get() == 2);
        assertEquals("https://connectime.net#/Home", shadowOf(host.webView()).getLastLoadedUrl());
        assertTrue(Values.isAllPermissionsGranted.get());
    }

    @Test
    public void pageKeepsItsBridgeToItsOwnOriginAndSecureContent() throws Exception {
        host = new AppHost(true);
        host.launch();
        host.pageFinished("https://connectime.net#/Home");
        // Drains the started-activity queue so the next read sees only what URL handling starts.
        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // the launch's own starts
        }
        WebViewClient client = shadowOf(host.webView()).getWebViewClient();
        // A same-origin URL returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(host.webView(), AppHost.request("https://connectime.net/#/Contacts")));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // another origin opens in the browser, not in the WebView that holds the bridge
        assertTrue(client.shouldOverrideUrlLoading(host.webView(), AppHost.request("https://elsewhere.example/page")));
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/page", browser.getDataString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, host.webView().getSettings().getMixedContentMode());
    }
}
