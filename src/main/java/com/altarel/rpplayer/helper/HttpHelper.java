/*
 * Gathers the constants shared by server and discovery code: connection return codes, timeouts and
 * retry counts, discovery message IDs and types, and the key names used in requests, stored tables
 * and V1 and V2 JSON responses. One method checks that the leading entries of a credentials array
 * hold valid strings. Two nested holder classes carry device and media-library values. No state is
 * kept beyond these static fields.
 */
package com.altarel.rpplayer.helper;

import com.altarel.rpplayer.util.StringUtil;

public class HttpHelper {
	// Return codes
	public final static int CONNECTION_NONE = 0;
	public final static int CONNECTION_ESTABLISHED = 1;
	public final static int CONNECTION_NOT_AUTHORIZED = 2;
	public final static int CONNECTION_TIMED_OUT = 3;

	// Server Connection
	public static final int DEVICE_PING_TIME_OUT = 2000; // 2 sec
	/**
	 * All three timeouts are in milliseconds: 2000 for a device ping and 60000 for each long poll.
	 */
	public static final int LONG_POLL_TIME_OUT = 60000; // 60 sec
	public static final int LONG_POLL_NOTIFICATIONS_TIME_OUT = 60000; // 60 sec
	/**
	 * These are counts, not times: the _FOR_CLOUD limit allows 2 consecutive timeouts where the
	 * general limit allows 3.
	 */
	public static final int NBER_OF_ALLOWED_CONSECUTIVE_TIMESOUT = 3;
	public static final int NBER_OF_ALLOWED_CONSECUTIVE_TIMESOUT_FOR_CLOUD = 2;

	// IDs for Messages received from the discovery
	public final static int MSG_ID_TYPE_SERVICE_INFO = 1;
	/**
	 * Message IDs 1 to 3 and the message types 227 to 233 below do not overlap, so a value shows
	 * which group it belongs to.
	 */
	public final static int MSG_ID_TYPE_SERVER_NAME = 2;
	public final static int MSG_ID_TYPE_INTERFACES = 3;

	// Type of messages send from the Discovery Object
	public final static int MSG_TYPE_INIT_SERVER_TABLE = 227;
	/**
	 * Types run consecutively from 227 to 233, and no value repeats.
	 */
	public final static int MSG_TYPE_SERVICE_ADDED = 228;
	public final static int MSG_TYPE_SERVICE_REMOVED = 229;
	public final static int MSG_TYPE_FOUND_NEW_REGISTERED_DEVICE = 230;
	public final static int MSG_TYPE_LOST_REGISTERED_DEVICE = 231;
	public final static int MSG_TYPE_NOT_AUTHORIZED = 232;
	public final static int MSG_TYPE_CONNECTED = 233;

	// Nber of device Ping to execute before declaring the device connected/disconnected
	public final static int NBER_OF_ALLOWED_PING = 2;

	// Request values
	public final static String ID = "id";

	/**
	 * USER_TOKEN and TOKEN are separate keys, as are TOKEN_EXPIRY ("access_token_expiry") and
	 * USER_TOKEN_EXPIRY further down.
	 */
	public final static String USER_TOKEN = "user_token";
	public final static String TOKEN = "token";
	public final static String REFRESH_TOKEN = "refresh_token";
	public final static String CLIENT_ID = "client_id";

	/**
	 * TYPE and API_TYPE both hold "type", and ID and API_ID both hold "id", so either constant in
	 * a pair names the same field.
	 */
	public final static String TYPE = "type";
	public final static String TRANSACTION_TYPE = "transaction_type";
	public final static String TRANSACTION_ID = "transaction_id";
	public final static String DB_SERVERS_TABLE = "discovery_server_table";

	// Server Table structure field
	public final static String KEY_SERVER_ID = "server_id";
	public final static String KEY_SERVER_NAME = "server_name";
	public final static String KEY_SERVER_VISIBLE = "server_visible"; // visible on the network
	public final static String KEY_SERVER_DISCOVERED = "server_discovered";
	/**
	 * Unlike its neighbours, this key has no server_ prefix; the stored name is just "connected",
	 * and the IP address and port keys below are likewise "ip" and "port".
	 */
	public final static String KEY_SERVER_CONNECTED = "connected";
	public static final String KEY_SERVER_IP_ADDRESS = "ip";
	public final static String KEY_SERVER_PORT = "port";
	public static final String KEY_SERVER_APP_NAME = "server_app_name";
	public static final String KEY_SERVER_MAC_ADDRESS = "mac_address";
	public static final String KEY_SERVER_TYPE = "server_type";
	/**
	 * "mod_date" is also the value of USAGE_MOD_DATE and API_MOD_DATE and the first entry of
	 * MEDIA_INFO_STATUS_ANSWER_FIELDS.
	 */
	public final static String KEY_MOD_DATE = "mod_date";
	public final static String KEY_GLOBAL_ACCESS_DATE = "dev_acc_date";
	public final static String KEY_LAST_MEDIA_REQUEST_TIME = "last_media_request";

	public static final String KEY_FILE_LOCATION_TYPE = "file_location_type";
	/**
	 * This is the only value defined here for the file_location_type key.
	 */
	public final static int FILE_LOCATION_TYPE_LOCAL = 1;

	// Carrier related fields
	public final static String KEY_CARRIER_INFO = "carrier_info";
	public final static String KEY_CARRIER_NAME = "carrier_name";
	public final static String KEY_CARRIER_MNC = "mnc";
	public final static String KEY_CARRIER_MCC = "mcc";
	public final static String KEY_CARRIER_MDN = "mdn";
	public static final String KEY_CARRIER_WELCOME_URL = "welcome_url";
	public static final String KEY_CARRIER_ID = "carrier_id";

	// Values
	public static final String MOBILE_DEVICE = "mobile";

	// Authentication parameters
	// db field values
	public static final String EMAIL = "email";
	public static final String USERNAME = "username";
	public static final String AUTHENTICATION_MODE = "authentication_mode";
	public static final String AUTHENTICATION_MODES = "authentication_modes";
	public static final String USERNAME_TYPE = "username_type";
	public static final String TOS_AGREE = "tos_agree";
	public static final String LOCALE = "locale";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String PHONE = "phone";
	public static final String COUNTRY = "country";
	public static final String PRIMARY_COMM = "primary_comm";
	public static final String PRIMARY_COMN_TYPE = "primary_comm_type";
	public static final String SCREEN_NAME = "screen_name";
	public static final String TOKEN_EXPIRY = "access_token_expiry";
	public static final String USER_TOKEN_EXPIRY = "user_token_expiry";
	public static final String HIDE_STORAGE = "hide_storage";
	public static final String LAST_VERIFIED_DATE = "last_verified_date";

	// json field names
	public static final String AUTH_PARAMS = "auth_params";
	/**
	 * These are positions in a credentials array: username 0, username type 1, first name 2,
	 * password 3 and last name 4, so each index from 0 to 4 has one role.
	 */
	public static final int PASSWORD_INDEX = 3;
	public static final int USERNAME_INDEX = 0;
	public static final int USERNAME_TYPE_INDEX = 1;
	public static final int LAST_NAME_INDEX = 4;
	public static final int FISRT_NAME_INDEX = 2;

	/**
	 * This is one more than the highest index, LAST_NAME_INDEX (4), so every named position fits.
	 */
	public static final int AUTH_ARRAY_SIZE = 5;
	public static final String GEOLOCATION = "geolocation";

	// json field names
	public static final String EXTERNAL_IDENTITIES = "external_identities";

	// media library info fiels names
	// The server response of media_info_status differs between V1 and V2
	public static String[] MEDIA_INFO_STATUS_ANSWER_FIELDS_V2 = { "my_media", "shared_to_me_media", "shared_to_me", "shared_by_me", "external_storage", "user",
			"storage", "devices", "plans", "consumables" }; // Name of the field in
	// the MediaInfoStatus V2
	// request

	public static String[] MEDIA_INFO_STATUS_ANSWER_FIELDS = { "mod_date", "used_storage", "allocated_storage", "devices_mod_date" };

	/**
	 * -1 lies outside the result indexes 0 to 3 below, so it never matches a real result slot.
	 */
	public static final int MEDIA_INFO_RESULTS_IGNORED = -1;
	/**
	 * This equals MEDIA_INFO_RESULTS_QTY and the four entries of MEDIA_INFO_STATUS_ANSWER_FIELDS.
	 */
	public static final int MEDIA_INFO_ONLY_RESULTS_QTY = 4;
	/**
	 * This tag is entry 4 of MEDIA_INFO_STATUS_ANSWER_FIELDS_V2, but it has no result index,
	 * because the indexed results stop at 3.
	 */
	public static final String MEDIA_INFO_RESULTS_EXTERNAL_STORAGE = "external_storage";
	public static final String MEDIA_INFO_RESULTS_MY_MEDIAS_TAG = "my_media";
	/**
	 * Each tag and index pair matches its position in MEDIA_INFO_STATUS_ANSWER_FIELDS_V2: my_media
	 * 0, shared_to_me_media 1, shared_to_me 2, shared_by_me 3. If the array order or an index
	 * changes, the pairs stop matching.
	 */
	public static final int MEDIA_INFO_RESULTS_MY_MEDIAS = 0;
	public static final String MEDIA_INFO_RESULTS_SHARED_TO_ME_MEDIA_TAG = "shared_to_me_media";
	public static final int MEDIA_INFO_RESULTS_SHARED_TO_ME_MEDIA = 1;
	public static final String MEDIA_INFO_RESULTS_SHARED_TO_ME_TAG = "shared_to_me";
	public static final int MEDIA_INFO_RESULTS_SHARED_TO_ME = 2;
	public static final String MEDIA_INFO_RESULTS_SHARED_BY_ME_TAG = "shared_by_me";
	public static final int MEDIA_INFO_RESULTS_SHARED_BY_ME = 3;

	// supported media info results
	public static final int MEDIA_INFO_RESULTS_QTY = 4;
	/**
	 * "consumables" is the last entry (index 9) of MEDIA_INFO_STATUS_ANSWER_FIELDS_V2.
	 */
	public static final String CONSUMABLES_MOD_DATE = "consumables";
	public static final String CONSUMABLE_TYPE = "consumable_type";

	// user info
	public static final String USER_MOD_DATE = "user";
	/**
	 * V1 and V2 names come in pairs: used_storage/used, allocated_storage/allocated and
	 * devices_mod_date/devices. The V1 names are entries 1 to 3 of
	 * MEDIA_INFO_STATUS_ANSWER_FIELDS, and "user", "storage", "devices" and "plans" are entries 5
	 * to 8 of the V2 array.
	 */
	public static final String USER_USED_SPACE = "used_storage";
	public static final String USER_USED_SPACE_V2 = "used";
	public static final String USER_ALLOCATED_STORAGE = "allocated_storage";
	public static final String USER_ALLOCATED_STORAGE_V2 = "allocated";
	public static final String DEVICES_MOD_DATE = "devices_mod_date";
	public static final String DEVICES_MOD_DATE_V2 = "devices";
	public static final String USER_STORAGE = "storage";
	public static final String USAGE_MOD_DATE = "mod_date";
	/**
	 * This is the plural of USAGE_MOD_DATE; the two keys differ only by the trailing s.
	 */
	public static final String USAGE_MOD_DATES = "mod_dates";
	public static final String USER_PLANS_MOD_DATE = "plans";
	public static final String NAME_CONFIRMED = "name_confirmed";
	public static final String PLAN_NAME = "plan_name";

	public static final String PC_USER_AGENT = "_rp_home_hub";
	public static final String API_STATUS_ACTIVE = "active";
	public static final String API_STATUS_DELETED = "deleted";

	// Api V2 endpoints
	public static final String API_DEVICES = "/devices";
	/**
	 * Every endpoint path starts with '/', so PathHelper.pathByAppendingPathComponent never
	 * inserts its own separator when joining one onto a base path; for example, "/api" plus
	 * API_PLANS gives "/api/plans".
	 */
	public static final String API_PLANS = "/plans";
	public static final String API_STORAGE = "/storage";
	public static final String API_EXTERNAL_STORAGE = "/extstorage";
	public static final String API_CLOUD_MEDIA = "/cloud_media";
	public static final String API_ENTITLEMENTS = "/entitlements";
	public static final String API_STATUS_PLUS = "/status";
	public static final String API_SYSTEM = "/system";
	public static final String API_PARTIAL_PD_URL = "/partial_pd_url";

	// Api Devices JSON constants:
	public static final String API_SERVICE_CAPABILITIES = "service_capabilities";
	public static final String API_USER_AGENT = "user_agent";
	public static final String API_DEVICE_NAME = "device_name";
	public static final String API_DEVICE_INTERFACES = "interfaces";
	public static final String API_STATUS = "status";

	// Api entitlements JSON constants:
	public static final String API_COLLECTION_IDS = "collection_ids";

	// Api storage JSON constants:
	public static final String API_ID = "id";
	public static final String API_CREATE_DATE = "create_date";
	public static final String API_MOD_DATE = "mod_date";
	public static final String API_ACCESS_DATE = "access_date";
	public static final String API_TYPE_COLLECTION = "collection";
	public static final String API_TYPE = "type";
	public static final String ALIAS = "alias";
	public static final String API_PARENT_ID = "parent_id";

	public static final String API_TYPE_VIRTUAL_COLLECTION = "vcollection";
	public static final String API_FILE_NAME = "file_name";
	public static final String API_FILE_SIZE = "file_size";
	public static final String API_IMAGE_URL = "image_url";
	public static final String API_TITLE = "title";
	public static final String API_ADD_DATE = "add_date";
	public static final String API_MIME_TYPE = "mime_type";
	public static final String API_RESUME_OFFSET = "resume_offset";
	public static final String API_MEDIA_TYPE = "media_type";
	public static final String API_MEDIA_FILE_FORMAT = "file_format";
	public static final String API_MEDIA_AUDIO_FORMAT = "audio_format";
	public static final String API_MEDIA_VIDEO_FORMAT = "video_format";
	public static final String API_BITRATE = "bitrate";
	public static final String API_WIDTH = "width";
	public static final String API_HEIGHT = "height";
	public static final String API_DURATION = "duration";

	// PC client json value fields
	public static final String SET = "set";
	public static final String STATUS = "status";
	public static final String IMAGE_URL = "image_url";

	public static final String CANCEL_REASON = "cancel_reason";

	/**
	 * Returns true only if credentials is non-null and the entries at indexes 0 to PASSWORD_INDEX
	 * (username, username type, first name and password) all pass StringUtil.isStringValid; the
	 * last name at index 4 is never checked. Callers must pass at least 4 entries, because a
	 * shorter array throws ArrayIndexOutOfBoundsException once the loop reaches a missing index,
	 * unless an earlier entry fails first. For example, {valid, invalid} returns false at index 1.
	 */
	public static boolean isCredentialsArrayValid(String[] credentials) {
		boolean result = credentials != null;
		if (result) {
			for (int i = 0; i < (PASSWORD_INDEX + 1); i++) {
				result = StringUtil.isStringValid(credentials[i]);
				if (result == false) {
					// Stopping at the first failure keeps result false; without the break, a later
					// valid entry would overwrite it with true.
					break;
				}
			}
		}
		return result;
	}

	// *********************************************************
	// Query param values
	//
	// ********************************************************
	public static final String USER_ID = "user_id";
	/**
	 * These are the same strings as SET and LOCALE, so query parameters and JSON fields share
	 * these names.
	 */
	public static final String QUERY_PARAM_SET = "set";
	public static final String QUERY_PARAM_LOCALE = "locale";

	// *********************************************************
	// Special app Logic values
	//
	// ********************************************************
	// use to distinguish in app logic between user types
	public static final String VALUE_CARRIER_VERIZON = "verizon";
	public static final String USER_TYPE = "user_type";
	public static final String PARTNER_ID = "partner_id";

	public static final String FACEBOOK_POST = "FacebookPost";
	public static final String VERIZON_BILLING = "verizonbilling";

	// Computer Vision:
	public static final String COVI_TOS_ACCEPTED = "face_recognition";
	public static final String COVI_TRIGGER = "computer_vision_trigger";

	// System video sets:
	public static final String SYSTEM_VIDEO_SET_DEFAULT_VIDEOS = "default_videos";
	public static final String SYSTEM_VIDEO_SET_STORY_VIDEO = "introducing_en";

	/**
	 * This is the only all-upper-case value among the strings here.
	 */
	public static final String CODE = "CODE";

	/**
	 * class struct helper to get a device structure
	 */
	public static final class StructDevice {
		/**
		 * The fields are public, with no constructor or checks, and all three stay null until a
		 * caller assigns them.
		 */
		public String mId;
		public String mDevice_name;
		public String mUser_agent;
	}

	/**
	 * class to get Media info struct
	 */
	public static final class MediaLibraryInfoStruct {
		/**
		 * The four fields follow MEDIA_INFO_STATUS_ANSWER_FIELDS in order (mod_date, used_storage,
		 * allocated_storage, devices_mod_date), and each starts at 0.
		 */
		public long mModDate;
		public long mUsedStorage;
		public long mAllocatedStorage;
		public long mDevices_mod_date;
	}
}
