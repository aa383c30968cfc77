/*
 * Pager adapter whose pages are a fixed list of tab types chosen once in the constructor from the
 * current entity and contacts. getItem, getPageTitle, getPageIcon and analytics all switch on
 * tabs.get(position), so a position always means the same tab type across them. The pages are new
 * fragments, and the titles are localized labels. isContactOnScreens separately checks whether any
 * configured screen has a contacts view.
 */
package pt.beware.wdaa.entity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

import pt.beware.common.Localization;
import pt.beware.wdaa.R;
import pt.beware.wdaa.b2b.view.B2BNearbyListFragment;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.screens.AppScreen;
import pt.beware.wdaa.screens.AppView;
import pt.beware.wdaa.screens.ViewType;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.util.FragmentStatePagerWithIconAdapter;

/**
 * The pager adapter, which provides the pages to the view pager widget.
 */
public class EntityPagerAdapter extends FragmentStatePagerWithIconAdapter {
    /**
     * The entity read once at construction; it drives which tabs exist and the facilities and
     * nearby labels.
     */
    private final Entity entity = Entity.getEntity();

    /**
     * Order is set only in the constructor, and every position-based method indexes this list.
     */
    ArrayList<ViewType> tabs = new ArrayList<>();

    /**
     * Info is always first, so getCount is at least 1. Example: no contacts, facilities allowed,
     * nearby shown in home gives [ENTITY_INFO, FACILITIES].
     */
    public EntityPagerAdapter(FragmentManager fm) {
        super(fm);

        // ENTITY INFO
        tabs.add(ViewType.ENTITY_INFO);

        // CONTACTS
        if (!ContactsFragment.getContacts().isEmpty()) tabs.add(ViewType.CONTACTS);

        // FACILITIES
        if (entity.canShowFacilities()) tabs.add(ViewType.FACILITIES);

        // NEARBY
        if (!entity.isNearbyInHome() && entity.canShowNearBy()) tabs.add(ViewType.NEARBY);

    }

    /**
     * Whether any configured screen contains a {@link ViewType#CONTACTS} view.
     */
    public boolean isContactOnScreens() {
        // Returns true on the first CONTACTS view in any configured screen, and false when there
        // are no screens or no match.
        for (AppScreen screen : Configuration.getConfiguration().getScreens()) {
            for (AppView view : screen.getViews()) {
                if (view.getType() == ViewType.CONTACTS) return true;
            }
        }
        return false;
    }

    @Override
    public Fragment getItem(int i) {
        BaseFragment fragment = null;
        // Each call builds a new fragment for the tab type at i; NEARBY gets an empty Bundle.
        switch (tabs.get(i)) {
            case CONTACTS:
                fragment = new ContactsFragment();
                break;
            case FACILITIES:
                fragment = new FacilitiesFragment();
                break;
            case ENTITY_INFO:
                fragment = new InfoFragment();
                break;
            case REQUESTS:
                fragment = new RequestsEntityFragment();
                break;
            case NEARBY:
                fragment = B2BNearbyListFragment.newInstance(new Bundle());
                break;
        }
        return fragment;
    }

    /**
     * Logs the statistic matching the tab at position i; EntityActivity.initTabs calls it on page
     * changes and for the initial page.
     */
    public void analytics(int i) {
        switch (tabs.get(i)) {
            case ENTITY_INFO:
                StatisticConstants.Accommodation.info(entity);
                break;
            case CONTACTS:
                StatisticConstants.Accommodation.contacts(entity);
                break;
            case FACILITIES:
                StatisticConstants.Accommodation.facilities(entity);
                break;
            case REQUESTS:
                StatisticConstants.Accommodation.requests(entity);
                break;
            case NEARBY:
                StatisticConstants.Accommodation.listNearBy(entity);
                break;
        }
    }

    public ViewType getTab(int i) {
        return tabs.get(i);
    }

    /**
     * Facilities and nearby titles come from the entity, given a default localization key; the
     * others are plain localized labels.
     */
    @Override
    public CharSequence getPageTitle(int i) {
        String s = null;
        switch (tabs.get(i)) {
            case CONTACTS:
                s = Localization.tf("Label_wdaa_contacts");
                break;
            case FACILITIES:
                s = entity.getFacilitiesLabel("Label_wdaa_instalations");
                break;
            case ENTITY_INFO:
                s = Localization.tf("Label_wdaa_info");
                break;
            case REQUESTS:
                s = Localization.tf("Label_wdaa_requests_tab");
                break;
            case NEARBY:
                s = entity.getNearByLabel("Label_wdaa_nearby");
                break;
        }
        return s;
    }


    @Override
    public int getCount() {
        return tabs.size();
    }

    /**
     * Returns 0 for any tab type without a listed drawable.
     */
    @Override
    public int getPageIcon(int position) {
        int icon;
        switch (tabs.get(position)) {
            case ENTITY_INFO:
                icon = R.drawable.rooms;
                break;
            case CONTACTS:
                icon = R.drawable.hotel_ic_contacts;
                break;
            case FACILITIES:
                icon = R.drawable.facilities;
                break;
            case NEARBY:
                icon = R.drawable.hotel_ic_nearby;
                break;
            case REQUESTS:
                icon = R.drawable.icon_booking;
                break;
            default:
                icon = 0;
        }
        return icon;
    }

}
