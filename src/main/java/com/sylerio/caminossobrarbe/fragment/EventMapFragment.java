/*
 * Hosts an EventsMapActivity and fills its map facade with data held by the parent
 * ViewEventsActivity. Loading is staged: plots are added first, and events and points of interest
 * follow only once the plots layer reports its data loaded, or at once when there are no plots.
 * The one-shot listeners unregister themselves after firing. The update timer starts after event
 * data finishes loading, is stopped through cancelRefresh in onPause and onDestroy, and is
 * restarted in onResume once dataPending is true.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.AppUtils.GenericHandler;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.EventsMapActivity;
import com.sylerio.caminossobrarbe.activity.ViewEventsActivity;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.mapviewer.Facade;
import com.sylerio.gsl_map_lib.ActionListener;
import com.sylerio.gsl_map_lib.Event;

import java.util.ArrayList;

public class EventMapFragment extends BaseMapFragment {
    /**
     * Set true once a load handler has run, or when there is no parent activity to load from. No
     * code here sets it back to false, and onDestroy sets it to null.
     */
    Boolean dataPending = false;

    ViewEventsActivity viewEventsActivity;

    /**
     * Cancels the facade's refresh. Any exception, such as a failed cast or a missing manager, is
     * printed and swallowed rather than propagated.
     */
    private void clearMapState() {
        try {
            EventsMapActivity mapActivity = (EventsMapActivity) getActivityManager().getCurrentActivity();
            if (mapActivity != null) {
                if (mapActivity.getFacade() != null) {
                    mapActivity.getFacade().cancelRefresh();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_events_map;
    }

    @Override
    protected Class getActivityClass() {
        return EventsMapActivity.class;
    }

    /**
     * With no parent activity, it only marks data as pending. Otherwise it marks the facade as not
     * fully loaded and adds the plots. It then runs the handler either when the plots layer fires
     * its data-loaded event, or straight away when the plot list is null or empty.
     */
    public void loadEventLayers() {
        final EventsMapActivity mapActivity = (EventsMapActivity) getActivityManager().getCurrentActivity();
        final ViewEventsActivity activity = (ViewEventsActivity) getActivity();
        if (activity != null) {
            final Facade facade = mapActivity.getFacade();
            facade.setAllDataLoaded(false);
            final ArrayList<Plot> plots = activity.getPlots();
            final GenericHandler handler = new GenericHandler() {
                @Override
                public void onHandle(Object state) {
                    // Registered before the add calls so it is listening when the vector data they
                    // add finishes loading. It starts the update timer and unregisters itself, so
                    // it runs once.
                    facade.getMapFacade().getMap().getEvents().register(
                            new ActionListener() {
                                @Override
                                public boolean actionPerformed(Event event) {
                                    facade.startUpdateTimer();
                                    facade.getMapFacade().getMap().getEvents().unregister(this, EventMapFragment.this.getString(R.string.constant_wmsclient_eventVectorDataLoaded));
                                    return false;
                                }
                            },
                            EventMapFragment.this.getString(R.string.constant_wmsclient_eventVectorDataLoaded)
                    );
                    facade.addEvents(activity.getEvents(), true);
                    facade.addPois(activity.getPOIs(), true);
                    facade.addPartnerPois(activity.getPartnerPOIs(), true);
                    facade.setAllDataLoaded(true);
                    dataPending = true;
                }
            };
            facade.addPlots(plots);
            if (plots != null && !plots.isEmpty()) {
                facade.getPlotsLayer().getEvents().register(
                        new ActionListener() {
                            @Override
                            public boolean actionPerformed(Event event) {
                                handler.onHandle(null);
                                facade.getPlotsLayer().getEvents().unregister(this, getString(R.string.constant_wmsclient_eventDataLoaded));
                                return false;
                            }
                        },
                        getString(R.string.constant_wmsclient_eventDataLoaded)
                );
            } else {
                handler.onHandle(null);
            }
        } else {
            dataPending = true;
        }
    }

    /**
     * Acts only after a load has finished or been deferred, and then unselects the event layers on
     * the hosted map.
     */
    public void reloadPendingEvents() {
        if (dataPending) {
            final EventsMapActivity mapActivity = (EventsMapActivity) getActivityManager().getCurrentActivity();
            mapActivity.unselectEventLayers();
        }
    }

    /**
     * Uses the same staged flow as loadEventLayers, but first cancels refresh and clears event
     * data, layer extents and event layers. Only events are then re-added, through
     * addEventsWithHandler, whose callback starts the update timer; points of interest are not
     * added again.
     */
    public void reloadEventLayers() {
        final EventsMapActivity mapActivity = (EventsMapActivity) getActivityManager().getCurrentActivity();
        final ViewEventsActivity activity = (ViewEventsActivity) getActivity();
        if (activity != null) {
            final Facade facade = mapActivity.getFacade();
            facade.cancelRefresh();
            facade.clearEventData();
            facade.removeEventLayerExtents();
            mapActivity.clearEventLayers();
            facade.setAllDataLoaded(false);
            final GenericHandler handler = new GenericHandler() {
                @Override
                public void onHandle(Object state) {
                    facade.addEventsWithHandler(activity.getEvents(), true, new GenericHandler() {
                        @Override
                        public void onHandle(Object state) {
                            facade.startUpdateTimer();
                        }
                    });
                    facade.setAllDataLoaded(true);
                    dataPending = true;
                }
            };
            final ArrayList<Plot> plots = activity.getPlots();
            facade.addPlots(plots);
            if (plots != null && !plots.isEmpty()) {
                facade.getPlotsLayer().getEvents().register(
                        new ActionListener() {
                            @Override
                            public boolean actionPerformed(Event event) {
                                handler.onHandle(null);
                                facade.getPlotsLayer().getEvents().unregister(this, getString(R.string.constant_wmsclient_eventDataLoaded));
                                return false;
                            }
                        },
                        getString(R.string.constant_wmsclient_eventDataLoaded)
                );
            } else {
                handler.onHandle(null);
            }
        } else {
            dataPending = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        viewEventsActivity = (ViewEventsActivity) getActivity();
        if (rootView != null) {
            View addButton = rootView.findViewById(R.id.fab_create_event);
            // The create-event button is made visible and wired only when the application allows
            // the user to manage events; otherwise it keeps its layout visibility.
            if (AppUtils.canManageEvents((Application) viewEventsActivity.getApplication())) {
                addButton.setVisibility(View.VISIBLE);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewEventsActivity.showAddEventOptions();
                    }
                });
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        clearMapState();
        super.onDestroy();
        dataPending = null;
    }

    @Override
    public void onPause() {
        clearMapState();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Restarts the timer that onPause stopped, but only once data has been loaded or deferred.
        if (dataPending) {
            EventsMapActivity mapActivity = (EventsMapActivity) getActivityManager().getCurrentActivity();
            if (mapActivity != null) {
                if (mapActivity.getFacade() != null) {
                    mapActivity.getFacade().startUpdateTimer();
                }
            }
        }
        super.onResume();
    }
}
