/*
 * Comment bound to a route. The JSON route object is reduced to its id, which carries a TableField
 * annotation and is left out of JSON.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.rennera.ada.annotations.TableField;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RouteComment extends Comment {

    public static final String FIELD_ROUTE_ID = "routeId";

    /**
     * Ignored by JSON in both directions, so a serialized comment carries no route reference from
     * this field.
     */
    @JsonIgnore
    @TableField(datatype = 3, name = FIELD_ROUTE_ID)
    public Long routeId;

    public RouteComment() {
        super();
    }

    @JsonIgnore
    public static String getLastModifiedEntityName() {
        return RouteComment.class.getSimpleName();
    }

    @JsonSetter("route")
    public void setRoute(Route route) {
        // A null route leaves routeId unset. Only its id is kept.
        if (route != null) {
            this.routeId = route.id;
        }
    }
}
