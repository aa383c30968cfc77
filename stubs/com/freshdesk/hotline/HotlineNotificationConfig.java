// Stand-in for com.freshdesk.hotline.HotlineNotificationConfig of the Hotline chat SDK.
// The chat runs on the maker's remote service and the SDK is not served here. Plain stand-in:
// it keeps the config and user that the app sets and opens nothing it doesn't have.
// Only the members the project calls.
package com.freshdesk.hotline;

/**
 * How chat notifications look and what a tap on them opens.
 */
public class HotlineNotificationConfig {
    private boolean notificationSoundEnabled;
    private int smallIcon;
    private int largeIcon;
    private boolean launchDeepLinkTargetOnNotificationClick;
    private String activityToLaunchOnFinish;

    public HotlineNotificationConfig setNotificationSoundEnabled(boolean enabled) {
        notificationSoundEnabled = enabled;
        return this;
    }

    /**
     * @param smallIcon drawable resource of the small icon.
     */
    public HotlineNotificationConfig setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    /**
     * @param largeIcon drawable resource of the large icon.
     */
    public HotlineNotificationConfig setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    public HotlineNotificationConfig launchDeepLinkTargetOnNotificationClick(boolean launch) {
        launchDeepLinkTargetOnNotificationClick = launch;
        return this;
    }

    /**
     * @param activityClassName the activity opened when the chat screen is left.
     */
    public HotlineNotificationConfig launchActivityOnFinish(String activityClassName) {
        activityToLaunchOnFinish = activityClassName;
        return this;
    }

    public boolean isNotificationSoundEnabled() {
        return notificationSoundEnabled;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public boolean getLaunchDeepLinkTargetOnNotificationClick() {
        return launchDeepLinkTargetOnNotificationClick;
    }

    public String getActivityToLaunchOnFinish() {
        return activityToLaunchOnFinish;
    }
}
