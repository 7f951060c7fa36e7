/*
 * Persisted alternative-route record tied to a route and a plot, holding a geometry string and
 * descriptions in three languages. The per-language columns are hidden from JSON and exposed as
 * one "descriptions" object. The setter copies each non-null language into its column. The getter
 * rebuilds the object from the columns, and falls back to the stored descriptions field only when
 * all three columns are null.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.rennera.ada.annotations.TableField;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AltRoute extends EntityBase {

  public static final String FIELD_ROUTE_ID = "routeId";
  public static final String FIELD_PLOT_ID = "plotId";
  public static final String FIELD_PLOT_NAME = "plotName";

  /**
   * The route link is stored in the table but is never read from or written to JSON.
   */
  @JsonIgnore
  @TableField(datatype = 3, name = FIELD_ROUTE_ID)
  public Long                           routeId;

  @TableField(datatype = 7)
  public String                          geometry;

  @JsonIgnore
  @TableField(datatype = 7)
  public String descriptionsEs;

  @JsonIgnore
  @TableField(datatype = 7)
  public String descriptionsEn;

  @JsonIgnore
  @TableField(datatype = 7)
  public String descriptionsFr;

  public Translation                          descriptions;

  @TableField(datatype = 3, name = FIELD_PLOT_ID)
  public Long plotId;

  @TableField(datatype = 7, name = FIELD_PLOT_NAME)
  public String                          plotName;

  @JsonIgnore
  public static String getLastModifiedEntityName() {
    return AltRoute.class.getSimpleName();
  }

  @JsonGetter("descriptions")
  public Translation getJSONDescriptions() {

    // If any column is set, a new Translation is built, and languages whose column is null keep
    // the "" default from Translation.
    if (descriptionsEn == null && descriptionsEs == null && descriptionsFr == null) {
      return this.descriptions;

    } else {
      Translation translation = new Translation();

      if (descriptionsEn != null) {translation.en = descriptionsEn;}
      if (descriptionsEs != null) {translation.es = descriptionsEs;}
      if (descriptionsFr != null) {translation.fr = descriptionsFr;}

      return translation;
    }
  }

  @JsonSetter("descriptions")
  public void setJSONDescriptions(Translation descriptions) {
    this.descriptions = descriptions;

    if (descriptions != null) {
      // A null language in the incoming object leaves the existing column value in place rather
      // than clearing it.
      if (descriptions.en != null) {this.descriptionsEn = descriptions.en;}
      if (descriptions.es != null) {this.descriptionsEs = descriptions.es;}
      if (descriptions.fr != null) {this.descriptionsFr = descriptions.fr;}
    }
  }

}
