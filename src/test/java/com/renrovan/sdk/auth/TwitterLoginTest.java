/*
 * Exercises TGSTwitterLoginManager's OAuth 2 login, built on the AppAuth library, in Robolectric.
 * A browser package is installed so AppAuth has a browser to target, and Initialize is checked
 * against each missing argument. Two Login runs then follow the intents AppAuth starts: in one the
 * redirect carries an error, and in the other a code comes back and the token exchange is
 * attempted. The listener appends every callback to calls, which each phase checks and then
 * clears.
 */
package com.renrovan.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.renrovan.sdk.auth.twitter.TGSTwitterLoginListener;
import com.renrovan.sdk.auth.twitter.TGSTwitterLoginManager;
import com.unity3d.player.UnityPlayerActivity;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterLoginTest {
    static {
        // Twitter's hosts are not reachable here: the token exchange's https request ends at once
        // on a closed local port instead of leaving the machine.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
    }

    /**
     * Up to the token exchange, callbacks land here before the next assertion runs. Only the last
     * phase has to poll for one.
     */
    private final List<String> calls = new ArrayList<>();
    private final TGSTwitterLoginListener listener = new TGSTwitterLoginListener() {
        @Override
        public void onInitResult(boolean ok, String msg, String data) {
            calls.add(ok + " " + msg);
        }

        @Override
        public void onLoginResult(boolean ok, String msg, String data) {
            calls.add("login " + ok + " " + msg);
        }
    };

    @Test
    public void initLoginAndErrorRedirect() throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The device's browser
        ShadowPackageManager pm = shadowOf(game.getPackageManager());
        // AppAuth targets a browser that handles browsable http and https VIEW intents. This
        // package and its intent filter supply one, and the later getPackage assertion checks that
        // it was picked.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.versionName = "1";
        browser.signatures = new Signature[] {new Signature("0a")};
        pm.installPackage(browser);
        ComponentName main = new ComponentName(browser.packageName, "Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, filter);

        // Each of the first four calls lacks one argument and reports its own error through
        // onInitResult. Only the last, complete call succeeds and sets the client id and redirect
        // used by Login.
        TGSTwitterLoginManager.Initialize(null, "c", "tgs://cb", "s", listener);
        TGSTwitterLoginManager.Initialize(game, "", "tgs://cb", "s", listener);
        TGSTwitterLoginManager.Initialize(game, "c", "tgs://cb", "", listener);
        TGSTwitterLoginManager.Initialize(game, "c", "", "s", listener);
        TGSTwitterLoginManager.Initialize(game, "cid-7", "tgs://cb", "s", listener);
        String e = "false twitter login Initialize error: ";
        assertEquals("[" + e + "activity is null, " + e + "AppId (ClientId) is empty, " + e
                + "AppKey (clientSecret) is empty, " + e + "redirectUrl is empty, true success]", calls.toString());
        calls.clear();

        TGSTwitterLoginManager.Login();
        // Login starts AppAuth's AuthorizationManagementActivity. It carries the browser intent in
        // its "authIntent" extra and the result target in "completeIntent".
        Intent manage = shadowOf(game).getNextStartedActivity();
        assertEquals(AuthorizationManagementActivity.class.getName(), manage.getComponent().getClassName());
        Intent toBrowser = manage.getParcelableExtra("authIntent");
        Uri authorize = toBrowser.getData();
        assertEquals(browser.packageName, toBrowser.getPackage());
        // With the query cleared, the base must be Twitter's authorize endpoint. client_id and
        // redirect_uri come from the successful Initialize.
        assertEquals("https://twitter.com/i/oauth2/authorize", authorize.buildUpon().clearQuery().toString());
        assertEquals("cid-7", authorize.getQueryParameter("client_id"));
        assertEquals("tgs://cb", authorize.getQueryParameter("redirect_uri"));

        // AppAuth hands the redirect's error back through the completion intent.
        PendingIntent complete = manage.getParcelableExtra("completeIntent");
        // The redirect's error_description, "denied", is the text that must reach the listener's
        // failure message.
        complete.send(game, 0, AuthorizationException.fromOAuthRedirect(
                Uri.parse("tgs://cb?error=access_denied&error_description=denied")).toIntent());
        // The completion intent targets the manager's receiver activity, which turns the error
        // into onLoginResult.
        Intent result = shadowOf(game).getNextStartedActivity();
        assertEquals(TGSTwitterLoginManager.TwitterRedirectUriReceiverActivity.class.getName(),
                result.getComponent().getClassName());
        // The receiver finishes itself in onCreate, as on a device.
        Robolectric.buildActivity(TGSTwitterLoginManager.TwitterRedirectUriReceiverActivity.class, result).create();
        assertEquals("[login false Twitter Login Failed.error is:denied]", calls.toString());
        calls.clear();

        // The browser brings the code and state back to the receiver, which hands them to AppAuth.
        TGSTwitterLoginManager.Login();
        manage = shadowOf(game).getNextStartedActivity();
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, manage).setup();
        // AppAuth matches a response to its pending request by state, so the redirect must echo
        // the state from the real authorize URL.
        String state = ((Intent) manage.getParcelableExtra("authIntent")).getData().getQueryParameter("state");
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("tgs://cb?code=c-1&state=" + state));
        redirect.setClass(game, TGSTwitterLoginManager.TwitterRedirectUriReceiverActivity.class);
        Robolectric.buildActivity(TGSTwitterLoginManager.TwitterRedirectUriReceiverActivity.class, redirect).create();
        Intent handOn = shadowOf(game).getNextStartedActivity();
        assertEquals(AuthorizationManagementActivity.class.getName(), handOn.getComponent().getClassName());
        // Handing the redirect to AppAuth reports nothing yet; the listener hears only once the
        // exchange ends.
        assertTrue(calls.isEmpty());
        // Resumed with the new intent, the management activity forwards the authorization
        // response, holding code c-1, through the completion intent.
        management.pause().newIntent(handOn).resume();
        result = shadowOf(game).getNextStartedActivity();
        assertEquals("c-1", AuthorizationResponse.fromIntent(result).authorizationCode);

        // The token exchange can't reach Twitter here and fails.
        Robolectric.buildActivity(TGSTwitterLoginManager.TwitterRedirectUriReceiverActivity.class, result).create();
        for (long end = System.currentTimeMillis() + 20000; calls.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one callback must arrive: the failure is reported once, as a login failure.
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("login false Twitter Login Failed.error is:"));
    }
}
