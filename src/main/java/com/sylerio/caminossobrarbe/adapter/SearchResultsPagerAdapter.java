/*
 * Two-tab pager for route search results, with the result list at position 0 and the map at
 * position 1, following the TABS ordinals. Icons, titles and fragments are all chosen by ordinal.
 * instantiateItem registers each page's fragment in the base class, so the activity can fetch it
 * with getFragment.
 */
package com.sylerio.caminossobrarbe.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.fragment.SearchResultListFragment;
import com.sylerio.caminossobrarbe.fragment.SearchResultMapFragment;

public class SearchResultsPagerAdapter extends BasePagerAdapter {

    private static int tabCount = 2;

    /**
     * Tab positions are the ordinals, so reordering the constants moves the icons, titles and
     * fragments together.
     */
    public enum TABS { RESULTLIST, MAP };

    public SearchResultsPagerAdapter(FragmentManager fm, Context context) {
        super(fm, context);

        tabIcons = new int[tabCount];
        tabIcons[TABS.RESULTLIST.ordinal()] = R.drawable.ic_search_results_tab;
        tabIcons[TABS.MAP.ordinal()] = R.drawable.ic_map_tab;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        if (this.context != null)
            switch (TABS.values()[position]) {
                case MAP:
                    title = this.context.getString(R.string.title_fragment_search_result_map);
                    break;
                case RESULTLIST:
                    title = this.context.getString(R.string.title_fragment_search_result_list);
                    break;
            }
        return title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment the FragmentManager already holds instead of calling
        // getItem, so registering here also captures restored fragments.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (TABS.values()[position]) {
            case MAP:
                setMapFragment(fragment);
                break;
            case RESULTLIST:
                setResultListFragment(fragment);
                break;
        }
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        switch (TABS.values()[position]) {
            case MAP:
                return new SearchResultMapFragment();
            case RESULTLIST:
                return new SearchResultListFragment();
        }
        return null;
    }
}
