/*
 * Builds each page in code, with no layout to inflate. newInstance attaches the caller's bundle
 * unchanged as the arguments, and onCreateView reads the resource id back from them every time the
 * view is created.
 */
package pt.beware.wdaa.onBoarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One on-boarding page: the picture given as "image_res_id", filling the page.
 */
public class OnBoardingFragment extends Fragment {

    private static final String IMAGE_RES_ID = "image_res_id";

    /**
     * The caller builds the bundle, so it must use the key IMAGE_RES_ID for the picture to show.
     */
    public static Fragment newInstance(Bundle args) {
        OnBoardingFragment fragment = new OnBoardingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // CENTER_CROP scales the picture until it covers both dimensions, then trims the overflow,
        // so no bands show whatever the screen ratio.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 0 (no argument) leaves the page empty.
        int imageResId = getArguments() != null ? getArguments().getInt(IMAGE_RES_ID, 0) : 0;
        if (imageResId != 0) imageView.setImageResource(imageResId);
        return imageView;
    }
}
