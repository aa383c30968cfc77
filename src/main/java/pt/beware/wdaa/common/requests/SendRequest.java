/*
 * Holds the data of one request, plus a builder that fills it field by field and checks it before
 * handing it out. The builder keeps locationId and tripProfileId null unless Registry reports B2C
 * and the value is positive. It sets contentType and contentId together or not at all.
 */
package pt.beware.wdaa.common.requests;

import java.util.Map;

import junit.framework.Assert;

import pt.beware.wdaa.common.Registry;

public class SendRequest {
    private int applicationId;
    private int entityId;
    private int type;
    private int userId;
    /**
     * Null means the value was not set; createRequest accepts null as well as any positive value.
     */
    private Integer locationId;
    private Integer tripProfileId;
    private Integer contentType;
    private Long contentId;

    private Map<String, String> requestInformation;


    private SendRequest() {
    }

    /**
     * Assigns its arguments directly, bypassing the builder's B2C filter and checks. The int
     * location and trip profile ids are boxed, so they are never null here, and contentType and
     * contentId stay null.
     */
    public SendRequest(int applicationId, int entityId, int type, int userId, int locationId, int tripProfileId, Map<String, String> requestInformation) {
        this.applicationId = applicationId;
        this.entityId = entityId;
        this.type = type;
        this.userId = userId;
        this.locationId = locationId;
        this.tripProfileId = tripProfileId;
        this.requestInformation = requestInformation;
    }

    @Override
    public String toString() {
        // contentType and contentId are left out of this text.
        return "REQUEST{" +
                "applicationId=" + applicationId +
                ", entityId=" + entityId +
                ", type=" + type +
                ", userId=" + userId +
                ", locationId=" + locationId +
                ", tripProfileId=" + tripProfileId +
                ", requestInformation='" + requestInformation + '\'' +
                '}';
    }

    public static class RequestBuilder {

        SendRequest request = new SendRequest();

        public RequestBuilder setApplicationId(int applicationId) {
            request.applicationId = applicationId;
            return this;
        }

        public RequestBuilder setEntityId(int entityId) {
            request.entityId = entityId;
            return this;
        }

        public RequestBuilder setType(int type) {
            request.type = type;
            return this;
        }

        public RequestBuilder setUserId(int userId) {
            request.userId = userId;
            return this;
        }

        public RequestBuilder setLocationId(int locationId) {
            if (Registry.isB2C() && locationId > 0) request.locationId = locationId;
            return this;
        }

        public RequestBuilder setTripProfileId(int tripProfileId) {
            if (Registry.isB2C() && tripProfileId > 0) request.tripProfileId = tripProfileId;
            return this;
        }

        public RequestBuilder setRequestInformation(Map<String, String> requestInformation) {
            request.requestInformation = requestInformation;
            return this;
        }

        public RequestBuilder setContentTypeAndId(RequestsFormFragment.RequestContentType contentType, Long contentId) {
            // The null check comes first so that contentId <= 0 never unboxes a null. For example,
            // (NONE, 5) or (any type, 0) leaves both fields unchanged.
            if (contentId == null || contentType == RequestsFormFragment.RequestContentType.NONE || contentId <= 0) return this;

            request.contentType = contentType.serverValue();
            request.contentId = contentId;
            return this;
        }

        /**
         * Each Assert throws AssertionFailedError on a zero id, a non-positive location or trip
         * profile id, or missing request information. The builder returns the same instance it
         * holds, so setters called afterwards change the returned request.
         */
        public SendRequest createRequest() {
            Assert.assertTrue(request.applicationId != 0);
            Assert.assertTrue(request.entityId != 0);
            Assert.assertTrue(request.userId != 0);
            Assert.assertTrue(request.locationId == null || request.locationId > 0);
            Assert.assertTrue(request.tripProfileId == null || request.tripProfileId > 0);
            Assert.assertTrue(request.type != 0);
            Assert.assertNotNull(request.requestInformation);
            return request;
        }
    }

}
