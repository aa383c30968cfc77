/*
 * Supplies the rows of a settings screen and renders each one as a labelled button, a labelled
 * spinner or a centred line of text, with the view type taken from the row's layout type so that
 * recycled views match. getDefaultOptions builds the row list from the entity's languages, build
 * flags and registry flags. Each row's label, button text and click action come from switches over
 * the row kind. Buttons clear caches and start syncs, open dialogs or open other screens, while
 * the language and unit spinners write the chosen value straight to global settings. The context
 * must be a FragmentActivity for the dialog rows.
 */
package pt.beware.wdaa.b2b.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.CFArrayAdapter2;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UnitUtils;
import com.renleren.common.utils.ViewUtils;
import com.guestu.guest.GuestHelper;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BuildConfig;
import pt.beware.wdaa.Pin;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Events.LanguageUpdatedEvent;
import pt.beware.wdaa.contentLevel.ContentLevelDialogFragment;
import pt.beware.wdaa.onBoarding.OnBoardingActivity;
import pt.beware.wdaa.services.AppDatabaseHelper;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.tripProfile.TripProfileDialogFragment;
import pt.beware.wdaa.util.LanguageUtils;
import pt.beware.wdaa.util.Utils;

public class SettingsAdapter extends CFArrayAdapter2<SettingsAdapter.AvailableSettings, LinearLayout> {
    private static final String TAG = CodeUtils.getTag(SettingsAdapter.class);

    /**
     * Starts from a fixed order and only removes or appends rows; VERSION is never included.
     * Example: a guest app build in B2B mode drops MEMBER, TUTORIAL, PROFILE, CONTENT_LEVEL, PIN
     * and RATE and appends two rows, ending as LANGUAGE (when there are two or more languages),
     * UNITS, CONTENTS, SIGN_OUT, ADMIN.
     */
    static ArrayList<AvailableSettings> getDefaultOptions() {
        AvailableSettings[] list = new AvailableSettings[]{
                AvailableSettings.MEMBER,
                AvailableSettings.LANGUAGE,
                AvailableSettings.UNITS,
                AvailableSettings.CONTENTS,
                AvailableSettings.TUTORIAL,
                AvailableSettings.PROFILE,
                AvailableSettings.CONTENT_LEVEL,
                AvailableSettings.RATE,
                AvailableSettings.PIN
        };
        ArrayList<AvailableSettings> base = CFListUtils.list(list);

        // The language row appears only when the entity offers two or more languages.
        if (Entity.getEntity().getLanguages().length <= 1) base.remove(AvailableSettings.LANGUAGE);

        if (Registry.isB2B()) {
            // The member row stays only when the configuration allows changing member and a member
            // has already been chosen.
            if (!Configuration.getConfiguration().canChangeMember() || !Registry.hasChoseMember()) {
                base.remove(AvailableSettings.MEMBER);
            }
            base.remove(AvailableSettings.TUTORIAL);
            base.remove(AvailableSettings.PROFILE);
            base.remove(AvailableSettings.CONTENT_LEVEL);

            if (BuildConfig.IS_GUEST_APP) {
                base.remove(AvailableSettings.PIN);
                base.remove(AvailableSettings.MEMBER);
                base.remove(AvailableSettings.RATE);
                base.add(AvailableSettings.SIGN_OUT);
                base.add(AvailableSettings.ADMIN);
            } else if (BuildConfig.allowCustomerSet) {
                CFListUtils.moveToTop(base, AvailableSettings.PIN);
            } else {
                base.remove(AvailableSettings.PIN);
            }
        } else {
            // Outside B2B the member row is never shown, and the PIN row depends only on
            // allowCustomerSet.
            base.remove(AvailableSettings.MEMBER);
            if (!BuildConfig.allowCustomerSet) base.remove(AvailableSettings.PIN);
        }

        return base;
    }

    SettingsAdapter(final Context context, final List<AvailableSettings> integers) {
        super(context, integers);
    }

    @Override
    public int getViewTypeCount() {
        // One view type per LayoutType, so the list only hands back a convertView that was built
        // for the same kind of row; the casts in getView rely on that.
        return LayoutType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLayoutType().ordinal();
    }

    @Override
    public View getView(final int _position, View convertView, final ViewGroup parent) {
        final AvailableSettings item = getItem(_position);
        switch (item.getLayoutType()) {
            // Spinner and button rows share the inflated settings_row layout.
            case SPINNER:
                // no break
            case BUTTON:
                convertView = setupRow(item, (ViewGroup) convertView, parent);
                break;
            case TEXT:
                final TextView text;
                // A recycled TEXT view is reused as it is; only its text changes.
                if (convertView != null) {
                    text = (TextView) convertView;
                } else {
                    text = new TextView(getContext());
                    text.setGravity(Gravity.CENTER);
                    ViewUtils.setPadding(ImageUtils.dp2px(5), text);
                    TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, text);
                }
                // VERSION is the only TEXT row, so this is the version string, which may be null.
                text.setText(getButtonText(item));
                convertView = text;
                break;
        }

        return convertView;
    }

    @NonNull
    private View setupRow(final AvailableSettings item, @Nullable ViewGroup convertView, final ViewGroup parent) {
        boolean setInitialConfig = false;
        if (convertView == null) {
            convertView = (ViewGroup) mInflater.inflate(R.layout.settings_row, parent, false);
            setInitialConfig = true;
        }

        final TextView label = (TextView) convertView.getChildAt(0);
        final Button button = (Button) convertView.getChildAt(1);
        final Spinner spinner = (Spinner) convertView.getChildAt(2);

        if (setInitialConfig) {
            TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, label);
            label.setAllCaps(true);
            label.setTextColor(Color.GRAY);
        }
        label.setText(item.getLabel());

        // Only LANGUAGE and UNITS have spinner setup; any other spinner-type item throws, so a new
        // spinner item needs a case here.
        if (item.getLayoutType() == LayoutType.SPINNER) {
            spinner.setVisibility(View.VISIBLE);
            switch (item) {
                case LANGUAGE:
                    initLanguageSpinner(spinner);
                    break;
                case UNITS:
                    initUnitSpinner(spinner);
                    break;
                default:
                    throw new UnsupportedOperationException(item.name() + " Does not have a spinner!");
            }
        } else {
            // Button colours don't depend on the item, so they are applied once per inflated row.
            if (setInitialConfig) BaseApp.theme().setColorsOnButtonOverWhite(button);
            button.setVisibility(View.VISIBLE);
            button.setText(getButtonText(item));
            // Set again on every bind so that a recycled row never keeps the previous item's
            // action.
            button.setOnClickListener(getClickListener(item));
        }
        return convertView;
    }

    @Nullable
    private View.OnClickListener getClickListener(AvailableSettings item) {
        View.OnClickListener listener;
        switch (item) {
            case MEMBER:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ImageCache.getInstance().clear();
                        BaseApp.interactorsFactory.getChangeLocationInteractor().changeLocation(getContext(), false);
                    }
                };
                break;
            case CONTENTS:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A failed table clear is only logged; the caches are still cleared and
                        // the download screen is still started.
                        try {
                            AppDatabaseHelper.getHelper().clearSomeTablesToChangeEntity();
                        } catch (SQLException e) {
                            Log.w(TAG, e);
                        }
                        ImageCache.getInstance().clear();
                        Configuration.clear();
                        Entity.clear();
                        Entity.setFetchCache(null);

                        getContext().startActivity(Router.getSyncDownloadAllIntent(getContext()));
                    }
                };
                break;
            case TUTORIAL:
                // Requires the adapter's context to be an Activity.
                listener = new OpenNewActivity((Activity) getContext(), OnBoardingActivity.class, true);
                break;
            case PROFILE:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        displayProfilePicker(getContext(), getFragmentManager(), (Button) view);
                    }
                };
                break;
            case CONTENT_LEVEL:
                listener = new View.OnClickListener() {
                    @Override
                    @SuppressLint("CommitTransaction")
                    public void onClick(final View v) {
                        ContentLevelDialogFragment dialogFragment = new ContentLevelDialogFragment();
                        dialogFragment.show(getFragmentManager(), "dialog");
                    }
                };
                break;
            case RATE:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        GooglePlay.openGooglePlayForCurrentApp(getContext());
                    }
                };
                break;
            case PIN:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Pin.showPinDialog(getContext());
                    }
                };
                break;
            case ADMIN:
                // The listener comes ready-made from GuestHelper instead of being built here.
                listener = GuestHelper.get().getOpenGuestAdminActivity();
                break;
            case SIGN_OUT:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        GuestHelper.get().resetDevice(getContext());
                    }
                };
                break;
            default:
                Log.w(TAG, item.name() + " does not have a click listener");
                listener = null;
        }
        return listener;
    }

    private static void displayProfilePicker(final Context context, FragmentManager fragmentManager, final Button view) {
        // On save, the selected-category keys are removed from the registry, the new profile id is
        // stored, the row's button is relabelled with the profile name and a full sync is started,
        // in that order. Because the button is passed in, its label updates without rebuilding the
        // list.
        final TripProfileDialogFragment newFragment = new TripProfileDialogFragment();
        newFragment.setSaveListener(new TripProfileDialogFragment.OnSaveListener() {
            @Override
            public void onSaveClickListener(final Configuration.TripProfile tripProfile) {
                Log.d(TAG, "Changed trip profile, sync routes");
                Registry.clean("selected_category", "selected_category_events");
                Registry.get().setTripProfile(tripProfile.getId());
                view.setText(tripProfile.getName());
                context.startActivity(Router.getFullSyncIntent(context));
            }
        });
        newFragment.show(fragmentManager, "tripProfileDialog");
    }

    private FragmentManager getFragmentManager() {
        // Casts the context, so dialog rows need a FragmentActivity.
        return ((FragmentActivity) getContext()).getSupportFragmentManager();
    }

    private void initUnitSpinner(final Spinner unitSpinner) {
        // The adapter lists values() in declaration order, so an ordinal doubles as a spinner
        // position and position i maps back to units[i].
        final UnitUtils.System[] units = UnitUtils.System.values();

        CFArrayAdapter<UnitUtils.System> arrayAdapter = new CFArrayAdapter<UnitUtils.System>(getContext(), R.layout.unit_spinner_item, units) {
            @Override
            protected CharSequence getItemText(final UnitUtils.System unit) {
                return Utils.getTranslatedUnit(unit);
            }

        };
        arrayAdapter.setDropDownViewResource(R.layout.unit_spinner_item);
        unitSpinner.setAdapter(arrayAdapter);

        // The selection is set before the listener is attached.
        unitSpinner.setSelection(UnitUtils.getSystem().ordinal());
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                UnitUtils.System unit = units[i];
                Log.d("SETTINGS", "Set system name: " + Utils.getTranslatedUnit(unit));
                UnitUtils.setSystem(unit);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Shows a shrunk, upper-cased version of the sorted language codes and keeps a sorted copy of
     * the full codes for lookups and saving. Both arrays share positions, so a spinner position
     * indexes originalLanguages directly.
     */
    public static void initLanguageSpinner(final Spinner spinner) {
        final Context context = spinner.getContext();
        final String[] languages = Entity.getEntity().getLanguages();
        // Sorting is required by the binary searches below.
        Arrays.sort(languages);
        final String[] originalLanguages = Arrays.copyOf(languages, languages.length);
        LanguageUtils.shrink(languages);
        for (int i = 0; i < languages.length; i++) {
            languages[i] = languages[i].toUpperCase();
        }

        String currentLang = Localization.getLanguageCode();
        assert currentLang != null;

        // Tries an exact match first, then the first two characters; for example, a current code
        // pt_BR that isn't in the list falls back to pt. That fallback needs currentLang to have
        // at least two characters.
        int indexOfCurrentLang = Arrays.binarySearch(originalLanguages, currentLang);
        if (indexOfCurrentLang < 0) {
            indexOfCurrentLang = Arrays.binarySearch(originalLanguages, currentLang.substring(0, 2));
        }

        final CFArrayAdapter<String> adapter = new CFArrayAdapter<String>(context, R.layout.unit_spinner_item, languages) {
            @Override
            protected CharSequence getItemText(final String item) {
                String name = LocalizationUtils.languageOwnName(item);
                return name != null ? StringUtils.capitalize(name) : item;
            }

        };
        adapter.setDropDownViewResource(R.layout.unit_spinner_item);
        spinner.setAdapter(adapter);

        // Removing the old listener before the non-animated setSelection means the programmatic
        // selection doesn't reach a listener left over from a previous bind.
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(indexOfCurrentLang, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Saves the full code, not the shrunk display text.
                final String language = originalLanguages[position];

                Localization.setLanguage(language);

                // Only a B2BSettingsActivity context is reloaded directly; other code can react to
                // the posted LanguageUpdatedEvent.
                if (context instanceof B2BSettingsActivity) ((B2BSettingsActivity) context).reload();

                EventBus.getDefault().post(new LanguageUpdatedEvent(language));

                if (BuildConfig.IS_GUEST_APP) {
                    GuestHelper.get().setSystemLanguage(context, language);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });
    }

    @Nullable
    private String getButtonText(final AvailableSettings item) {
        String text = null;
        switch (item) {
            case UNITS:
            case LANGUAGE:
                throw new UnsupportedOperationException(item.name() + " doesn't have a button text");

            case MEMBER:
                text = Entity.getEntity().getName();
                break;
            case CONTENTS:
                text = Localization.tf("Label_wdaa_update_now");
                break;
            case TUTORIAL:
                text = "Start Now";
                break;
            case PROFILE: {
                Configuration.TripProfile profile = Registry.getCurrentProfile();
                // Gives an empty label when no profile is selected.
                text = profile != null ? profile.getName() : "";
                break;
            }
            case CONTENT_LEVEL:
                text = getStringOfSelectedContentLevels();
                break;
            case RATE:
                text = Localization.tf("Label_wdaa_Go");
                break;
            case PIN:
                text = Localization.tf("Label_wdaa_settings_change");
                break;
            case ADMIN:
                text = Localization.tf("Label_wdaa_Go");
                break;
            case SIGN_OUT:
                text = Localization.tf("Label_wdaa_Go");
                break;
            case VERSION:
                text = getVersionName(getContext());
                break;
        }
        return text;
    }

    @NonNull
    private String getStringOfSelectedContentLevels() {
        List<Integer> selected = Registry.getContentLevels();
        ArrayList<Configuration.ContentLevels> all = new ArrayList<>(Configuration.getConfiguration().getContentLevels());

        String text;
        if (selected.isEmpty()) {
            text = "None";
        } else if (all.size() == selected.size()) {
            text = Localization.tf("Label_wdaa_contents_all");
        } else {
            ArrayList<String> strings = new ArrayList<>();
            for (Configuration.ContentLevels contentLevels : all) {
                if (selected.contains(contentLevels.getId())) {
                    strings.add(contentLevels.getName());
                }
            }
            text = StringUtils.join(strings, ", ");
        }
        return text;
    }

    @SuppressLint("DefaultLocale")
    @Nullable
    static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            return String.format("%s version %s build %s%s",
                    Registry.isB2B() ? "GuestU" : "Clarice",
                    versionName,
                    versionCode,
                    versionCode == BuildConfig.SOURCE_VERSION ? "" : " source " + BuildConfig.SOURCE_VERSION);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    /**
     * Every row kind the adapter can show. Each needs a case in getLayoutType, and its label,
     * button text and click action come from the switches in this file.
     */
    enum AvailableSettings {
        MEMBER,
        LANGUAGE,
        UNITS,
        CONTENTS,
        TUTORIAL,
        PROFILE,
        CONTENT_LEVEL,
        RATE,
        PIN,
        ADMIN,
        SIGN_OUT,
        VERSION;

        /**
         * Constants not handled here throw NotImplementedException.
         */
        public LayoutType getLayoutType() {
            LayoutType type;
            switch (this) {
                case LANGUAGE:
                case UNITS:
                    type = LayoutType.SPINNER;
                    break;
                case MEMBER:
                case CONTENTS:
                case TUTORIAL:
                case PROFILE:
                case CONTENT_LEVEL:
                case RATE:
                case PIN:
                    type = LayoutType.BUTTON;
                    break;
                case ADMIN:
                    type = LayoutType.BUTTON;
                    break;

                case SIGN_OUT:
                    type = LayoutType.BUTTON;
                    break;
                case VERSION:
                    type = LayoutType.TEXT;
                    break;
                default:
                    throw new NotImplementedException(name());
            }
            return type;
        }

        @Nullable
        public String getLabel() {
            String label = null;
            switch (this) {
                case LANGUAGE:
                    label = Localization.tf("Label_wdaa_language");
                    break;
                case UNITS:
                    label = Localization.tf("Label_wdaa_units");
                    break;
                case MEMBER:
                    label = Localization.ttf(Configuration.getConfiguration().getMemberChangeLabel(),
                            "Label_wdaa_settings_chooseamember");
                    break;
                case CONTENTS:
                    label = Localization.tf("Label_wdaa_content_update");
                    break;
                case PIN:
                    label = Localization.tf("Label_wdaa_settings_insertnewpin");
                    break;
                case TUTORIAL:
                    label = Localization.tf("Label_wdaa_tutorial", "Tutorial");
                    break;
                case PROFILE:
                    label = Localization.tf("Label_wdaa_profile");
                    break;
                case CONTENT_LEVEL:
                    label = "Content Level";
                    break;
                case RATE:
                    label = Localization.tf("Label_wdaa_RateUsOnTheAppStore");
                    break;
                case ADMIN:
                    label = "Administration";
                    break;
                case SIGN_OUT:
                    label = "Sign out";
                    break;
            }

            return label;
        }
    }

    /**
     * The ordinals serve as adapter view types, so getViewTypeCount equals the number of
     * constants.
     */
    private enum LayoutType {BUTTON, SPINNER, TEXT}
}
