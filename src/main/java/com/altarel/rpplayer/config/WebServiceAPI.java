/*
 * Holds the string pieces for web service calls: path segments, format templates with %s slots,
 * query-string fragments and HTTP method names. Because they are interface fields, all values are
 * implicitly public, static and final, so they are compile-time constants with no state. Several
 * constants are themselves built by concatenating others.
 */
package com.altarel.rpplayer.config;

public interface WebServiceAPI {
    String API_ME = "/me";
    String API_URL_PREFIX = "https://";
    String API_URL_PREFIX_HTTP = "http://";
    String API_PC_SERVER_SUFFIX = "/webapi";

    //Partner configuration
    String API_DYNAMIC_CONFIGURATION = "/v1/system/partner_config/search";

    // HTTP Action methods
    String ACTION_GET = "GET";
    String ACTION_POST = "POST";
    String ACTION_OPTIONS = "HCBase.actions";
    String ACTION_DELETE = "DELETE";

    // Auth
    String API_ACCESS_TOKEN = "/access_token";
    String API_LOGIN = "/login";

    // User Activity
    String API_ACTIVITY = "/activity";

    // Offerings
    String API_OFFERINGS = "/system/offerings";
    /**
     * Format templates: String.format(API_PARTNER_PLANS, "p1", "monthly") gives
     * /system/partners/p1/plans/type/monthly. Arguments fill the slots from left to right, and
     * passing too few throws MissingFormatArgumentException.
     */
    String API_PARTNER_PLANS ="/system/partners/%s/plans/type/%s";
    String API_PARTNER_CONSUMABLES ="/system/partners/%s/consumables/type/%s";
    String API_PLANS_TYPE = "/system/plans/type";
    String API_PURCHASE_PARTNER_PLAN = "/users/me/purchase/partners/%s/plans";
    String API_PURCHASE_PARTNER_CONSUMABLE = "/users/me/purchase/partners/%s/consumables";
    /**
     * Has two slots, and the first argument fills the partners segment while the second fills the
     * plans segment, following the path order.
     */
    String API_DELETE_PLAN = "/users/me/partners/%s/plans/%s";
    String API_ATTRIBUTES = "/attributes";

    // Media Files
    String API_MEDIA_FILES_INIT = "/media_files/init";
    String API_MEDIA_FILES_UPLOADS = "/media_files/uploads";
    String API_MEDIA_FILES_COMMIT = "/media_files/commit";
    String API_MEDIA_FILES_UPLOAD_STATUS = "/media_files/upload_status";
    String API_MEDIA_FILES_IMAGES = "/media_files/images";
    String API_COMMIT = "/commit";

    // Media Photos
    String API_MEDIA_PHOTOS_INIT = "/media_photos/init";
    String API_MEDIA_PHOTOS = "/media_photos";
    String API_MEDIA_PHOTOS_COMMIT = "/media_photos/commit";

    // Sharing
    // UserAccountProvision
    String API_RECIPIENTS = "/recipients";
    String API_SENDERS = "/senders";
    String API_USER_ACCOUNT_PROVISION = "/provision";
    String API_STATUS = "/status";

    String API_SHARES = "/shares";

    String API_CHECK_STATUS_USER = "/check_status";

    String API_DELETE_USER = "/users/me";
    // Media
    String API_MEDIA = "/media";

    // Media Info
    String API_MEDIA_INFO_ACCESS_TOKEN = "/media_info/access_token/";
    String API_MEDIA_INFO_STATUS = "/media_info/status";
    /**
     * A bare segment with no leading slash, unlike most paths here. The same holds for
     * API_MEDIA_FILES.
     */
    String API_MEDIA_INFO = "media_info";

    /**
     * Fragments starting with ? open a query string and those starting with & extend one, so a ?
     * fragment must come first. For example, API_UPLOAD_NAME + "a.jpg" + API_OVERWRITE_TRUE gives
     * ?path=a.jpg&overwrite=true.
     */
    String API_ACTION = "?action=";
    String API_NAME = "?name=";
    String API_DELIVERY = "?delivery_type=";
    String API_MEDIA_SOURCE = "&media_source=";
    String API_OVERWRITE = "&overwrite=";
    String API_CHUNKED = "&chunked=";
    String API_AUTOCOMMIT = "&autocommit=";
    String API_DELIVERY_TYPE_HLS = "hls";
    String API_DELIVERY_TYPE_HLS_PD = "hls_pd";
    String API_DELIVERY_TYPE_DOWNLOAD = "download";
    String API_UPLOAD_NAME = "?path=";
    String API_UPLOAD_ID = "upload_id";
    /**
     * A concatenation of constants is itself a compile-time constant, so this is exactly
     * &autocommit=true and can serve as a switch label.
     */
    String API_UPLOAD_AUTOCOMMIT = API_AUTOCOMMIT + "true";
    String API_OVERWRITE_TRUE = API_OVERWRITE + "true";
    String API_OVERWRITE_FALSE = API_OVERWRITE + "false";
    String API_CHUNKED_TRUE = API_CHUNKED + "true";

    //Auto Login
    String API_AUTH = "/auth";
    String API_EXTAUTH = "/extauth";
    String API_EXTIMAGES = "/extimages";

    // Share
    String API_SHARE = "/share";
    // Consumables
    String API_ADD_CONSUMABLE = "/users/me/consumables";
    /**
     * Expands to /users/me/consumables/%s, leaving one format slot for String.format.
     */
    String API_CONSUME_CONSUMABLE =  API_ADD_CONSUMABLE + "/%s";
    String API_COMMENTS = "/comments";
    String API_LIKE =  "/like";
    String API_LIKES =  "/likes";
    String API_COMMENT =  "/comment";
    // Media stream
    String API_TRANSCODE = "/transcode";
    String API_URL = "/url";
    String API_SHARE_INFO =  "/share_info";
    String API_PING =  "/ping";
    String API_COUNTS = "/counts";
    // Provision
    String API_DEVICES = "/devices";
    String API_POLICY = "/system/policy";
    String API_ITEMS = "/items";
    // Social
    String API_NOTIFICATIONS = "/nc/me/notifications";
    String API_NOTIFICATIONS_VIEWED = "/nc/notification";
    String API_NOTIFICATIONS_COUNT = "/nc/ack/notifications";
    String API_NOTIFICATIONS_LP = "/nc/me/lp/notifications";
    String API_NOTIFICATIONS_LP_NEW_COUNT = "/nc/me/lp/notifications/new/count";

    String API_STOPSESSION = "/stopsession";
    String API_MEDIA_FILES = "media_files";

    /**
     * These are bare parameter names with no ?, & or =, unlike the query fragments above, so
     * separators must be added around them.
     */
    String API_LATITUDE = "lat";
    String API_LONGITUDE = "long";
    String API_LOC_SOURCE = "loc_src";
    String API_OFFSET = "offset";
    String API_PLACES = "/v1/system/places";
    String API_USERS = "/users";
    String API_CHILDREN_LIST = "CollectionChildren";
    String API_SESSION_ID = "sid";
    /**
     * Starts with &, so it belongs only after a query string has already been opened.
     */
    String API_PARENT_ID = "&parent_id=";

    //Referrals
    String API_REFERRALS = "referrals";


    // Constants
    String API_VERIFY = "/verify";
    /**
     * Spans two segments and equals API_SHARE followed by API_RECIPIENTS.
     */
    String SHARE_RECIPIENTS = "/share/recipients";
    String API_COUPONS = "/coupons";
    /**
     * Bare names with no slash or query separator.
     */
    String RECIPIENT_ID = "recipientId";
    String RECIPIENT_TYPE = "recipientType";
    String API_BLOCK = "/block";

}
