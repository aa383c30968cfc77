// Stand-in for com.guestu.guest.GuestHelper of the guest-device library, which is not served here.
// This build has BuildConfig.IS_GUEST_APP=false, so the app calls it only behind that flag. Plain
// stand-in of the called members: it adds no guest screens, shortcuts or PIN gate; the actions that
// need the guest library's own screens and device management are not available and say so.
package com.guestu.guest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import pt.beware.wdaa.b2b.view.ShortcutAdapter;

public class GuestHelper {
    private static final GuestHelper instance = new GuestHelper();

    private GuestHelper() {
    }

    public static GuestHelper get() {
        return instance;
    }

    /**
     * The guest device set-up screen. It is the guest library's, which is not in this build.
     */
    public Intent SetupIntent(Context context) {
        throw new UnsupportedOperationException("Guest device set-up is not in this build (IS_GUEST_APP=false)");
    }

    /**
     * True when the guest PIN screen takes over the launch. Without the guest library there is no
     * PIN gate.
     */
    public boolean checkForUserPin(Activity activity) {
        return false;
    }

    /**
     * Adds the guest library's home shortcuts to the list: none without it.
     */
    public void getAdditionalHomeShortcuts(Context context, List<ShortcutAdapter.ShortcutItem> items) {
    }

    /**
     * The click action that opens the guest admin screen: none without the guest library.
     */
    public View.OnClickListener getOpenGuestAdminActivity() {
        return null;
    }

    /**
     * Wipes the guest device back to set-up. Device management is the guest library's, which is
     * not in this build.
     */
    public void resetDevice(Context context) {
        throw new UnsupportedOperationException("Guest device reset is not in this build (IS_GUEST_APP=false)");
    }

    /**
     * Sets the device's system language. Device management is the guest library's, which is not in
     * this build.
     */
    public void setSystemLanguage(Context context, String language) {
        throw new UnsupportedOperationException("Guest system language is not in this build (IS_GUEST_APP=false)");
    }
}
