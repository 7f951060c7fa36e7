/*
 * Shows route search results as a list inside a tab of SearchRouteResultsActivity. onCreateView
 * builds the view once, caches rootView and connects a ListView to an anonymous adapter. That
 * adapter inflates each row, keeps its child views in a ViewHolder and fills them from a Route in
 * the shared routes list on every getView. The host activity pushes new results through
 * updateResults, which swaps the list contents, switches between the list and the no-results text
 * and notifies the adapter. A refresh from the menu or a swipe goes back to the activity through
 * refreshAndReload, and onDestroy drops the held references.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.BaseDataActivity;
import com.sylerio.caminossobrarbe.activity.SearchRouteResultsActivity;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.sylerio.caminossobrarbe.api.model.entities.Route;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchResultListFragment extends LocalActivityManagerFragment
{
    View rootView;
    TextView noResultsText;
    /**
     * Backing list handed to the adapter; updateResults changes it in place rather than replacing
     * it, so the adapter, which holds the same reference, sees each new result set.
     */
    ArrayList routes;
    CustomListAdapter adapter;
    ListView listView;
    /**
     * Stays null when the host is not a SearchRouteResultsActivity; it also serves as the
     * adapter's Context and as the source of strings and drawables in fillHolder.
     */
    SearchRouteResultsActivity activity = null;
    /**
     * Device language code read when the fragment is created; fillHolder compares it with English
     * and French to pick the route name.
     */
    String language = Locale.getDefault().getLanguage();
    SwipeRefreshLayout swipeRefreshLayout;

    // ----------------------------------------------------------------------------------------------------------------------
    public void updateResults( List itemList )
    {
        // Requires onCreateView to have run, because routes, listView, noResultsText and
        // swipeRefreshLayout are used without checks. A null or empty argument empties the rows
        // and shows the no-results text instead of the list.
        if( itemList!=null && !itemList.isEmpty() )
        {
            // Actualizar la lista
            routes.clear();
            routes.addAll( itemList );
        }
        else
        {
            routes.clear();
        }

        if( routes != null && !routes.isEmpty() )
        {
            noResultsText.setVisibility( View.GONE );
            swipeRefreshLayout.setVisibility( View.VISIBLE );
            listView.setVisibility( View.VISIBLE );
        }
        else
        {
            noResultsText.setVisibility( View.VISIBLE );
            swipeRefreshLayout.setVisibility( View.GONE );
            listView.setVisibility( View.GONE );
        }

        // Actualizar la vista
        ( (CustomListAdapter)listView.getAdapter() ).notifyDataSetChanged();
        activity.onTabUpdated();

        // Ends the spinner started by a pull or by the menu action, now that results have arrived.
        if( swipeRefreshLayout.isRefreshing() )
            swipeRefreshLayout.setRefreshing( false );
    }

    // ----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // Releases the activity, views and route list; the instance is not meant to be used after
        // this.
        activity = null;
        listView = null;
        if( routes != null )
            routes.clear();
        routes = null;
        noResultsText = null;
        rootView = null;
        language = null;
        swipeRefreshLayout = null;

        super.onDestroy();
    }

    /**
     * Row child views looked up once in createItemView and stored as the row's tag; a field stays
     * null when the row layout lacks that id, and fillHolder skips null fields.
     */
    static class ViewHolder
    {
        TextView nameView;
        TextView startView;
        TextView distanceView;
        TextView ascentView;
        TextView durationView;
        ImageView statusView;
        LinearLayout typeLayout;
    }

    // ----------------------------------------------------------------------------------------------------------------------
    public abstract static class CustomListAdapter<T> extends BaseAdapter
    {
        /**
         * Held by reference, so changes to the caller's list show up in getCount and getItem after
         * notifyDataSetChanged.
         */
        private List items;
        Context context;

        public CustomListAdapter( Context context, List<T> items )
        {
            this.context = context;
            this.items = items;
        }

        /**
         * Builds a fresh row view; the base getView only calls it when there is no view to recycle
         * and binds no data, so per-position content needs an overriding getView like the one in
         * onCreateView.
         */
        public abstract View createItemView( int position );

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem( int position ) {
            return items.get( position );
        }

        @Override
        public long getItemId( int position ) {
            // The position doubles as the id, so ids change meaning whenever the result list is
            // replaced.
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            return ( convertView==null ? createItemView( position ) : convertView );
        }
    }

    /**
     * Null-tolerant wrapper applying the standard icon colour, since createItemView passes lookups
     * that may find no view.
     */
    public void tintIcon( ImageView icon )
    {
        if( icon != null )
            tintIconWithColor( icon, R.color.icons );
    }

    public void tintIconWithColor( ImageView icon, int colorId )
    {
        // Uses the host activity as the context for the colour.
        AppUtils.tintDrawable( activity, icon.getDrawable(), colorId );
    }

    // ----------------------------------------------------------------------------------------------------------------------
    private void refreshAndReload()
    {
        // Does nothing when the host is not a SearchRouteResultsActivity; otherwise it stops the
        // spinner and asks the activity to search again, and the results come back through
        // updateResults.
        if( activity != null )
        {
            if( swipeRefreshLayout != null )
                swipeRefreshLayout.setRefreshing( false );

            activity.refreshAndSearch();
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        // Adds the refresh action; setHasOptionsMenu in onCreateView is what makes this callback
        // run.
        inflater.inflate( R.menu.refresh_menu, menu );
    }

    // ----------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Handles the refresh action by showing the spinner and taking the same path as a
        // pull-to-refresh; other items go to the superclass.
        if( item.getItemId() == R.id.menu_refresh )
        {
            if( !swipeRefreshLayout.isRefreshing() )
                swipeRefreshLayout.setRefreshing( true );
            refreshAndReload();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    // ----------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Builds everything only on the first call; later calls return the cached rootView with
        // its adapter and listeners intact.
        if( rootView == null )
        {
            rootView = inflater.inflate( R.layout.fragment_search_route_results_list, container, false );
            setHasOptionsMenu( true );

            swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById( R.id.swiperefresh );

            if( swipeRefreshLayout != null )
            {
                // Cycles through these four colours while refreshing.
                swipeRefreshLayout.setColorScheme(
                    R.color.swipe_color_1,
                    R.color.swipe_color_2,
                    R.color.swipe_color_3,
                    R.color.swipe_color_4
                );
            }

            noResultsText = rootView.findViewById( R.id.no_results_text );
            listView = rootView.findViewById( android.R.id.list );
            // Created before the adapter so that it can be passed in as the adapter's backing
            // list.
            routes = new ArrayList<>();

            if( SearchRouteResultsActivity.class.isInstance( getActivity() ) )
                activity = (SearchRouteResultsActivity) getActivity();

            // The activity field is the adapter's Context for inflation, so rows can only be built
            // when the host is a SearchRouteResultsActivity.
            adapter = new CustomListAdapter<Route>( activity, routes )
            {
                @Override
                public View createItemView( int position )
                {
                    // Crear la vista inicial con el "tag"
                    final ViewHolder tag = new ViewHolder();
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    final View res = inflater.inflate( R.layout.search_routes_result_item, null );
                    TextView name = res.findViewById( R.id.item_name );
                    if( name != null )
                        tag.nameView = name;
                    TextView start = res.findViewById( R.id.item_start_value );
                    if( start != null )
                        tag.startView = start;
                    TextView distance = res.findViewById( R.id.item_distance_value );
                    if( distance != null )
                        tag.distanceView = distance;
                    TextView ascent = res.findViewById( R.id.item_ascent_value );
                    if( ascent != null )
                        tag.ascentView = ascent;
                    TextView duration = res.findViewById( R.id.item_duration_value );
                    if( duration != null )
                        tag.durationView = duration;
                    ImageView status = res.findViewById( R.id.item_status );
                    if( status != null )
                        tag.statusView = status;
                    LinearLayout type = res.findViewById( R.id.item_type );
                    if( type != null )
                        tag.typeLayout = type;

                    // Pintar los iconos
                    final int[] ICONS_RES =
                    {
                        R.id.item_start_icon,
                        R.id.item_distance_icon,
                        R.id.item_ascent_icon,
                        R.id.item_duration_icon
                    };
                    // Tints the four fixed row icons once, at creation; recycled rows keep their
                    // tint.
                    for( int i = 0; i < ICONS_RES.length; i++ )
                        tintIcon( (ImageView)res.findViewById( ICONS_RES[i] ) );

                    // Asociar el "tag" a la vista
                    res.setTag( tag );

                    return res;
                }

                // Fills a row from the route at the position and stores the displayed text and the
                // route id as keyed tags, which the item click listener reads back.
                public void bindView( View convertView, int position )
                {
                    final ViewHolder tag = ( ViewHolder)convertView.getTag();
                    final Route route = (Route) getItem( position );

                    // Rellenar la vista con el "bind"
                    String itemName = fillHolder( tag, route );

                    // Guardar el nombre e id en la vista
                    convertView.setTag( R.id.list_adapter_name_key, itemName );
                    convertView.setTag( R.id.list_adapter_id_key, route.id );
                }

                public String fillHolder( ViewHolder tag, Route route )
                {
                    String name;
                    // Picks the name in the device language and falls back to the Spanish name for
                    // any other language; a null name becomes empty. For example, code "R1" and
                    // name "Lake" give "R1 Lake", and a null code gives just "Lake".
                    if( language.equals( Locale.ENGLISH.getLanguage() ) )
                    {
                        name = route.namesEn;
                    }
                    else if( language.equals( Locale.FRENCH.getLanguage() ) )
                    {
                        name = route.namesFr;
                    }
                    else
                    {
                        name = route.namesEs;
                    }
                    if( name == null )
                        name = "";
                    String code = "";
                    if( route.code != null )
                        code = route.code + " ";
                    String text = code + name;

                    // Nombre de la ruta
                    if( tag.nameView != null )
                        tag.nameView.setText( text );

                    // Descripción del lugar de partida
                    if( tag.startView != null )
                    {
                        String startPlace = route.startPlace;
                        if( startPlace == null )
                            startPlace = "";
                        tag.startView.setText( startPlace );
                    }

                    // Distancia en kilómetros
                    if( tag.distanceView != null )
                    {
                        Double distance = route.distance;
                        String distanceText = activity.getString( R.string.no_value );
                        // A null distance shows the no-value string; otherwise the Double is
                        // concatenated as it is, so 12.5 gives "12.5 km".
                        if( distance != null )
                            distanceText = distance + " km";
                        tag.distanceView.setText( distanceText );
                    }

                    // Ascenso acumulado en metros
                    if( tag.ascentView != null )
                    {
                        tag.ascentView.setText( String.format( getString( R.string.meter_units ), route.accumulatedAscent ) );
                    }

                    // Duración estimada de la ruta
                    if( tag.durationView != null )
                    {
                        String durationText = activity.getString( R.string.no_time_value );
                        Integer estimateTime = route.estimatedTimeMinutes;
                        // Null or non-positive times show the no-time string. Otherwise the
                        // minutes are split into hours and zero-padded minutes: 125 gives 2 and 5,
                        // shown as "2:05 h", and 600 gives "10:00 h".
                        if( estimateTime != null && estimateTime > 0 )
                        {
                            int hours = route.estimatedTimeMinutes / 60;
                            int minutes = route.estimatedTimeMinutes % 60;
                            durationText = ( hours + ":" + ( minutes < 10 ? "0" : "" ) + minutes + " h" );
                        }
                        tag.durationView.setText( durationText );
                    }

                    // Estado de la ruta
                    if( tag.statusView != null )
                        tag.statusView.setImageDrawable( activity.getIconDrawable( route.statusId ) );

                    // Tipo de la ruta
                    if( tag.typeLayout != null )
                    {
                        // Emptied first because rows are recycled; without this, icons from the
                        // route previously shown in the row would stay.
                        tag.typeLayout.removeAllViews();
                        // One icon is added for each element of the route's activity list.
                        String[] activityList = ApiUtils.splitElements( route.activityList );
                        int routeActivity;
                        int routeLevel;
                        ImageView typeIcon;
                        // The loop variable shadows the activity field, which is why the drawable
                        // lookup below goes through SearchResultListFragment.this.activity.
                        for( String activity : activityList )
                        {
                            // A null level counts as level 0.
                            routeLevel = ( route.levelId != null ? route.levelId : 0 );
                            boolean hasConstraints = ( routeLevel == Route.RouteLevelEnum.RED_PLUS.ordinal() );
                            BaseDataActivity.routeLevelColor( routeLevel );
                            // An empty element counts as hiking; any other element is trimmed and
                            // parsed as an integer, so a non-numeric element throws
                            // NumberFormatException.
                            routeActivity = ( activity.isEmpty() ? Route.RouteActivityEnum.HIKING.ordinal() : Integer.parseInt( activity.trim() ) );
                            BaseDataActivity.routeActivityIcon( routeActivity, hasConstraints );

                            // Uses the LayoutInflater passed to onCreateView, which the anonymous
                            // adapter captures.
                            typeIcon = (ImageView)inflater.inflate( R.layout.search_routes_result_item_activity_type_icon, null );
                            typeIcon.setImageDrawable( SearchResultListFragment.this.activity.getRouteDrawable( routeActivity, routeLevel ) );

                            tag.typeLayout.addView( typeIcon );
                        }
                    }

                    return text;
                }

                // Overrides the base version so that both new and recycled rows are bound to the
                // current position on every call.
                @Override
                public View getView( int position, View convertView, ViewGroup parent )
                {
                    final Route route = (Route) getItem( position );
                    View result = ( convertView == null ? createItemView( position ) : convertView );

                    // Vincular la vista a los datos
                    bindView( result, position );

                    return result;
                }
            };

            listView.setAdapter( adapter );

            // Opens the route card for the clicked row, taking the id from routes at that position
            // and the name from the tag that bindView stored on the row.
            listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                {
                    Route route = (Route) routes.get( position );
                    String name = (String) view.getTag( R.id.list_adapter_name_key );
                    if( name == null )
                        name = "";
                    activity.openRouteCard( name, route.id );
                }
            } );
        }

        // Runs on every onCreateView, including the calls that reuse the cached view.
        if( activity != null )
            activity.onTabReady();

        return rootView;
    }

    // ----------------------------------------------------------------------------------------------------------------------
    @Override
    public void setUserVisibleHint( boolean isVisibleToUser )
    {
        super.setUserVisibleHint( isVisibleToUser );
    }

    // ----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // Swipe-to-refresh follows the same path as the menu action.
        if( swipeRefreshLayout != null )
        {
            swipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    refreshAndReload();
                }
            } );
        }
    }

}
