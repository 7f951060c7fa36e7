/*
 * A map feature that can carry two pairs of render styles, primary and secondary, each made of a
 * normal style and a selected style, and switch between the pairs. Styles are appended to the base
 * Feature's render style list, and their positions are kept in the index fields, with -1 meaning
 * absent. activatePrimary and activateSecondary select those positions and flip the two active
 * flags so that only one is set. Every constructor and setGeometry recompute whether the geometry
 * is a point.
 */
package com.sylerio.caminossobrarbe.mapviewer;

import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.FeatureTypeGraphicConf;
import com.sylerio.gsl_map_lib.Geometry;
import com.sylerio.gsl_map_lib.NameValueList;

/**
 * Implement a feature for events, taking into account:
 * 1. Two separate sets of styles (optional), primary and secondary, each with its selection style.
 * 2. Flag for points-events
 */
public class EventFeature extends Feature {

  /**
   * These are positions in the inherited render style list, and -1 means that style was never
   * added.
   */
  int secondaryStyleIndex = -1;
  int secondarySelectedStyleIndex = -1;

  int primaryStyleIndex = -1;
  int primarySelectedStyleIndex = -1;

  boolean point = false;
  /**
   * The two active flags are only changed together, by activatePrimary or activateSecondary.
   */
  boolean secondaryActive = false;
  boolean primaryActive = false;

  public EventFeature(Geometry geometry) {
    super(geometry);
    updatePointFlag(geometry);
  }

  public EventFeature(Geometry geometry, NameValueList properties) {
    super(geometry, properties);
    updatePointFlag(geometry);
  }

  public EventFeature(String type, Geometry geometry) {
    super(type, geometry);
    updatePointFlag(geometry);
  }

  public EventFeature(String type, Geometry geometry, NameValueList properties) {
    super(type, geometry, properties);
    updatePointFlag(geometry);
  }

  @Override
  public void setGeometry(Geometry geometry) {
    super.setGeometry(geometry);
    updatePointFlag(geometry);
  }

  /**
   * Compares the simple class name, so only a class named exactly Point sets the flag. The flag
   * is recomputed for every geometry passed in.
   */
  private void updatePointFlag(Geometry geometry) {
    String className = geometry.getClass().getSimpleName();
    point = className.equals("Point");
  }

  /**
   * Primary styles are added only while neither primary index is set, so later calls add nothing
   * but can still activate. Each style goes to the end of the list. For example, if the feature
   * already holds one render style, the normal style lands at index 1 and the selected style at
   * index 2.
   */
  public void addPrimaryStyles(FeatureTypeGraphicConf graphicConf, boolean active) {
    if (!hasPrimaryStyles()) {
      if (null != graphicConf.getStyle()) {
        this.addRenderStyle(graphicConf.getStyle());
        if (active) {
          // When active, each style is selected as it is added, so it shows before activatePrimary
          // runs below.
          selectStyle(getRenderStylesNumber() - 1);
        }
        primaryStyleIndex = getRenderStylesNumber() - 1;
      }
      if (null != graphicConf.getSelectedStyle()) {
        this.addRenderStyle(graphicConf.getSelectedStyle());
        if (active) {
          selectStyleWhenSelected(getRenderStylesNumber() - 1);
        }
        primarySelectedStyleIndex = getRenderStylesNumber() - 1;
      }
    }

    if (active) {
      activatePrimary();
    }
  }

  /**
   * Like addPrimaryStyles, for the secondary styles: with active true, the secondary styles are
   * selected and secondary is marked active.
   */
  public void addSecondaryStyles(FeatureTypeGraphicConf graphicConf, boolean active) {
    if (!hasSecondaryStyles()) {
      if (null != graphicConf.getStyle()) {
        this.addRenderStyle(graphicConf.getStyle());
        if (active) {
          selectStyle(getRenderStylesNumber() - 1);
        }
        secondaryStyleIndex = getRenderStylesNumber() - 1;
      }
      if (null != graphicConf.getSelectedStyle()) {
        this.addRenderStyle(graphicConf.getSelectedStyle());
        if (active) {
          selectStyleWhenSelected(getRenderStylesNumber() - 1);
        }
        secondarySelectedStyleIndex = getRenderStylesNumber() - 1;
      }
    }

    if (active) {
      activateSecondary();
    }
  }

  /**
   * Having either the normal or the selected style is enough to count as having primary styles.
   */
  public boolean hasPrimaryStyles() {
    return primaryStyleIndex != -1 || primarySelectedStyleIndex != -1;
  }

  public boolean isPrimaryActive() {
    return primaryActive;
  }

  public boolean hasSecondaryStyles() {
    return secondaryStyleIndex != -1 || secondarySelectedStyleIndex != -1;
  }

  public boolean isSecondaryActive() {
    return secondaryActive;
  }

  public boolean isPoint() {
    return point;
  }

  /**
   * If a style of this pair is missing, the previously selected style stays in use, but the flags
   * still mark primary as active.
   */
  public void activatePrimary() {
    if (primaryStyleIndex != -1) {
      selectStyle(primaryStyleIndex);
    }
    if (primarySelectedStyleIndex != -1) {
      selectStyleWhenSelected(primarySelectedStyleIndex);
    }
    secondaryActive = false;
    primaryActive = true;
  }

  /**
   * As with activatePrimary, missing secondary styles leave the current selection in place while
   * the flags switch to secondary.
   */
  public void activateSecondary() {
    if (secondaryStyleIndex != -1) {
      selectStyle(secondaryStyleIndex);
    }
    if (secondarySelectedStyleIndex != -1) {
      selectStyleWhenSelected(secondarySelectedStyleIndex);
    }
    secondaryActive = true;
    primaryActive = false;
  }
}
