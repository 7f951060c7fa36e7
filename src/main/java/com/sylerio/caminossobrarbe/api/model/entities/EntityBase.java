/*
 * Base for API entities that adds to Entity a persisted Long id, an updated flag, separator and
 * padding settings read by ApiUtils, and the Translation holder. The id is hidden under its field
 * name and exposed in JSON as "id" through getJSONId and setJSONId. Inherited getters for ID,
 * parent, status and validation results are marked ignored, so they stay out of JSON.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;
import com.rennera.ada.validators.ValidationResult;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityBase extends Entity {

  /**
   * This is not final, and ApiUtils uses it both to join and, as a regular expression, to split,
   * so any change affects every stored array string.
   */
  public static String ARRAY_SEPARATOR     = "#";
  /**
   * Pad width used by ApiUtils.joinIntegers when no width is given.
   */
  public static int ENUM_DEFAULT_DIGITS = 3;

  /**
   * Marks a missing numeric value; Destination compares an event's zone code against it.
   */
  public static final int UNDEFINED_VALUE        = -1;

  public static final String FIELD_ID    = "identifier";
  public static final String FIELD_JSON_ID    = "id";

  @JsonIgnore
  @TableField(datatype = 3, name = FIELD_ID, required = true)
  public Long id;

  @JsonIgnore
  @TableField(datatype = 1, name = "updated")
  public Boolean updated = false;


  public static class Translation {
     /**
      * Languages default to "" rather than null, so an unset language serializes as an empty
      * string.
      */
     public String es = "";
     public String en = "";
     public String fr = "";
  }


  /****************/
  /*** Override ***/
  /****************/

  @Override
  @JsonIgnore
  public Long getID() {
    return super.getID();
  }

  @Override
  @JsonIgnore
  public Entity getParent() { return super.getParent(); }

  @Override
  @JsonIgnore
  public int getStatus() {
    return super.getStatus();
  }

  @Override
  @JsonIgnore
  public List<ValidationResult> getValidationResult() {
    return super.getValidationResult();
  }

  @Override
  @JsonIgnore
  public String getValidationResultString() {
    return super.getValidationResultString();
  }

  @JsonGetter(FIELD_JSON_ID)
  public Long getJSONId() {
    return this.id;
  }

  @JsonSetter(FIELD_JSON_ID)
  public void setJSONId(Long id) {
    this.id = id;
  }
}
