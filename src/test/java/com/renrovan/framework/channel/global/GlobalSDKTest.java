/*
 * Drives the shared GlobalSDK singleton under Robolectric: setUp initialises it with a fake C#
 * invoker, and each test opens the login-platform dialog through selectLoginPlatform, taps its
 * rows and reads back the result codes and JSON extras that the callback gathers. Posted UI work
 * runs only when idle drains the main looper, so every step that expects a dialog, toast or
 * callback idles first. Because the singleton keeps state between tests, setUp re-initialises it
 * and frees the one-tap lock, and one test clears its cached XML config by reflection.
 */
package com.renrovan.framework.channel.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GlobalSDKTest {

	/** The game's C# side. */
	static class Invoker implements GlobalCSharpInvoker {
		/**
		 * Answers getValue lookups, letting a test override config keys that the SDK would
		 * otherwise read from its file.
		 */
		final Map<String, String> values = new HashMap<>();
		final List<String> uploads = new ArrayList<>();

		public String getValue(String key) {
			return values.get(key);
		}

		/**
		 * Records each upload as the five fields joined by bars, so a null would show as the text
		 * null unless the SDK has already replaced it.
		 */
		public boolean uploadCallback(String userId, String roleId, String extra, String level, String custom) {
			uploads.add(userId + "|" + roleId + "|" + extra + "|" + level + "|" + custom);
			return true;
		}
	}

	/** A game activity whose resources stop holding tgscfg.xml once hideConfig is set. */
	public static class NoConfigActivity extends UnityPlayerActivity {
		boolean hideConfig;

		/**
		 * Returning the system resources drops the app's own resources, so the SDK's lookup of its
		 * config file finds nothing.
		 */
		@Override
		public Resources getResources() {
			return hideConfig ? Resources.getSystem() : super.getResources();
		}
	}

	/**
	 * One instance serves the whole run, so every test shares its state.
	 */
	private final GlobalSDK sdk = GlobalSDK.getInstance();
	private final List<Integer> codes = new ArrayList<>();
	private final List<String> extras = new ArrayList<>();
	private UnityPlayerActivity activity;
	private Invoker invoker;
	private int initCode;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		invoker = new Invoker();
		// Init is not forced here, so the first test can check that no activity is started; the
		// init code lands in initCode once idle runs the callback.
		sdk.init(activity, "{}", false, (code, message, extra) -> initCode = code, invoker);
		idle();
		// The SDK is one instance for the whole run: free the item lock an earlier test left.
		sdk.notifyChannelLoginFinished();
	}

	/**
	 * Runs every task queued on the main looper, which is where the SDK posts dialogs, toasts and
	 * callbacks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ViewGroup decor() {
		return (ViewGroup) activity.getWindow().getDecorView();
	}

	/**
	 * Clears earlier answers, opens the dialog with option as its option JSON, and checks that the
	 * dialog root hangs directly on the decor view before returning the container that holds one
	 * child per platform row.
	 */
	private ViewGroup select(String option) {
		codes.clear();
		extras.clear();
		assertTrue(sdk.selectLoginPlatform(activity, option, (code, message, extra) -> {
			codes.add(code);
			extras.add(extra);
		}));
		idle();
		View dialog = decor().findViewById(R.id.login_dialog_rootFL);
		assertEquals(decor(), dialog.getParent());
		return dialog.findViewById(R.id.loginDialogContainer);
	}

	private static String name(View item) {
		return ((TextView) item.findViewById(R.id.itemLogin_nameTV)).getText().toString();
	}

	/**
	 * Checks the newest code and parses the newest extra as JSON, since a tap's answer may follow
	 * earlier answers in the same lists.
	 */
	private JSONObject lastResult(int code) throws Exception {
		assertEquals(code, (int) codes.get(codes.size() - 1));
		return new JSONObject(extras.get(extras.size() - 1));
	}

	@Test
	public void initAnswersAndStartsEmptyActivityWhenForcedOrWithoutConfig() throws Exception {
		assertEquals(2000, initCode);
		assertNull(shadowOf(activity).getNextStartedActivity());

		sdk.init(activity, "{}", true, (code, message, extra) -> initCode = code, null);
		idle();
		// Forcing init starts EmptyActivity, which is already finishing as soon as it has been set
		// up.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmptyActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(EmptyActivity.class, started).setup().get().isFinishing());

		NoConfigActivity noConfig = Robolectric.buildActivity(NoConfigActivity.class).setup().get();
		noConfig.hideConfig = true;
		// The parsed config is cached on the singleton, so it is cleared here to make init look
		// for the hidden file again.
		Field cache = GlobalSDK.class.getDeclaredField("mXmlConfigMap");
		cache.setAccessible(true);
		cache.set(sdk, null);
		initCode = 0;
		sdk.init(noConfig, "{}", false, (code, message, extra) -> initCode = code, null);
		idle();
		// With no config found, init still answers 2000 and starts EmptyActivity even though force
		// is false.
		assertEquals(2000, initCode);
		assertEquals(EmptyActivity.class.getName(), shadowOf(noConfig).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void selectionShowsConfiguredPlatformsAndLocksAfterOneTap() throws Exception {
		ViewGroup items = select("");
		// The rows follow the order of the configured platform list; with empty options the close
		// icon stays invisible.
		assertEquals(4, items.getChildCount());
		assertEquals(activity.getString(R.string.facebook), name(items.getChildAt(0)));
		assertEquals(activity.getString(R.string.googlePlay), name(items.getChildAt(1)));
		assertEquals(activity.getString(R.string.anonymous), name(items.getChildAt(2)));
		assertEquals(activity.getString(R.string.email), name(items.getChildAt(3)));
		assertEquals(View.INVISIBLE, decor().findViewById(R.id.login_dialog_closeIV).getVisibility());

		items.getChildAt(0).performClick();
		assertEquals("Facebook", lastResult(2000).getString("platform"));
		// The first tap locks the dialog, so this tap adds no answer until
		// notifyChannelLoginFinished frees the lock.
		items.getChildAt(1).performClick();
		assertEquals(1, codes.size());

		sdk.notifyChannelLoginFinished();
		items.getChildAt(1).performClick();
		// The Google Play row reports GooglePlusV3, not its label.
		assertEquals("GooglePlusV3", lastResult(2000).getString("platform"));

		assertTrue(sdk.dismissLoginPlatforms(activity));
		assertNull(decor().findViewById(R.id.login_dialog_rootFL));
	}

	@Test
	public void gameLooksAndBindOption() throws Exception {
		ViewGroup items = select("{\"gameId\":\"x1\"}");
		assertEquals(4, items.getChildCount());
		int rowHeight = items.getChildAt(0).findViewById(R.id.itemLogin_itemLL).getHeight();
		assertTrue(rowHeight > 0);
		// Rows must stack with no gap between them and share one height, and each row's content
		// and cover must fill that height.
		for (int i = 0; i < 4; i++) {
			View item = items.getChildAt(i);
			if (i > 0) {
				assertEquals(items.getChildAt(i - 1).getBottom(), item.getTop());
				assertEquals(items.getChildAt(0).getHeight(), item.getHeight());
			}
			assertEquals(rowHeight, item.findViewById(R.id.itemLogin_itemLL).getHeight());
			assertEquals(rowHeight, item.findViewById(R.id.itemLogin_cover).getHeight());
		}
		items.getChildAt(2).performClick();
		assertEquals("Anonymous", lastResult(2000).getString("platform"));
		// Frees the lock left by the Anonymous tap before the next selection.
		sdk.notifyChannelLoginFinished();

		items = select("{\"gameId\":\"x1\",\"bind\":true,\"bindPlatform\":[{\"platform\":\"Facebook\"}]}");
		View cover = items.getChildAt(0).findViewById(R.id.itemLogin_cover);
		// A platform named in bindPlatform gets a selected cover that sits on its row's bottom and
		// has the row's height.
		assertTrue(cover.isSelected());
		assertEquals(items.getChildAt(0).findViewById(R.id.itemLogin_itemLL).getBottom(), cover.getBottom());
		assertEquals(rowHeight, cover.getHeight());

		items = select("{\"gameId\":\"x3\",\"bind\":true,\"bindPlatform\":[{\"platform\":\"Facebook\",\"email\":\"a@b.c\"}]}");
		// With these options the list drops to three rows, with Email third.
		assertEquals(3, items.getChildCount());
		assertEquals(activity.getString(R.string.email), name(items.getChildAt(2)));
		// The bound Facebook row shows its email, its content is disabled and the row has no click
		// listener, so performClick returns false.
		TextView email = items.getChildAt(0).findViewById(R.id.itemLogin_Email);
		assertEquals(View.VISIBLE, email.getVisibility());
		assertEquals("a@b.c", email.getText().toString());
		assertFalse(items.getChildAt(0).findViewById(R.id.itemLogin_itemLL).isEnabled());
		assertFalse(items.getChildAt(0).performClick());

		View close = decor().findViewById(R.id.login_dialog_closeIV);
		assertEquals(View.VISIBLE, close.getVisibility());
		// Closing answers 2003, which is the only code because select cleared the list.
		close.performClick();
		idle();
		assertEquals(2003, (int) codes.get(0));
		assertNull(decor().findViewById(R.id.login_dialog_rootFL));
	}

	@Test
	public void emailPanelRequestsCodeCountsDownAndVerifies() throws Exception {
		ViewGroup items = select("");
		items.getChildAt(3).performClick();
		View panel = decor().findViewById(R.id.email_login_dialog_rootFL);
		EditText address = panel.findViewById(R.id.tgs_email_et);
		Button getCode = panel.findViewById(R.id.tgs_get_email_code_btn);
		TextView tips = panel.findViewById(R.id.tgs_getting_code_tips);

		// While the address is empty, the button sends nothing.
		getCode.performClick();
		assertTrue(codes.isEmpty());

		address.setText(" a@b.c ");
		getCode.performClick();
		// The sent address is trimmed of the spaces typed around it, and the button stays disabled
		// until the code request is answered.
		JSONObject request = lastResult(2000);
		assertEquals("Email", request.getString("platform"));
		assertEquals("GetEmailCode", request.getString("action"));
		assertEquals("a@b.c", request.getString("emailAddress"));
		assertFalse(getCode.isEnabled());

		// A failed answer toasts its code, here 7, and gives the button back.
		sdk.callGetCodeListener(false, 7, "");
		idle();
		assertEquals(activity.getString(R.string.tgs_get_code_fail, "7"), ShadowToast.getTextOfLatestToast());
		assertTrue(getCode.isEnabled());
		assertEquals(View.VISIBLE, getCode.getVisibility());

		getCode.performClick();
		sdk.callGetCodeListener(true, 0, "");
		idle();
		assertEquals(activity.getString(R.string.tgs_get_code_success), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, getCode.getVisibility());
		assertEquals(View.VISIBLE, tips.getVisibility());
		// The first countdown text is not there after a single idle, so this sleeps and idles up
		// to 200 times, about two seconds in all.
		for (int i = 0; i < 200 && tips.getText().length() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		// The countdown starts at 60 seconds.
		assertEquals(activity.getString(R.string.get_code_after_seconds, 60), tips.getText().toString());

		((EditText) panel.findViewById(R.id.tgs_email_code_et)).setText("1234");
		panel.findViewById(R.id.tgs_email_login_btn).performClick();
		// Verification carries the same trimmed address along with the typed code.
		JSONObject verify = lastResult(2000);
		assertEquals("VerifyEmailCode", verify.getString("action"));
		assertEquals("a@b.c", verify.getString("emailAddress"));
		assertEquals("1234", verify.getString("emailCode"));

		// The back control closes only the email panel; the platform dialog stays.
		panel.findViewById(R.id.email_login_dialog_close_back).performClick();
		assertNull(decor().findViewById(R.id.email_login_dialog_rootFL));
		assertNotNull(decor().findViewById(R.id.login_dialog_rootFL));

		// Dismissing the dialogs ends a running countdown with them.
		items.getChildAt(3).performClick();
		panel = decor().findViewById(R.id.email_login_dialog_rootFL);
		tips = panel.findViewById(R.id.tgs_getting_code_tips);
		((EditText) panel.findViewById(R.id.tgs_email_et)).setText("a@b.c");
		panel.findViewById(R.id.tgs_get_email_code_btn).performClick();
		sdk.callGetCodeListener(true, 0, "");
		for (int i = 0; i < 200 && tips.getText().length() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		// Had the countdown kept running, the text would read below 60 after these 1.5 seconds.
		sdk.dismissLoginPlatforms(activity);
		Thread.sleep(1500);
		idle();
		assertEquals(activity.getString(R.string.get_code_after_seconds, 60), tips.getText().toString());
	}

	@Test
	public void configComesFromInvokerFirstThenFile() throws Exception {
		// An empty value from the invoker counts as missing, so the file's list is used.
		invoker.values.put("support_platform", "");
		assertEquals("Facebook,google,Anonymous,Email", sdk.getCustomParams(activity, "support_platform"));
		invoker.values.put("support_platform", "VK");
		assertEquals("VK", sdk.getCustomParams(activity, "support_platform"));
		// getXmlConfigString reads the file only and ignores the invoker's value.
		assertEquals("Facebook,google,Anonymous,Email",
				new JSONObject(sdk.getXmlConfigString(activity)).getString("support_platform"));

		// A list made of only a comma names no platform, so selection refuses, answers 2005 and
		// shows no dialog.
		invoker.values.put("support_platform", ",");
		codes.clear();
		assertFalse(sdk.selectLoginPlatform(activity, "", (code, message, extra) -> codes.add(code)));
		idle();
		assertEquals(2005, (int) codes.get(0));
		assertNull(decor().findViewById(R.id.login_dialog_rootFL));
	}

	@Test
	public void loginFailedToastKeepsTheLoginLanguage() {
		select("{\"language\":\"de\"}");
		Resources resources = activity.getResources();
		Configuration configuration = resources.getConfiguration();
		// Switching the activity to English after the dialog opened must not change the language
		// of the toast.
		configuration.setLocale(Locale.ENGLISH);
		resources.updateConfiguration(configuration, null);

		assertTrue(sdk.toast(activity, "LoginFailed", ""));
		assertEquals("Anmeldung fehlgeschlagen, bitte erneut versuchen.", ShadowToast.getTextOfLatestToast());
		// An unknown toast key shows nothing and returns false.
		assertFalse(sdk.toast(activity, "Other", ""));
	}

	@Test
	public void uploadLogReachesInvokerWithEmptyTextsForNulls() {
		// The static uploadLog reaches the invoker given in setUp and turns each null into empty
		// text.
		assertTrue(GlobalSDK.uploadLog("u1", null, null, "3", null));
		assertEquals("u1|||3|", invoker.uploads.get(0));
	}
}
