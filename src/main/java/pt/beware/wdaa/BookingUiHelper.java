/*
 * Configures booking buttons that open a request form. Each init method resolves a request type,
 * either from an entity request or from a requestable's type id looked up in the global
 * configuration. It then derives a button label and a form title, builds an intent for
 * RequestFormActivity and wires that intent to the button through setupButton. Labels fall back to
 * a localized booking label and then to the literal "Book Now". Non-requestables get their button
 * hidden, and requestables with neither a URL nor a known type leave the button untouched.
 */
package pt.beware.wdaa;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.TypeFaceManager;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.common.Localization;
import pt.beware.wdaa.common.EntityThemeImpl;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.common.requests.RequestsFormFragment;
import pt.beware.wdaa.places.BookIcon;
import pt.beware.wdaa.screens.ViewContent;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class BookingUiHelper {
    private static final String TAG = CodeUtils.getTag(BookingUiHelper.class);
    /**
     * Used both to build request intents and to start the form activity when a configured button
     * is clicked.
     */
    private final Context context;

    public BookingUiHelper(Context context) {
        this.context = context;
    }

    /**
     * Prefers the request type's button text. A null type or null text falls back to the localized
     * label, and then to "Book Now", so the result is never null.
     */
    @NonNull
    public String getButtonTitle(Configuration.RequestType requestType) {
        String title = null;
        if (requestType != null) title = requestType.getRequestButtonText();
        if (title == null) title = StringUtils.defaultString(Localization.tf("Label_wdaa_booking"), "Book Now");
        return title;
    }

    /**
     * Unlike getButtonTitle, this prefers the type's name and only then its button text. For
     * example, a type with a null name and button text "Reserve" gives "Reserve"; with both null
     * it gives the localized label or "Book Now".
     */
    @NonNull
    public String getTitle(Configuration.RequestType requestType) {
        String title = null;
        if (requestType != null) title = StringUtils.defaultString(requestType.getName(), requestType.getRequestButtonText());
        if (title == null) title = StringUtils.defaultString(Localization.tf("Label_wdaa_booking"), "Book Now");
        return title;
    }

    /**
     * Always square and always shown, because the type and URL come straight from the entity
     * request. The intent carries no content type or content id.
     */
    public void initBookingButtonRect(Button bookingBtn, Entity.EntityRequest request) {
        Configuration.RequestType requestType = request.getRequestType();
        String buttonTitle = getButtonTitle(requestType);
        String title = getTitle(requestType);
        setupButton(bookingBtn, buttonTitle, getRequestIntent(requestType, title, request.getRequestURL()), false);
    }

    public void initBookingButton(Button bookingBtn, RouteCore.Requestable requestable) {
        initBookingButton(bookingBtn, requestable, true);
    }

    public void initBookingButtonRect(Button bookingBtn, RouteCore.Requestable requestable) {
        initBookingButton(bookingBtn, requestable, false);
    }

    /**
     * A request URL takes precedence, and the intent is then built with a null request type.
     * Without a URL, a type id that is null, zero, negative or unknown to the configuration leaves
     * the button in whatever state it already had, neither shown nor hidden.
     */
    protected void initBookingButton(Button bookingBtn, RouteCore.Requestable requestable, boolean rounded) {
        if (!requestable.isRequestable()) {
            bookingBtn.setVisibility(View.GONE);
        } else {
            Configuration.RequestType requestType = getRequestType(requestable.getRequestTypeId());
            String buttonTitle = getButtonTitle(requestType);
            String title = getTitle(requestType);

            if (StringUtils.isNotBlank(requestable.getRequestURL())) {
                setupButton(bookingBtn, buttonTitle, getRequestIntent(null, requestable, title), rounded);
            } else if (requestType != null) {
                setupButton(bookingBtn, buttonTitle, getRequestIntent(requestType, requestable, title), rounded);
            }
        }
    }

    /**
     * The icon variant ignores isRequestable and the URL. Its visibility depends only on whether
     * the type id resolves in the configuration.
     */
    public void initBookingButton(BookIcon bookingBtn, RouteCore.Requestable requestable) {
        Integer requestTypeId = requestable.getRequestTypeId();
        if (getRequestType(requestTypeId) != null) {
            bookingBtn.setVisibility(View.VISIBLE);
        } else {
            bookingBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Ids that are null or not above zero mean "no type" without consulting the configuration. For
     * example, 0 returns null, while 7 returns whatever the configuration maps 7 to, which may
     * itself be null.
     */
    @Nullable public Configuration.RequestType getRequestType(@Nullable Integer requestTypeId) {
        return requestTypeId != null && requestTypeId > 0 ? Configuration.getConfiguration().getRequestTypeById(requestTypeId) : null;
    }

    /**
     * The intent is captured by the listener when the button is set up. Calling this again
     * replaces both the listener and the label.
     */
    public void setupButton(Button bookingBtn, String title, final Intent intent, boolean rounded) {
        bookingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(intent);
            }
        });
        bookingBtn.setText(title);
        bookingBtn.setVisibility(View.VISIBLE);
        styleButton(bookingBtn, rounded);
    }

    /**
     * Rounded buttons take their colors from the theme helper. Square ones get a background
     * drawable built from the theme's over-white color with a pressed state, plus a matching text
     * color.
     */
    public static void styleButton(Button bookingBtn, boolean rounded) {
        bookingBtn.setAllCaps(true);
        TypeFaceManager.setTypeFace(EntityThemeImpl.TYPEFACE_MEDIUM, bookingBtn);
        if (rounded) {
            BaseApp.theme().setColorsOnButtonOverWhite(bookingBtn);
        } else {
            new MSDrawable().normalColor(BaseApp.theme().colorOverWhite()).pressedColor().asBackground(bookingBtn);
            bookingBtn.setTextColor(BaseApp.theme().colorOverColorOverWhite());
        }
    }

    @NonNull
    public Intent getRequestIntent(@Nullable Configuration.RequestType requestType, RouteCore.Requestable requestable, @Nullable String title) {
        // The content type comes from the requestable's runtime class; the content id and URL come
        // from the requestable itself.
        RequestsFormFragment.RequestContentType contentType = getRequestContentType(requestable);
        Integer contentId = requestable.getRequestContentId();
        return getRequestIntent(requestType, contentType, contentId, title, requestable.getRequestURL());
    }

    /**
     * The first matching instanceof check wins. An unsupported class is logged with a stack trace
     * and mapped to NONE instead of failing.
     */
    @NonNull private RequestsFormFragment.RequestContentType getRequestContentType(RouteCore.Requestable requestable) {
        RequestsFormFragment.RequestContentType type;
        if (requestable instanceof Event) type = RequestsFormFragment.RequestContentType.EVENT;
        else if (requestable instanceof Route) type = RequestsFormFragment.RequestContentType.COLLECTION;
        else if (requestable instanceof Point) type = RequestsFormFragment.RequestContentType.PLACE;
        else if (requestable instanceof ViewContent) type = RequestsFormFragment.RequestContentType.GENERIC;
        else {
            Log.w(TAG, new RuntimeException(String.format("Class %s not supported as a Request Content Type", requestable
                    .getClass().getSimpleName())));
            type = RequestsFormFragment.RequestContentType.NONE;
        }
        return type;
    }

    @NonNull public Intent getRequestIntent(@Nullable Configuration.RequestType requestType, RequestsFormFragment.RequestContentType contentType, Integer originalId,
                                            @Nullable String title, @Nullable String requestURL) {
        // At least a type or a URL is required. With both null the assertion throws, as in
        // getRequestIntent(null, title, null).
        Assert.assertFalse("Both request type and request url are null!", requestType == null && requestURL == null);
        Intent intent = new Intent(context, RequestFormActivity.class);
        // All form parameters travel to the activity as extras of the single bundle built by the
        // fragment's builder.
        intent.putExtras(RequestsFormFragment.builder()
                .requestTypeId(requestType)
                .requestURL(requestURL)
                .content(contentType, originalId)
                .title(title)
                .build());
        return intent;
    }

    /**
     * Used for entity requests. It passes a null content type and id, so the form is not tied to
     * any content item.
     */
    public Intent getRequestIntent(Configuration.RequestType type, String title, String requestURL) {
        return getRequestIntent(type, null, null, title, requestURL);
    }
}
