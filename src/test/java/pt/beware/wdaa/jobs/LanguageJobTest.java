package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pt.beware.common.Localization;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.b2b.view.B2BSettingsActivity;
import pt.beware.wdaa.b2b.view.ChooseGroupMemberActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pt.beware.wdaa.jobs.GroupMemberJobTest.list;
import static pt.beware.wdaa.jobs.GroupMemberJobTest.tap;
import static pt.beware.wdaa.jobs.GroupMemberJobTest.rows;
import static pt.beware.wdaa.jobs.PinJobTest.SYNC_MS;
import static pt.beware.wdaa.jobs.PinJobTest.enterPin;
import static pt.beware.wdaa.jobs.PinJobTest.follow;
import static pt.beware.wdaa.jobs.PinJobTest.startHome;

/**
 * Choosing another of the hotel's languages (en / pt) in the settings re-labels the settings and, by the
 * language event, the home behind them; the member chooser asks for the language first when none is chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class LanguageJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @After
    public void endProcess() {
        PinJobTest.freshProcess();
    }

    @Test
    public void settingsLanguageRelabelsSettingsAndHome() {
        Activity home = startHome();
        assertTrue(AppHost.texts(home.getWindow().getDecorView()).contains("Walks"));
        B2BSettingsActivity settings = SettingsJobTest.openSettings(home);

        Spinner languages = (Spinner) SettingsJobTest.row(settings, "LANGUAGE").getChildAt(2);
        assertEquals("[English, Português]", items(languages).toString());
        assertEquals(0, languages.getSelectedItemPosition());
        languages.setSelection(1);
        AppHost.run(500);

        assertEquals("pt", Localization.getCurrentLanguage());
        // The settings screen reloads in the new language...
        assertEquals("Idioma", SettingsJobTest.label(settings, "LANGUAGE"));
        assertEquals("Unidades", SettingsJobTest.label(settings, "UNITS"));
        assertEquals("Definições", settings.getTitle().toString());
        // ...and the home, told by the LanguageUpdatedEvent, re-labels its menu.
        List<String> homeTexts = AppHost.texts(home.getWindow().getDecorView());
        assertTrue(homeTexts.toString(), homeTexts.contains("Passeios"));
        assertTrue(homeTexts.toString(), !homeTexts.contains("Walks"));
    }

    @Test
    public void memberChooserAsksTheLanguageWhenNoneIsChosen() {
        enterPin(startHome(), "2024");
        follow(AppHost.waitForNextActivity(SYNC_MS), ChooseGroupMemberActivity.class);

        // The chooser's language step is for a group app started with no language chosen yet; in this
        // build the hotel start always stores one, so it is removed here before the chooser opens again.
        Localization.clearCurrentLanguage();
        Intent again = Router.getGroupMemberListIntent(org.robolectric.RuntimeEnvironment.getApplication());
        ChooseGroupMemberActivity chooser = AppHost.<ChooseGroupMemberActivity>open(again).get();
        AppHost.run(300);
        assertEquals("Select language", chooser.getTitle().toString());
        assertEquals("[[English], [Português]]", rows(list(chooser)).toString());

        tap(list(chooser), "Português");
        AppHost.run(500);
        assertEquals("pt", Localization.getCurrentLanguage());
        assertTrue(!"Select location".equals(chooser.getTitle().toString()));
        assertEquals("[[Lisboa, 1], [Porto, 1]]", rows(list(chooser)).toString());
    }

    @Test
    public void turnedMemberChooserKeepsItsLanguagesAndCities() {
        enterPin(startHome(), "2024");
        follow(AppHost.waitForNextActivity(SYNC_MS), ChooseGroupMemberActivity.class);
        Localization.clearCurrentLanguage();
        ActivityController<ChooseGroupMemberActivity> chooser =
                AppHost.open(Router.getGroupMemberListIntent(org.robolectric.RuntimeEnvironment.getApplication()));
        AppHost.run(300);

        // Turning the device builds the chooser again from its saved state, at each step.
        chooser.recreate();
        AppHost.run(300);
        assertEquals("[[English], [Português]]", rows(list(chooser.get())).toString());
        tap(list(chooser.get()), "Português");
        chooser.recreate();
        AppHost.run(300);
        assertEquals("[[Lisboa, 1], [Porto, 1]]", rows(list(chooser.get())).toString());
    }

    static List<String> items(Spinner spinner) {
        SpinnerAdapter adapter = spinner.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(AppHost.texts(adapter.getView(i, null, spinner)).get(0));
        }
        return out;
    }
}
