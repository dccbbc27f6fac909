package com.mapbox.mapboxsdk.a;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class d_2 {

  public static final String a = "mapbox://styles/mapbox/streets-v9";
  public static final String b = "mapbox://styles/mapbox/outdoors-v9";
  public static final String c = "mapbox://styles/mapbox/light-v9";
  public static final String d = "mapbox://styles/mapbox/dark-v9";
  public static final String e = "mapbox://styles/mapbox/satellite-v9";
  public static final String f = "mapbox://styles/mapbox/satellite-streets-v9";

  @Retention(RetentionPolicy.SOURCE)
  public @interface a_2 {
  }
}
