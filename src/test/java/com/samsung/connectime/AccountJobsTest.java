/*
 * Robolectric tests that drive the app through an AppHost. The host launches SEPViewerActivity on
 * a device with or without a signed-in account and provides an account app, a REST server and a
 * contact list that the tests control. Each test waits with AppHost.idleUntil for a named
 * condition, then checks what the page received as evaluated JavaScript, what the server recorded,
 * and what Values and the shared preferences hold. Values is static and shared by the whole app,
 * so assertions read it after the awaited step.
 */
package com.samsung.connectime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.samsung.connectime.app.SEPViewerActivity;
import com.samsung.connectime.app.service.SamsungAccountService;
import com.samsung.connectime.app.utils.SharedPreferencesUtils;
import com.samsung.connectime.app.utils.Values;
import com.samsung.connectime.stubs.GoogleServicesStandIn;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Account token, sign-in with the service, contacts, account broadcasts and the first-run reset. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Each test creates its own host, and tearDown stops it after the test.
     */
    private AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Waits until isSepUser reaches 2, the value every signed-in test starts from.
     */
    private void launchSignedIn() throws Exception {
        host = new AppHost(true);
        host.launch();
        AppHost.idleUntil("account status", () -> Values.isSepUser.get() == 2);
    }

    /** Waits for the page's token answer (other than previous) and returns its token, one the account app issued for ME. */
    private String tokenToPage(String previous) throws Exception {
        // Passing the previous token skips an earlier answer that is still the last evaluated
        // script, so the wait ends only on a new answer.
        AppHost.idleUntil("token to the page", () -> {
            String js = shadowOf(host.webView()).getLastEvaluatedJavascript();
            return js != null && js.contains("onSSAAccessTokenResponse") && (previous == null || !js.contains(previous));
        });
        String js = shadowOf(host.webView()).getLastEvaluatedJavascript();
        // Takes the text between the first '(' and the last ')' of the script as a JSON object and
        // reads actionData.accessToken from it.
        String token = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')))
                .getJSONObject("actionData").getString("accessToken");
        // accountOf maps the token back to the account the account app issued it for.
        assertEquals(AppHost.ME, host.accounts.accountOf(token));
        return token;
    }

    @Test
    public void pageGetsTheAccountTokenOnceTheServerKnowsTheAccount() throws Exception {
        launchSignedIn();
        // The server's account status for this account was requested during launch.
        assertTrue(host.rest.requests.contains("GET /api/account/status/togetherness/" + AppHost.ME));
        host.page().requestSamsungAccountAccessToken();
        assertEquals(Values.accessToken, tokenToPage(null));
    }

    @Test
    public void tokenRequestsWithSkipAfterExpiryAndStoredInfo() throws Exception {
        launchSignedIn();
        host.page().signInSuccessWithSEP(AppHost.ME);
        // Waiting for the sync makes sure the REST token from sign-in is in place before it is
        // recorded below.
        AppHost.idleUntil("phone book synced", () -> AppHost.pageGot("onSyncPhoneBooksCompleted"));
        String first = Values.accessToken;
        String firstRest = Values.restAPIToken;

        // skip the account check: answered at once; "false" is no request
        ShadowLog.clear();
        // With "false", no token answer should reach the page.
        host.page().CommWithAndroid("requestSamsungAccountAccessTokenSkipCheck", "false");
        // The short idle gives any answer time to arrive before asserting there was none.
        AppHost.idle(Duration.ZERO);
        assertFalse(AppHost.pageGot("onSSAAccessTokenResponse"));
        host.page().CommWithAndroid("requestSamsungAccountAccessTokenSkipCheck", "true");
        // With the check skipped, the token already held comes back unchanged.
        assertEquals(first, tokenToPage(null));

        // the service's tokens expired and the page's sign-in failed: a new account token is
        // fetched and sent, and the page signs in again with it
        host.rest.expireTokens();
        // The page reports a sign-in failure with a token-expiry error. The app fetches a new
        // account token, which must differ from first.
        host.page().sepAuthenticateFail("400", "TOKEN_EXPIRED");
        String second = tokenToPage(first);
        assertEquals(Values.accessToken, second);
        ShadowLog.clear();
        host.page().signInSuccessWithSEP(AppHost.ME);
        AppHost.idleUntil("phone book synced", () -> AppHost.pageGot("onSyncPhoneBooksCompleted"));
        // Signing in again got a new REST token from the server.
        assertNotEquals(firstRest, Values.restAPIToken);
        // the server took the second sync (it adds what it gets) under the new REST token
        assertEquals(4, host.rest.phoneBook(AppHost.ME).size());

        // the page's stored token expired: a new one is stored and read back
        host.page().getSSOInfo(true);
        // The wait ends once the stored sa_token differs from second.
        AppHost.idleUntil("stored token", () -> !second.equals(SharedPreferencesUtils.getParam(host.app, "sa_token", "")));
        // The no-argument getSSOInfo returns the stored info as JSON, checked against the Values
        // fields the refresh set.
        JSONObject info = new JSONObject(host.page().getSSOInfo());
        assertEquals(Values.accessToken, info.getString("accessToken"));
        assertEquals(AppHost.ME, info.getString("accountId"));
        assertEquals(SamsungAccountService.SA_CLIENT_ID, info.getString("samsungAccountClientId"));
    }

    @Test
    public void accountNotSignedUpGetsTheServiceDetailPage() throws Exception {
        host = new AppHost(true);
        // The server knows the account under devicehome before launch, and the status settles at 1
        // rather than 2.
        host.rest.addUser(AppHost.ME, "Me", "Myself", "5559990000", "devicehome");
        host.launch();
        AppHost.idleUntil("account status", () -> Values.isSepUser.get() == 1);
        host.page().requestSamsungAccountAccessToken();
        AppHost.idle(Duration.ZERO);
        // Instead of a token answer, the page is sent to its service detail route.
        assertEquals("https://videocall.example#/ServiceDetail", shadowOf(host.webView()).getLastLoadedUrl());
        assertFalse(AppHost.pageGot("onSSAAccessTokenResponse"));
    }

    @Test
    public void signInWithTheServiceRegistersForPushAndSyncsThePhoneBook() throws Exception {
        launchSignedIn();
        host.page().signInSuccessWithSEP(AppHost.ME);
        AppHost.idleUntil("phone book synced", () -> AppHost.pageGot("onSyncPhoneBooksCompleted"));
        // loginState 2 is what the test waits on as the device-registered step.
        AppHost.idleUntil("device registered", () -> Values.loginState == 2);
        // The server holds exactly one device entry for the account, carrying the push token that
        // the test environment issues.
        assertEquals(List.of(GoogleServicesStandIn.token()), List.copyOf(host.rest.devices(AppHost.ME).values()));
        // The two default contacts' numbers, in contact order.
        assertEquals(List.of("5551234567", "5550001111"), host.rest.phoneBook(AppHost.ME));
        assertEquals(AppHost.ME, SharedPreferencesUtils.getParam(host.app, "my_profile_id", ""));
        assertEquals(Values.restAPIToken, SharedPreferencesUtils.getParam(host.app, "rest_api_token", ""));
    }

    @Test
    public void signInUnknownToTheServiceRegistersNothing() throws Exception {
        launchSignedIn();
        // Changing the server's record after launch makes the REST token request fail, while the
        // app still reports a signed-in account.
        host.rest.addUser(AppHost.ME, "Me", "Myself", "5559990000", "devicehome");
        host.page().signInSuccessWithSEP(AppHost.ME);
        AppHost.idleUntil("token refused", () -> host.rest.requests.contains("POST /api/account/restapitoken"));
        // One more second of idle gives a push registration or phone book upload time to be sent
        // before asserting none was.
        AppHost.idle(Duration.ofSeconds(1));
        assertFalse(host.rest.requests.contains("POST /api/push/registration"));
        assertFalse(host.rest.requests.contains("POST /api/phonebooks"));
        // No REST token was stored.
        assertNull(Values.restAPIToken);
    }

    @Test
    public void phoneBookGoesInChunksOfTwoHundred() throws Exception {
        host = new AppHost(true);
        // CONTACTS is static, so clearing it replaces the default contacts for this launch.
        AppHost.CONTACTS.clear();
        for (int i = 0; i < 450; i++) {
            // Numbers run from 555-0000000 to 555-0000449, each one distinct.
            AppHost.CONTACTS.add(new String[] {"Person " + i, String.format("555-%07d", i)});
        }
        host.launch();
        AppHost.idleUntil("account status", () -> Values.isSepUser.get() == 2);
        host.page().signInSuccessWithSEP(AppHost.ME);
        AppHost.idleUntil("phone book synced", () -> AppHost.pageGot("onSyncPhoneBooksCompleted"));
        // 450 contacts in chunks of 200 is 200, 200 and 50, so three uploads.
        assertEquals(3, host.rest.requests.stream().filter("POST /api/phonebooks"::equals).count());
        assertEquals(450, host.rest.phoneBook(AppHost.ME).size());
        // The three uploads still give the page only one completion message.
        assertEquals(1, AppHost.pageMessages().stream().filter(m -> m.startsWith("onSyncPhoneBooksCompleted")).count());
    }

    @Test
    public void pageGetsThePhonesContactsWithOneNumberEach() throws Exception {
        host = new AppHost(true);
        // A contact whose number has no digits.
        AppHost.CONTACTS.add(new String[] {"No Number", " - "});
        host.launch();
        JSONArray contacts = new JSONArray(host.page().getPhoneContactList());
        // The contact with no digits is left out, so only the two default contacts remain.
        assertEquals(2, contacts.length());
        assertEquals("Peer Person", contacts.getJSONObject(0).getString("displayName"));
        // Each contact carries its number as a JSON array of one.
        assertEquals("[\"5551234567\"]", contacts.getJSONObject(0).getJSONArray("phoneNumberList").toString());
        assertEquals("5550001111", contacts.getJSONObject(1).getJSONArray("phoneNumberList").getString(0));
    }

    @Test
    public void noContactsAnswersNothingAndSyncsNothing() throws Exception {
        host = new AppHost(true);
        AppHost.CONTACTS.clear();
        host.launch();
        AppHost.idleUntil("account status", () -> Values.isSepUser.get() == 2);
        // With no contacts the page gets null, not an empty array.
        assertNull(host.page().getPhoneContactList());
        host.page().signInSuccessWithSEP(AppHost.ME);
        AppHost.idleUntil("phone book synced", () -> AppHost.pageGot("onSyncPhoneBooksCompleted"));
        // An empty contact list sends no upload but still completes the sync for the page.
        assertFalse(host.rest.requests.contains("POST /api/phonebooks"));
    }

    @Test
    public void accountSignInAndSignOutBroadcasts() throws Exception {
        // false launches with no account on the device, so launch opens the account settings
        // screen.
        host = new AppHost(false);
        host.launch();
        assertEquals("com.samsung.android.samsungaccount.action.OPEN_SASETTINGS", shadowOf(host.app).getNextStartedActivity().getAction());
        host.page().requestSamsungAccountAccessToken();
        // the account app has answered the launch's and the page's requests: no account
        AppHost.idleUntil("no account yet", () -> shadowOf(host.app).getUnboundServiceConnections().size() == 2);

        // the user signs in on the device; the page gets the token it asked for
        host.accounts.signIn(host.app, AppHost.ME);
        AppHost.idle(Duration.ZERO);
        // Robolectric does not run started services on its own, so those started by the sign-in
        // are run here.
        host.runStartedServices();
        AppHost.idleUntil("device registered", () -> Values.loginState == 2);
        assertEquals(List.of(GoogleServicesStandIn.token()), List.copyOf(host.rest.devices(AppHost.ME).values()));
        AppHost.idleUntil("token to the page", () -> AppHost.pageGot("onSSAAccessTokenResponse"));
        // After the sign-in, isSepUser is back at 2.
        assertEquals(2, Values.isSepUser.get());
        assertEquals(AppHost.ME, host.accounts.accountOf(Values.accessToken));
        // The default of true would fail this check if the key were missing, so the sign-in must
        // have stored false.
        assertFalse((boolean) SharedPreferencesUtils.getParam(host.app, "signout_record", true));

        // ... and out again
        host.accounts.signOut(host.app);
        // Sign-out unregisters the device: loginState returns to 0 and the server lists no devices
        // for the account.
        AppHost.idleUntil("device unregistered", () -> Values.loginState == 0);
        assertTrue(host.rest.devices(AppHost.ME).isEmpty());
        assertEquals("", SharedPreferencesUtils.getParam(host.app, "sa_token", ""));
        assertEquals(0, Values.isSepUser.get());
        // The page is reloaded once and the account settings screen opens again.
        assertEquals(1, shadowOf(host.webView()).getReloadInvocations());
        assertEquals("com.samsung.android.samsungaccount.action.OPEN_SASETTINGS", shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void firstRunResetDeletesBothAccountsAndClosesTheApp() throws Exception {
        launchSignedIn();
        // Held before the reset so that isFinishing can still be checked once the activity closes.
        SEPViewerActivity activity = host.controller.get();
        // The page's call with 1 starts the reset.
        host.page().setFirstRunFlag(1);
        AppHost.idleUntil("accounts deleted", () -> !host.rest.isSignedUp(AppHost.ME, "togetherness")
                && !host.rest.isSignedUp(AppHost.ME, "devicehome"));
        assertTrue(activity.isFinishing());
        // No notifications remain after the reset.
        assertTrue(host.notifications().isEmpty());
        // The stored account token is cleared as well.
        assertEquals("", SharedPreferencesUtils.getParam(host.app, "sa_token", ""));
    }
}
