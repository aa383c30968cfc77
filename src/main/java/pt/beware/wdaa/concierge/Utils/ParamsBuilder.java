/*
 * Builds a semicolon-separated parameter string for messaging requests, with one builder per
 * request. An action method (register, send, getNewer or getOlder) starts the string with its flag
 * and then appends the shared device, app, customer, language and hospitality fields read from
 * Registry, Localization and Entity. The add methods then append more key=value pairs, and build
 * returns the text. Every pair goes through the String addParam, which turns a null value into the
 * word null.
 */
package pt.beware.wdaa.concierge.Utils;

import android.location.Location;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.util.TimeUtils;

public class ParamsBuilder {
    public static final String TAG = CodeUtils.getTag(ParamsBuilder.class);
    /**
     * Text is only ever appended to, so build can be called more than once and returns everything
     * added so far.
     */
    private String params = "";

    private static final String REGISTER = "messagingregisteruser=true";
    private static final String SEND = "messagingsendmessage=true";
    private static final String GET_NEWER = "messagingnewmessages=true";
    private static final String GET_OLDER = "messagingoldmessages=true";

    public static final String USER_ID = "userId";
    public static final String HOSPITALITY_ID = "hospitalityid";
    public static final String TRIPPROFILE_ID = "tripprofileid";
    public static final String MESSAGING_USER_ID = "messaginguserid";
    public static final String LOCATION_ID = "locationid";
    public static final String USERNAME = "username";
    public static final String USERCODE = "usercode";
    public static final String LONGITUDE = "refLongitude";
    public static final String LATITUDE = "refLatitude";
    public static final String ACCOMMODATION_ID = "accommodationId";
    public static final String LAST_MESSAGE = "lastmessagedate";
    public static final String MESSAGE = "message";

    /**
     * Runs at the end of each action method, so these five pairs follow the action flag in a fixed
     * order. In B2B mode the hospitality id is the current entity's id; otherwise it is the
     * original entity id from Registry.
     */
    private ParamsBuilder setDefault() {
        addParam("deviceidentifier", Registry.getDeviceId());
        addParam("applicationId", Registry.getAppId());
        addParam("customerId", Registry.getCustomerId());
        addParam("language", Localization.getLanguageCode());
        addParam(HOSPITALITY_ID, Registry.isB2B() ? Entity.getEntity().getId() : Registry.getOriginalEntityId());

        return this;
    }

    /**
     * The flag is appended with no leading separator, so an action method has to be the first call
     * on a new builder. A second action call would put its flag straight after the last value and
     * repeat the defaults.
     */
    public ParamsBuilder register() {
        params += REGISTER;
        return setDefault();
    }

    public ParamsBuilder send() {
        params += SEND;
        return setDefault();
    }

    public ParamsBuilder getNewer() {
        params += GET_NEWER;
        return setDefault();
    }

    public ParamsBuilder getOlder() {
        params += GET_OLDER;
        return setDefault();
    }

    private ParamsBuilder addParam(String param, @Nullable String value) {
        // A null value is written as the literal text null rather than dropped, so the key is
        // still sent, e.g. username=null.
        value = StringUtils.defaultString(value, "null");
        params += ";" + param + "=" + value;
        return this;
    }

    private ParamsBuilder addParam(String param, int value) {
        // Zero and negative numbers count as missing: 0 ends up as the text null, while 5 becomes
        // 5.
        return addParam(param, value > 0 ? String.valueOf(value) : null);
    }

    public ParamsBuilder addTripProfileId() {
        return addParam(TRIPPROFILE_ID, Registry.getTripProfileId());
    }

    public ParamsBuilder addAccommodationId() {
        final Entity entity = Entity.getEntity();
        // With no current entity, 0 is passed, and the int overload turns it into
        // accommodationId=null.
        return addParam(ACCOMMODATION_ID, entity != null ? entity.getId() : 0);
    }

    public ParamsBuilder addLocationId() {
        return addParam(LOCATION_ID, Registry.getLocationId());
    }

    public ParamsBuilder addMessagingUserId() {
        return addParam(MESSAGING_USER_ID, String.valueOf(Registry.getConciergeId()));
    }

    public ParamsBuilder addUserId() {
        return addParam(USER_ID, Registry.getConciergeId());
    }

    public ParamsBuilder addUsername() {
        return addParam(USERNAME, Registry.getConciergeUserName());
    }

    public ParamsBuilder addUserCode() {
        return addParam(USERCODE, URLEncoder.encode(Registry.getConciergeUserCode()));
    }

    public ParamsBuilder addLatitude(String latitude) {
        return addParam(LATITUDE, latitude);
    }

    public ParamsBuilder addLongitude(String longitude) {
        return addParam(LONGITUDE, longitude);
    }

    public ParamsBuilder addMessage(String message) {
        // Blank or null messages add no pair. Other messages are URL-encoded as UTF-8, so hello
        // world becomes message=hello+world; if encoding fails, the failure is only logged and the
        // builder comes back without the message.
        if (StringUtils.isNotBlank(message)) {
            try {
                final String encodedMessage = URLEncoder.encode(message, "UTF-8");
                addParam(MESSAGE, encodedMessage);
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, e);
            }
        }
        return this;
    }

    public ParamsBuilder addLastDate(Date lastDate) {
        addParam(LAST_MESSAGE, TimeUtils.getDateAsString(lastDate));
        return this;
    }

    public String build() {
        return params;
    }

    public ParamsBuilder addLocation(@Nullable Location location) {
        // A null location adds nothing; otherwise latitude and then longitude are appended as
        // decimal text.
        if (location != null) {
            addLatitude(String.valueOf(location.getLatitude()));
            addLongitude(String.valueOf(location.getLongitude()));
        }
        return this;
    }
}
