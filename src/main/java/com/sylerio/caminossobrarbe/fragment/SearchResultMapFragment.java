/*
 * Shows search results on a map hosted by the base fragment as a SearchRouteResultsMapActivity.
 * updateMapData copies five lists into the fragment's fields and calls loadMapLayers.
 * loadMapLayers adds routes and plots through the map facade, then adds waypoints, POIs and
 * partner areas, either once the plots layer reports its data loaded or straight away when there
 * are no plots. The final step marks the facade and the fragment as loaded and notifies the host
 * tab. setUserVisibleHint starts a load when the tab becomes visible and nothing has been loaded
 * since the last update. The lists exist only between onCreateView and onDestroy.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.SearchRouteResultsActivity;
import com.sylerio.caminossobrarbe.activity.SearchRouteResultsMapActivity;
import com.sylerio.caminossobrarbe.mapviewer.Facade;
import com.sylerio.caminossobrarbe.mapviewer.MapActivity;
import com.sylerio.gsl_map_lib.ActionListener;
import com.sylerio.gsl_map_lib.Event;

import java.util.ArrayList;
import java.util.List;

public class SearchResultMapFragment extends BaseMapFragment
{
    /**
     * Visibility from the previous hint, so that a load only starts on a change from hidden to
     * visible.
     */
    boolean visible = false;
    /**
     * True only after the last load has added every layer; updateMapData resets it.
     */
    boolean mapDataLoaded = false;
    /**
     * Filled by updateMapData and read by loadMapLayers; created in onCreateView and emptied and
     * nulled in onDestroy.
     */
    ArrayList routes;
    ArrayList waypoints;
    ArrayList plots;
    ArrayList points;
    ArrayList areas;
    SearchRouteResultsActivity activity;

    // ----------------------------------------------------------------------------------------------------------------------
    @Override
    protected int getLayoutResId()
    {
        return R.layout.fragment_map;
    }

    // ----------------------------------------------------------------------------------------------------------------------
    @Override
    protected Class getActivityClass()
    {
        // loadMapLayers casts the activity manager's current activity to this class.
        return SearchRouteResultsMapActivity.class;
    }

    // ----------------------------------------------------------------------------------------------------------------------
    public void loadMapLayers()
    {
        // Does nothing until the hosted map activity exists and onCreateView has created the
        // lists, and also stops if the facade is missing.
        final MapActivity activity = (SearchRouteResultsMapActivity)getActivityManager().getCurrentActivity();
        if( activity != null && routes != null )
        {
            final Facade facade = activity.getFacade();

            if( facade == null )
                return;

            // Stays unloaded until the handler below has added the remaining layers.
            facade.setAllDataLoaded( false );

            // Añadir rutas
            facade.addRoutes( routes, true, true );

            // Función para añadir los datos una vez que se han cargado las capas del mapa
            final AppUtils.GenericHandler handler = new AppUtils.GenericHandler()
            {
                // Adds waypoints, POIs and partner areas, then flags the facade and this fragment
                // as loaded and tells the host the tab changed.
                @Override
                public void onHandle( Object object )
                {
                    // Añadir puntos de paso
                    if( waypoints != null )
                        facade.addEventsToLayers( waypoints, true, true );

                    // Añadir puntos a la capa de POIS
                    if( points != null )
                        facade.addPois( points, true );

                    // Añadir áreas
                    if( areas != null )
                        facade.addPartnerPois( areas, true );

                    facade.setAllDataLoaded( true );
                    // Qualified because the local MapActivity variable shadows the
                    // SearchRouteResultsActivity field.
                    SearchResultMapFragment.this.activity.onTabUpdated();
                    mapDataLoaded = true;
                }
            };

            // Solicitar las parcelas
            if( plots != null )
                facade.addPlots( plots );

            // Si hay parcelas se continúa cuando se cargue su capa; si no, se continúa directamente
            if( plots != null && !plots.isEmpty() )
            {
                // Esperar a cargar los datos de las parcelas
                facade.getPlotsLayer().getEvents().register( new ActionListener()
                {
                    @Override
                    public boolean actionPerformed( Event e )
                    {
                        // Runs on the plots layer's data-loaded event, then unregisters this
                        // listener so that later loads of that layer do not repeat the additions.
                        handler.onHandle( null );

                        // Quitar la escucha del evento que espera la carga de la parcelas
                        facade.getPlotsLayer().getEvents().unregister( this, getString( R.string.constant_wmsclient_eventDataLoaded ) );

                        return false;
                    }
                }, getString( R.string.constant_wmsclient_eventDataLoaded ) );
            }
            else
            {
                // With no plots there is no event to wait for, so the remaining layers are added
                // at once.
                handler.onHandle( null );
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------
    public void updateMapData( List newRoutes, List newWaypoints, List newPlots, List newPoints, List newAreas )
    {
        // Until the handler sets it again, becoming visible can start another load.
        mapDataLoaded = false;

        // Each list is emptied and refilled in place, and a null or empty argument just empties
        // it; onCreateView must already have created the lists.
        if( newRoutes != null && !newRoutes.isEmpty() )
        {
            // Actualizar la lista
            routes.clear();
            routes.addAll( newRoutes );
        }
        else
        {
            routes.clear();
        }

        if( newWaypoints != null && !newWaypoints.isEmpty() )
        {
            // Actualizar la lista
            waypoints.clear();
            waypoints.addAll( newWaypoints );
        }
        else
        {
            waypoints.clear();
        }

        if( newPlots != null && !newPlots.isEmpty() )
        {
            // Actualizar la lista
            plots.clear();
            plots.addAll( newPlots );
        }
        else
        {
            plots.clear();
        }

        if( newPoints != null && !newPoints.isEmpty() )
        {
            // Actualizar la lista
            points.clear();
            points.addAll( newPoints );
        }
        else
        {
            points.clear();
        }

        if( newAreas != null && !newAreas.isEmpty() )
        {
            // Actualizar la lista
            areas.clear();
            areas.addAll( newAreas );
        }
        else
        {
            areas.clear();
        }

        // Actualizar la vista
        loadMapLayers();
    }

    // ----------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = super.onCreateView( inflater, container, savedInstanceState );

        routes = new ArrayList();
        waypoints = new ArrayList();
        plots = new ArrayList();
        points = new ArrayList();
        areas = new ArrayList();
        // Cast without a check, so the host must be a SearchRouteResultsActivity.
        activity = (SearchRouteResultsActivity)getActivity();
        return rootView;
    }

    // ----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // Once routes is null, loadMapLayers returns without doing anything.
        if( routes != null )
            routes.clear();
        routes = null;

        if( waypoints != null )
            waypoints.clear();
        waypoints = null;

        if( plots != null )
            plots.clear();
        plots = null;

        if( points != null )
            points.clear();
        points = null;

        if( areas != null )
            areas.clear();
        areas = null;

        activity = null;

        super.onDestroy();
    }

    // ----------------------------------------------------------------------------------------------------------------------
    @Override
    public void setUserVisibleHint( boolean isVisibleToUser )
    {
        super.setUserVisibleHint( isVisibleToUser );

        // Loads only on a change from hidden to visible, once the base fragment's tabsReady is set
        // and no load has finished since the last update. For example, a second true hint in a row
        // is skipped because visible is already true.
        if( tabsReady && isVisibleToUser && !visible && !mapDataLoaded )
            loadMapLayers();

        visible = isVisibleToUser;
    }
}
