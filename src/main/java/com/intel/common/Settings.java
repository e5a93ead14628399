/*
 * Holds the base URLs and endpoint paths of the cloud services and builds full request URLs on
 * demand. Two mutable statics, the cloud services endpoint and the billing base URL, are shared by
 * every getter; setEnvironment or the two setters change them. Each getter joins the current base
 * with a fixed path at call time, so URLs fetched after a switch use the new host while strings
 * fetched earlier keep the old one. Only getBillingBaseURL uses the billing host; every other
 * getter uses the cloud services endpoint.
 */
package com.intel.common;

/**
 * Modify this file to set the base path to the Cloud Services and to 
 * disable debugging in a Publish Version.
 *
 */
public final class Settings {

	/**
	 * Private so the class only serves as a holder of static values and is never instantiated.
	 */
	private Settings() {
	}
	
	public static final String VERSION = "1.0.1048";
	
	 /** Set this value to false when you create a release version. */
    public static final boolean FOR_TESTING = true;
    
	/**
	 * Application tag for Logging
	 */
	public static final String APP_LOG_TAG = "CspAndroid";
	
	/**
	 * Each value maps, in setEnvironment, to one pair of cloud services and billing hosts.
	 */
	public static enum Environment { PROD, DEV, QA, INT }
	
	/**
	 * Modify this base path to point to your specific environment.
	 * By default, it is pointing to the test Cloud Services.
	 */
	private static String CLOUD_SERVICES_ENDPOINT = "https://api.cloud.example:8081";
	/**
	 * Read only by getBillingBaseURL, which appends PROFILE; changed by setBillingEndpoint or
	 * setEnvironment.
	 */
	private static String BILLING_BASE_URL = "https://test-commerce.cloud.example";
	
	/**
	 *  Identity URLs
	 */
	private static final String AUT_URL = "/oauth20/token";
	private static final String APPLICATION_INSTANCE_URL = "/identity/v2/instance";
	private static final String REFRESH_TOKEN_URL = "/identity/v2/token";
	private static final String AUTH_CODE_URL = "/identity/v2/authcode";
	private static final String USER_DETAILS = "/identity/v2/user"; 
	private static final String LOGOUT = "/identity/v2/logout"; 
	private static final String TOKEN_INFO = "/identity/v2/tokeninfo";
	
	/**
	 * Ends with '/', so anything a caller appends to getSocialTokenUrl lands directly after it.
	 */
	private static final String SOCIAL_TOKEN_URL = "/identity/v2/tokens/";
	
	/**
	 * Unlike the relative paths, these public constants are complete URLs that setEnvironment
	 * never changes.
	 */
	public static final String IDENTITY_URL_TO_SET_USER_PERMISSIONS=
		"https://test.identity.example/identityui/OAuth/BeginAuth?";
	
	public static final char URL_AUTHORIZATION_CODE_END_CHARACTER='&';
	public static final String URL_AUTHORIZATION_CODE="code=";
	
	public static final String FIRST_IDENTITY_URL_AFTER_GOOGLE_LOGIN=
		"https://test.auth.identity.example/openid/finish?";
	
	/**
	 * Request Body Content for Login Async 
	 */
	public static final String lOGIN_ASYNC_ENDPOINT=
			"https://test.identity.example/identityui/OAuth/BeginAuth?";
	/**
	 * The value is already percent-encoded, with %3A in place of ':'.
	 */
	public static final String lOGIN_ASYNC_ENDPOINT_CONTENT=
		"redirect_uri=urn%3Aintel%3Aidentity%3Aoauth%3Aoob%3Aasync";
	
	/**
	 *  CSP URLs
	 */
	private static final String COMMERCE_BASE_URL = "/commerce/v1";
	/**
	 * Used only with the billing host, unlike PROFILE_BASE_URL, which goes to the cloud services
	 * endpoint.
	 */
	private static final String PROFILE = "/profile";
	private static final String PROFILE_BASE_URL = "/profile/v2";
	private static final String PROFILE_APPLICATION_BASE_URL = "/profile/v2/applications";
	private static final String CATALOG_BASE_URL = "/catalog/v1";
	private static final String CURATION_BASE_URL = "/curation/v1";
	private static final String USER_BASE_URL = "/identity/v2";
	
	/**
	 * Context URLs
	 */
	private static final String CONTEXT_BASE_URL = "/context/v1/";
	private static final String GET_SUPPORTED_TYPES = "/context/v1/typescatalog";
	private static final String ITEMS = "/context/v1/items";
	private static final String WATCHES = "/context/v1/watches";
	private static final String BEHAVIOR_PLACES = "/context/v1/users/me/models/behavior/places";
	private static final String BEHAVIOR_POIS_WEIGHTS =
			"/context/v1/users/me/models/behavior/poi-weights";
	private static final String STATES = "/context/v1/states";
	
	/** Recommendation URLs. */
	private static final String RECOMMENDATION_BASE_URL = "/re/v1/";
	private static final String RECOMMENDATION_ITEMS = "/re/v1/recs/item";
	private static final String USER = "/re/v1/recs/user/me";
	private static final String FEEDBACK = "/re/v1/feedback/me";
	private static final String ACTION = "/re/v1/feedback/action";
	private static final String ACTION_RATE = "/re/v1/feedback/me/rate";
	private static final String PURCHASE = "/re/v1/feedback/me/purchase";	
	private static final String VISIT = "/re/v1/feedback/me/visit";
	private static final String REVIEW = "/re/v1/feedback/me/review";	
	private static final String STATUS = "/re/v1/feedback/me/status";
	private static final String BLACkLIST = "/re/v1/feedback/blacklist";

	/**
	 * Buffer size for the read action in bytes.
	 */
	public static final int BUFFER_SIZE = 8096;
	
	/**
	 * Sets both hosts together so they always belong to the same environment; a null argument
	 * throws NullPointerException when the switch reads it.
	 */
	public static void setEnvironment(Environment environment) {
		switch (environment) {
		case PROD:
			setCloudServiceEndpoint("https://api.cloud.example"); // PROD ENVIRONMENT
			setBillingEndpoint("https://commerce.cloud.example");
			break;
		case DEV:
			// These are the same values the fields start with, so DEV restores the defaults.
			setCloudServiceEndpoint("https://api.cloud.example:8081"); // TEST ENVIRONMENT
			setBillingEndpoint("https://test-commerce.cloud.example");
			break;
		case QA:
			setCloudServiceEndpoint("https://qa.api.cloud.example"); // QA ENVIRONMENT
			setBillingEndpoint("https://qa-commerce.cloud.example");
			break;
		case INT:
			setCloudServiceEndpoint("https://int.api.cloud.example"); // INT ENVIRONMENT
			setBillingEndpoint("https://int-commerce.cloud.example");
			break;
		}
	}
	
	/**
	 * The value is stored as given, with no check; any host change made through here also changes
	 * every URL getter except getBillingBaseURL.
	 */
	public static void setCloudServiceEndpoint(String endpoint) {
		CLOUD_SERVICES_ENDPOINT = endpoint;
	}
	
	public static void setBillingEndpoint(String endpoint) {
		BILLING_BASE_URL = endpoint;
	}
	
	public static String getCloudServiceEndpoint() {
		return CLOUD_SERVICES_ENDPOINT;
	}
	
	///// Identity URL /////
	
	public static String getAuthURL(){
		return CLOUD_SERVICES_ENDPOINT+AUT_URL;
	}
	
	public static String getTokenInfoUrl() {
		return CLOUD_SERVICES_ENDPOINT + TOKEN_INFO;
	}
	
	public static String getApplicationInstanceURL(){
		return CLOUD_SERVICES_ENDPOINT+APPLICATION_INSTANCE_URL;
	}
	
	public static String getRefreshTokenURL(){
		return CLOUD_SERVICES_ENDPOINT+REFRESH_TOKEN_URL;
	}
	
	public static String getAuthCodeURL(){
		return CLOUD_SERVICES_ENDPOINT + AUTH_CODE_URL;
	}
	
	public static String getUserDetilsURL() {
		return CLOUD_SERVICES_ENDPOINT + USER_DETAILS;
	}
	
	public static String getLogoutURL() {
		return CLOUD_SERVICES_ENDPOINT + LOGOUT;
	}
	
	public static String getSocialTokenUrl() {
		// Returns the endpoint plus SOCIAL_TOKEN_URL, so the result always ends in '/'.
		return CLOUD_SERVICES_ENDPOINT + SOCIAL_TOKEN_URL;
	}
	
	public static String getUserBaseURL() {
		return CLOUD_SERVICES_ENDPOINT + USER_BASE_URL;
	}
	
	///// Context URL /////

	public static String getSupportedTypesURL() {
		return CLOUD_SERVICES_ENDPOINT + GET_SUPPORTED_TYPES;
	}
	
	public static String getItemsURL() {
		return CLOUD_SERVICES_ENDPOINT + ITEMS;
	}
	
	public static String getWatchesURL() {
		return CLOUD_SERVICES_ENDPOINT + WATCHES;
	}
	
	public static String getBehaviorPlaces() {
		return CLOUD_SERVICES_ENDPOINT + BEHAVIOR_PLACES;
	}
	
	public static String getBehaviorPOIsURL() {
		return CLOUD_SERVICES_ENDPOINT + BEHAVIOR_POIS_WEIGHTS;
	}
	
	public static String getSensingState() {
		return CLOUD_SERVICES_ENDPOINT + STATES;
	}
	
	///// Profile URLs /////
	public static String getProfileBaseURL() {
		return CLOUD_SERVICES_ENDPOINT + PROFILE_BASE_URL;
	}
	
	public static String getProfileApplicationBaseURL() {
		return CLOUD_SERVICES_ENDPOINT + PROFILE_APPLICATION_BASE_URL;
	}
	
	///// Commerce URLs /////
	
	public static String getCommerceBaseURL() {
		return CLOUD_SERVICES_ENDPOINT + COMMERCE_BASE_URL;
	}
	
	public static String getBillingBaseURL() {
		return BILLING_BASE_URL + PROFILE;
	}
	
	///// Public URLs /////
	
	public static String getCatalogBaseURL() {
		return CLOUD_SERVICES_ENDPOINT + CATALOG_BASE_URL;
	}
	
	public static String getCurationBaseURL() {
		return CLOUD_SERVICES_ENDPOINT + CURATION_BASE_URL;
	}
	
	///// Recommendation URLs /////
	
	public static String getRecommendationItems() {
		// The recommendation getters below all build on the cloud services endpoint, so they
		// follow setEnvironment like the identity URLs.
		return CLOUD_SERVICES_ENDPOINT + RECOMMENDATION_ITEMS;
	}
	
	
	public static String getRecommendationUser() {
		return CLOUD_SERVICES_ENDPOINT + USER;
	}
	
	
	public static String getFeedBack() {
		return CLOUD_SERVICES_ENDPOINT + FEEDBACK;
	}
	
	
	public static String getFeedBackAction() {
		return CLOUD_SERVICES_ENDPOINT + ACTION;
	}
	
	public static String getFeedBackActionRate() {
		return CLOUD_SERVICES_ENDPOINT + ACTION_RATE;
	}
	
	public static String getFeedBackPurchase() {
		return CLOUD_SERVICES_ENDPOINT + PURCHASE;
	}
	
	public static String getFeedBackVisit() {
		return CLOUD_SERVICES_ENDPOINT + VISIT;
	}
	
	public static String getFeedBackReview() {
		return CLOUD_SERVICES_ENDPOINT + REVIEW;
	}
	
	public static String getFeedBackStatus() {
		return CLOUD_SERVICES_ENDPOINT + STATUS;
	}
	
	public static String getFeedBackBlackList() {
		return CLOUD_SERVICES_ENDPOINT + BLACkLIST;
	}
}
