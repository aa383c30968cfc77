/*
 * Holds one content item of a screen: its ids, request settings, display order, text, images and
 * icon. It reaches the app by JSON deserialization followed by afterDeserialization, by Android
 * Parcel round trips through writeToParcel and CREATOR, or by Java serialization. Lombok generates
 * getters, equals/hashCode and toString over all fields. Through the RouteCore interfaces it
 * reports id as the request content id and title as the name, and leaves the requestable decision
 * to Utils.
 */
package pt.beware.wdaa.screens;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.renleren.common.utils.JSONDeserializable;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.Utils;

@Getter
@EqualsAndHashCode
@ToString
public class ViewContent implements RouteCore.Requestable, Parcelable, RouteCore.Content, Serializable, JSONDeserializable {

    private int id;
    private int viewId;
    private boolean isMainContent;
    @Nullable private String url;
    private int requestTypeId;
    @Nullable private String requestURL;
    private int displayOrder;
    private String timeChange;

    private String title;
    private String description;
    private ArrayList<String> images;
    private String icon;

    @Override
    public Integer getRequestContentId() {
        return id;
    }

    @Override
    public boolean isRequestable() {
        return Utils.isRequestable(this);
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public void afterDeserialization() {
        // Whitespace-only strings become null and others are trimmed, so later code can test these
        // three links with a plain null check; for example "  " becomes null and " a.png " becomes
        // "a.png".
        requestURL = StringUtils.stripToNull(requestURL);
        url = StringUtils.stripToNull(url);
        icon = StringUtils.stripToNull(icon);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field in
     * one method without the other shifts every later read. The boolean travels as one byte, and
     * any nonzero byte is read as true.
     */
    protected ViewContent(Parcel in) {
        id = in.readInt();
        viewId = in.readInt();
        isMainContent = in.readByte() != 0;
        url = in.readString();
        requestTypeId = in.readInt();
        requestURL = in.readString();
        displayOrder = in.readInt();
        timeChange = in.readString();
        title = in.readString();
        description = in.readString();
        images = in.createStringArrayList();
        icon = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(viewId);
        dest.writeByte((byte) (isMainContent ? 1 : 0));
        dest.writeString(url);
        dest.writeInt(requestTypeId);
        dest.writeString(requestURL);
        dest.writeInt(displayOrder);
        dest.writeString(timeChange);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeStringList(images);
        dest.writeString(icon);
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray only allocates an empty array
     * of the requested size.
     */
    public static final Creator<ViewContent> CREATOR = new Creator<ViewContent>() {
        @Override
        public ViewContent createFromParcel(Parcel in) {
            return new ViewContent(in);
        }

        @Override
        public ViewContent[] newArray(int size) {
            return new ViewContent[size];
        }
    };
}
