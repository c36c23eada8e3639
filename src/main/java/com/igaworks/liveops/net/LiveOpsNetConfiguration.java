/*
 * Holds the fixed network settings for the LiveOps client: server endpoint strings built by
 * appending paths to two base domains, port values, and the numeric result codes the backend
 * returns, plus a lookup that turns such a code into a readable label. Every endpoint constant is
 * concatenated once, at class initialization, from BACKEND_URL_DOMAIN or PUSH_TRACKING_DOMAIN, so
 * changing a base value moves every path built on it.
 */
package com.igaworks.liveops.net;

public class LiveOpsNetConfiguration {
	
	/**
	 * Unlike every other field here this flag is neither final nor read in this class, so it is
	 * one process-wide value that other code can set at run time.
	 */
	public static boolean IS_NATIVE_ANDROID_SDK = false;
	
	public static final String PUSH_TRACKING_DOMAIN = "https://liveops.ad-brix.com";
	public static final String POPUP_TRACKING_DOMAIN = "https://liveops.ad-brix.com/v1/referrallink/noticelink";
	
	//Server
	public final static boolean USE_LIVEOPS_PAUSE_API = false;
	/**
	 * These port values are kept apart from the URLs; the backend base below already carries its
	 * port inside the string, so editing these numbers does not change any endpoint.
	 */
	public final static int BACKEND_PORT = 443;
	public final static int PUSH_SERVICE_PORT = 443;
	public final static int ADBRIX_SERVER_PORT = 443;
	
	/**
	 * All user and collection endpoints below are derived from this base, so it must not end with
	 * a slash or the joined paths would contain a double slash.
	 */
	public final static String BACKEND_URL_DOMAIN = "https://as.ad-brix.com:443";
	public final static String CREATE_USERS = BACKEND_URL_DOMAIN + "/v1/users/create";
	public final static String LOGIN_USERS = BACKEND_URL_DOMAIN + "/v1/users/login";
	public final static String LOGIN_USERS_PUID = BACKEND_URL_DOMAIN + "/v1/users/loginWithPuid";
	public final static String ENABLE_PUSH_SERVICE_USERS = BACKEND_URL_DOMAIN + "/v1/users/enablePushService";
	public final static String UPDATE_REGISTRATION_USERS = BACKEND_URL_DOMAIN + "/v1/users/updateRegistration";
	public final static String SAVE_USERS = BACKEND_URL_DOMAIN + "/v1/users/save";
	public final static String USER_UPDATE_CONVERSION = BACKEND_URL_DOMAIN + "/v1/users/updateConversion";
	public final static String UPDATE_ADID = BACKEND_URL_DOMAIN + "/v1/users/updateAdid";
	public final static String POPUP_INFO_REQUEST = BACKEND_URL_DOMAIN + "/v1/users/getPopups";

	public final static String CREATE_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/create";
	public final static String REMOVE_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/remove";
	
	public final static String CREATE_ROW_COLLECTIONS = BACKEND_URL_DOMAIN + "/v1/collections/createRow";
	public final static String COLLECTION_COUNT = BACKEND_URL_DOMAIN + "/v1/collections/count";
	public final static String GET_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/getRow";
	/**
	 * Row deletion is sent to the batch path rather than to a path of its own.
	 */
	public final static String DELETE_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/batch";
	public final static String UPDATE_COLLECTION_ROW = BACKEND_URL_DOMAIN + "/v1/collections/save";

	/**
	 * Built on the push tracking domain, not on the backend base, so it follows
	 * PUSH_TRACKING_DOMAIN if that changes.
	 */
	public final static String ADBRIX_completeTrackingSession = PUSH_TRACKING_DOMAIN + "/v1/Message/PushTrackingComplete";

	//Response Error Codes...	
	public final static int SUCCESS = 0;
	/**
	 * Codes 1 to 6 each have a label in getServerErrorMsg; SUCCESS has no case there.
	 */
	public final static int CANT_FIND_DOCUMENT = 1;
	public final static int COLLECTION_IS_ALREADY_EXIST = 2;
	public final static int INVALID_USER_COLLECTION_NAME = 3;
	public final static int INVALID_APP_KEY = 4;
	public final static int INVALID_MESSAGE = 5;
	public final static int INVALID_SESSION = 6;
	
	/**
	 * Returns the constant's own name for codes 1 through 6, e.g. 4 gives "INVALID_APP_KEY"; any
	 * other value, including SUCCESS (0) and negatives, falls to the default, so the result is
	 * never the initial empty string.
	 */
	public static String getServerErrorMsg(int err_code){
		String msg = "";
		
		switch (err_code) {
		case CANT_FIND_DOCUMENT:
			msg = "CANT_FIND_DOCUMENT";
			break;
		case COLLECTION_IS_ALREADY_EXIST:
			msg = "COLLECTION_IS_ALREADY_EXIST";
			break;
		case INVALID_USER_COLLECTION_NAME:
			msg = "INVALID_USER_COLLECTION_NAME";
			break;
		case INVALID_APP_KEY:
			msg = "INVALID_APP_KEY";
			break;
		case INVALID_MESSAGE:
			msg = "INVALID_MESSAGE";
			break;
		case INVALID_SESSION:
			msg = "INVALID_SESSION";
			break;
		default:
			msg = "Unknown error Code";
			break;
		}
		
		return msg;
	}
}
