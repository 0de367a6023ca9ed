/*
 * Collects build and device switches in static constants and answers questions about the running
 * build and device. The static fields are set once, in declaration order, while the class loads.
 * IS_PRODUCTION_BUILD and CHROMECAST_ENABLED call getAppVersionName at that point, so the package
 * info and OVERRIDE_VERSION_POSTFIX are read then. The version-name parsers cut the version name
 * either at its last '.' and the digits after it, or at its last '-'. The remaining methods read
 * the SDK level, runtime permissions, screen configuration and app-ops state from the Context they
 * are given.
 */
package com.altarel.rpplayer.util;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.config.Constants;

/**
 * Device Utility methods
 */
public class DeviceUtil {

	public static final boolean AUTHENTICATION_ENABLED = true;

	/**
	 * Suffix that getAppVersionName puts after the version's numeric part when non-null. It is
	 * declared before IS_PRODUCTION_BUILD, so it is already null when that initializer reads the
	 * version name.
	 */
	private static String OVERRIDE_VERSION_POSTFIX = null;
	
	/**
	 * Fixed at class load, so a later setAppVersionPostfixOverride call never changes it or
	 * USE_PRODUCTION_ENVIRONMENT.
	 */
	public static final boolean IS_PRODUCTION_BUILD = isProductionBuild();
	public static final boolean USE_PRODUCTION_ENVIRONMENT = IS_PRODUCTION_BUILD;

	private static final String[] MIXPANEL_ENV_VIVO_PROD = { "Vivo", "YOUR_MIXPANEL_TOKEN_VIVO" };
	private static final String[] MIXPANEL_ENV_REALTIMES_PROD = { "RealTimes", "YOUR_MIXPANEL_TOKEN_REALTIMES" };
	private static final String[] MIXPANEL_ENV_BETA_V2 = { "Beta V2", "YOUR_MIXPANEL_TOKEN_BETA_V2" };
	private static final String[] MIXPANEL_ENV_RPC_PROD = { "RealPlayer Cloud", "YOUR_MIXPANEL_TOKEN_RPC_PROD" };
	private static final String[] MIXPANEL_ENV_RPC_PROD_TEST = { "RPC Product Testing", "YOUR_MIXPANEL_TOKEN_RPC_PROD_TEST" };
	private static final String[] MIXPANEL_ENV_BETA_3 = { "Beta3", "YOUR_MIXPANEL_TOKEN_BETA_3" };
	private static final String[] MIXPANEL_ENV_BETA = { "Beta", "YOUR_MIXPANEL_TOKEN_BETA" };
	private static final String[] MIXPANEL_ENV_ALPHA = { "Alpha", "YOUR_MIXPANEL_TOKEN_ALPHA" };
	private static final String[] MIXPANEL_ENV_DEV = { "Dev", "YOUR_MIXPANEL_TOKEN_DEV" };
	private static final String[] MIXPANEL_ENV_RPC_PREPROD = { "RPC Pre-Production", "YOUR_MIXPANEL_TOKEN_RPC_PREPROD" };
	private static final String[] MIXPANEL_ENV_RPC_MVP = { "RPC MVP V2", "YOUR_MIXPANEL_TOKEN_RPC_MVP" };
	private static final String[] MIXPANEL_ENV_CHINA_DEMO = { "RPC Pre-Production", "YOUR_MIXPANEL_TOKEN_RPC_PREPROD" };

	/**
	 * Parallel to MIXPANEL_TOKENS: entry i of both arrays comes from the same MIXPANEL_ENV_* pair,
	 * with the name at ENV_NAME and the token at ENV_VALUE. Both arrays hold ten entries, so
	 * reorder them together.
	 */
	private static final String[] MIXPANEL_ENVS = {
			MIXPANEL_ENV_REALTIMES_PROD[0],
			MIXPANEL_ENV_BETA_V2[0],
			MIXPANEL_ENV_RPC_PROD[0],
			MIXPANEL_ENV_RPC_PROD_TEST[0],
			MIXPANEL_ENV_RPC_MVP[0],

			MIXPANEL_ENV_BETA_3[0],
			MIXPANEL_ENV_BETA[0],
			MIXPANEL_ENV_ALPHA[0],
			MIXPANEL_ENV_DEV[0],
			MIXPANEL_ENV_RPC_PREPROD[0],
	};

	private static final String[] MIXPANEL_TOKENS = {
			MIXPANEL_ENV_REALTIMES_PROD[1],
			MIXPANEL_ENV_BETA_V2[1],
			MIXPANEL_ENV_RPC_PROD[1],
			MIXPANEL_ENV_RPC_PROD_TEST[1],
			MIXPANEL_ENV_RPC_MVP[1],

			MIXPANEL_ENV_BETA_3[1],
			MIXPANEL_ENV_BETA[1],
			MIXPANEL_ENV_ALPHA[1],
			MIXPANEL_ENV_DEV[1],
			MIXPANEL_ENV_RPC_PREPROD[1],
	};

	// Every configuration currently resolves to the mixpanel token list
	private static String[] getBuildConfiguration(String param) {
		return MIXPANEL_TOKENS;
	}

	/**
	 * Indexes into each two-element MIXPANEL_ENV_* pair: 0 is the display name, 1 the token.
	 */
	public static final int ENV_NAME = 0;
	public static final int ENV_VALUE = 1;

	// NOTE: do not change order of this list;
	// IDs and app names get correlated by index into the arrays
	public static final String[] RECEIVER_APP_IDS = {
			"YOUR_CAST_APP_ID_PROD",
			"YOUR_CAST_APP_ID_DEV",
			"YOUR_CAST_APP_ID_QA",
			"YOUR_CAST_APP_ID_STAGE",
			"YOUR_CAST_APP_ID_BETA",
			"YOUR_CAST_APP_ID_VIVO_PREPROD",
			"YOUR_CAST_APP_ID_VIVO_PROD"
	};
	/**
	 * Entry i names RECEIVER_APP_IDS[i], and both arrays have seven entries, so an addition must
	 * go at the same position in both.
	 */
	public static final String[] RECEIVER_NAMES = {
			"PROD",
			"DEV",
			"QA",
			"STAGE",
			"BETA",
			"VIVO_PREPROD",
			"VIVO_PROD"
	};

	/**
	 * getBuildConfiguration and getFlag take these keys, and getFlag switches on their string
	 * values, so changing a value changes which case a flag falls into.
	 */
	private static final String CONFIG_MIXPANEL_ACCOUNT = "mixpanel_account";
	private static final String CONFIG_MIXPANEL_ACCOUNT_TOKEN = "mixpanel_token";
	private static final String CONFIG_DEBUG_MODE = "debug_mode";
	private static final String CONFIG_DEMO_MODE = "demo_mode";

	private static final String CONFIG_CHROMECAST_ENABLED = "chromecast";
	private static final String CONFIG_ENV_SELECTION_MODE = "env_selection_mode";
	private static final String CONFIG_DEBUG_MODE_DEV_MGT = "debug_mode_dev";
	public static final String NOTIFY_WHEN_INTERRUPTED = "notify_when_interrupted"; // Pref key
	public static final String QUICKSHARE_ENABLED = "quickshare_enabled"; // Pref key
	public static final String PREF_USER_ACCEPTED_PERMISSIONS = "ApplicationPermissionsGranted";
	public static final String SIM_DEVICE_STORAGE_SIZE = "sim_device_storage_size";

	public static final boolean IS_MIXPANEL_ENABLED = true;
	public static final String PREF_CHROMECAST_RECEIVER = "receiver";

	public static final String HOCKEY_APP_STORE_KEY = "YOUR_HOCKEY_APP_STORE_KEY";
	public static final String HOCKEY_APP_ENTERPRISE_KEY = "YOUR_HOCKEY_APP_ENTERPRISE_KEY";

	/**
	 * getBuildConfiguration ignores its key, so these two fields and the two _DEBUG fields below
	 * all refer to the one MIXPANEL_TOKENS array instance.
	 */
	public static final String[] MIXPANEL_ACCOUNT = DeviceUtil.getBuildConfiguration(CONFIG_MIXPANEL_ACCOUNT);
	public static final String[] MIXPANEL_ACCOUNT_TOKEN = DeviceUtil.getBuildConfiguration(CONFIG_MIXPANEL_ACCOUNT_TOKEN);
	public static final boolean DEBUG_MODE = DeviceUtil.getFlag(CONFIG_DEBUG_MODE);
	/**
	 * Evaluated once at class load, so it reflects the device and app store tag as they were at
	 * that moment.
	 */
	public static final boolean CHROMECAST_ENABLED = DeviceUtil.getFlag(CONFIG_CHROMECAST_ENABLED);

	public static final String[] MIXPANEL_ACCOUNT_DEBUG = getBuildConfiguration(CONFIG_MIXPANEL_ACCOUNT);
	public static final String[] MIXPANEL_ACCOUNT_TOKEN_DEBUG = getBuildConfiguration(CONFIG_MIXPANEL_ACCOUNT_TOKEN);
	public static final boolean DEMO_MODE = DeviceUtil.getFlag(CONFIG_DEMO_MODE);
	public static final boolean ENV_SELECTION_MODE = DeviceUtil.getFlag(CONFIG_ENV_SELECTION_MODE);
	public static final boolean DEBUG_MODE_DEV_MGT = DeviceUtil.getFlag(CONFIG_DEBUG_MODE_DEV_MGT);

	/**
	 * Returns the text between the digits after the last '.' and the next '-' of the version name,
	 * or an empty string if there is none.
	 */
	private static String getBranchTag() {
		// Example: "1.2.34abc-nk" has its last '.' at index 3, the digit scan stops at 'a' (index
		// 6), and the inner loop stops at '-' (index 9), giving "abc".
		String versionName = getAppVersionName();
		int i = versionName.lastIndexOf('.');
		if (i == -1) {
			return "";
		}

		int len = versionName.length();
		i++;
		char ch = '-';
		for (; i < len; i++) {
			ch = versionName.charAt(i);
			if (ch < '0' || ch > '9') {
				break;
			}
		}

		// Only a non-digit other than '-' starts a tag. "1.2.34-nk" stops on '-' and "1.2.34" runs
		// to the end, so both give "".
		if (i != len && ch != '-') {
			int end;
			for (end = i; end < len && versionName.charAt(end) != '-'; end++) {
			}
			return versionName.substring(i, end);
		}
		return "";
	}

	/**
	 * Returns the part of the version name after the last '-', or an empty string if there is none.
	 */
	private static String getAppStoreTag() {
		String versionName = getAppVersionName();
		int idx = versionName.lastIndexOf('-');
		if (idx == -1) {
			return "";
		}

		// Example: "1.2.34abc-nk" gives "nk". A name ending in '-' gives "".
		return versionName.substring(idx + 1);
	}

	/**
	 * Returns true if the application is a production build
	 */
	private static boolean isProductionBuild() {
		// The result comes only from Constants.IS_PRO_BUILD. The version name is parsed only as a
		// check, and a non-numeric major part makes Integer.parseInt throw while this static
		// initializer runs.
		String versionName = getAppVersionName();
		if (versionName.length() > 0) {
			// the major version must be numeric
			Integer.parseInt(versionName.substring(0, versionName.indexOf(".")));
		}

		return Constants.IS_PRO_BUILD;
	}

	/**
	 * Returns true if the current build is for ui automation
	 */
	public static boolean isUIAutomationBuild() {
		String appStoreTag = getAppStoreTag();
		// Case-sensitive. A name without '-' gives "", so it is false.
		return appStoreTag.equals("test");
	}

	public static boolean isNokiaBuild() {
		// True only when the text after the last '-' is exactly "nk". This also turns
		// CHROMECAST_ENABLED off through getFlag.
		String appStoreTag = getAppStoreTag();
		return appStoreTag.equals("nk");
	}

	public static boolean isPreinstalledBuild() {
		return false;
	}

	public static boolean isVivoBuild() {
		return false;
	}

	/**
	 * Returns the package version name, with the postfix replaced when an override is set.
	 */
	public static synchronized String getAppVersionName() {
		// Stays "" when the application lookup or getPackageInfo throws, because the exception is
		// only printed.
		String versionName = "";
		try {
			MyApplication app = MyApplication.getInstance();
			PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			versionName = pInfo.versionName;

			if (OVERRIDE_VERSION_POSTFIX != null) {
				// Keep everything up to the end of the digits after the last '.'
				int i = versionName.lastIndexOf('.');
				int len = versionName.length();
				// With no '.', i starts at -1, so the scan begins at index 0 and keeps only the
				// leading digits.
				while (++i < len) {
					char ch = versionName.charAt(i);
					if (ch < '0' || ch > '9') {
						break;
					}
				}

				versionName = versionName.substring(0, i) + OVERRIDE_VERSION_POSTFIX;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return versionName;
	}

	/**
	 * Returns the part of the version name that follows the digits after the last '.'
	 */
	public static String getAppVersionPostfix() {
		String versionName = DeviceUtil.getAppVersionName();

		// Goes through getAppVersionName, so a set override is what is returned here. Example:
		// "1.2.34abc-nk" gives "abc-nk", and "1.2.34" gives "".
		int i = versionName.lastIndexOf('.');
		if (i == -1) {
			return "";
		}
		int len = versionName.length();
		while (++i < len) {
			char ch = versionName.charAt(i);
			if (ch < '0' || ch > '9') {
				break;
			}
		}

		return versionName.substring(i);
	}

	/**
	 * Changes later getAppVersionName results and the tags parsed from them, but not the constants
	 * computed at class load.
	 */
	public static synchronized void setAppVersionPostfixOverride(String override) {
		OVERRIDE_VERSION_POSTFIX = override;
	}

	public static synchronized String getAppVersionPostfixOverride() {
		return OVERRIDE_VERSION_POSTFIX;
	}

	public static boolean isAmazonTVDevice(){
		// Exact, case-sensitive match, unlike the lowercased and trimmed test in getFlag.
		return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT");
	}

	public static String[] getChromecastAppIds()
	{
		return DeviceUtil.RECEIVER_APP_IDS;
	}

	public static String[] getChromecastAppNames()
	{
		return DeviceUtil.RECEIVER_NAMES;
	}

	public static String getHockeyAppId() {
		// Chosen by IS_PRODUCTION_BUILD, so the result is fixed for the life of the process.
		return IS_PRODUCTION_BUILD ? HOCKEY_APP_STORE_KEY : HOCKEY_APP_ENTERPRISE_KEY;
	}

	private static boolean getFlag(String param) {
		// Only the chromecast case depends on the device and build. Any key not listed returns
		// false.
		switch (param) {
			case CONFIG_DEBUG_MODE:
				return false;
			case CONFIG_CHROMECAST_ENABLED: {
				String manufacturer = Build.MANUFACTURER.toLowerCase().trim();
				String model = Build.MODEL.toLowerCase().trim();

				// Both strings are lowercased and trimmed first, so differences in case or
				// surrounding spaces still match.
				if (manufacturer.equals("amazon") && model.startsWith("aft")) {
					return false; // amazon tv box
				}
				return !isNokiaBuild();
			}
			case CONFIG_DEMO_MODE:
				return false;
			case CONFIG_ENV_SELECTION_MODE:
			case CONFIG_DEBUG_MODE_DEV_MGT:
				return true;
			default:
				return false;
		}
	}

	public static boolean checkPermissions(Context context) {
		final String READ_EX = Manifest.permission.READ_EXTERNAL_STORAGE;
		// From API 33 (TIRAMISU), storage reads are split into per-media permissions, and all
		// three must be granted. One missing permission returns false.
		int permAPI33 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 1 : 0;
		if (permAPI33 == 1) {
			final String READ_MEDIA_IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
			final String READ_MEDIA_VIDEO = Manifest.permission.READ_MEDIA_VIDEO;
			final String READ_MEDIA_AUDIO = Manifest.permission.READ_MEDIA_AUDIO;

			int cameraPermission = ActivityCompat.checkSelfPermission(context, READ_MEDIA_IMAGES);
            int videoPermission = ActivityCompat.checkSelfPermission(context, READ_MEDIA_VIDEO);
            int audioPermission = ActivityCompat.checkSelfPermission(context, READ_MEDIA_AUDIO);
            return cameraPermission == PackageManager.PERMISSION_GRANTED
						&& videoPermission == PackageManager.PERMISSION_GRANTED
						&& audioPermission == PackageManager.PERMISSION_GRANTED;
		} else {
            // Below API 33, the single storage read permission decides the result.
            return ActivityCompat.checkSelfPermission(context, READ_EX) == PackageManager.PERMISSION_GRANTED;
        }
    }

	public static boolean isGreater11OSVersion(){
		// True from API level 30 (R), the Android 11 level, upward.
		int permAPI30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 1 : 0;
		if (permAPI30 == 1) {
			return true;
		}
		return false;
	}

	// Determine whether tablet or not
	public static boolean isPad(Context context) {
		boolean bIsPad = false;
		// Large and xlarge layout sizes count as a tablet without measuring. Smaller layouts fall
		// back to the physical diagonal.
		boolean bIsLargeLayout = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		if(bIsLargeLayout) {
			bIsPad = true;
		} else {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			// Pixels divided by dpi gives inches. Example: 1080x1920 px at 440 dpi gives 2.45 in
			// and 4.36 in, a diagonal of about 5.0 in, which is below 7.0, so the result is false.
			double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
			double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
			double screenInches = Math.sqrt(x + y);
			bIsPad = screenInches >= 7.0 ? true : false;
		}
		return bIsPad;
	}

	public static boolean supportPictureInPictureMode(Context context) {
		String op = AppOpsManager.OPSTR_PICTURE_IN_PICTURE;

		AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		// Only MODE_ALLOWED counts. Every other mode the app-ops check returns gives false.
		return manager.checkOpNoThrow(op, context.getApplicationInfo().uid, context.getPackageName())
				== AppOpsManager.MODE_ALLOWED;
	}

	public static String getAppName(){
		String appName = "";
		return appName;
	}

	// Returns true for characters outside the regular text ranges, such as the surrogate halves of emoji
	public static boolean isEmojiCharacter(char codePoint) {
		// Returns true for 0x1 to 0x8, 0xB, 0xC, 0xE to 0x1F, 0xD800 to 0xDFFF and 0xFFFE to
		// 0xFFFF. For example, U+1F600 arrives as the char pair 0xD83D and 0xDE00, and both are
		// true.
		return (codePoint != 0) &&
				(codePoint != 0x9) &&
				(codePoint != 0xA) &&
				(codePoint != 0xD) &&
				!((codePoint >= 0x20) && (codePoint <= 0xD7FF)) &&
				!((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) &&
				!((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
	}
}
