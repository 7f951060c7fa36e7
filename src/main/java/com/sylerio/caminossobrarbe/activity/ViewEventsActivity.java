/*
 * Shows the approved, unexpired events for the selected destination on a single map page, together
 * with their plots, POIs and partner POIs, and lets logged-in users with the right roles open
 * screens to publish or manage events. onCreate loads the data into fields that the map fragment
 * can read through the getters, then builds a pager whose adapter creates and registers the
 * EventMapFragment. The map helpers find that fragment through the adapter by class. Launched
 * screens share one request code: an OK result sets a flag, and onResume uses it to reload the
 * events and the map layers.
 */
package com.sylerio.caminossobrarbe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.adapter.BasePagerAdapter;
import com.sylerio.caminossobrarbe.adapter.SingleMapPagerAdapter;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.POI;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.fragment.EventMapFragment;
import com.sylerio.caminossobrarbe.widget.SlidingTabLayout;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.util.ArrayList;

public class ViewEventsActivity extends SynchroMapBaseActivity {
    /**
     * One request code is shared by the selector, publish-event and publish-hunting launches, so
     * onActivityResult cannot tell which screen returned; an OK result from any of them marks the
     * events as modified.
     */
    private static int requestCode = 99;

    /**
     * These raw lists are filled in onCreate and loadEvents and handed out by the typed getters;
     * onDestroy clears them and sets them to null, so callers must not hold them after
     * destruction.
     */
    ArrayList events, pois, partnerPois;
    ArrayList<Plot> plots;
    /**
     * Set only by an OK result in onActivityResult, and reset on every onResume whether or not a
     * reload happened.
     */
    boolean eventsModified = false;    //Indica si se han modificado los eventos: añadir, editar, borrar, aprovar
    SingleMapPagerAdapter pagerAdapter;
    ViewPager viewPager;
    SlidingTabLayout tabLayout;
    private Application application;

    private void openManageEventsSelector() {
        startManageEventsSelector(null, null);
    }

    /**
     * Each extra is added only when it is non-null, and openManageEventsSelector passes null for
     * both, so the selector starts without zone extras. Pending events on the map are reloaded
     * before the activity leaves.
     */
    private void startManageEventsSelector(Integer zoneCode, Integer zoneValue) {
        updateMap();
        Intent intent = new Intent();
        intent.setClass(this, ManageEventsSelectorActivity.class);
        if (zoneCode != null)
            intent.putExtra(ManageEventsSelectorActivity.ZONE_CODE_EXTRA, zoneCode);
        if (zoneValue != null)
            intent.putExtra(ManageEventsSelectorActivity.ZONE_VALUE_EXTRA, zoneValue);
        startActivityForResult(intent, requestCode);
    }

    private void startPublishEvent() {
        updateMap();
        Intent intent = new Intent();
        intent.setClass(this, PublishEventActivity.class);
        startActivityForResult(intent, requestCode);
    }

    private void startPublishHunting() {
        updateMap();
        Intent intent = new Intent();
        intent.setClass(this, PublishHuntingActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Carga los eventos de la base de datos incluyendo solo los activos -sin caducar-
     */
    private void loadEvents() {
        events = new ArrayList<Event>();
        // Only APPROVED events for getSelectedDestination() are fetched. The lists are rebuilt
        // rather than cleared, so a reference obtained earlier from getEvents or getPlots keeps
        // its old contents.
        events.addAll(application.dataContext.findNonExpiredEventsByStatus("APPROVED", getSelectedDestination()));
        plots = new ArrayList<Plot>();
        // If loading the plots fails, the error is printed and plots stays an empty list, so the
        // events are still shown without their plots.
        try {
            plots.addAll(application.dataContext.getEventPlots(events));
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }

    public void reloadMap() {
        // The adapter returns null until the pager has registered the map page, or after
        // clearFragments; the call is then skipped. reloadMap calls reloadEventLayers, while
        // refreshMap calls loadEventLayers.
        EventMapFragment fragment = (EventMapFragment) pagerAdapter.getFragment(getMapFragmentClass());
        if (fragment != null)
            fragment.reloadEventLayers();
    }

    public void refreshMap() {
        EventMapFragment fragment = (EventMapFragment) pagerAdapter.getFragment(getMapFragmentClass());
        if (fragment != null) {
            fragment.loadEventLayers();
        }
    }

    public void showAddEventOptions() {
        if (application.isLoggedIn()) {
            // Each role adds one to options: premium, hunter, manager or destination manager, and
            // admin.
            int options = 0;
            User user = application.dataContext.getUserByLogin(application.getUserName());
            boolean isPremium = user.isPremium();
            if (isPremium)
                options++;
            boolean isHunter = user.isHunter();
            if (isHunter)
                options++;
            boolean isDestinationManager = user.isManager() || user.isDestinationManager();
            if (isDestinationManager)
                options++;
            boolean isAdministrator = user.isAdmin();
            if (isAdministrator)
                options++;

            // Example: a user who is only premium gets options 1 and goes straight to
            // PublishEventActivity. A user who is premium and hunter gets 2 and sees the selector.
            // A user who is only a manager gets 1, but neither direct branch matches, so the check
            // below opens the selector. A user with no role gets nothing.
            if (options == 1) {
                if (isPremium)
                    startPublishEvent();
                else if (isHunter)
                    startPublishHunting();
            }
            if (options > 1 || isDestinationManager || isAdministrator) {
                openManageEventsSelector();
            }
        }
    }

    public void showLoadError() {
        AppUtils.showToast(this, getString(R.string.error_msg_load_info_try_again));
        // Reached from onCreate's OutOfMemoryError handler. It requests garbage collection and
        // then closes the activity.
        System.gc();
        finish();
    }

    public void updateMap() {
        EventMapFragment fragment = (EventMapFragment) pagerAdapter.getFragment(getMapFragmentClass());
        if (fragment != null)
            fragment.reloadPendingEvents();
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    @Override
    public Class<?> getMapFragmentClass() {
        return EventMapFragment.class;
    }

    public ArrayList<POI> getPOIs() {
        return pois;
    }

    @Override
    public BasePagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public ArrayList<POI> getPartnerPOIs() {
        return partnerPois;
    }

    public ArrayList<Plot> getPlots() {
        return plots;
    }

    @Override
    protected void onActivityResult(int inRequestCode, int resultCode, Intent data) {
        super.onActivityResult(inRequestCode, resultCode, data);

        if (inRequestCode == requestCode)
            if (resultCode == Activity.RESULT_OK) {
                // Si se ha editado, borrado, cambiado el estado o añadido algún evento, es preciso recargar la lista de eventos
                eventsModified = true;
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup runs inside this try, so running out of memory shows an error toast and
        // finishes the activity instead of crashing it.
        try {
            super.onCreate(savedInstanceState);
            application = (Application) this.getApplication();

            // The data is loaded before the layout and the pager exist, so the lists are in place
            // when the map fragment is created.
            loadEvents();

            // Each list is created before its load, so a failing load leaves it empty rather than
            // null.
            pois = new ArrayList<POI>();
            try {
                pois.addAll(application.dataContext.getPOIs());
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }

            partnerPois = new ArrayList<POI>();
            try {
                partnerPois.addAll(application.dataContext.getPartnerPOIs());
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }

            setContentView(R.layout.activity_single_tab);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            AppUtils.setBackNavigationIcon(toolbar);

            // The adapter picks the fragment from this activity's type: getItem returns an
            // EventMapFragment, which matches getMapFragmentClass and is stored in the slot that
            // getFragment reads.
            pagerAdapter = new SingleMapPagerAdapter(getSupportFragmentManager(), this);

            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(2);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            showLoadError();
        }
    }

    @Override
    protected void onDestroy() {
        // After this, every getter returns null and the map helpers would fail on the null
        // adapter.
        viewPager = null;
        pagerAdapter = null;
        tabLayout = null;
        if (events != null)
            events.clear();
        events = null;
        if (plots != null)
            plots.clear();
        plots = null;
        if (pois != null)
            pois.clear();
        pois = null;
        if (partnerPois != null)
            partnerPois.clear();
        partnerPois = null;
        application = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();    // Handle item selection
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Si se han editado, borrado, cambiado el estado o añadido algún evento, es preciso recargar la lista de eventos de la base de datos
        // y actualizar la visualización (refresco) de los mismos en el mapa
        if (eventsModified && application.dataContext.hasModifiedAndApprovedEvents(getSelectedDestination())) {
            loadEvents();
            reloadMap();
        }
        eventsModified = false;
    }
}
