/*
 * Binds AdditionalInfo items into collapsible icon, title, image and description views. A row is
 * enabled only when it has a description or multimedia to reveal.
 */
package pt.beware.wdaa.collections;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.renleren.common.utils.CFArrayAdapter2;

import java.util.List;

import pt.beware.RouteCore.AdditionalInfo;
import pt.beware.wdaa.entity.CollapsibleIconTitleImageDescription;

public class AdditionalInfoAdapter extends CFArrayAdapter2<AdditionalInfo, CollapsibleIconTitleImageDescription> {


    /**
     * Read in setupView at bind time, so changing it only affects rows bound afterwards.
     */
    @SuppressWarnings("unused")
    public boolean addCircleToAdditionalIconIcons = false;

    public AdditionalInfoAdapter(Context context, @Nullable List<AdditionalInfo> objects) {
        super(context, objects);
    }

    @Override
    protected CollapsibleIconTitleImageDescription instantiateView(ViewGroup parent) {
        return new CollapsibleIconTitleImageDescription(getContext());
    }

    @Override
    protected void setupView(CollapsibleIconTitleImageDescription view, AdditionalInfo item) {
        // Each call sets up a freshly created or recycled view, so every field is set again here.
        view.title(item.getName()).titleUsesBodyFont().description(item.getDescription()).multimedia(item.getMultimedia()).icon(item.getIcon(), addCircleToAdditionalIconIcons);
    }

    @Override
    public boolean isEnabled(int position) {
        // An item with only a name, where description and multimedia are both null, gives false,
        // so the row is disabled and not clickable.
        AdditionalInfo ai = getItem(position);
        return ai.getDescription() != null || ai.getMultimedia() != null;
    }
}
