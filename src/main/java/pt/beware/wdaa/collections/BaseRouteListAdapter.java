/*
 * Shared base for route list adapters. It holds the inflater and click handler that subclasses use
 * in getView and can replace the whole route list in one call.
 */
package pt.beware.wdaa.collections;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

import pt.beware.RouteCore.Route;

public abstract class BaseRouteListAdapter extends ArrayAdapter<Route> {
    protected final LayoutInflater layoutInflater;
    protected RouteListHandler handler;

    public BaseRouteListAdapter(Activity activity, List<Route> objects, RouteListHandler handler) {
        // Passes resource id 0 because subclasses inflate their own layout in getView.
        super(activity, 0, objects);
        this.layoutInflater = LayoutInflater.from(activity);
        this.handler = handler;
    }

    protected void setupClickListener(View view, final Route item) {
        // With a null handler no listener is attached, so rows do nothing when tapped.
        if (handler != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view is marked selected before the handler runs.
                    view.setSelected(true);
                    handler.onRouteClicked(item);
                }
            });
        }
    }

    /**
     * routes must not be this adapter's own backing list, because clear() would empty it before
     * addAll.
     */
    public void setRoutesAndUpdate(List<Route> routes) {
        clear();
        addAll(routes);
        notifyDataSetChanged();
    }

    public interface RouteListHandler {
        void onRouteClicked(Route route);
    }
}
