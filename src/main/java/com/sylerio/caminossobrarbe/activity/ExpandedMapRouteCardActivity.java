package com.sylerio.caminossobrarbe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.adapter.BasePagerAdapter;
import com.sylerio.caminossobrarbe.adapter.SingleMapPagerAdapter;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.POI;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.fragment.ExpandedRouteCardMapFragment;
import com.sylerio.caminossobrarbe.widget.SlidingTabLayout;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Clase que muestra un mapa expandido a pantalla completa para una ruta
 *
 */
public class ExpandedMapRouteCardActivity extends BaseDataActivity {
	ViewPager viewPager;
	SingleMapPagerAdapter mapPagerAdapter;
	SlidingTabLayout tabLayout;

	// contexto de la ruta
	Route route;
	ArrayList events;
	ArrayList plots;
	ArrayList variantRoutes;

    //POIs en contexto
    ArrayList POIs;
    ArrayList partnerPOIs;

	/**
	 * Recarga los datos del mapa de la ruta
	 */
	public void reloadMapFragment() {
		// Does nothing while the adapter has not yet created the map fragment.
		ExpandedRouteCardMapFragment rcmf = (ExpandedRouteCardMapFragment)mapPagerAdapter.getFragment(getMapFragmentClass());
		if (rcmf != null) {
			rcmf.loadRoute();
		}
	}

	/**
	 * Lanza la actividad indicada
	 *
	 * @param activityClass
	 *            clase de la actividad a lanzar
	 */
	public void launchActivity(Class activityClass) {

        // -- Creamos el intent con el objeto pertinente
        Intent intent = new Intent();
        intent.setClass(this, activityClass);

        // The title and route id are passed only when known, so the launched activity must cope
        // without them.
        if(elementTitle != null)
            intent.putExtra(elementTitleParam, elementTitle);

        if(routeId != null)
            intent.putExtra(elementIdParam, routeId);

        // -- Abrir ruta
        if (activityClass == StartRouteActivity.class) {
            // -- Si la ruta no está abierta
            if(route!=null && route.statusId.intValue() != Route.RouteStatusEnum.OPEN.ordinal()){
                int eventTrackingInterval = getResources().getInteger(R.integer.config_event_tracking_time_interval);
				if(events!=null){
                    // Buscamos eventos que no sean de tipo Tesoro
                    boolean containsOtherEvents = false;
                    // Treasure events alone need no confirmation. The loop stops at the first
                    // event of any other type.
                    for (Iterator<Event> it = events.iterator(); it.hasNext(); ) {
                        Event event = it.next();
                        if(event.typeId.intValue() != Event.EventTypeEnum.TREASURE.ordinal()){
                            containsOtherEvents = true;
                            break;
                        }
                    }


                    // Confirmation is asked only when the route is not open and at least one
                    // non-treasure event applies. statusId and typeId are compared with enum
                    // ordinals, so their numbering must follow the enum order.
                    if(containsOtherEvents) {
                        // Confirmación para iniciar una ruta afectada por eventos
                        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this)
                                    .contentColorRes(R.color.primary_text)
                                    .negativeColorRes(R.color.primary_text)
                                    .neutralColorRes(R.color.primary_text)
                                    .positiveColorRes(R.color.primary_text)
                                    .title(R.string.activity_route_card_start_affected_route_title)
                                    .content(R.string.activity_route_card_start_affected_route_message)
                                    .positiveText(R.string.activity_route_card_continue_btn)
                                    .negativeText(R.string.activity_route_card_cancel_btn)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            super.onPositive(dialog);

                                            // The activity starts only from the positive button.
                                            // Cancelling leaves the user on this screen.
                                            startActivity(intent);

                                            dialog.dismiss();
                                        }
                                    });

                        // Styling works on the builder, so it must run before the dialog is built
                        // below.
                        AppUtils.applyDialogButtonColors(dialog);

                        // lo creamos y mostramos
                        MaterialDialog d = dialog.
                                build();
                            // no se cierra al tocar fuera del diálogo
                            d.setCanceledOnTouchOutside(false);
                            d.show();
                        // La actividad se lanza al confirmar el diálogo
                        return;
                    }
				}
			}
		}

        // -- Cargamos la actividad
        startActivity(intent);
    }

	/**
	 * Devuelve los eventos cargados
	 *
	 * @return La lista de eventos no caducados aprobados
	 */
	public ArrayList<Event> getEvents() {
		// Each getter returns the field itself. It is null before onCreate loads it and after
		// onDestroy.
		return events;
	}

	@Override
	public Class<?> getMapFragmentClass(){
		return ExpandedRouteCardMapFragment.class;
	}

	/**
	 * Devuelve los POIs cargados
	 *
	 * @return La lista de POIs
	 */
	public ArrayList<POI> getPOIs() {
		return POIs;
	}

    @Override
    public BasePagerAdapter getPagerAdapter() {
        return mapPagerAdapter;
    }

    /**
	 * Devuelve los POIs de partners cargados
	 *
	 * @return La lista de POIs de partners
	 */
	public ArrayList<POI> getPartnerPOIs() {
		return partnerPOIs;
	}

	/**
	 * Devuelve las parcelas de los eventos
	 *
	 * @return La lista de parcelas de los eventos
	 */
	public ArrayList<Plot> getPlots() {
		return plots;
	}

	/**
	 * Devuelve el objeto ruta principal
	 *
	 * @return El objeto ruta
	 */
	public Route getRoute() {
		return route;
	}

	/**
	 * Devuelve las rutas variantes
	 *
	 * @return La lista de rutas variantes de una ruta
	 */
	public ArrayList<Route> getVariantRoutes() {
		return variantRoutes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Set before super.onCreate. routeId and application are read only after that call.
			errorMessageRes = R.string.error_msg_expanded_map_activity_try_again;
			super.onCreate(savedInstanceState);

			// Recuperamos el identificador de la ruta
			if (routeId == null || routeId.longValue() == defaultElementId) {
				// defaultElementId marks a missing id, which is treated like null.
				AppUtils.showToast(
						this,
						getString(R.string.error_msg_expanded_map_activity));
				finish();
				return;
			}

			// Cargar la ruta
			try {
				// If application or its data context is missing, route stays null and the activity
				// finishes below. That lets the later loads use application.dataContext without
				// checks.
				if (application != null && application.dataContext != null)
					route = application.dataContext
							.getRouteByRouteId(routeId.toString());
			} catch (AdaFrameworkException e) {
				e.printStackTrace();
				AppUtils.showToast(
						this,
						getString(R.string.error_msg_expanded_map_activity));
				finish();
				return;
			}
			if (route == null) {
				AppUtils.showToast(
						this,
						getString(R.string.error_msg_expanded_map_activity));
				finish();
				return;
			}

			// cargar los eventos aprobados no caducados
			events = new ArrayList<>();
			events.addAll(application.dataContext.findNonExpiredEventsByStatus(
					"APPROVED", getSelectedDestination()));

            // cargar los POIs
            POIs = new ArrayList<>();
            // A failed load leaves the list empty and the map still opens. The same holds for
            // partner POIs, plots and variant routes.
            try {
                POIs.addAll(application.dataContext.getPOIs());
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }

            // cargar los POIs de partners
            partnerPOIs = new ArrayList<>();
            try {
                partnerPOIs.addAll(application.dataContext.getPartnerPOIs());
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }

			// cargar las parcelas de los eventos
			plots = new ArrayList<>();
			try {
				// Plots are looked up from the loaded events, so the query is skipped when there
				// are none.
				if (events.size() > 0) {
					plots.addAll(application.dataContext.getEventPlots(events));
				}
			} catch (AdaFrameworkException e) {
				e.printStackTrace();
			}

			// cargar rutas variantes
			variantRoutes = new ArrayList<>();
			try {
				variantRoutes.addAll(application.dataContext
						.getVariantRoutes(route));
			} catch (AdaFrameworkException e) {
				e.printStackTrace();
			}

            // configurar vista
			setContentView(R.layout.activity_single_tab);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			AppUtils.setBackNavigationIcon(toolbar);

			// Creamos el adaptador de página y asignamos el adaptador a la
			// vista que lo muestra
			mapPagerAdapter = new SingleMapPagerAdapter(
					getSupportFragmentManager(), this);
			viewPager = (ViewPager) findViewById(R.id.pager);
			viewPager.setAdapter(mapPagerAdapter);
			// Keeps up to two pages on each side of the current one alive.
			viewPager.setOffscreenPageLimit(2);

			application = (Application) getApplication();
		} catch (OutOfMemoryError e) {

			// Running out of memory while loading data or inflating the layout ends the activity
			// through the common error path.
			e.printStackTrace();

			showErrorAndFinish();
		}
	}

	@Override
	protected void onDestroy() {
		viewPager = null;
        if (mapPagerAdapter!= null)
			mapPagerAdapter.clearFragments();
		mapPagerAdapter = null;
		tabLayout = null;

		route = null;
		// The getters hand out these same list objects. Clearing them also empties any list a
		// fragment still holds.
		if (events!=null)
			events.clear();
		events = null;
		if (plots!=null)
			plots.clear();
		plots = null;
		if (variantRoutes!=null)
			variantRoutes.clear();
		variantRoutes = null;
        if (POIs!=null)
            POIs.clear();
        POIs = null;
        if (partnerPOIs!=null)
            partnerPOIs.clear();
        partnerPOIs = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation just finishes this activity instead of recreating the parent.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
