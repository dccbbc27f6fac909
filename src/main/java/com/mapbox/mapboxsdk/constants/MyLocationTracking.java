/*
 * Int constants for the location tracking mode, none or follow, with a Mode annotation for marking
 * ints that must hold one.
 */
package com.mapbox.mapboxsdk.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MyLocationTracking {

  /**
   * Source retention means this annotation is never visible through reflection at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Mode {

  }

  /**
   * The values 0 and 4 are distinct, so a value matches at most one constant.
   */
  public static final int TRACKING_NONE = 0;
  public static final int TRACKING_FOLLOW = 4;

}
