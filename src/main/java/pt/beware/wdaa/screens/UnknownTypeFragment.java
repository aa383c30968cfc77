/*
 * Shows one message as a tab's whole content. instantiate stores the text in the fragment's
 * arguments, and onCreateView builds a full-size centred TextView from them, so the text is read
 * from the arguments each time the view is created.
 */
package pt.beware.wdaa.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.common.Colorizer;

/**
 * Placeholder tab for a view whose type the app cannot show: only a centred message.
 */
public class UnknownTypeFragment extends Fragment {

    /**
     * Bundle key under which instantiate stores the message and onCreateView reads it back.
     */
    private static final String MESSAGE = "message";

    public static Fragment instantiate(String message) {
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        UnknownTypeFragment fragment = new UnknownTypeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built in code rather than inflated, and fills its container.
        TextView textView = new TextView(getActivity());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        int padding = ImageUtils.dp2px(20);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));
        // A fragment made without arguments, not through instantiate, gets null text and so shows
        // an empty view.
        textView.setText(getArguments() != null ? getArguments().getString(MESSAGE) : null);
        return textView;
    }
}
