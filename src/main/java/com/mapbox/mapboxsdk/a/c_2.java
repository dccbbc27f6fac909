package com.mapbox.mapboxsdk.a;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class c_2 {

  /**
   * Source retention means this annotation is never visible through reflection at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface a_2 {

  }

  /**
   * The values 0 and 4 are distinct, so a value matches at most one constant.
   */
  public static final int a = 0;
  public static final int b = 4;

}
