package com.solviren.android.maps;

/**
 This interface adds a notion of zoom to a Projection2.
 Used by the framework and not by external users.
 */
interface ZoomProjection 
extends Projection2
{

    /**
     Figures out the zoom level at which a given bbox fits into the view.
     */ 
    public int zoomToFit( BoundingBox bbox, int span_x, int span_y );

    /**
     @return an implementation specific scale value for the given zoom level.
     */ 
    public int zoomScale( int z );
}
