/*
 * Shows the entity's request types as a two-column grid of image-and-title tiles and opens the one
 * the user taps. onViewCreated turns the entity's requests into ViewModels, skipping any without a
 * request type, and binds them through RequestsAdapter. A tap goes to the host activity when it
 * implements RequestListener; otherwise RequestFormActivity is started for that request. The
 * fragment is registered on the default EventBus from onCreateView to onDestroyView. A
 * SetScrollListenerEvent smooth-scrolls the grid back to the top.
 */
package pt.beware.wdaa.entity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView2;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class RequestsEntityFragment extends BaseFragment {

    private EventBus mBus;
    private ObservableGridView2 grid;
    /**
     * Non-null only when the attached activity implements RequestListener; the click handler
     * checks it to choose between the listener and the default form.
     */
    private RequestListener requestListener;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        mBus = EventBus.getDefault();
        mBus.register(this);

        Log.i(TAG, "Loading Request Grid");

        return inflater.inflate(R.layout.fragment_requestsentity, container, false);

    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RequestListener) requestListener = (RequestListener) activity;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        grid = (ObservableGridView2) view.findViewById(R.id.scrollview);
        addHeaderToGridIfNeeded(grid, (ViewGroup) view.findViewById(R.id.fragment_root));

        List<Entity.EntityRequest> requestTypesEntities = Entity.getEntity().getEntityRequests();

        // emptyIfNull turns a missing request list into an empty one, so the grid just shows no
        // tiles.
        final ArrayList<ViewModel<Entity.EntityRequest>> viewModels = ViewModel.fromRequestTypesEntity(ListUtils.emptyIfNull(requestTypesEntities));
        final RequestsAdapter adapter = new RequestsAdapter<>(getActivity(), viewModels);

        int p = ImageUtils.dp2px(10);

        grid.setNumColumns(2);
        grid.setHorizontalSpacing(p);
        grid.setVerticalSpacing(p);
        // The top padding is 0 when parentHasHeader() reports a header, and 10dp like the other
        // sides otherwise. With setClipToPadding(false), tiles stay drawn while they scroll
        // through the padding.
        grid.setPadding(p, parentHasHeader() ? 0 : p, p, p);
        grid.setClipToPadding(false);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //region ONCLICK #################################################################################################################################
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // header rows occupy a full row of cells each
                int headers = grid.getHeaderViewCount() * grid.getNumColumns();

                // position also counts header cells. Example: one header across 2 columns makes
                // headers 2, so a tap at position 5 reads viewModels index 3. Indexes follow
                // viewModels, not the raw entity list, because requests without a type were
                // dropped.
                final Entity.EntityRequest model = viewModels.get(position - headers).originalItem;

                Log.v("TYPE ID - " + model.toString());

                // A host that implements RequestListener handles the request itself, so no form
                // activity is started.
                if (requestListener != null) {
                    requestListener.request(model);
                } else {
                    final Intent intent = RequestFormActivity.getIntent(getActivity(), model);
                    startActivity(intent);
                }
            }
            //endregion ONCLICK ##############################################################################################################################
        });
    }

    @Override
    public void onDestroyView() {
        mBus.unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(EntityActivity.SetScrollListenerEvent event) {
        this.grid.smoothScrollToPosition(0);
    }

    //region OBJECTS ##################################################################################################################################

    class RequestsAdapter<T> extends CFArrayAdapter<ViewModel<T>> {
        RequestsAdapter(Context context, List<ViewModel<T>> objects) {
            super(context, objects);
        }

        /**
         * Holder pattern: each tile is inflated and looked up once, and the RequestHolder kept in
         * the tag lets recycled tiles skip findViewById.
         */
        @Nullable @Override public View getView(final int position, final View convertView, final ViewGroup parent) {
            ViewGroup v;
            RequestHolder holder;

            if (convertView == null) {
                v = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.request_item, parent, false);
                holder = new RequestHolder();
                holder.imageView = (ImageView) v.findViewById(R.id.image);
                holder.title = (TextView) v.findViewById(R.id.title);

                holder.title.setVisibility(View.VISIBLE);
                TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, holder.title);

                int height = ImageUtils.dp2px(120);
                // Inflating with the parent but without attaching gives the tile layout params,
                // which are then forced to a fixed 120dp height so the rows stay even.
                v.getLayoutParams().height = height;

                v.setTag(holder);
            } else {
                v = (ViewGroup) convertView;
                holder = (RequestHolder) v.getTag();
            }

            applyModel(holder, getItem(position));

            return v;
        }

        private void applyModel(final RequestHolder holder, final ViewModel<T> item) {

            // Visibility is set on every bind because recycled tiles keep the previous item's
            // state. INVISIBLE rather than GONE keeps the image's space, so tiles without an image
            // still line up.
            if (StringUtils.isNotBlank(item.image)) {
                holder.imageView.setVisibility(View.VISIBLE);
                UIL.displayImage(item.image, holder.imageView);
            } else {
                holder.imageView.setVisibility(View.INVISIBLE);
            }

            holder.title.setText(item.title);
        }

        class RequestHolder {
            ImageView imageView;
            TextView title;
        }

    }

    /**
     * Holds the tile's display title and image together with the source item, which the click
     * handler hands on.
     */
    static class ViewModel<T> {
        String title;
        String image;
        T originalItem;

        public ViewModel(String title, String image, T originalItem) {
            this.title = title;
            this.image = image;
            this.originalItem = originalItem;
        }

        /**
         * Keeps the input order and skips, with a debug log, every request whose type is null, so
         * the result can be shorter than the input; an empty input gives an empty list.
         */
        static ArrayList<ViewModel<Entity.EntityRequest>> fromRequestTypesEntity(List<Entity.EntityRequest> requestTypesEntities) {
            ArrayList<ViewModel<Entity.EntityRequest>> tmp = new ArrayList<>();
            for (Entity.EntityRequest rte : requestTypesEntities) {
                Configuration.RequestType requestType = rte.getRequestType();
                if (requestType != null) {
                    tmp.add(new ViewModel<>(
                            requestType.getName(),
                            requestType.getImage(),
                            rte
                    ));
                } else {
                    Log.d("No Form for Request " + rte);
                }
            }
            return tmp;
        }
    }
    //endregion OBJECTS ###############################################################################################################################


    public interface RequestListener {
        /**
         * Called with the tapped request in place of the default RequestFormActivity launch.
         */
        void request(Entity.EntityRequest request);
    }
}
