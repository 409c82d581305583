package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        ShadowLog.stream = System.out;
        host = new AppHost(true);
        SEPViewerActivity activity = host.launch();
        assertNotNull(activity.findViewById(R.id.sepview));
        AppHost.idleUntil("account status", () -> Values.isSepUser.get() == 2);
        assertEquals("https://connectime.net#/Home", shadowOf(host.webView()).getLastLoadedUrl());
        assertTrue(Values.isAllPermissionsGranted.get());
    }
}
