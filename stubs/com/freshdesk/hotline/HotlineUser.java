// Stand-in for com.freshdesk.hotline.HotlineUser of the Hotline chat SDK.
// The chat runs on the maker's remote service and the SDK is not served here. Plain stand-in:
// it keeps the config and user that the app sets and opens nothing it doesn't have.
// Only the members the project calls.
package com.freshdesk.hotline;

/**
 * The chat user's details.
 */
public class HotlineUser {
    private String name;
    private String email;
    private String phoneCountryCode;
    private String phone;
    private String externalId;

    HotlineUser() {
    }

    public HotlineUser setName(String name) {
        this.name = name;
        return this;
    }

    public HotlineUser setEmail(String email) {
        this.email = email;
        return this;
    }

    public HotlineUser setPhone(String countryCode, String phone) {
        this.phoneCountryCode = countryCode;
        this.phone = phone;
        return this;
    }

    public HotlineUser setExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getExternalId() {
        return externalId;
    }
}
