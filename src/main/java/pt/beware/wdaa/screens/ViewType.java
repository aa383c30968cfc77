package pt.beware.wdaa.screens;

/**
 * The types of screen.
 */
public enum ViewType {
    /** Generic content displayed in a native screen */
    GENERIC_CONTENT,
    /** A form to fill */
    FORM,
    /** A webview */
    WEBVIEW,
    /** A list of facilities */
    FACILITIES,
    /** A list of contacts */
    CONTACTS,
    /** A list of nearby points */
    NEARBY,
    /** A list of requests */
    REQUESTS,
    /** Information about the entity */
    ENTITY_INFO
}
