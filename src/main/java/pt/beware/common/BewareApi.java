/*
 * Builds request URLs for a JSON protocol handler and hands them to an ApiClient for GET, POST or
 * load. It holds the server URL, customer id and app id, and caches an identification string of
 * the form "applicationId=<aid>;customerId=<cid>;" that get, post and get4 append to the request
 * parameters. setup must run, directly or through the copy constructor, setUser or setAppId,
 * before URLs are built, since getUrl asserts that mUrl is set. The numbered variants differ only
 * in how much of the URL they build.
 */
package pt.beware.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Task;

import com.renleren.common.ApiClient;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.regex.Pattern;

import junit.framework.Assert;

public class BewareApi {

    /**
     * Must be assigned before ServerType.getURL is used; otherwise the text "null" ends up in the
     * URL.
     */
    public static String URL_STAGING;
    public static String URL_PRODUCTION;
    public static String ENDPOINT = "/handlers/JsonProtocolHandler.ashx";
    public final ApiClient client;
    protected final String TAG = CodeUtils.getTag(getClass());
    protected int mAppId;
    protected String mAppIdParameters;
    protected String mCustomerId;
    protected String mUrl;

    public PushNotificationApi getPushNotificationAPI() {
        return new PushNotificationApi(this);
    }

    public BewareApi(ApiClient client) {
        this.client = client;
    }

    /**
     * Shares the other instance's client and re-runs setup with its values, so this copy gets its
     * own cached identification string.
     */
    public <T extends BewareApi> BewareApi(T otherApi) {
        this.client = otherApi.client;
        setup(otherApi.mUrl, otherApi.mCustomerId, otherApi.mAppId);
    }

    public void setCustomerId(String customerID) {
        mCustomerId = customerID;
        // Rebuilt with the current app id so the cached string reflects the new customer.
        mAppIdParameters = getIdentificationParameters(mAppId);
    }

    public void setup(String serverUrl, String cid, int aid) {
        mUrl = serverUrl;
        mCustomerId = cid;
        mAppId = aid;
        // The identification string is cached here. It is rebuilt by setup, setAppId, setUser
        // and setCustomerId.
        mAppIdParameters = getIdentificationParameters(aid);
        Log.put("Server", mUrl);
        Log.put("Params", mAppIdParameters);
    }

    public void setAppId(int appId) {
        setup(mUrl, mCustomerId, appId);
    }

    public enum ServerType {
        PRODUCTION, STAGING;

        public String getURL() {
            switch (this) {
                case STAGING:
                    return URL_STAGING + ENDPOINT;
                default:
                    return URL_PRODUCTION + ENDPOINT;
            }
        }

        public static ServerType isProd(boolean isProd) {
            return isProd ? PRODUCTION : STAGING;
        }
    }

    public String getAppIdParameters() {
        return mAppIdParameters;
    }

    @NonNull
    public String getIdentificationParameters(int aid) {
        return "applicationId=" + aid + ";customerId="  + mCustomerId + ";";
    }

    public int getAppId() {
        return mAppId;
    }

    public void setup(@NonNull ServerType server, @NonNull String cid, int aid) {
        setup(server.getURL(), cid, aid);
    }

    /**
     * setServer and setUseProdServer change only the URL; the cached identification string is
     * unchanged.
     */
    public void setServer(@NonNull ServerType server) {
        mUrl = server.getURL();
    }

    public void setUseProdServer(boolean useProdServer) {
        mUrl = ServerType.isProd(useProdServer).getURL();
    }

    public void setUser(@NonNull String cid, int aid) {
        setup(mUrl, cid, aid);
    }

    public String getUrlWithIds(@NonNull String parameters) {
        return getUrlWithIds(parameters, null);
    }

    public String getUrlWithIds(@NonNull String parameters, @Nullable Integer appIdOverride) {
        String ids;
        // For example, with customer "c", getUrlWithIds("X", 7) uses
        // "applicationId=7;customerId=c;" and calls getUrl("X;applicationId=7;customerId=c;").
        if (appIdOverride != null) {
            ids = getIdentificationParameters(appIdOverride);
        } else {
            ids = mAppIdParameters;
        }
        return getUrl(parameters + ";" + ids);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getUrl(@NonNull String parameters) {
        Assert.assertNotNull(mUrl);
        Assert.assertNotNull(parameters);

        // %5B is the percent-encoded '['. Spaces are then replaced across the whole URL, including
        // mUrl; for example, parameters "a b" become "?Request=%5Ba%20b". No other characters are
        // encoded.
        String params = "?Request=%5B" + parameters;
        String url = mUrl + params;
        url = spacePattern.matcher(url).replaceAll("%20");

        return url;
    }

    public static final Pattern spacePattern = Pattern.compile(" ");

    /**
     * The url argument of get and post is the request parameters, not a full URL; the server URL
     * and ids are added here.
     */
    public <T> Task<T> get(String url, Class<T> clazz) {
        return client.get(getUrlWithIds(url), clazz);
    }

    public <T> Task<T> get2(String url, Class<T> clazz) {
        return client.get(getUrl(url), clazz);
    }

	/**
	 * get3, post3 and load send the string unchanged, with no server URL or ids added.
	 */
	public <T> Task<T> get3(String url, Class<T> clazz) {
		return client.get(url, clazz);
	}

    public <T> Task<T> get4(String url, @Nullable Integer appIdOverride, Class<T> clazz) {
        return client.get(getUrlWithIds(url, appIdOverride), clazz);
    }

    public <T> Task<T> post(String url, Object body, Class<T> clazz) {
        return client.post(getUrlWithIds(url), body, clazz);
    }

    public <T> Task<T> post2(String url, Object body, Class<T> clazz) {
        return client.post(getUrl(url), body, clazz);
    }

	public <T> Task<T> post3(String url, Object body, Class<T> clazz) {
		return client.post(url, body, clazz);
	}

	public <T> Task<T> load(String url, Class<T> clazz) {
        return client.load(url, clazz);
    }

}
