// Stand-in for com.freshdesk.hotline.HotlineConfig of the Hotline chat SDK.
// The chat runs on the maker's remote service and the SDK is not served here. Plain stand-in:
// it keeps the config and user that the app sets and opens nothing it doesn't have.
// Only the members the project calls.
package com.freshdesk.hotline;

/**
 * The app's credentials for the chat service.
 */
public class HotlineConfig {
    private final String appId;
    private final String appKey;

    public HotlineConfig(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }
}
