/*
 * Holds the single instance that bridges a game's native layer to a login selection screen and
 * billing through the platform's billing library on Android. Settings come from `getCustomParams`,
 * which prefers a non-empty value from the registered `GlobalCSharpInvoker` and otherwise falls
 * back to the `tgscfg.xml` asset. That asset is parsed once and cached in `mXmlConfigMap`.
 * `selectLoginPlatform` picks a locale and stores it in `mLocale` before showing the selection UI,
 * and `toast` later re-applies that same locale. Billing and login-screen calls are forwarded to
 * the two owned helper objects.
 */
package com.renrovan.framework.channel.global;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.widget.Toast;

import com.renrovan.framework.channel.global.auth.SelectOption;
import com.renrovan.framework.channel.global.googlepay.TGSGooglePay;
import com.renrovan.framework.channel.global.listener.IGetCodeListener;
import com.renrovan.framework.channel.global.ui.LoginSelection;
import com.renrovan.sdk.core.OnFinish;
import com.renrovan.sdk.core.OnSDKFinish;
import com.renrovan.sdk.debug.Debug;
import com.renrovan.sdk.json.Json;
import com.renrovan.sdk.utils.Utils;

import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GlobalSDK {


	public static final String BACKGROUND_COLOR = "backgroundColor";
	/**
	 * Written only by `selectLoginPlatform`, and only when the activity has a resources
	 * configuration; stays null until then, so `toast` skips re-applying a locale.
	 */
	private Locale mLocale;
	/**
	 * May be replaced by `init`, but a null argument there keeps the earlier invoker; when null,
	 * `getCustomParams` reads only the XML config and `uploadLog` returns false.
	 */
	private GlobalCSharpInvoker mGlobalCSharpInvoker;

	private final static GlobalSDK mGlobalSDK = new GlobalSDK();

	private static final String SUPPORT_PLATFORM = "support_platform";

	private static final String TOAST_LOGIN_FAILED = "LoginFailed";


	private final LoginSelection mLoginSelection = new LoginSelection();
	private final TGSGooglePay mTGSGooglePay = new TGSGooglePay();
	/**
	 * Filled lazily by `getXmlConfig`; a failed read or parse leaves the earlier value in place.
	 */
	private ConfigMap mXmlConfigMap;


	private IGetCodeListener getCodeListener;

	private GlobalSDK() {
	}

	public void setGetCodeListener(IGetCodeListener l) {
		getCodeListener = l;
	}

	/**
	 * Results are dropped without error when no listener has been set.
	 */
	public void callGetCodeListener(boolean success, int errorCode, String message) {
		if (getCodeListener == null)
			return;
		getCodeListener.onResult(success, errorCode, message);
	}

	public Locale getCurrentLocal() {
		return mLocale;
	}

	public static GlobalSDK getInstance() {
		return mGlobalSDK;
	}



	/**
	 * Reads and parses the asset only when there is an activity and either no cached map or
	 * `forceUpdate` is true. The loop body runs once and `break` acts as an early exit. The method
	 * returns the field rather than `ret`, so any failure, including an exception caught below,
	 * yields the previously cached map, which may be null.
	 */
	private ConfigMap getXmlConfig(Activity activity, boolean forceUpdate) {
		ConfigMap ret = mXmlConfigMap;
		do {
			if (activity == null || (ret != null && !forceUpdate)) {
				break;
			}
			final String assetName = "tgscfg.xml";
			InputStream inputStream = null;
			Element root = null;

			try {
				Debug.D("Read android channel config.assetName=" + assetName);
				AssetManager assetManager = activity.getResources() != null ? activity.getResources().getAssets() : null;
				inputStream = assetManager != null ? assetManager.open(assetName) : null;
				if (inputStream == null) {
					Debug.D("Fail read android channel config while inputStream null.assetName="
							+ assetName);
					break;
				}
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory != null ? factory.newDocumentBuilder() : null;
				Document document = builder != null ? builder.parse(inputStream) : null;
				root = document != null ? document.getDocumentElement() : null;
				if (root == null) {
					Debug.D("Fail  read android channel config while xml element invalid.document=" + document);
					break;
				}
				ConfigMap cm = parseConfigXml(root);
				if (cm == null) {
					Debug.D("Fail  read android channel config while xml element parse fail.");
					break;
				}
				// The cache is replaced only after a non-null parse result, so a parse with zero
				// entries never overwrites earlier settings.
				mXmlConfigMap = cm;
				Debug.D("Succeed read android channel config.size=" + cm.size());
			}
			catch (Exception e) {
				Debug.D("Exception get android channel xml config while read asset config.e=" + e);
				e.printStackTrace();
			}
			finally {
				// Runs on both success and failure so the asset stream is released on every path.
				Utils.closeSafe(inputStream);
			}
			break;
		} while (true);

		return mXmlConfigMap;
	}

	/**
	 * Returns the same fixed provider name whatever activity is passed.
	 */
	public String getPayProvider(Activity activity) {
		Debug.D("Got tgs global pay provider.googleChannelPay");
		return "googleChannelPay";
	}

	public boolean init(Activity activity, String initJSONObject, boolean debug, OnSDKFinish sdkFinish, GlobalCSharpInvoker cSharpInvoker) {
		// Passing a null invoker keeps the one already stored instead of clearing it.
		mGlobalCSharpInvoker = cSharpInvoker != null ? cSharpInvoker : mGlobalCSharpInvoker;
		// The `debug` argument becomes `initial`'s `forceInit`, so `true` always starts
		// `EmptyActivity`.
		return initial(activity, initJSONObject, debug, sdkFinish != null ? (code, description, extra) -> {
			Utils.notifySdkFinishTryInUiThread(activity, code, description, extra, sdkFinish);
		} : null);
	}

	/**
	 * Starts `EmptyActivity` when forced or when the XML config cannot be read, then initialises
	 * billing. It reports code 2000 on success, or 2001 with the exception text on failure. A null
	 * `activity` throws inside the try block and ends in the 2001 path with a false return.
	 */
	private boolean initial(final Activity activity, final Object object, boolean forceInit, final OnFinish<String> onFinish) {

		try {
			if (forceInit || getXmlConfig(activity, false) == null) {
				final Intent intent = new Intent(activity, EmptyActivity.class);
				activity.startActivity(intent);
			}

			mTGSGooglePay.initial(activity, null);
			Utils.notifyFinishTryInUiThread(activity, 2000, "Succeed", null, onFinish);
		}
		catch (Exception e) {
			e.printStackTrace();
			Debug.D("Exception init android channel selection.e=" + e);
			Utils.notifyFinishTryInUiThread(activity, 2001, "Exception.e=" + e, null, onFinish);
			return false;
		}
		return true;
	}

	public boolean selectLoginPlatform(final Activity activity, String selectOptionText,
			OnSDKFinish onSDKFinish) {
		// Null or empty text gives a null option, so the overload below falls back to the device
		// locale.
		final Json json = selectOptionText != null && selectOptionText.length() > 0 ? Json.json(selectOptionText) : null;
		return selectLoginPlatform(activity, json != null ? new SelectOption(json) : null, onSDKFinish);
	}

	public boolean selectLoginPlatform(final Activity activity, SelectOption selectOption,
			OnSDKFinish onSDKFinish) {
		final String supportPlatformsText = getCustomParams(activity, SUPPORT_PLATFORM);
		final String[] supportPlatforms = supportPlatformsText != null ? supportPlatformsText.split(",") : null;
		// Uses -1 when the setting is missing, so both "no setting" and "zero entries" fail with
		// code 2005 before any UI is shown. For example, `"a,b"` splits into 2 names and
		// continues.
		final int loginPlatformCount = supportPlatforms != null ? supportPlatforms.length : -1;
		if (loginPlatformCount <= 0) {
			Debug.D("Fail login android channel while support platforms empty.NOT initialed?.length=" + loginPlatformCount + " " + supportPlatformsText);
			Utils.notifySdkFinishTryInUiThread(activity, 2005,
					"support platforms empty.NOT initialed?.length=" + loginPlatformCount, null, onSDKFinish);
			return false;
		}

		//update Locale
		String language = selectOption != null ? selectOption.getLanguage() : null;
		Locale locale = null;
		// Runs once; `break` stops early when the option has no language or the code is not
		// recognised, leaving `locale` null for the fallbacks below. For example, `"po"` becomes
		// `pt`.
		do {
			if (language == null || language.length() <= 0) {
				break;
			}
			locale = convertLanguageLocale(language);
			if (locale == null) {
				Debug.D("Fail convert language to local with language.language=" + language);
				break;
			}
			Debug.D("Converted language to local with language.language=" + language + " local=" + locale);
		} while (false);

		//set android app language
		Resources resources =  activity != null ? activity.getResources() : null;
		Configuration configuration =  resources != null ? resources.getConfiguration() : null;

		// Fallback order is the option's language, then the first locale in the current
		// configuration, then the JVM default, so `locale` is non-null past this point.
		if (locale == null && configuration != null) {
			LocaleList locales = configuration.getLocales();
			locale = locales != null && locales.size() > 0 ? locales.get(0) : null;

			Debug.D("Fetch setting language config.sdkInt=" + Build.VERSION.SDK_INT + " local=" + locale);
		}

		if (locale == null) {
			locale = Locale.getDefault();
		}
		if (configuration != null) {
			Debug.D("Update language config.language=" + language + " local=" + locale);
			// The chosen locale is stored in `mLocale` alongside the resource update, so `toast`
			// can restore the same language later.
			configuration.locale = locale;
			mLocale = locale;
			resources.updateConfiguration(configuration,null);
		} else {
			Debug.D("Fail update language config while config invalid.language=" + language + " local=" + locale);
		}

		//show login
		Debug.D("To show select android channel login platform before login."
				+ "option=" + (selectOption != null) + " supportPlatformsText" + supportPlatformsText);

		// Wraps the caller's callback so the selected platform auth is turned into a JSON string
		// with `platform`, `action`, `emailAddress` and `emailCode` before delivery through the
		// UI-thread helper. A null auth object passes null for all four values.
		return mLoginSelection.selectLoginPlatformByNames(activity, supportPlatforms, this, selectOption, onSDKFinish != null ? (code, description, platformAuth) -> Utils.notifySdkFinishTryInUiThread(activity, code, description,
				new Json().putSafe("platform", platformAuth != null ? platformAuth.getPlatform() : null)
						.putSafe("action", platformAuth != null ? platformAuth.getAction() : null)
						.putSafe("emailAddress", platformAuth != null ? platformAuth.getEmailAddress() : null)
						.putSafe("emailCode", platformAuth != null ? platformAuth.getEmailCode() : null)
						.toString()
				, onSDKFinish) : null);
	}



	public boolean dismissLoginPlatforms(Activity activity) {
		return mLoginSelection.dismissLoginPlatforms(activity);
	}

	public void notifyChannelLoginFinished() {
		mLoginSelection.notifyChannelLoginFinished();
	}



	public boolean tgsQueryProductDetailsAsync(String[] products, String[] types, OnSDKFinish sdkFinish) {

		return mTGSGooglePay.tgsQueryProductDetailsAsync(products, types, sdkFinish);
	}


	public boolean tgsLaunchBillingFlow(String playerId, String productDetails, String orderId, OnSDKFinish sdkFinish, Activity activity) {

		return mTGSGooglePay.tgsLaunchBillingFlow(playerId, productDetails, orderId, sdkFinish, activity);
	}

	public boolean consumePurchaseProduct(String purchaseToken, OnSDKFinish sdkFinish) {

		return mTGSGooglePay.consumePurchaseProduct(purchaseToken, sdkFinish);
	}





	public GlobalCSharpInvoker getGlobalCSharpInvoker() {

		return mGlobalCSharpInvoker;
	}



	/**
	 * Returns false for a null activity or key. Off the UI thread, it re-posts itself and returns
	 * true at once, before the key is checked, so an unknown key still reports true in that case.
	 */
	public boolean toast(final Activity activity, final String keyIdentifier, final String description) {
		if(activity == null || keyIdentifier == null) {
			Debug.D("Fail toast android channel login while activity or key invalid."
					+ "key=" + keyIdentifier + " " + (activity != null));
			return false;
		}
		if (!Utils.isUiThread()) {
			Debug.D("To runInUiThread toast android channel login.key=" + keyIdentifier + " " + (activity != null));
			activity.runOnUiThread(() -> {
				toast(activity, keyIdentifier, description);
			});
			return true;
		}

		do {
			// Only the login-failed key (case-insensitive) is handled; any other key falls through
			// to the `return false` below.
			if(keyIdentifier.equalsIgnoreCase(TOAST_LOGIN_FAILED)) {
				Resources resources =  activity.getResources();
				Locale locale = mLocale;
				Configuration configuration =  resources != null ? resources.getConfiguration() : null;

				// Re-applies the locale chosen in `selectLoginPlatform` when the resources
				// configuration holds a different one, so `loginFailed` is looked up in that
				// language.
				if (locale != null && configuration != null && (configuration.locale == null || !configuration.locale.equals(locale))) {
					Debug.D("Update resource language config while toast." + locale);
					configuration.locale = locale;
					resources.updateConfiguration(configuration, null);
				}
				final String showText = resources != null ? resources.getString(R.string.loginFailed) : null;
				// A missing resources object gives an empty toast text rather than a null one.
				Toast.makeText(activity, showText != null ? showText : "", Toast.LENGTH_LONG).show();
				break;
			}
			return false;
		} while (false);

		return true;
	}


	/**
	 * Builds the map from every `<string>` element, using its `name` attribute (matched
	 * case-insensitively) as the key and the element's text content as the value. For example,
	 * `<string name="support_platform">a,b</string>` adds the key `support_platform` with the
	 * value `a,b`. Returns null when there are no such elements or no usable entries.
	 */
	private ConfigMap parseConfigXml(Element root) {
		if (root == null) {
			Debug.D("Fail parse android global sdk config element while element root invalid.");
			return null;
		}
		NodeList nodeList = root.getElementsByTagName("string");
		int nodeCount = nodeList != null ? nodeList.getLength() : -1;
		if (nodeCount <= 0) {
			Debug.D("Fail parse android global sdk config element while length invalid.root=" + root);
			return null;
		}
		ConfigMap result = new ConfigMap();
		NamedNodeMap namedNodeMap;
		Node node;
		Node nodeName;
		for (int i = 0 ; i < nodeCount ; ++i) {
			node = nodeList.item(i);
			namedNodeMap = node != null ? node.getAttributes() : null;
			int nameCount = namedNodeMap != null ? namedNodeMap.getLength() : -1;
			String nodeNameText ;
			for (int j = 0; j < nameCount ; ++j) {
				nodeName = namedNodeMap.item(j);
				nodeNameText = nodeName != null ? nodeName.getNodeName() : null;
				if (nodeNameText == null) {
					continue;
				}
				if (!"name".equalsIgnoreCase(nodeNameText)) {
					continue;
				}
				final String key = nodeName.getTextContent();
				if (key == null) {
					continue;
				}
				final String value = node.getTextContent();
				// A null text content is stored as an empty string, so a found key never maps to
				// null.
				result.put(key, value != null ? value : "");
			}
		}
		return result.size() > 0 ? result : null;
	}

	/**
	 * A non-empty value from the C# invoker wins and returns at once, skipping the log below.
	 * Otherwise the value comes from the cached XML map, or is null when the key is null or the
	 * config is unreadable.
	 */
	public String getCustomParams(Activity activity, String keyIdentifier) {
		String ret = null;
		String fromCSharpValue = null;
		String fromXmlValue = null;
		ConfigMap configMap = null;

		do {

			//通过GlobalCSharpInvoker的回调获取C#的数据
			if (mGlobalCSharpInvoker != null) {
				fromCSharpValue = mGlobalCSharpInvoker.getValue(keyIdentifier);
				if (fromCSharpValue != null && fromCSharpValue.length() > 0) {
					Debug.D("Get global custom params from c#.key=" + keyIdentifier + ",value=" + fromCSharpValue);
					return fromCSharpValue;
				}
			}

			configMap = getXmlConfig(activity, false);
			ret = fromXmlValue = configMap != null && keyIdentifier != null ? configMap.get(keyIdentifier) : null;
		} while (false);
		Debug.D("Get global custom params from xml.key=" + keyIdentifier + " valueLength=" + (fromXmlValue != null ? fromXmlValue.length() : -1)  + " xmlParsed=" + (configMap != null));
		return ret;
	}

	/**
	 * Serialises the cached config map to JSON text. Any exception leaves the empty string as the
	 * result.
	 */
	public String getXmlConfigString(Activity activity){
		ConfigMap configMap = getXmlConfig(activity, false);
		String value = "";
		try {
			value = new JSONObject(configMap).toString();
		}
		catch (Exception e) {
		}
		Debug.D("getXmlConfigString result is : \n" + value);
		return value;
	}

	/**
	 * Forces the Polish locale (falling back to English), shows the login-failed toast, and logs
	 * five localized strings so their translations can be checked in the debug output.
	 */
	private void test(Activity activity) {
		Resources resources =  activity.getResources();
		Configuration configuration = resources.getConfiguration();
		final Locale locale = convertLanguageLocale("pl");
		configuration.locale =  locale != null ? locale : Locale.ENGLISH;
		resources.updateConfiguration(configuration,null);
		toast(activity, "LoginFailed", "");
		Debug.D("<<<<<<<<<<<<");
		{
			final String fromApk =  resources.getString(R.string.login);
			Debug.D("<<<<<<< login=" + fromApk);
		}
		{
			final String fromApk =  resources.getString(R.string.bind);
			Debug.D("<<<<<<< bind=" + fromApk);
		}
		{
			final String fromApk =  resources.getString(R.string.switchAccount);
			Debug.D("<<<<<<< switchAccount=" + fromApk);
		}
		{
			final String fromApk =  resources.getString(R.string.anonymous);
			Debug.D("<<<<<<< anonymous=" + fromApk);
		}
		{
			final String fromApk =  resources.getString(R.string.loginFailed);
			Debug.D("<<<<<<< loginFailed=" + fromApk);
		}
		Debug.D("<<<<<<<<<<<<");
	}

	/**
	 * Maps the short language codes used by callers to locales; several differ from ISO codes,
	 * such as `po`→`pt`, `sp`→`es`, `jp`→`ja` and `kr`→`ko`. Matching is case-insensitive, and an
	 * unknown code returns null.
	 */
	private Locale convertLanguageLocale(String language) {
		if(language == null) {
			return null;
		}
		// `cn` gives simplified Chinese with a region, while `zh` below gives a language-only
		// Chinese locale.
		if(language.equalsIgnoreCase("cn")) {
			return Locale.SIMPLIFIED_CHINESE;
		}
		if(language.equalsIgnoreCase("de")) {
			return new Locale("de");
		}
		if(language.equalsIgnoreCase("fr")) {
			return new Locale("fr");
		}
		if(language.equalsIgnoreCase("po")) {
			return new Locale("pt");
		}
		if(language.equalsIgnoreCase("pl")) {
			return new Locale("pl");
		}
		if(language.equalsIgnoreCase("zh")) {
			return new Locale("zh");
		}
		if(language.equalsIgnoreCase("id")) {
			// `in` is the code Java's `Locale` has historically used for Indonesian.
			return new Locale("in");
		}
		if(language.equalsIgnoreCase("sp")) {
			return new Locale("es");
		}
		if(language.equalsIgnoreCase("ru")) {
			return new Locale("ru");
		}
		if(language.equalsIgnoreCase("ar")) {
			return new Locale("ar");
		}
		if(language.equalsIgnoreCase("tr")) {
			return new Locale("tr");
		}
		if(language.equalsIgnoreCase("vi")) {
			return new Locale("vi");
		}
		if(language.equalsIgnoreCase("th")) {
			return new Locale("th");
		}
		if(language.equalsIgnoreCase("it")) {
			return new Locale("it");
		}
		if(language.equalsIgnoreCase("en")) {
			return new Locale("en");
		}

		if(language.equalsIgnoreCase("jp")) {
			return new Locale("ja");
		}
		if(language.equalsIgnoreCase("kr")) {
			return new Locale("ko");
		}

		return null;
	}



    /**
     * Static entry point that forwards to the invoker held by the singleton. Each null argument is
     * replaced with an empty string first, so the callback never receives null. Returns false when
     * no invoker is registered.
     */
    public static boolean uploadLog(String userId, String roleId, String extra, String level, String platformCustomText) {
        GlobalSDK globalSDK = GlobalSDK.getInstance();
        GlobalCSharpInvoker invoker = globalSDK.mGlobalCSharpInvoker;
        if (invoker != null) {
            if (userId == null) {
                userId = "";
            }
            if (platformCustomText == null) {
                platformCustomText = "";
            }
            if (extra == null) {
                extra = "";
            }
            if (level == null) {
                level = "";
            }
            if (roleId == null) {
                roleId = "";
            }
            return invoker.uploadCallback(userId, roleId, extra, level, platformCustomText);
        }
        return false;
    }


}
