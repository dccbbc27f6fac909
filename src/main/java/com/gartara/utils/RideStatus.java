/*
 * Holds the object ids of seven ride states in the "StatusCorrida" class and wraps each one in a
 * pointer object. AppHelper.describeRideStatus compares incoming ids with these same fields, so
 * changing an id here changes both the pointers and the labels.
 */
package com.gartara.utils;

import com.parse.ParseObject;

// Utilitário para pegar objetos ParseObject de Status de Corrida
public class RideStatus {

    public static String statusIdRequested = "nZm9e4LRuk";
    public static String statusIdAccepted = "sBGLbWBwJs";
    public static String statusIdInProgress =  "6D4XAMuQid";
    public static String statusIdFinished = "DPf7qKDK3c";
    public static String statusIdDriverCancelled = "bQEpVux5DR";
    public static String statusIdPassengerCancelled = "Nyl4fwm7N5";
    public static String statusIdNotFinished = "xY8m5EOhYp";


    /**
     * createWithoutData builds a reference that carries only the class name and id, which is
     * enough for queries and saves. Its other fields stay unavailable until it is fetched.
     */
    static public ParseObject getStatusRequested() { return ParseObject.createWithoutData("StatusCorrida", statusIdRequested); }
    static public ParseObject getStatusAccepted() { return ParseObject.createWithoutData("StatusCorrida", statusIdAccepted); }
    static public ParseObject getStatusInProgress() { return ParseObject.createWithoutData("StatusCorrida", statusIdInProgress); }
    static public ParseObject getStatusFinished() { return ParseObject.createWithoutData("StatusCorrida", statusIdFinished); }
    static public ParseObject getStatusDriverCancelled() { return ParseObject.createWithoutData("StatusCorrida", statusIdDriverCancelled); }
    static public ParseObject getStatusPassengerCancelled() { return ParseObject.createWithoutData("StatusCorrida", statusIdPassengerCancelled); }
    static public ParseObject getStatusNotFinished() { return ParseObject.createWithoutData("StatusCorrida", statusIdNotFinished); }
}
