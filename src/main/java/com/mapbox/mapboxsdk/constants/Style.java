/*
 * String constants naming map style locations, all of one scheme and version suffix, with a
 * StyleUrl annotation for marking strings that must hold one.
 */
package com.mapbox.mapboxsdk.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Style {

  public static final String MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v9";
  public static final String OUTDOORS = "mapbox://styles/mapbox/outdoors-v9";
  public static final String LIGHT = "mapbox://styles/mapbox/light-v9";
  public static final String DARK = "mapbox://styles/mapbox/dark-v9";
  public static final String SATELLITE = "mapbox://styles/mapbox/satellite-v9";
  public static final String SATELLITE_STREETS = "mapbox://styles/mapbox/satellite-streets-v9";

  /**
   * With source retention the annotation is dropped at compile time and cannot be read at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface StyleUrl {
  }
}
