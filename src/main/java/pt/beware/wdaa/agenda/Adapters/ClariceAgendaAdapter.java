/*
 * Binds a list of Event objects to agenda rows and reports row taps through
 * OnEventSelectedListener. Each row shows the event's first gallery image, a tinted name with an
 * icon, a date block with a matching shade, and a booking button. Child views are looked up once
 * per new row view and cached in an EventHolder stored as the view's tag, then rebound on every
 * getView call. Count and items come from the adapter's own eventsList, so setEvents changes what
 * the rows show and sorts the events by start date, with undated ones last.
 */
package pt.beware.wdaa.agenda.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.UIL;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BookingUiHelper;
import pt.beware.wdaa.R;
import pt.beware.wdaa.customViews.DateView;
import pt.beware.wdaa.places.BookIcon;
import pt.beware.wdaa.util.Utils;

public class ClariceAgendaAdapter extends ArrayAdapter<Event> {

    private static final String TAG = CodeUtils.getTag(ClariceAgendaAdapter.class);
    /**
     * Theme color read once at construction and applied to every row's name text.
     */
    private final int color = BaseApp.theme().colorOverImage();
    private List<Event> eventsList;
    private OnEventSelectedListener mListener;

    public interface OnEventSelectedListener {
        void eventSelected (Event event);
    }


    public ClariceAgendaAdapter (Context context, int resource, @NonNull List<Event> events, OnEventSelectedListener listener) {
        super(context, resource, events);

        mListener = listener;
        // Kept apart from the list handed to ArrayAdapter; getCount and getItem read only this
        // field, so later setEvents calls decide what the rows show.
        this.eventsList = events;

        DateView.updateTimezone();
    }

    @Override
    public int getCount () {
        // A null list gives zero rows, so the list view asks getView for no position.
        return eventsList == null ? 0 : eventsList.size();
    }

    @Override
    public Event getItem (int position) {
        return eventsList == null ? null : eventsList.get(position);
    }

    @Override
    @NonNull
    public View getView (int position, View convertView, @NonNull ViewGroup parent) {

        final Event event = getItem(position);
        assert event != null;

        // Only a new row is inflated and has its child views looked up; a recycled row already
        // carries its EventHolder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.agenda_row, parent, false);
            EventHolder holder = new EventHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.eventImage);
            holder.name = (TextView) convertView.findViewById(R.id.eventName);
            holder.location = (TextView) convertView.findViewById(R.id.eventLocation);
            holder.dateView = (DateView) convertView.findViewById(R.id.dateView);
            holder.bookable = (BookIcon) convertView.findViewById(R.id.bookable);
            holder.selectorView = convertView.findViewById(R.id.selectorView);
            holder.shadow = convertView.findViewById(R.id.shadow);
            convertView.setTag(holder);
        }

        EventHolder holder = (EventHolder) convertView.getTag();

        UIL.displayImage(event.getFirstGalleryUrl(), holder.imageView);
        setName(holder, holder.name, event);


        setDate(holder, event);

        // The listener is set again on every bind because it captures this position's event, and a
        // recycled row would otherwise report the event it was bound to earlier.
        holder.selectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                if (mListener != null) {
                    mListener.eventSelected(event);
                }
            }
        });

        initBookingBtn(holder, event);
        return convertView;
    }

    private void initBookingBtn (EventHolder holder, Point point) {
        new BookingUiHelper(getContext()).initBookingButton(holder.bookable, point);
    }

    /**
     * Hides the date block when the event has neither a start nor an end date, and puts a
     * different shade behind the row in each case. Both branches set visibility and background
     * because recycled rows keep what an earlier event set.
     */
    private void setDate (EventHolder holder, Event e) {
        Calendar startDate = e.getStartDate();
        Calendar endDate = e.getEndDate();
        if (startDate == null && endDate == null){
            holder.dateView.setVisibility(View.GONE);
            holder.shadow.setBackground(Utils.shadeDrawable(0,0,0,150));
        }else {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.reset();
            holder.dateView.setDates(startDate, endDate);
            holder.shadow.setBackground(Utils.shadeDrawable(0,0,140,170));
        }
    }

    private void setName (final EventHolder holder, final TextView tv, final Event e) {
        tv.setTextColor(color);
        tv.setText(e.getName());

        // The icon from icon_link is drawn 15dp square, tinted with the theme color and placed as
        // the name's left compound drawable, 8dp from the text.
        Image.url(e.icon_link).square(ImageUtils.dp2px(15)).tint(BaseApp.theme().colorOverImage())
                .placeOn(holder.name, Image.PlacementCompound.LEFT);

        tv.setCompoundDrawablePadding(ImageUtils.dp2px(8));
    }

    /**
     * Replaces the shown list and sorts it in place, so the caller's own list object is reordered;
     * the list must not be null because sorting dereferences it.
     */
    public void setEvents (List<Event> newEventsList) {
        this.eventsList = newEventsList;

        sortEvents();
    }

    /**
     * Swaps in the list and sorts it exactly as setEvents does.
     */
    public void setEventsAndUpdate (List<Event> newEventsList) {
        this.eventsList = newEventsList;

        sortEvents();
    }

    public List<Event> getEvents () {
        return eventsList;
    }

    private void sortEvents () {
        Collections.sort(eventsList, new Comparator<Event>() {
            @Override
            public int compare (Event e1, Event e2) {
                // Events without a start date go after dated ones and tie with each other, while
                // dated ones follow Calendar order. Example: start values null, t2, t1 with t1
                // before t2 sort to t1, t2, null.
                return e1.getStartDate() == null ? (e2.getStartDate() == null ? 0 : 1) : e2.getStartDate() == null ? -1 : e1.getStartDate().compareTo(e2.getStartDate());
            }
        });
    }

    /**
     * Child view references cached per row so a rebind does not search the view tree again.
     */
    public static class EventHolder {
        DateView dateView;
        ImageView imageView;
        TextView name;
        TextView location;
        View selectorView;
        BookIcon bookable;
        View shadow;
    }


}
