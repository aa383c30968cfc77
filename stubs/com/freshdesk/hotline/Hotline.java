// Stand-in for com.freshdesk.hotline.Hotline of the Hotline chat SDK.
// The chat runs on the maker's remote service and the SDK is not served here. Plain stand-in:
// it keeps the config and user that the app sets and opens nothing it doesn't have.
// Only the members the project calls.
package com.freshdesk.hotline;

import android.content.Context;
import android.util.Log;

import com.freshdesk.hotline.exception.HotlineInvalidUserPropertyException;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat client of this app (one per process). It keeps what the app sets; the conversations
 * screen is the remote service's, which is not here.
 */
public class Hotline {
    private static final String TAG = "Hotline";
    private static Hotline instance;

    private HotlineConfig config;
    private HotlineNotificationConfig notificationConfig;
    private HotlineUser user = new HotlineUser();
    private final Map<String, String> userProperties = new HashMap<>();
    private String gcmRegistrationToken;

    private Hotline() {
    }

    public static synchronized Hotline getInstance(Context context) {
        if (instance == null) instance = new Hotline();
        return instance;
    }

    public void init(HotlineConfig config) {
        this.config = config;
    }

    public HotlineConfig getConfig() {
        return config;
    }

    public void setNotificationConfig(HotlineNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }

    public HotlineNotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    /**
     * The current user; change it and hand it back through updateUser.
     */
    public HotlineUser getUser() {
        return user;
    }

    public void updateUser(HotlineUser user) {
        this.user = user;
    }

    /**
     * Adds the properties to the user's; a property needs a name.
     */
    public void updateUserProperties(Map<String, String> properties) throws HotlineInvalidUserPropertyException {
        for (String key : properties.keySet()) {
            if (key == null || key.isEmpty()) throw new HotlineInvalidUserPropertyException("Property without a name");
        }
        userProperties.putAll(properties);
    }

    public Map<String, String> getUserProperties() {
        return new HashMap<>(userProperties);
    }

    public void updateGcmRegistrationToken(String token) {
        gcmRegistrationToken = token;
    }

    public String getGcmRegistrationToken() {
        return gcmRegistrationToken;
    }

    /**
     * The conversations screen belongs to the remote chat service, which is not here: nothing opens.
     */
    public static void showConversations(Context context) {
        Log.i(TAG, "showConversations: the remote chat service is not available here; nothing opened");
    }
}
