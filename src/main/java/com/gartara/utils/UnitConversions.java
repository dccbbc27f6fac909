/*
 * Holds conversion factors as named constants. A value in the unit after PER, multiplied by
 * X_PER_Y, gives units of X; for example, 5 km * METERS_PER_KM = 5000 m.
 */
package com.gartara.utils;

public class UnitConversions {

    // Length
    public static final double METERS_PER_KM = 1000.0;
    public static final double KM_PER_METER = 0.001;
    public static final double MILES_PER_KM = 0.621371192;
    /**
     * This is the reciprocal of MILES_PER_KM written out, so 10 miles * KM_PER_MILE ≈ 16.09 km.
     */
    public static final double KM_PER_MILE = 1.6093440006146922;

    public static final double FEET_PER_MILE = 5280.0;
    public static final double MILES_PER_FOOT = 0.0001893939393939394;

    public static final double MILES_PER_METER = 0.000621371192;
    public static final double FEET_PER_METER = 3.28083989376;


    public static final double KM_PER_METER_FACTOR = 1E-3;
    public static final double SPEED_CONSTANT_FIVE = 5.0;
    public static final double SPEED_CONSTANT_SIX_POINT_ONE_TWO = 6.12;

    // Time
    public static final double SECONDS_PER_MINUTE = 60.0;
    /**
     * Derived as a reciprocal, so 90 s * MINUTES_PER_SECOND = 1.5 min.
     */
    public static final double MINUTES_PER_SECOND = 1.0 / SECONDS_PER_MINUTE;

    public static final double MINUTES_PER_HOUR = 60.0;
    public static final double HOURS_PER_MINUTE = 1.0 / MINUTES_PER_HOUR;

    //Mass
    public static final double GRAMS_PER_KG = 1000.0;
    public static final double KG_PER_GRAM = 0.001;

    public static final double POUNDS_PER_KG = 2.2046;
    public static final double KG_PER_POUND = 0.4535970244035199;

    public static final double INVERSE_OF_427 = 0.00234192037470726;
    /**
     * 10 m/s * KMH_PER_MS = 36 km/h.
     */
    public static final double KMH_PER_MS = 3.6;
    /**
     * 180 degrees * RADIANS_PER_DEGREE = π, the radian form that Math.sin and Math.cos take.
     */
    public static final double RADIANS_PER_DEGREE=Math.PI / 180;

    // Prevents instantiation.
    private UnitConversions() {}
}
