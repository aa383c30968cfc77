/*
 * Builds the settings list and the version label. The list gets a 1dp light-grey divider and no
 * padding, and its rows are the adapter's default options. The version label uses the medium
 * typeface and shows the adapter's version name.
 */
package pt.beware.wdaa.b2b.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;

public class B2BSettingsFragment extends Fragment {
    private static final String TAG = "B2BSettingsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = (ListView) view.findViewById(R.id.list);

        listView.setDivider(new ColorDrawable(Color.parseColor("#e6e6e6")));
        // Converts 1dp into pixels, so the divider keeps the same physical thickness on every
        // screen density.
        listView.setDividerHeight(ImageUtils.dp2px(1));
        listView.setPadding(0, 0, 0, 0);

        listView.setAdapter(new SettingsAdapter(getActivity(), SettingsAdapter.getDefaultOptions()));

        TextView version = (TextView) view.findViewById(R.id.versionNumber);
        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, version);
        version.setText(SettingsAdapter.getVersionName(getActivity()));
    }
}
