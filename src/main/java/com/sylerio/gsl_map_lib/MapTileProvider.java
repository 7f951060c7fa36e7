/*
 * Marks a tile source type that adds nothing beyond the Google Maps TileProvider contract.
 */
package com.sylerio.gsl_map_lib;

import com.google.android.gms.maps.model.TileProvider;

public interface MapTileProvider extends TileProvider {}
