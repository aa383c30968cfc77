/*
 * Builds a request parameter string by appending key=value segments to one growing field,
 * separated by semicolons, and returns that string from build(). Several adders read their values
 * from Registry at the moment they are called.
 */
package pt.beware.wdaa.common.requests;

import java.util.Map;

import pt.beware.wdaa.common.Registry;

public class ParamsBuilderRequest {
    private static final String APPREQUEST = "apprequest=true";

    public static final String USER_ID = "userId";
    public static final String ENTITY_ID = "entityId";
    public static final String APPLICATION_ID = "applicationId";
    public static final String TYPE = "type";
    public static final String LOCATION_ID = "locationId";
    public static final String TRIPPROFILE_ID = "tripProfileId";
    public static final String REQUESTINFORMATION = "requestInformation";
    /**
     * The field starts empty and only grows. build() does not reset it, so reusing one builder
     * carries earlier segments into later results.
     */
    private String params = "";


    public ParamsBuilderRequest setDefault() {
        params += ";" + APPLICATION_ID + "=" + Registry.getAppId() + ";" +
                "customerId" + "=" + Registry.getCustomerId()
        ;
        return this;
    }

    /**
     * Adds no separator of its own, so it belongs at the start of the chain.
     * apprequest().setDefault() gives apprequest=true;applicationId=...;customerId=..., while
     * starting with setDefault() leaves a leading semicolon.
     */
    public ParamsBuilderRequest apprequest() {
        params += APPREQUEST;
        return this;
    }

    public ParamsBuilderRequest addParam(String key, Object value) {
        // Calls toString on the value, so a null value throws a NullPointerException.
        params += ";" + key + "=" + value.toString();
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public ParamsBuilderRequest addTripProfileId() {
        params += ";" + TRIPPROFILE_ID + "=" + Registry.getTripProfileIdStr();
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public ParamsBuilderRequest addHospitalityId() {
        params += ";" + ENTITY_ID + "=" + Registry.getOriginalEntityIdStr();
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public ParamsBuilderRequest addLocationId() {
        params += ";" + LOCATION_ID + "=" + Registry.getLocationId();
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public ParamsBuilderRequest addTripprofile() {
        // Appends the same tripProfileId segment as addTripProfileId(); calling both writes the
        // key twice.
        params += ";" + TRIPPROFILE_ID + "=" + Registry.getTripProfileIdStr();
        return this;
    }

    public ParamsBuilderRequest addType(String type) {
        params += ";" + TYPE + "=" + type;
        return this;
    }

    public ParamsBuilderRequest addRequestInformation(Map<String, String> requestinformation) {
        // The map is written in its own toString form after the equals sign, for example {room=12}
        // for a HashMap.
        params += ";" + REQUESTINFORMATION + "=" + requestinformation;
        return this;
    }


    public String build() {
        return params;
    }
}
