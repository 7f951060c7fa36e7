/*
 * Loads one track by the id held in `routeId` and shows it on a full-screen map inside a
 * single-page `ViewPager`. `onCreate` rejects a missing or default id and a track the data context
 * cannot find, closing with a toast in either case. Only after that does it build the toolbar and
 * the `SingleMapPagerAdapter`. `getTrack` exposes the loaded track, and `reloadMapFragment` finds
 * the `ExpandedTrackMapFragment` in the adapter and asks it to reload. `onDestroy` clears the
 * adapter's fragments and drops every reference.
 */
package com.sylerio.caminossobrarbe.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.adapter.BasePagerAdapter;
import com.sylerio.caminossobrarbe.adapter.SingleMapPagerAdapter;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.fragment.ExpandedTrackMapFragment;
import com.sylerio.caminossobrarbe.widget.SlidingTabLayout;

/**
 * Clase que muestra un mapa expandido a pantalla completa para una excursión
 *
 */
public class ExpandedMapTrackCardActivity extends BaseDataActivity {
	ViewPager viewPager;
    SingleMapPagerAdapter mapPagerAdapter;
	SlidingTabLayout tabLayout;

	// excursión a mostrar
	Track track;

	/**
	 * Devuelve la excursión cargada
	 *
	 * @return El objeto excursión
	 */
	public Track getTrack() {
		return track;
	}

	/**
	 * Recarga los datos del mapa de la excursión
	 */
	public void reloadMapFragment() {
		// `mapPagerAdapter` is only assigned near the end of `onCreate` and set to null in
		// `onDestroy`, so this must run between the two; the null check covers a fragment the
		// adapter has not created.
		ExpandedTrackMapFragment tkf = (ExpandedTrackMapFragment)mapPagerAdapter.getFragment(getMapFragmentClass());
		if (tkf != null)
			tkf.loadTrack();
	}

	@Override
	public Class<?> getMapFragmentClass(){
		return ExpandedTrackMapFragment.class;
	}

    @Override
    public BasePagerAdapter getPagerAdapter() {
        return mapPagerAdapter;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Set first, so the message is in place for any later step, including
			// `showErrorAndFinish` in the catch below.
			errorMessageRes = R.string.error_msg_expanded_map_activity_try_again;

			super.onCreate(savedInstanceState);

			// Recuperamos el identificador de la excursión
			if (routeId == null || routeId.longValue() == defaultElementId) {
				AppUtils.showToast(
						this,
						getString(R.string.error_msg_expanded_map_activity));
				finish();
				return;
			}

			// Recuperamos la excursión asociada al identificador
			track = application.dataContext.getTrackByTrackId(routeId);
			if (track == null) {
				AppUtils.showToast(
						this,
						getString(R.string.error_msg_track_map_activity));
				finish();
				return;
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
			// Keeps up to two pages on each side alive, so the map fragment is not destroyed while
			// it is off screen.
			viewPager.setOffscreenPageLimit(2);

			application = (Application) getApplication();
		} catch (OutOfMemoryError e) {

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

		track = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
