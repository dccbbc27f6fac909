/*
 * Int constants for the bearing tracking mode, with a Mode annotation type for marking ints that
 * must hold one of them.
 */
package com.mapbox.mapboxsdk.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MyBearingTracking {

  /**
   * Source retention means this annotation is never visible through reflection at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Mode {

  }

  /**
   * The values 0, 4 and 8 are distinct, so a value matches at most one constant.
   */
  public static final int NONE = 0;
  public static final int COMPASS = 4;
  public static final int GPS = 8;

}
