/*
 * Adapter that feeds list items to SequentialCollectionPlaceView cells, inflating each cell from
 * its layout and handing binding to the cell's setup method.
 */
package pt.beware.wdaa.places;

import android.content.Context;
import android.view.ViewGroup;

import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.R;

public class SequentialCollectionPlacesAdapter<T extends Point> extends BasePoiAdapter<T, SequentialCollectionPlaceView<T>> {
    public SequentialCollectionPlacesAdapter(Context context, List<T> objects) {
        super(context, objects);
    }

    /**
     * Left empty, so this adapter does no initial location step.
     */
    @Override protected void setInitialLocation() { }

    @Override protected SequentialCollectionPlaceView<T> instantiateView(ViewGroup parent) {
        // With attachToRoot false, the list attaches the cell itself. The layout root must be a
        // SequentialCollectionPlaceView, or the cast fails.
        return (SequentialCollectionPlaceView) getInflater().inflate(R.layout.sequential_collection_place_cell, parent, false);
    }

    @Override protected void setupView(SequentialCollectionPlaceView<T> view, T item) {
        view.setup(item);
    }
}
