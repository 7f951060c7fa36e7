/*
 * Partner point of interest that inherits every field and all the JSON handling of POI, and
 * reports its own entity name.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PartnerPOI extends POI {

    public PartnerPOI() {
    }

    @JsonIgnore
    public static String getLastModifiedEntityName() {
        return PartnerPOI.class.getSimpleName();
    }
}
