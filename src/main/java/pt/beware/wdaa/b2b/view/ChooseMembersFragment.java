/*
 * Lists group members, with an optional description header that can be expanded. Members come from
 * the list passed in, or else from the location passed in, or else from all entity members. A tap
 * hands the member object back to the listener. A description taller than 150dp is cut to 125dp
 * behind a fading button that animates it to full height.
 */
package pt.beware.wdaa.b2b.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.chooseEntity.EntitiesListAdapter;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.entity.EntityMember;
import pt.beware.wdaa.services.Entity;

/**
 * Use the {@link ChooseMembersFragment#newInstance} factory method to create an instance of this fragment.
 */
public class ChooseMembersFragment extends BaseFragment {

    private static final String TAG = "ChooseDestinationFragment";
    private OnClickListener mClickListener;
    private ObservableListView listView;
    private Entity.Location location;
    private List<EntityMember> members;
    private String headerText;

    /**
     * Leaves members null, so initList reads the location's members.
     */
    public static ChooseMembersFragment newInstance(@Nullable Entity.Location location, OnClickListener locationClickListener) {
        ChooseMembersFragment f = new ChooseMembersFragment();
        f.setClickListener(locationClickListener);
        f.setLocation(location);
        return f;
    }

    public static ChooseMembersFragment newInstance(List<EntityMember> members, OnClickListener locationClickListener) {
        return newInstance(null, members, locationClickListener);
    }

    public static ChooseMembersFragment newInstance(String headerText, List<EntityMember> members, OnClickListener locationClickListener) {
        ChooseMembersFragment f = new ChooseMembersFragment();
        f.setClickListener(locationClickListener);
        f.members = members;
        // Strips spaces, zero-width joiners and non-joiners, and left-to-right and right-to-left
        // marks from both ends; a description made only of these becomes null and no header is
        // shown.
        f.headerText = StringUtils.stripToNull(StringUtils.strip(headerText, " \u200c\u200d\u200e\u200f"));
        return f;
    }

    /**
     * Shortcut that uses the current entity's description and all its members.
     */
    public static ChooseMembersFragment newInstance(OnClickListener locationClickListener) {
        Entity entity = Entity.getEntity();
        return newInstance(entity.getDescription(), entity.getEntityMembers(), locationClickListener);
    }

    public void setClickListener(OnClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    public void setLocation(Entity.Location locationsList) {
        this.location = locationsList;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_rounded_observable, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ObservableListView) view.findViewById(R.id.list);

        ViewUtils.setPaddingTop(listView, 0);

        initList();
    }

    private void initList() {

        // Members passed in take priority; otherwise the location's members are used, or all
        // entity members when there is no location.
        if (members == null) {
            if (location == null) members = Entity.getEntity().getEntityMembers();
            else members = location.getMembers();
        }

        EntitiesListAdapter adapter = new EntitiesListAdapter(getActivity(), null, EntitiesListAdapter.EntityItem.convertMembers(members));

        adapter.setListener(new EntitiesListAdapter.OnEntityClick() {
            @Override public void onEntityClicked(EntitiesListAdapter.EntityItem entity) {
                if (mClickListener != null) mClickListener.onMemberClicked(entity.getOriginalMember());
            }
        });

        // The BaseFragment header is added first, so it sits above the description header.
        addHeaderIfNeeded(listView, (ViewGroup) listView.getParent());

        if (headerText != null) {
            View inflated = LayoutInflater.from(getActivity()).inflate(R.layout.expandable_description, listView, false);

            final Button expandView = (Button) inflated.findViewById(R.id.expand);
            final TextView textView = (TextView) inflated.findViewById(R.id.text);
            textView.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));
            textView.setText(headerText);
            // Header views are added before setAdapter, which is called last in this method.
            listView.addHeaderView(inflated);

            // The text is measured after layout, and its full height is saved before it is
            // shortened.
            CodeUtils.runOnGlobalLayout(textView, new CodeUtils.RunnableWithView<TextView>() {
                @Override public void run(final TextView view) {
                    final int measuredHeight = view.getMeasuredHeight();

                    int _150dp = ImageUtils.dp2px(150);
                    // Example at a density of 2: 150dp is 300px, so a 400px text is cut to 125dp
                    // (250px) and the expand button appears.
                    if (measuredHeight > _150dp) {
                        final int initial_height = ImageUtils.dp2px(125);
                        ViewUtils.setLayoutHeight(view, initial_height);

                        expandView.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));
                        expandView.setVisibility(View.VISIBLE);
                        // The gradient runs from transparent to white, so the button covers the
                        // cut-off end of the text.
                        expandView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                                Color.parseColor("#00FFFFFF"), Color.WHITE, Color.WHITE, Color.WHITE}));

                        expandView.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(final View v) {
                                Animation animation = new Animation() {
                                    @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
                                        // Height moves from 250px to 400px in the example (325px
                                        // at the halfway point). At the end it becomes
                                        // WRAP_CONTENT, so the text keeps fitting if it changes
                                        // later. The button fades as the text grows.
                                        view.getLayoutParams().height = interpolatedTime == 1
                                                ? ViewGroup.LayoutParams.WRAP_CONTENT
                                                : (int)((measuredHeight - initial_height) * interpolatedTime + initial_height);
                                        view.requestLayout();
                                        v.setAlpha(1 - interpolatedTime);
                                    }

                                    // Returns true because the animation changes the view's
                                    // height.
                                    @Override public boolean willChangeBounds() {
                                        return true;
                                    }
                                };
                                animation.setDuration(250);
                                view.startAnimation(animation);
                            }
                        });
                    } else {
                        // Text of 150dp or less is shown in full, with no button.
                        expandView.setVisibility(View.GONE);
                    }
                }
            });
        }

        listView.setAdapter(adapter);
    }

    public interface OnClickListener {
        void onMemberClicked(EntityMember member);
    }
}
