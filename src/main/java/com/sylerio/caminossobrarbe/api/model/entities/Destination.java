/*
 * Persisted destination record with a numeric code, a name and a list of zones. It also holds
 * static tables that map each DestinationEnum value to its zones, either as Zone.ZoneEnum values
 * or as their ordinals. The int overloads index DestinationEnum.values() by position, and the enum
 * overloads pass the ordinal through to them. isDestinationEvent adds rules for events that belong
 * to a destination without a zone match.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.rennera.ada.annotations.TableField;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Destination extends EntityBase {

  /**
   * Ordinals serve as destination indexes in the methods below, so reordering these constants
   * changes which zones an index maps to.
   */
  public enum DestinationEnum {
    ZONA_ZERO,
    PYRENEES_2_VALLES,
    SOMONTANO,
    BTT_PURO_PIRINEO,
    LOS_VALLES_ON_BIKE
  }

  public static final int NO_DESTINATION = -1;

  public static final String FIELD_CODE = "code";
  public static final String FIELD_NAME = "name";
  public static final String FIELD_ZONES = "zones";

  @TableField(datatype = 2, name = FIELD_CODE)
  public Integer code;

  @TableField(datatype = 7, name = FIELD_NAME)
  public String name;

  @TableField(datatype = 13, name = FIELD_ZONES)
  public List<Zone>   zones;


  @JsonIgnore
  public static Zone.ZoneEnum[] zoneDestination(int destino){

    Zone.ZoneEnum[] zones = null;

    // Indexes of -1 or less give null, and an index of 5 or more throws
    // ArrayIndexOutOfBoundsException. For example, 3 selects BTT_PURO_PIRINEO and returns the two
    // Ribagorza zones.
    if (destino > NO_DESTINATION){
      switch(Destination.DestinationEnum.values()[destino]) {
        case ZONA_ZERO:
          zones = new Zone.ZoneEnum[] {Zone.ZoneEnum.ZONA_CENTRO, Zone.ZoneEnum.ZONA_RIO_ARA, Zone.ZoneEnum.ZONA_RIO_CINCA,
              Zone.ZoneEnum.ZONA_VALLE_CHISTAU, Zone.ZoneEnum.ZONA_GUARA, Zone.ZoneEnum.ZONA_DE_LA_FUEVA,
              Zone.ZoneEnum.ZONA_VALLE_DE_BIELSA, Zone.ZoneEnum.ZONA_SIERRA_DE_ARBE};
          break;

        case PYRENEES_2_VALLES:
          zones = new Zone.ZoneEnum[] {Zone.ZoneEnum.ZONA_PYRENEES2VALLES};
          break;

        case SOMONTANO:
          zones = new Zone.ZoneEnum[] {Zone.ZoneEnum.ZONA_GUARA_SOMONTANO};
          break;

        case BTT_PURO_PIRINEO:
          zones = new Zone.ZoneEnum[] {Zone.ZoneEnum.ZONA_RIBAGORZA, Zone.ZoneEnum.ZONA_RIBAGORZA_2};
          break;

        case LOS_VALLES_ON_BIKE:
          zones = new Zone.ZoneEnum[] {Zone.ZoneEnum.ZONA_JACETANIA};
          break;
      }
    }

    return zones;

  }




  @JsonIgnore
  public static int[] zoneIndexByDestination(int idDestination){

    // This holds the same mapping as zoneDestination but returns ordinals, so the two switches
    // must be changed together.
    int[] zonesIds = null;

    if (idDestination > NO_DESTINATION){
      switch(Destination.DestinationEnum.values()[idDestination]) {
        case ZONA_ZERO:
          zonesIds = new int[] {Zone.ZoneEnum.ZONA_CENTRO.ordinal(), Zone.ZoneEnum.ZONA_RIO_ARA.ordinal(), Zone.ZoneEnum.ZONA_RIO_CINCA.ordinal(),
              Zone.ZoneEnum.ZONA_VALLE_CHISTAU.ordinal(), Zone.ZoneEnum.ZONA_GUARA.ordinal(), Zone.ZoneEnum.ZONA_DE_LA_FUEVA.ordinal(),
              Zone.ZoneEnum.ZONA_VALLE_DE_BIELSA.ordinal(), Zone.ZoneEnum.ZONA_SIERRA_DE_ARBE.ordinal()};
          break;

        case PYRENEES_2_VALLES:
          zonesIds = new int[] {Zone.ZoneEnum.ZONA_PYRENEES2VALLES.ordinal()};
          break;

        case SOMONTANO:
          zonesIds = new int[] {Zone.ZoneEnum.ZONA_GUARA_SOMONTANO.ordinal()};
          break;

        case BTT_PURO_PIRINEO:
          zonesIds = new int[] {Zone.ZoneEnum.ZONA_RIBAGORZA.ordinal(), Zone.ZoneEnum.ZONA_RIBAGORZA_2.ordinal()};
          break;

        case LOS_VALLES_ON_BIKE:
          zonesIds = new int[] {Zone.ZoneEnum.ZONA_JACETANIA.ordinal()};
          break;
      }
    }

    return zonesIds;

  }



  @JsonIgnore
  public static Zone.ZoneEnum[]  zoneDestination(DestinationEnum destinationEnum) {
    Zone.ZoneEnum[] zones = null;

    // A null enum gives null, the same result as passing NO_DESTINATION to the int overload.
    if (destinationEnum != null) {
      zones = zoneDestination(destinationEnum.ordinal());
    }

    return zones;
  }


  @JsonIgnore
  public static int[] zoneIndexByDestination(DestinationEnum destinationEnum){

    int[] zonesIds = null;

    if (destinationEnum != null){
      zonesIds = zoneIndexByDestination(destinationEnum.ordinal());
    }

    return zonesIds;

  }


  @JsonIgnore
  public static String getLastModifiedEntityName() {
    return Destination.class.getSimpleName();
  }

  /**
   * Whether the event belongs to the given destination.
   */
  @JsonIgnore
  public static boolean isDestinationEvent(Event event, int idDestination) {
    // For ZONA_ZERO (index 0), an event with an undefined zone code and no route ids counts as
    // belonging.
    if (idDestination == DestinationEnum.ZONA_ZERO.ordinal() && event.zoneCode == UNDEFINED_VALUE && (event.routeIds == null || event.routeIds.length == 0)){
      return true;
    }

    // Hunting events count for every destination index, including ones outside the enum.
    if (event.isHunting) {
      return true;
    }

    return false;
  }

  @JsonIgnore
  public String getName() {
    return this.name;
  }

  @Override
  @JsonIgnore
  @JsonSetter(FIELD_JSON_ID)
  public void setJSONId(Long id) {
    super.setJSONId(id);
  }

  @Override
  @JsonIgnore
  @JsonGetter(FIELD_JSON_ID)
  public Long getJSONId() {
    return super.getJSONId();
  }

  @JsonSetter(FIELD_NAME)
  public void setName(String name) {
    this.name = name;
  }

  public void setCode(Integer id) {
    this.code = id;
  }

  public Integer getCode() {
    return this.code;
  }

  public void setZones(List<Zone> zones) {
    this.zones = zones;
  }

  public List<Zone> getZones() {
    return this.zones;
  }
}
