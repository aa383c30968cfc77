/*
 * Lists the entity's languages. Tapping a row sets the app language from that language's code and
 * then tells the listener. The listener and the list are set directly by newInstance, not through
 * arguments.
 */
package pt.beware.wdaa.b2b.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.LocalizationUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.R;
import pt.beware.wdaa.SetupHelpers;
import pt.beware.wdaa.entity.BaseFragment;

public class ChooseLanguageFragment extends BaseFragment {

    private OnLanguageClickListener mClickListener;
    private ArrayList<LocalizationUtils.Lang> languages;
    private ObservableListView listView;

    public ChooseLanguageFragment() {
    }

    /**
     * Fields are assigned directly, so an instance made through the empty constructor has no
     * listener and no languages; initList then shows an empty list and taps set only the language.
     */
    public static ChooseLanguageFragment newInstance(OnLanguageClickListener selectionListener, ArrayList<LocalizationUtils.Lang> langs) {
        ChooseLanguageFragment f = new ChooseLanguageFragment();
        f.setClickListener(selectionListener);
        f.languages = langs;
        return f;
    }

    public void setClickListener(OnLanguageClickListener clickListener) {
        this.mClickListener = clickListener;
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_destination, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ObservableListView) view.findViewById(R.id.list);

        // The BaseFragment header is added before initList sets the adapter.
        addHeaderIfNeeded(listView, (ViewGroup) listView.getParent());

        initList();
    }

    private void initList() {
        if (languages == null) languages = new ArrayList<LocalizationUtils.Lang>();
        listView.setAdapter(new CFArrayAdapter<LocalizationUtils.Lang>(getActivity(), languages) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Each row is a fixed 50dp high with 10dp of padding on both sides, styled like
                // the app's other text rows.
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ImageUtils.dp2px(50)));
                view.setPadding(ImageUtils.dp2px(10), 0, ImageUtils.dp2px(10), 0);
                SetupHelpers.setTextViewStyle(view);
                return view;
            }

            @Override protected CharSequence getItemText(LocalizationUtils.Lang item) {
                // Row text is the language's toString with its first letter capitalized.
                return StringUtils.capitalize(item.toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The language is set before the listener runs, so the next screen's title is
                // already translated into the chosen language.
                LocalizationUtils.Lang lang = (LocalizationUtils.Lang) parent.getAdapter().getItem(position);
                Localization.setCorrectLanguage(lang.getCode());

                if (mClickListener != null) mClickListener.onLanguageSelected(lang);
            }
        });
    }

    public interface OnLanguageClickListener {
        void onLanguageSelected(LocalizationUtils.Lang language);
    }

}
