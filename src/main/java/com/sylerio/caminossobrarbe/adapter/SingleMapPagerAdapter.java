/*
 * Pager with a single map page that several activities reuse. getItem chooses the map fragment
 * type from the activity class of the Context, and instantiateItem registers the resulting
 * fragment through setMapFragment so that getFragment can return it. No icon array is set, so
 * getTabIcon always returns -1 for this adapter.
 */
package com.sylerio.caminossobrarbe.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.CreateEventActivity;
import com.sylerio.caminossobrarbe.activity.ExpandedMapRouteCardActivity;
import com.sylerio.caminossobrarbe.activity.ExpandedMapTrackCardActivity;
import com.sylerio.caminossobrarbe.activity.PublishEventActivity;
import com.sylerio.caminossobrarbe.activity.RouteCardActivity;
import com.sylerio.caminossobrarbe.activity.StartRouteActivity;
import com.sylerio.caminossobrarbe.activity.TrackCardActivity;
import com.sylerio.caminossobrarbe.activity.ViewEventsActivity;
import com.sylerio.caminossobrarbe.fragment.CreateEventMapFragment;
import com.sylerio.caminossobrarbe.fragment.EventMapFragment;
import com.sylerio.caminossobrarbe.fragment.ExpandedRouteCardMapFragment;
import com.sylerio.caminossobrarbe.fragment.ExpandedTrackMapFragment;
import com.sylerio.caminossobrarbe.fragment.PublishEventMapFragment;
import com.sylerio.caminossobrarbe.fragment.RouteCardFragment;
import com.sylerio.caminossobrarbe.fragment.StartRouteFragment;
import com.sylerio.caminossobrarbe.fragment.TrackCardFragment;

public class SingleMapPagerAdapter extends BasePagerAdapter {

    private static int tabCount = 1;

    /**
     * Only position 0 exists; any other position makes TABS.values()[position] throw
     * ArrayIndexOutOfBoundsException.
     */
    public enum TABS { MAP };

    public SingleMapPagerAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Returns an empty title once clearFragments has set the context to null.
        if (this.context != null)
            switch (TABS.values()[position]) {
                case MAP:
                    return this.context.getString(R.string.title_fragment_map);
            }
        return "";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Registering after super covers both new fragments and fragments the FragmentManager
        // restored.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (TABS.values()[position]) {
            case MAP:
                setMapFragment(fragment);
                break;
        }
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // The activity checks run in order and the first match wins. For example, a
        // ViewEventsActivity gets an EventMapFragment, which setMapFragment stores in the slot
        // that activity reads by EventMapFragment.class. Any context not listed, such as
        // SearchRouteResultsActivity, gets null.
        switch (TABS.values()[position]) {
            case MAP:
                if (context instanceof ViewEventsActivity)
                    return new EventMapFragment();
                else if (context instanceof RouteCardActivity)
                    return new RouteCardFragment();
                else if (context instanceof ExpandedMapRouteCardActivity)
                    return new ExpandedRouteCardMapFragment();
                else if (context instanceof CreateEventActivity)
                    return new CreateEventMapFragment();
                else if (context instanceof PublishEventActivity)
                    return new PublishEventMapFragment();
                else if (context instanceof StartRouteActivity)
                    return new StartRouteFragment();
                else
                if (context instanceof ExpandedMapTrackCardActivity)
                    return new ExpandedTrackMapFragment();
                else
                    if (context instanceof TrackCardActivity)
                        return new TrackCardFragment();
        }
        return null;
    }
}
