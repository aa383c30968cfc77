/*
 * Same as the compact place adapter, except that it inflates the expanded cell layout. That layout
 * can include the description text that the cell fills when R.id.text is present. It also skips
 * seeding distances when it is created.
 */
package pt.beware.wdaa.places;

import android.content.Context;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.R;

public class CollectionPlacesWithTextAdapter<T extends Point> extends BasePoiAdapter<T, CollectionPlaceView<T>> {

    static final Executor EXECUTOR = Executors.newCachedThreadPool();

    public CollectionPlacesWithTextAdapter(Context context, List<T> objects) {
        super(context, objects);
    }

    @Override protected void setInitialLocation() {}

    @Override protected CollectionPlaceView<T> instantiateView(ViewGroup parent) {
        // Cells are inflated without attaching to the parent, and the list attaches them itself.
        return (CollectionPlaceView<T>) getInflater().inflate(R.layout.collection_place_cell_expanded, parent, false);
    }

    @Override protected void setupView(CollectionPlaceView<T> view, T point) {
        view.setup(point);
    }
}
