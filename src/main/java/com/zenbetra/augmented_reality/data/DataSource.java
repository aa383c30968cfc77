package com.zenbetra.augmented_reality.data;

import com.zenbetra.augmented_reality.ui.Marker;

import java.util.List;

/**
 * A source of markers for the AR view. The markers it gives are handed to ARData.addMarkers.
 */
public abstract class DataSource {

    public abstract List<Marker> getMarkers();
}
