/*
 * Runs FirebasePush, a singleton shared by the whole process, against a real Firebase setup whose
 * network calls fail locally, and checks the code|message|extra strings that its OnSDKFinish
 * callbacks produce. Tests run in name order because initialisation and the stored auto-init and
 * permission flags carry over from one test to the next. Answers can come from Firebase threads,
 * so they are kept in a CopyOnWriteArrayList, and next() polls that list while idling the main
 * looper. Across all tests, 2000 marks success and 2001 marks the other outcomes seen here.
 */
package com.renrovan.sdk.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renrovan.sdk.android.R;
import com.renrovan.sdk.core.OnSDKFinish;
import com.renrovan.sdk.push.firebase.FirebasePush;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The first test finds Firebase not yet initialised: the default FirebaseApp outlives a test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class FirebasePushTest {

	static {
		// Google's hosts are not reachable here: every https request Firebase makes ends at once
		// on a closed local port instead of leaving the machine.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "1");
	}

	/**
	 * Every test gets the same instance, so state set in one test is seen by the next.
	 */
	private final FirebasePush push = FirebasePush.getInstance();
	private final List<String> answers = new CopyOnWriteArrayList<>();
	/**
	 * Joining with bars keeps an empty message or extra visible, for example 2000|| for a success
	 * with neither.
	 */
	private final OnSDKFinish finish = (code, message, extra) -> answers.add(code + "|" + message + "|" + extra);

	/** Runs posted main-thread work until an answer arrives (at most 20 s) and takes it. */
	private String next() throws InterruptedException {
		// The deadline stops a silent SDK from hanging the test, and the 10 ms sleep gives
		// background threads time to deliver.
		for (long end = System.currentTimeMillis() + 20000; answers.isEmpty() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// On timeout this returns a string that no assertion expects, so the failing assertEquals
		// shows it.
		return answers.isEmpty() ? "no answer" : answers.remove(0);
	}

	@Test
	public void a_initialFromShippedFileThenRequests() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Called with only a context, initial uses the configuration shipped with the app; a
		// second call returns false but still answers 2000.
		assertTrue(push.initial(context, finish));
		assertEquals("2000||", next());
		assertTrue(push.isInitialed());
		assertFalse(push.initial(context, finish));
		assertEquals("2000|Already initialed.|", next());
		// An empty app id is refused with 2005.
		assertFalse(push.initial(context, "", "p", "k", finish));
		assertEquals("2005|App id invalid.|", next());

		assertTrue(push.requestInstanceId(context, finish));
		String id = next();
		// The id comes after the Succeed message as the extra and must not be empty.
		assertTrue(id, id.startsWith("2000|Succeed|") && id.length() > "2000|Succeed|".length());

		// FCM is unreachable: the token request fails, and the token listener is not told.
		push.setTokenUpdateListener(token -> answers.add("token " + token));
		assertTrue(push.requestToken(context, finish));
		assertEquals("2001|Request result failed.|", next());
		// An empty list here shows that the token listener was never called.
		assertTrue(answers.isEmpty());

		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		push.checkDependencyAvailable(context, finish);
		// The extra is the raw result from GoogleApiAvailability, and only 0 (SUCCESS) maps to
		// 2000.
		assertEquals((result == 0 ? 2000 : 2001) + "|Checked.|" + result, next());
	}

	@Test
	public void b_autoInitFlagReachesFirebaseOnNextTokenRequest() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A null callback is accepted, and its answer is simply not reported, so the next answer
		// in the list is the token failure.
		push.initial(context, null);
		// Firebase's own default is on; the SDK's stored flag (off) replaces it.
		push.requestToken(context, finish);
		assertEquals("2001|Request result failed.|", next());
		assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());

		assertTrue(push.authInitEnabled(true));
		// authInitEnabled returns true only when the stored flag changes; setting the same value
		// again returns false.
		assertFalse(push.authInitEnabled(true));
		// The flag is only stored here; Firebase sees it on the next requestToken.
		assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
		push.requestToken(context, finish);
		// Drains the token failure answer so the list is empty again.
		next();
		assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());

		assertTrue(push.authInitEnabled(false));
		push.requestToken(context, finish);
		next();
		assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
	}

	@Test
	public void c_receivedNotificationBodyReachesListenerAndBroadcastEnds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		push.initial(context, null);
		push.setMessageReceivedListener(answers::add);
		// The gcm.n extras carry a notification whose body, Hi, should reach the message listener.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
				.putExtra("google.message_id", "0:1").putExtra("from", "100000000000")
				.putExtra("gcm.n.e", "1").putExtra("gcm.n.body", "Hi");
		// The broadcast is sent ordered with a final receiver, so "ended" arriving after the body
		// shows that the SDK's receiver let the broadcast finish.
		context.sendOrderedBroadcast(message, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				answers.add("ended");
			}
		}, null, 0, null, null);
		assertEquals("Hi", next());
		assertEquals("ended", next());
	}

	@Test
	public void d_requestPermissionOnSdk35() throws Exception {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		String[] notifications = {Manifest.permission.POST_NOTIFICATIONS};

		assertTrue(push.requestPermission(activity, finish));
		// On this API level POST_NOTIFICATIONS is a runtime permission, so with no stored flag and
		// no rationale due, the first call asks the system directly.
		assertEquals("2000|Directly request firebase push permission.|", next());
		assertArrayEquals(notifications, shadow.getLastRequestedPermission().requestedPermissions);

		// Asked once: later calls answer from the stored flag without asking again.
		ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
		assertTrue(push.requestPermission(activity, finish));
		assertEquals("2000||", next());
		// The last request is still the same object, which proves the system was not asked a
		// second time.
		assertSame(asked, shadow.getLastRequestedPermission());

		// A rationale due: the SDK's own dialog, whose OK stores the flag and asks the system.
		activity.getSharedPreferences("tgs.firebase.push", Context.MODE_PRIVATE).edit().clear().commit();
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(notifications[0], true);
		assertTrue(push.requestPermission(activity, finish));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.tgs_str_request_permission), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.tgs_str_push_permission_request_msg, activity.getTitle()),
				shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(R.string.tgs_str_cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking OK gives two 2001 answers at once, before any permission result arrives.
		assertEquals("[2001||, 2001||]", answers.toString());
		// The system request uses request code 1000.
		assertEquals(1000, shadow.getLastRequestedPermission().requestCode);
		assertFalse(dialog.isShowing());
		answers.clear();
		// The flag stored by OK makes this call answer 2000 without asking again.
		push.requestPermission(activity, finish);
		assertEquals("2000||", next());

		activity.getSharedPreferences("tgs.firebase.push", Context.MODE_PRIVATE).edit().clear().commit();
		shadowOf(activity.getApplication()).grantPermissions(notifications);
		push.requestPermission(activity, finish);
		// With the flag cleared but the permission already held, the SDK says so instead of
		// asking.
		assertEquals("2000|Already grand permission.|", next());
	}

	@Test
	public void e_requestPermissionOnAResumedCompatActivity() throws Exception {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		// AppCompatActivity needs an AppCompat theme when it creates its views, so the theme is
		// set before setup.
		controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
		AppCompatActivity activity = controller.setup().get();

		assertTrue(push.requestPermission(activity, finish));
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
		// The answer comes only once the result is delivered to the activity, using the code and
		// permissions the SDK asked with.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("2000|Grand permission.|", next());
	}
}
