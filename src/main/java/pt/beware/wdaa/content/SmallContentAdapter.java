/*
 * Shows items as small tiles with an image and a title, laid out in rows of three. The two static
 * convert methods build the adapter's list. The first picks how many tiles fit, a multiple of
 * three up to the given row count. The second turns that many originals into SmallContent through
 * a transformer, skipping items it maps to null and ending with a "see all" tile when originals
 * are left over.
 */
package pt.beware.wdaa.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.CFArrayAdapter2;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.Transformer;

import pt.beware.common.Localization;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityThemeImpl;

public class SmallContentAdapter<T> extends CFArrayAdapter2<SmallContentAdapter.SmallContent<T>, ViewGroup> {
    public SmallContentAdapter(Context context, ArrayList<SmallContent<T>> arrayList) {
        super(context, arrayList);
    }

    @Override
    protected ViewGroup instantiateView(ViewGroup parent) {
        return (ViewGroup) getInflater().inflate(R.layout.small_request, parent, false);
    }

    @Override
    protected void setupView(ViewGroup holder, SmallContent<T> request) {
        // The small_request layout must hold the image as child 0 and the title as child 1.
        ImageView image = (ImageView) holder.getChildAt(0);

        UIL.displayImage(request.imageUrl, image);

        TextView textView = (TextView) holder.getChildAt(1);
        textView.setText(request.title);
        TypeFaceManager.setTypeFace(EntityThemeImpl.TYPEFACE_BOLD, textView);
    }

    @Nullable
    public static <T> ArrayList<SmallContent<T>> convert(
            int rows,
            List<T> originals,
            Transformer<T, SmallContent<T>> transformer
    ) {
        // Fewer than 3 originals gives null. Otherwise it tries 3*rows and steps down by 3, e.g.
        // rows 2 with 5 originals tries 6, then 3, and returns 3 tiles.
        final int count = originals.size();
        if (count < 3) return null;

        int i = 3 * rows;
        do {
            if (count >= i) {
                return convert(originals, i, transformer);
            }
            i -= 3;
        } while (i != 0);
        return null;
    }

    @NonNull
    public static <T> ArrayList<SmallContent<T>> convert(
            List<T> originals,
            int countEvents,
            Transformer<T, SmallContent<T>> transformer
    ) {
        ArrayList<SmallContent<T>> transformed = new ArrayList<>();

        // more events than needed
        boolean moreEvents = originals.size() > countEvents;
        // When originals outnumber the slots the last slot is kept for the see-all tile, e.g. 7
        // originals into 6 slots gives 5 normal tiles plus one.
        if (moreEvents) countEvents--;

        // transform until result is full
        int consumed = 0;
        // consumed counts skipped items too, so the see-all search starts after the last original
        // looked at; if many map to null the list can end up short.
        for (T e : originals) {
            consumed++;
            SmallContent<T> transform = transformer.transform(e);
            if (transform == null) continue;

            transformed.add(transform);
            if (transformed.size() == countEvents) break;
        }

        if (!moreEvents) return transformed;

        // "see all" event

        List<T> leftEvents = originals.subList(consumed, originals.size());
        // The first remaining original that transforms to non-null becomes the see-all tile,
        // retitled and with its original cleared; if none does, no tile is added.
        for (T e : leftEvents) {
            SmallContent<T> transform = transformer.transform(e);
            if (transform == null) continue;

            transform.title = Localization.tf("Label_wdaa_see_all");
            transform.original = null;
            transformed.add(transform);
            break;
        }
        return transformed;
    }

    /**
     * SmallContent should be instantiated with a public constructor
     */
    public static class SmallContent<T> {
        /**
         * A null original marks the see-all tile.
         */
        @Nullable String imageUrl;
        String title;
        @Nullable T original;

        public SmallContent(@Nullable String image, String title, @Nullable T original) {
            this.imageUrl = image;
            this.title = title;
            this.original = original;
        }
    }
}
