/*
 * Supplies the fragments for a paged forecast view of up to five screens, building a new fragment
 * whenever the pager asks for a position and recording it in a field for that position. Position 2
 * shows either a WebViewFragment or a GalleryFragment depending on useAlternatePage, and notifying
 * the adapter lets getItemPosition replace a held page of the wrong kind.
 */
package com.evlalor.myauroraforecast.controllers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.forecast.ForecastImagesFragment;
import app.forecast.ForecastsFragment;
import app.forecast.GalleryFragment;
import app.forecast.NowFragment;
import app.forecast.TourFragment;
import app.forecast.WebViewFragment;

public class ForecastPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * pageCount is what getCount reports, so it caps how many positions the pager requests.
     */
    public ForecastPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    int pageCount;
    /**
     * Notifying makes the pager re-read getCount and re-check each held page through
     * getItemPosition.
     */
    public void setPageCount(int pageCount){
        this.pageCount = pageCount;
        notifyDataSetChanged();
    }

    public void refresh(){
        notifyDataSetChanged();
    }

    /**
     * A held page at position 2 that no longer matches useAlternatePage is dropped, so the pager
     * builds the other one in its place.
     */
    @Override
    public int getItemPosition(Object object) {
        return (useAlternatePage ? object instanceof GalleryFragment : object instanceof WebViewFragment) ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a fresh fragment; positions other than 0 to 4 return null.
        switch (position) {

            case 0:
                firstPage = new NowFragment();
                return firstPage;
            case 1:
                secondPage = new ForecastsFragment();
                return secondPage;
            case 2:

                if (useAlternatePage) {
                    alternatePage = new WebViewFragment();
                    return alternatePage;
                } else {
                    defaultPage = new GalleryFragment();
                    return defaultPage;
                }

            case 3:
                fourthPage = new ForecastImagesFragment();
                return fourthPage;

            case 4:
                fifthPage = new TourFragment();
                return fifthPage;
            default:
                return null;
        }
    }

    /**
     * These hold the most recently created fragment for each position, overwritten on every
     * getItem call for that slot.
     */
    NowFragment firstPage;
    ForecastsFragment secondPage;
    WebViewFragment alternatePage;
    GalleryFragment defaultPage;
    ForecastImagesFragment fourthPage;
    TourFragment fifthPage;
    /**
     * Read when position 2 is created, and by getItemPosition when the pager is notified.
     */
    boolean useAlternatePage;

    @Override
    public int getCount() {
        return pageCount;
    }
}
