// Stand-in for com.freshdesk.hotline.exception.HotlineInvalidUserPropertyException of the Hotline chat SDK.
// The chat runs on the maker's remote service and the SDK is not served here. Plain stand-in:
// it keeps the config and user that the app sets and opens nothing it doesn't have.
// Only the members the project calls.
package com.freshdesk.hotline.exception;

/**
 * A user property the chat service does not accept.
 */
public class HotlineInvalidUserPropertyException extends Exception {
    public HotlineInvalidUserPropertyException(String message) {
        super(message);
    }
}
