/*
 * Base class for the app's pager adapters. It keeps the owning Context, an optional array of tab
 * icons, and one slot for each known map or list fragment type. Subclasses fill the slots through
 * setMapFragment or setResultListFragment, which pick the slot from the context's activity class.
 * Activities read the slots back with getFragment, keyed by fragment class. A slot stays null
 * until it is registered, and clearFragments empties every slot and the context.
 */
package com.sylerio.caminossobrarbe.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.sylerio.caminossobrarbe.activity.CreateEventActivity;
import com.sylerio.caminossobrarbe.activity.ExpandedMapRouteCardActivity;
import com.sylerio.caminossobrarbe.activity.ExpandedMapTrackCardActivity;
import com.sylerio.caminossobrarbe.activity.PublishEventActivity;
import com.sylerio.caminossobrarbe.activity.RouteCardActivity;
import com.sylerio.caminossobrarbe.activity.SearchRouteResultsActivity;
import com.sylerio.caminossobrarbe.activity.StartRouteActivity;
import com.sylerio.caminossobrarbe.activity.TrackCardActivity;
import com.sylerio.caminossobrarbe.activity.ViewEventsActivity;
import com.sylerio.caminossobrarbe.fragment.CreateEventMapFragment;
import com.sylerio.caminossobrarbe.fragment.EventMapFragment;
import com.sylerio.caminossobrarbe.fragment.ExpandedRouteCardMapFragment;
import com.sylerio.caminossobrarbe.fragment.ExpandedTrackMapFragment;
import com.sylerio.caminossobrarbe.fragment.PublishEventMapFragment;
import com.sylerio.caminossobrarbe.fragment.RouteCardFragment;
import com.sylerio.caminossobrarbe.fragment.SearchResultListFragment;
import com.sylerio.caminossobrarbe.fragment.SearchResultMapFragment;
import com.sylerio.caminossobrarbe.fragment.StartRouteFragment;
import com.sylerio.caminossobrarbe.fragment.TrackCardFragment;

public abstract class BasePagerAdapter extends FragmentPagerAdapter {

    /**
     * Also serves as the key that chooses the slot in setMapFragment; subclasses use it for titles
     * and for choosing fragments. It is null after clearFragments.
     */
    protected Context context;
    /**
     * Indexed by tab position and set by the subclass constructors; it stays null in adapters that
     * have no icons.
     */
    protected int[] tabIcons;
    protected EventMapFragment eventMapFragment;
    protected RouteCardFragment routeCardFragment;
    protected ExpandedRouteCardMapFragment expandedRouteCardMapFragment;
    protected CreateEventMapFragment createEventMapFragment;
    protected PublishEventMapFragment publishEventMapFragment;
    protected StartRouteFragment startRouteFragment;
    protected SearchResultMapFragment searchResultMapFragment;
    protected SearchResultListFragment searchResultListFragment;
    protected TrackCardFragment trackCardFragment;
    protected ExpandedTrackMapFragment expandedTrackMapFragment;

    public BasePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * Only the references held here are dropped; the FragmentManager's fragments are untouched.
     * Afterwards getFragment returns null, setMapFragment stores nothing because null matches no
     * instanceof check, and the subclasses' getPageTitle returns an empty string.
     */
    public void clearFragments() {
        this.context = null;
        this.tabIcons = null;
        this.eventMapFragment = null;
        this.routeCardFragment = null;
        this.expandedRouteCardMapFragment = null;
        this.createEventMapFragment = null;
        this.publishEventMapFragment = null;
        this.startRouteFragment = null;
        this.searchResultMapFragment = null;
        this.searchResultListFragment = null;
        this.trackCardFragment = null;
        this.expandedTrackMapFragment = null;
    }

    /**
     * Returns -1 when there is no icon array or i is past its end; for example, getTabIcon(2) with
     * two icons gives -1. A negative i is not guarded and throws ArrayIndexOutOfBoundsException.
     */
    public int getTabIcon(int i) {
        int icon = -1;

        if (tabIcons != null)
            if (i < tabIcons.length)
                icon = tabIcons[i];

        return icon;
    }

    /**
     * Classes are compared by identity, so a subclass of a listed fragment type does not match. An
     * unlisted class or an unregistered slot gives null, and callers cast the result to the class
     * they passed.
     */
    public Fragment getFragment(Class mapActivity){
        Fragment fragment = null;

        if (mapActivity == EventMapFragment.class)
            fragment = eventMapFragment;
        else if (mapActivity == RouteCardFragment.class)
            fragment = routeCardFragment;
        else if (mapActivity == ExpandedRouteCardMapFragment.class)
            fragment = expandedRouteCardMapFragment;
        else if (mapActivity == CreateEventMapFragment.class)
            fragment = createEventMapFragment;
        else if (mapActivity == PublishEventMapFragment.class)
            fragment = publishEventMapFragment;
        else if (mapActivity == StartRouteFragment.class)
            fragment = startRouteFragment;
        else if (mapActivity == SearchResultMapFragment.class)
            fragment = searchResultMapFragment;
        else if (mapActivity == SearchResultListFragment.class)
            fragment = searchResultListFragment;
        else if (mapActivity == TrackCardFragment.class)
            fragment = trackCardFragment;
        else if (mapActivity == ExpandedTrackMapFragment.class)
            fragment = expandedTrackMapFragment;

        return fragment;
    }

    /**
     * The fragment is stored only when the owning context is a SearchRouteResultsActivity and is
     * ignored otherwise. The cast throws ClassCastException if the fragment is not a
     * SearchResultListFragment.
     */
    public void setResultListFragment(Fragment resultListFragment){
        if (context instanceof SearchRouteResultsActivity)
            searchResultListFragment = (SearchResultListFragment) resultListFragment;
    }

    /**
     * The slot is chosen from the activity type, not the fragment type, so the fragment must be
     * the type that activity's adapter creates, or the cast throws ClassCastException. The first
     * matching instanceof wins, and other contexts store nothing.
     */
    public void setMapFragment(Fragment mapFragment){
        if (context instanceof ViewEventsActivity)
            eventMapFragment = (EventMapFragment) mapFragment;
        else if (context instanceof RouteCardActivity)
            routeCardFragment = (RouteCardFragment) mapFragment;
        else if (context instanceof ExpandedMapRouteCardActivity)
            expandedRouteCardMapFragment = (ExpandedRouteCardMapFragment) mapFragment;
        else if (context instanceof CreateEventActivity)
            createEventMapFragment = (CreateEventMapFragment) mapFragment;
        else if (context instanceof PublishEventActivity)
            publishEventMapFragment = (PublishEventMapFragment) mapFragment;
        else if (context instanceof StartRouteActivity)
            startRouteFragment = (StartRouteFragment) mapFragment;
        else if (context instanceof SearchRouteResultsActivity)
            searchResultMapFragment = (SearchResultMapFragment) mapFragment;
        else if (context instanceof TrackCardActivity)
            trackCardFragment = (TrackCardFragment) mapFragment;
        else if (context instanceof ExpandedMapTrackCardActivity)
            expandedTrackMapFragment = (ExpandedTrackMapFragment) mapFragment;
    }
}
