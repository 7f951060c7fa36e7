package com.sylerio.caminossobrarbe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.sylerio.android.dialog.StackedDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.RequestUtils;
import com.sylerio.caminossobrarbe.adapter.BasePagerAdapter;
import com.sylerio.caminossobrarbe.adapter.SearchResultsPagerAdapter;
import com.sylerio.caminossobrarbe.api.model.context.DataContext;
import com.sylerio.caminossobrarbe.api.model.entities.Destination;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.POI;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.fragment.SearchResultListFragment;
import com.sylerio.caminossobrarbe.fragment.SearchResultMapFragment;
import com.sylerio.caminossobrarbe.widget.SlidingTabLayout;
import com.sylerio.gsl_map_lib.format.WKT;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class SearchRouteResultsActivity extends BaseActivity {

	// UI
	ViewPager viewPager;
	SearchResultsPagerAdapter pagerAdapter;
	SlidingTabLayout tabLayout;
	TextView lastUpdatedView;

	// Filters
	HashMap filterParams;
	String[] routeIds;
	
	// Cache de drawables para las rutas
	protected HashMap drawableCache;

	boolean loading;
	boolean loaded;

	// Progress dialog
	StackedDialogManager progressDialogHelper;

	// Nearest route calculation
	Double nearestMaxDistance;
	Double userLongitude;
	Double userLatitude;

	// Reset counters
	Integer updateCounter;
	
	// Search controll
	RequestAsyncTask routeTask;
	int tabCount;
	Integer searchCounter;
	Integer loadingDialogId;
	boolean restarting;

	public SearchRouteResultsActivity() {
		this.tabCount = 0;
		this.updateCounter = Integer.valueOf(0);
		this.searchCounter = Integer.valueOf(0);
		this.loadingDialogId = null;
		this.restarting = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			// Error message
			this.errorMessageRes = R.string.msg_error_search_route_query_try_again;

			super.onCreate(savedInstanceState);
			this.loading = false;
			this.loaded = false;

			// Get nearest max distance
			this.nearestMaxDistance = (double) getResources().getInteger(R.integer.config_nearest_max_distance_value);

			// Set view with tabs
			setContentView(R.layout.activity_search_route_result);

			// Set the toolbar
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			AppUtils.setBackNavigationIcon(toolbar);

			// Adapter
			this.pagerAdapter = new SearchResultsPagerAdapter(getSupportFragmentManager(), this);

			// Assigning ViewPager View and setting the adapter
			viewPager = (ViewPager) findViewById(R.id.pager);
			viewPager.setAdapter(pagerAdapter);

			// Set offscreen page limit
			viewPager.setOffscreenPageLimit(2);

			// Assiging the Sliding Tab Layout View
			tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
			tabLayout.setTabViewIds(R.layout.custom_tab, R.id.custom_tab_text, R.id.custom_tab_icon);
			tabLayout.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

			// Setting Custom Color for the Scroll bar indicator of the Tab View
			tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
				@Override
				public int getIndicatorColor(int position) {
					return getResources().getColor(R.color.primary_tab_selected);
				}

			});

			// Setting the ViewPager For the SlidingTabsLayout
			tabLayout.setViewPager(viewPager);

			// Custom progress dialog
			this.progressDialogHelper = new StackedDialogManager(this);
			progressDialogHelper.setThemeId(R.style.TranslucentProgressDialog);
			progressDialogHelper.setContentLayoutId(R.layout.custom_progress_dialog);

			// Count tab
			this.tabCount = SearchResultsPagerAdapter.TABS.values().length;

			// Leer identificadores de rutas
			Intent intent = getIntent();
			// With an id list present, the search loads those routes directly and no intent
			// filters are read.
			if (intent.hasExtra("route_id_list")) {
				this.routeIds = intent.getStringArrayExtra("route_id_list");
			} else {
				this.routeIds = null;
			}

			// Cache de drawables
			this.drawableCache = new HashMap();

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			showErrorAndFinish();
		}
	}

	@Override
	public void onDestroy() {
		stopped = true;

		// Cancel toast
		AppUtils.cancelToast();

		// Cache de drawables
		drawableCache.clear();
		drawableCache = null;

		// Limpiar UI
		this.viewPager = null;
		this.pagerAdapter = null;
		this.tabLayout = null;

		// Filtros
		if (this.filterParams != null) this.filterParams.clear();
		this.filterParams = null;

		// Progress dialog
		this.loadingDialogId = null;
		this.progressDialogHelper = null;

		// Nearest route calculation
		this.nearestMaxDistance = null;
		this.userLongitude = null;
		this.userLatitude = null;

		// Contadores
		this.updateCounter = null;
		this.searchCounter = null;

		this.routeIds = null;
		this.restarting = false;
		
		// The task is cancelled only if its results were never delivered. stopped is set first so
		// that callbacks arriving after destruction skip their UI work.
		if (routeTask != null) {
			if (!routeTask.isCancelled()) {
				if (!loaded) {
					routeTask.cancel(true);
				}
			}
		}
		routeTask = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Limpiar y salir de la actividad
		clearResults();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Limpiar y salir de la actividad
			clearResults();
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public BasePagerAdapter getPagerAdapter() {
		return this.pagerAdapter;
	}

	// Contabiliza las pestanas preparadas y lanza la busqueda cuando lo estan todas
	public void onTabReady() {
		// Each tab fragment reports once it is ready. The search starts only when the count
		// reaches tabCount, so results are never delivered to a tab that cannot take them yet.
		synchronized (this.searchCounter) {
			this.searchCounter = this.searchCounter + 1;
			if (this.searchCounter == this.tabCount) {
				// Solicitar cargar las rutas
				loadRoutes();
			}
		}
	}

	public void onTabUpdated() {
		// The dialog is hidden and the update time shown only after every tab has applied the
		// results. The counter is then reset to 0 for the next search.
		synchronized (this.updateCounter) {
			this.updateCounter = this.updateCounter + 1;
			if (this.updateCounter == this.tabCount) {
				// Ocultar dialog
				dismissLoadingDialog();

				// Resetear el contador
				this.updateCounter = 0;

				// Indicar la fecha de actualizacion realizdad
				showLastUpdated(application.getLastUpdated());
			}
		}

	}

	public List<Plot> getPlots() {
		List<Plot> plots = null;

		try {
			if (application != null && application.dataContext != null) {
				// The plot set is cleared and refilled on every call, then copied into a new list.
				// Returns null when there is no data context or reading fails.
				application.dataContext.objectSetPlot.clear();
				application.dataContext.objectSetPlot.fill();
				plots = new ArrayList<Plot>();
				plots.addAll(application.dataContext.objectSetPlot);
			}
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}

		return plots;
	}

	public List<POI> getPOIs() {

		try {
			if (application != null && application.dataContext != null) {
				return application.dataContext.getPOIs();
			}
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}

		return null;
	}

	public List<POI> getPartnerPOIs() {

		try {
			if (application != null && application.dataContext != null) {
				return application.dataContext.getPartnerPOIs();
			}
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}

		return null;
	}

	public List getEventPlots(List events) {
		List<Plot> eventPlots = null;

		try {
			if (application != null && application.dataContext != null) {
				// Cargar plots para los eventos
				eventPlots = application.dataContext.getEventPlots(events);
			}
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}

		return eventPlots;
	}

	public List<Event> getEvents() {
		// Only active events with status APPROVED are returned.
		List<Event> events = application.dataContext.findActiveEventsByStatus("APPROVED");
		return events;
	}

	/**
	 * The restarting flag stops onCancelled from finishing the activity when the running task is
	 * cancelled. loaded is cleared so the guard in loadRoutes lets the search run again.
	 */
	public void restartSearch() {
		// Buscar rutas, restaurando antes los contadores a sus valores iniciales
		this.restarting = true;

		if (this.loading) {
			this.routeTask.cancel(true);
			this.loading = false;
		}

		this.loaded = false;
		loadRoutes();
	}

	public void loadRoutes() {
		// Only one search at a time. loading is set inside the background task just before the
		// query, and it is cleared again in showResults or in the error dialog handler.
		if (!this.loaded && !this.loading) {
			showLoadingDialog();

			routeTask = new RequestAsyncTask<String, Integer, List<Route>>(this) {
				Integer errorMessageRes = null;

				protected java.util.List doInBackground(String... params) {
					java.util.List<Route> qryResults = null;

					try {
						// Forzar recoleccion de basura
						System.gc();

						// Solicitar las rutas definidas en los filtros
						if (routeIds != null) {
							// Leer rutas con identificadores de ruta
							loading = true;

							try {
								qryResults = application.dataContext.getRouteByRouteId(routeIds, true);
							} catch (AdaFrameworkException e) {
								e.printStackTrace();
								errorMessageRes = SearchRouteResultsActivity.this.errorMessageRes;
							}
						} else {
							loadFilters();

							SearchQuery searchQuery = buildSearchQuery();
							loading = true;

							if (searchQuery != null) {

								// Leer rutas con filtros
								try {
									qryResults = application.dataContext.searchActiveRoutes(searchQuery.where, searchQuery.args);
								} catch (AdaFrameworkException e) {
									e.printStackTrace();
									errorMessageRes = SearchRouteResultsActivity.this.errorMessageRes;
								}
							}
						}
					} catch (OutOfMemoryError oome) {
						oome.printStackTrace();
						System.gc();
						errorMessageRes = SearchRouteResultsActivity.this.errorMessageRes;
					}

					return qryResults;
				}

				@Override
				protected void onCancelled(List results) {
					super.onCancelled(results);
					clearResults();
					if (!restarting) {
						finish();
					}
					restarting = false;
				}

				@Override
				protected void onPostExecute(List result) {
					super.onPostExecute(result);

					// A null result means the query failed, ran out of memory, or had no filter to
					// run. An empty list is still shown as zero results.
					if (!isCancelled()) {
						if (result == null) {
							onSearchError(this.errorMessageRes);
						} else {
							showResults(result);
						}
					}

					restarting = false;
				}

			};

			routeTask.execute(new String[] {});
		}
	}

	/**
	 * The list is emptied only while a search is running and unfinished. Nothing is done once the
	 * activity is stopped.
	 */
	public void clearResults() {
		if (!this.stopped) {
			if (!this.loaded && this.loading) {
				// Solicitar detener y limpiar resultados
				if (this.pagerAdapter != null) {
					SearchResultListFragment listFragment = (SearchResultListFragment) this.pagerAdapter.getFragment(SearchResultListFragment.class);
					if (listFragment != null) {
						listFragment.updateResults(null);
					}
				}
			}

			// Ocultar dialog
			dismissLoadingDialog();
		}
	}

	/**
	 * Runs the full sync of catalog, updates and events, then repeats the current search.
	 */
	public void refreshAndSearch() {
		// Actualizar y repetir la busqueda
		syncCatalog(false, new AppUtils.GenericHandler() {
			public void onHandle(Object data) {
				try {
					restartSearch();
				} catch (OutOfMemoryError oome) {
					oome.printStackTrace();
					System.gc();
					showUpdateError();
				}
			}
		});
	}

	public void onSearchError(Integer messageRes) {
		// Error al cargar las rutas

		// Ocultar dialog
		dismissLoadingDialog();

		// Mostrar mensaje
		AppUtils.showAlertDialogWithHandler(this, R.string.alert_dialog_error_title, messageRes, new AppUtils.GenericHandler() {

			@Override
			public void onHandle(Object data) {
				// Marcar como cargada para permitir la salida al cerrar alerta
				loaded = true;
				loading = false;

				// Salir de la actividad
				finish();
			}
		});
	}

	public void showResults(List<Route> routes) {
		// Mostrar los resultados en el tab correspondiente

		// Cargar los eventos con informacion de plots
		List<Plot> eventPlots = new ArrayList<Plot>();
		List<Event> events = new ArrayList<Event>();
		List<POI> pois = new ArrayList<POI>();
		List<POI> partnerPois = new ArrayList<POI>();
		
		// Events and POIs are loaded only when the query returned routes. Otherwise the map
		// receives empty lists.
		if (routes != null && routes.size() > 0) {

			// Determinar si es necesario calcular todas las rutas mas cercanas a un punto seleccionado
			String onlyNearestValue;
			// The routeIds check comes first because filterParams is only built on the filter path
			// (loadFilters) and stays null when searching by identifiers. Only the exact string
			// "true" turns on the nearest-route filter.
			boolean nearestRoutesRequired = (this.routeIds == null && (onlyNearestValue = (String) filterParams.get("only_nearest_filter")) != null && onlyNearestValue.equals("true"));

			// Calcular si es necesario las rutas mas cercanas
			if (nearestRoutesRequired) {

				List<Route> rutasCercanas = new ArrayList<Route>();

				// Filtrar las rutas con punto de inicio cercano al punto de referencia
				for (Route route : routes) {

					if (nearestRoutesRequired) {
						if (isWithinNearestDistance(route)) {
							// Colocar en el resultado la ruta filtrada
							rutasCercanas.add(route);
						}
					}
				}

				// Actualizar la lista original con las rutas filtradas
				routes = rutasCercanas;
			}

			// Load events
			events = getEvents();
			eventPlots = getEventPlots(events);

			// Load POIs
			pois = getPOIs();
			partnerPois = getPartnerPOIs();
		}

		// Toast de resultados encontrados
		AppUtils.showToast(this, String.format(getString(R.string.search_route_results_found), "" + routes.size()));

		// Actualizar las vistas correspondientes
		if (this.pagerAdapter != null) {
			
			// Lista
			SearchResultListFragment listFragment = (SearchResultListFragment) this.pagerAdapter.getFragment(SearchResultListFragment.class);
			if (listFragment != null) {
				listFragment.updateResults(routes);
			}

			// Mapa
			SearchResultMapFragment mapFragment = (SearchResultMapFragment) this.pagerAdapter.getFragment(getMapFragmentClass());
			if (mapFragment != null) {
				mapFragment.updateMapData(routes, events, eventPlots, pois, partnerPois);
			}
		}

		// Marks the search finished, so loadRoutes will not run again until restartSearch clears
		// loaded.
		this.loaded = true;
		this.loading = false;

	}

	// Indica si el punto de la ruta esta dentro de la distancia maxima a la posicion indicada
	private boolean isWithinNearestDistance(Route route) {
		WKT wkt = new WKT();
		wkt.setTruncateDecimals(4);

		try {
			Point routePoint = (Point) wkt.parseGeometry(route.location, "EPSG:4326");
			float[] distanceResults = new float[1];

			if (this.userLatitude != null && this.userLongitude != null) {
				// WKT points hold longitude in X and latitude in Y, while distanceBetween takes
				// latitude before longitude.
				Location.distanceBetween(this.userLatitude, this.userLongitude, routePoint.getY(), routePoint.getX(), distanceResults);
				return distanceResults[0] <= this.nearestMaxDistance;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * The card opens only when an id is given. A title alone builds the intent but starts nothing.
	 */
	private void startCardActivity(Class cardClass, String code, Long id) {
		// Abrir la actividad correspondiente
		Intent callingIntent = new Intent();
		callingIntent.setClass(SearchRouteResultsActivity.this, cardClass);
		if (code != null) {
			callingIntent.putExtra(BaseDataActivity.elementTitleParam, code);
		}
		if (id != null) {
			callingIntent.putExtra(BaseDataActivity.elementIdParam, id);

			startActivity(callingIntent);
		}
	}

	public void openRouteCard(String code, Long id) {
		startCardActivity(RouteCardActivity.class, code, id);
	}

	public void openPoiCard(String code, Long id) {
		startCardActivity(POICardActivity.class, code, id);
	}

	public void openEventCard(String code, Long id) {
		startCardActivity(EventCardActivity.class, code, id);
	}

	public void openEventCardByCode(String code, String id) {
		// Abrir la actividad correspondiente
		Intent callingIntent = new Intent();
		callingIntent.setClass(SearchRouteResultsActivity.this, EventCardActivity.class);
		if (code != null) {
			callingIntent.putExtra(BaseDataActivity.elementTitleParam, code);
		}
		if (id != null) {
			// Event cards opened by code pass the id as a string under the list id parameter.
			callingIntent.putExtra(BaseDataActivity.elementListIdParam, id);

			startActivity(callingIntent);
		}
	}

	public String getFilterQueryValue(String key, String value) {
		List<String> values = null;
		String queryValue = "";
		boolean formatValue = false;

		// Normalizar el valor especificado y extraer el indice
		int index = -1;

		switch (key) {
			case ("zone_filter"): {
				values = Arrays.asList(getResources().getStringArray(R.array.zone_filter_values));
				formatValue = true;
				break;
			}
			case ("status_filter"): {
				values = Arrays.asList(getResources().getStringArray(R.array.status_filter_values));
				formatValue = false;
				break;
			}
			case ("dificulty_filter"): {
				values = Arrays.asList(getResources().getStringArray(R.array.difficulty_filter_values));
				formatValue = false;
				break;
			}
			case ("recommended_season_filter"): {
				values = Arrays.asList(getResources().getStringArray(R.array.recommended_season_filter_values));
				formatValue = true;
				break;
			}
			case ("type_filter"): {
				values = Arrays.asList(getResources().getStringArray(R.array.type_filter_values));
				formatValue = true;
				break;
			}
			default: {
				values = null;
				formatValue = false;
				break;
			}
		}

		if (values != null) {
			if (values.size() > 0) {
				// Entry 0 of each values array is skipped, so the second entry maps to 0. For
				// example, a value at position 3 gives index 2. A value missing from the array
				// gives -2, and an unknown key leaves index at -1.
				index = values.indexOf(value) - 1; // Descontar la primera
													// posicion de la lista

				// Cargar el valor ordinal para el enum correspondiente si es el
				// caso
				if (key.equals("type_filter")) {
					// For types, the list position is mapped to the route activity enum ordinal
					// before it is formatted.
					index = BaseDataActivity.routeActivityOrdinalFromIndex(index);
				}
			}
		}

		if (formatValue) {
			queryValue = DataContext.getQueryFormattedNumber(index);
		} else {
			queryValue = "" + index;
		}

		return queryValue;
	}

	/**
	 * Maps a filter key to its column. only_nearest_filter returns "" rather than null so that
	 * buildQueryValue reaches its own case for it. Unknown keys return null and are skipped.
	 */
	private String getFilterColumn(String key) {
		
		//Recortar el sufijo del parametro
		String trimmedKey = key.replace("_filter","");
		
		//Establecer la columna en base a la clave
		switch (key) {
			case ("zone_filter"): {
				return "zonesList";
			}
			case ("status_filter"): {
				return "statusId";
			}
			case ("circular_filter"): {
				return "circular";
			}
			case ("only_nearest_filter"): {
				return "";
			}
			case ("duration_filter"): {
				return "estimatedTimeMinutes";
			}
			case ("dificulty_filter"): {
				return "levelId";
			}
			case ("recommended_season_filter"): {
				return "seasonsList";
			}
			case ("signaled_filter"): {
				return "signalingId";
			}
			case ("name_filter"): {
				return "names";
			}
			case ("distance_filter"): {
				return "distance";
			}
			case ("trail_percentage_filter"): {
				return "trailDistancePercentage";
			}
			case ("variants_filter"): {
				return "isAlternative";
			}
			case ("type_filter"): {
				return "activityList";
			}
			case ("ascent_filter"): {
				return "accumulatedAscent";
			}

		}
		return null;
	}

	// Normaliza el filtro especificado a la representacion en la base de datos
	public String normalizeFilterValue(String filterKey, String filterValue) {
		switch (filterKey) {
			case ("status_filter"):
			case ("zone_filter"):
			case ("recommended_season_filter"):
			case ("type_filter"):
			case ("dificulty_filter"): {
				filterValue = getFilterQueryValue(filterKey, filterValue);
				break;
			}
			case ("circular_filter"):
			case ("signaled_filter"): 
			case ("variants_filter"): {
				filterValue = (filterValue.equals("true") ? "1" : "0");
				break;
			}
		}
		return filterValue;
	}

	/**
	 * Rebuilds filterParams from the intent. Filters come either from a serialized map under
	 * "param_filters" or from individual extras named in SearchRouteActivity.filterKeys. Empty
	 * values and any of the "any" values are left out, so only real restrictions reach
	 * buildSearchQuery.
	 */
	private void loadFilters() {
		// Leer los filtros desde el intent
		this.filterParams = new HashMap();

		String filterAny = getString(R.string.zone_filter_any_values);
		String activityAny = getString(R.string.type_filter_any_values);
		String difficultyAny = getString(R.string.difficulty_filter_any_values);
		String seasonAny = getString(R.string.recommended_season_filter_any_values);
		String statusAny = getString(R.string.status_filter_any_values);

		// Leer desde el intent las claves y calcular automaticamente los valores
		// (del tipo filtros de base de datos)
		Intent intent = getIntent();
		if (intent.hasExtra("param_filters")) {

			// Leer filtros desde la llamada a la actividad
			HashMap paramFilters = (HashMap) intent.getSerializableExtra("param_filters");
			Iterator i = paramFilters.keySet().iterator();

			while (i.hasNext()) {
				String filteKey = (String) i.next();

				// Ignorar claves de filtros sin valor no admitdas
				String filterValue = (String) paramFilters.get(filteKey);
				if (filterValue != null && !filterValue.isEmpty()) {

					// Caso especial de zonas
					if ("zone_filter".equals(filteKey)) {
						if (filterValue.equals(filterAny)) {
							filterValue = resolveZoneFilter(filteKey, filterValue);
						}
					}

					// Ignorar claves sin valor
					if (!(filterValue.equals(filterAny) || filterValue.equals(activityAny) || filterValue.equals(difficultyAny) || filterValue.equals(seasonAny) || filterValue.equals(statusAny))) {
						this.filterParams.put(filteKey, filterValue);
					}
				}
			}
		} else {

			// Obtener filtros individuales a partir de las claves conocidas
			int enumerationLength = SearchRouteActivity.filterKeys.length;

			for (int i = 0; i < enumerationLength; i++) {
				String key = SearchRouteActivity.filterKeys[i];

				// Leer el valor de la clave especificada
				if (key != null && intent.hasExtra(key)) {
					Object value = intent.getExtras().get(key);
					String filterValue = (String) value;

					// Ignorar claves sin valor e claves sin valor
					if (filterValue != null && !filterValue.isEmpty()) {

						if ("zone_filter".equals(key)) {
							if (filterValue.equals(filterAny)) {
								filterValue = resolveZoneFilter(key, filterValue);
							}
						}

						// Ignorar claves sin valor
						if (!(filterValue.equals(filterAny) || filterValue.equals(activityAny) || filterValue.equals(difficultyAny) || filterValue.equals(seasonAny) || filterValue.equals(statusAny))) {
							this.filterParams.put(key, filterValue);
						}
					}
				}
			}
		}

		// Fijar las coordenadas para encontrar los puntos mas cercanos en caso de ser necesario
		try {
			if (intent.hasExtra("param_location_lon")) {
				String lonStr = intent.getStringExtra("param_location_lon");
				this.userLongitude = Double.parseDouble(lonStr);
			}

			if (intent.hasExtra("param_location_lat")) {
				String latStr = intent.getStringExtra("param_location_lat");
				this.userLatitude = Double.parseDouble(latStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the "any zone" value with the zones of the selected destination, joined by "###".
	 * With values [any, A, B, C] and destination zones {0, 2}, the result is "A###C". Without a
	 * selected destination (-1), the value is returned unchanged, and loadFilters then drops it as
	 * "any".
	 */
	protected String resolveZoneFilter(String key, String filterValue) {
		if ("zone_filter".equals(key)) {
			// Fijar las zonas del destino actual
			if (getSelectedDestination() != Destination.NO_DESTINATION) {
				String[] totalZones = getResources().getStringArray(R.array.zone_filter_values);
				List<?> selectedZones = CollectionUtils.arrayToList(Destination.zoneIndexByDestination(getSelectedDestination()));
				StringBuilder sb = new StringBuilder();

				// Construir el filtro de series de busqueda
				int zonesLength = totalZones.length;
				// Starts at 1 because entry 0 is the "any" entry. Destination zone indices are
				// therefore compared as j - 1.
				for (int j = 1; j < zonesLength; j++) {
					if (selectedZones.contains(j - 1)) {
						if (sb.length() > 0) {
							sb.append("###");
						}
						sb.append(totalZones[j]);
					}
				}

				// Actualizar el filtro de zonas con el valor de destino
				filterValue = sb.toString();
			}
		}
		return filterValue;
	}

	/**
	 * Joins one parenthesised clause per filter with AND. If no filter produced a clause, where is
	 * still the initial "" literal and null is returned. doInBackground then runs no query and
	 * returns null, which onPostExecute reports through onSearchError.
	 */
	private SearchQuery buildSearchQuery() {
		String where = "";
		List<String> args = new ArrayList<String>();
		SearchQuery result = null;

		// Consultar los filtros especificados y generar el WHERE
		Iterator i = filterParams.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();

			// Obtener valores para la clave desde los filtros especificados
			QueryValue queryValue = buildQueryValue(key);

			// Generar el texto de consulta y los argumentos
			if (queryValue != null) {
				if (queryValue.clause != null) {
					where += (where.isEmpty() ? "" : " AND ") + queryValue.clause;
				}
				if (queryValue.args != null) {
					args.addAll(Arrays.asList(queryValue.args));
				}
			}
		}

		// Definir la consulta si es aplicable
		if (where != "") {

			// Convertir la lista de argumentos
			String[] whereArgs = null;
			if (args.size() > 0) {
				whereArgs = new String[args.size()];
				int alength = args.size();
				for (int i1 = 0; i1 < alength; i1++) {
					whereArgs[i1] = args.get(i1);
				}
			}

			// Crear una sentencia de busqueda a partir de las condiciones
			// obtenidas
			result = new SearchQuery(where, whereArgs);
		}

		return result;
	}

	/**
	 * Turns one filter into a clause with placeholders and its arguments, or returns null when the
	 * filter adds no SQL condition. The clause is wrapped in parentheses so OR lists do not mix
	 * with the AND joins in buildSearchQuery.
	 */
	private QueryValue buildQueryValue(String key) {
		String clause = "";
		String[] args = null;

		// Si existe valor especificado para esta clave de filtro, calcular su condicion asociada
		if (filterParams.get(key) != null) {
		
			// Obtener el nombre de la columna
			String column = getFilterColumn(key);
			if (column == null) {
				return null;
			}
			
			// Obtener el valor del filtro
			String val = (String) filterParams.get(key);
	
			// Range filters must hold exactly "min,max". Any other shape leaves the clause empty,
			// so no condition is added.
			if (key.equals("distance_filter") || key.equals("duration_filter") || key.equals("ascent_filter") || key.equals("trail_percentage_filter")) {
				// Obtener el rango minimo y maximo para la distancia, duracion o ascenso
				String[] tmpValues = val.split(",");
				if (tmpValues.length == 2) {
					String minVal = tmpValues[0];
					String maxVal = tmpValues[1];
	
					if (key.equals("duration_filter")) {
						// Multiplicar por 60 para obtener los minutos a partir de las horas
						minVal = "" + (Integer.parseInt(minVal) * 60);
						maxVal = "" + (Integer.parseInt(maxVal) * 60);
					}
	
					// Calcular la expresion para el filtro de distancia
					clause = "( ( " + column + " >= ? ) AND ( " + column + " <= ? ) )";

					// Argumentos
					args = new String[] {
							minVal,
							maxVal };
				}
			} else if (key.equals("name_filter")) {

				// The accent-free text is matched as a substring in seven columns. There is one
				// argument per placeholder, in the same order.
				String queryParam = AppUtils.removeAccents(val);

				String searchClause = "namesEnNormalized LIKE ? OR namesEsNormalized LIKE ? OR namesFrNormalized LIKE ? OR descriptionsEnNormalized LIKE ? OR descriptionsEsNormalized LIKE ? OR descriptionsFrNormalized LIKE ? OR codeNormalized LIKE ?";

				// filtrar por las columnas del codigo y nombre preparados
				clause = clause + searchClause;

				// Argumentos
				args = new String[] {
						"%" + queryParam + "%",
						"%" + queryParam + "%",
						"%" + queryParam + "%",
						"%" + queryParam + "%",
						"%" + queryParam + "%",
						"%" + queryParam + "%",
						"%" + queryParam + "%" };

			} else if (key.equals("only_nearest_filter")) {
				// Caso especial
				return null;
				
			} else {

				// Determinar si el filtro contiene multiples valores en cuyo caso realizar una consulta tipo OR entre ellos
				if (val.contains("###")) {
					val = val.replace("###", ",");
				}
				String[] tmpValues = val.split(",");
	
				if (tmpValues.length > 1) {
					int alength = tmpValues.length;
					args = new String[alength];
	
					for (int i = 0; i < alength; i++) {
						String iter = tmpValues[i];
						clause += (clause.isEmpty() ? "" : " OR ") + column + " LIKE ?";
	
						args[i] = getFilterQueryValue(key, iter);
					}
				} else {
					
					// Un unico valor para comparar con la columna
					String newval = normalizeFilterValue(key, val);
					// An unchecked boolean filter means no restriction, so no condition is added.
					if ((key.equals("signaled_filter") || key.equals("circular_filter")) && newval.equals("0")) {
						// No agregar a la consulta
						clause = "";
					} else if (key.equals("variants_filter") && newval.equals("1")) {
						// No agregar a la consulta
						clause = "";
					} else {
						String operator = " = ";
						switch (key) {
							// List-type columns are matched with LIKE through a placeholder. Other
							// single values are written directly into the clause after
							// normalization.
							case ("type_filter"):
							case ("zone_filter"):
							case ("recommended_season_filter"): {
								args = new String[] {
									newval };
								newval = "?";
								operator = " LIKE ";
								break;
							}
							case ("variants_filter"): {
								newval = "0";
								break;
							}
						}
	
						// Expresion WHERE
						clause = column + operator + newval;
					}
				}
			}
		} else {
			clause = null;
		}

		QueryValue queryValue = null;
		if (!clause.isEmpty()) {
			// Enclose the clause in parentheses
			queryValue = new QueryValue("( " + clause + " )", args);
		}

		return queryValue;
	}

	private void showLoadingDialog() {
		// Mostrar dialogo de carga en caso que no se este mostrando anteriormente
		if (loadingDialogId == null) {
			// Only one loading dialog is shown at a time. When the user cancels it, the search
			// task is cancelled, and onCancelled then closes the activity unless a restart is in
			// progress.
			loadingDialogId = progressDialogHelper.show(R.string.alert_dialog_msg_loading_content, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (routeTask != null) {
						AsyncTask<?,?,?> t = routeTask;
						t.cancel(true);
					}
					loadingDialogId = null;
				}
			});
		}
	}

	private void dismissLoadingDialog() {
		// Ocultar dialog

		// Eliminar utilizando el id del dialog previamente almacenado
		if (loadingDialogId != null && progressDialogHelper != null) {
			progressDialogHelper.remove(loadingDialogId);
		}

		// Restaurar el indicador de dialog
		loadingDialogId = null;
	}

	/**
	 * The view is looked up on first use. "-" is shown when no update date is known.
	 */
	private void showLastUpdated(Date lastDate) {
		if (this.lastUpdatedView == null) {
			// Inicializar vista del ultimo actualizado
			this.lastUpdatedView = (TextView) findViewById(R.id.updated_notification_bar_text);
		}

		if (this.lastUpdatedView != null) {
			String lastUpdatedText = "-";

			if (lastDate != null) {
				lastUpdatedText = AppUtils.dateTimeSecondsFormat.format(lastDate);
			}

			// Colocar el ultimo actualizado
			this.lastUpdatedView.setVisibility(View.VISIBLE);
			this.lastUpdatedView.setText(String.format(getString(R.string.last_updated_text), lastUpdatedText));
		}
	}

	/**
	 * Tinted icons are cached by "resId-colorId". RED_PLUS uses its own icon variant. The same
	 * Drawable instance is returned to every caller with the same key.
	 */
	public Drawable getRouteDrawable(int activityPos, int levelPos) {
		// Actualizar el icono de la ruta con el color de la dificultad

		// Determinar el icono correspondiente al tipo y dificultad
		boolean isRedPlusLevel = (levelPos == Route.RouteLevelEnum.RED_PLUS.ordinal());
		int resId = BaseDataActivity.routeActivityIcon(activityPos, isRedPlusLevel);
		int colorId = BaseDataActivity.routeLevelColor(levelPos);

		Drawable iconDrawable = null;
		String key = resId + "-" + colorId;

		if (drawableCache.containsKey(key)) {
			iconDrawable = (Drawable) drawableCache.get(key);
		} else {
			// Leer el icono y colorear
			iconDrawable = getResources().getDrawable(resId);
			AppUtils.tintDrawable(this, iconDrawable, colorId);

			// Agregar a la cache
			drawableCache.put(key, iconDrawable);
		}

		return iconDrawable;
	}

	public Drawable getIconDrawable(int statusPos) {
		// Obtener el icono de la ruta correspondiente al estado

		// Determinar el icono correspondiente al estado
		int resId = BaseDataActivity.routeStatusIcon(statusPos);

		Drawable iconDrawable = null;
		// Untinted status icons use the bare resource id as key, so they never share an entry with
		// the tinted "resId-colorId" keys.
		String key = "" + resId;

		if (drawableCache.containsKey(key)) {
			iconDrawable = (Drawable) drawableCache.get(key);
		} else {
			// Leer el icono
			iconDrawable = getResources().getDrawable(resId);

			// Agregar a la cache
			drawableCache.put(key, iconDrawable);
		}

		return iconDrawable;
	}

	public void showUpdateError() {
		// Mostrar mensaje de error
		AppUtils.showAlertDialogWithHandler(this, R.string.alert_dialog_error_title, R.string.alert_dialog_error_update_events, new AppUtils.GenericHandler() {
			public void onHandle(Object data) {
			}
		});
	}

	/**
	 * Full WHERE text and its arguments. args is null when no placeholder is used.
	 */
	static class SearchQuery {
		String where;
		String[] args;

		SearchQuery(String where, String[] args) {
			this.where = where;
			this.args = args;
		}
	}

	/**
	 * One filter's parenthesised clause and the arguments for its placeholders.
	 */
	static class QueryValue {
		String clause;
		String[] args;

		QueryValue(String clause, String[] args) {
			this.clause = clause;
			this.args = args;
		}
	}

	// Actualizacion de eventos
	public void syncEvents(boolean secondAttempt, final AppUtils.GenericHandler whenFinish) {

		if (stopped) {
			return;
		}

		// Actualizar los eventos
		currentOperation = RequestUtils.loadEvents(this, secondAttempt, progressDialogHelper, application.dataContext, application.service, new AppUtils.GenericHandler() {
			@Override
			public void onHandle(Object data) {
				// Establecer la fecha actual como ultima actualizacion de datos
				Date lastDate = new Date();
				application.setLastUpdated(lastDate);

				// Llamar al siguiente paso como resultado del exito
				whenFinish.onHandle(data);
			}
		}, new AppUtils.GenericHandler() {

			@Override
			public void onHandle(Object data) {
				// Mostrar mensaje de error
				showUpdateError();
			}
		}, new AppUtils.GenericHandler() {

			@Override
			public void onHandle(Object data) {
				currentOperation = null;
			}
		});
	}

	// Actualizacion del catalogo
	public void syncCatalog(final boolean secondAttempt, final AppUtils.GenericHandler whenFinish) {

		if (stopped) {
			return;
		}

		// Actualizar el catalogo
		currentOperation = RequestUtils.loadRoutes(this, secondAttempt, progressDialogHelper, application.dataContext, application.service, new AppUtils.GenericHandler() {
			@Override
			public void onHandle(Object data) {
				// Actualizacion satisfactoria del catalogo, continuar con otro tipo de actualizaciones

				try {

					// Iniciar las actualizaciones
					syncUpdates(secondAttempt, whenFinish);

				} catch (OutOfMemoryError oome) {
					oome.printStackTrace();
					System.gc();
					showUpdateError();
				}
			}
		}, new AppUtils.GenericHandler() {

			@Override
			public void onHandle(Object data) {
				// Mostrar mensaje de error
				showUpdateError();
			}
		}, new AppUtils.GenericHandler() {

			@Override
			public void onHandle(Object data) {
				currentOperation = null;
			}
		});
	}

	public void syncUpdates(final boolean secondAttempt, final AppUtils.GenericHandler whenFinish) {
		if (stopped) {
			return;
		}

		// Cargar los registros afectados por la actualizacion de rutas
		loadRoutes(this, secondAttempt, progressDialogHelper, application.dataContext, application.service, new AppUtils.GenericHandler() {
			@Override
			public void onHandle(Object data) {
				// Actualizacion de las tablas relacionadas con los eventos
				syncEvents(secondAttempt, whenFinish);
			}
		}, new AppUtils.GenericHandler() {

			@Override
			public void onHandle(Object data) {
				// Mostrar mensaje de error
				showUpdateError();
			}
		}, new AppUtils.GenericHandler() {

			@Override
			public void onHandle(Object data) {
				currentOperation = null;
			}
		});
	}

	@Override
	public Class<?> getMapFragmentClass() {
		return SearchResultMapFragment.class;
	}

	public HashMap<String, String> getFilterParams() {
		return this.filterParams;
	}

}
