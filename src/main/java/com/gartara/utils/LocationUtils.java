package com.gartara.utils;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Utility methods for location.
 *
 * Distances are decimated using the Ramer-Douglas-Peucker algorithm.
 */
public class LocationUtils {

    private static final String TAG = LocationUtils.class.getSimpleName();

    /** Default duration after which a location is considered stale. */
    private static final long staleThresholdMillis = 60 * 1000;

    private LocationUtils() {}

    /**
     * Decimate's a track using the Ramer-Douglas-Peucker algorithm.
     * @param tolerance - the decimation factor in meters.
     * @param line - the line to decimate.
     * @param results - store the results here.
     */
    private static void decimate(double tolerance, ArrayList<Location> line, ArrayList<Location> results) {
        int pointSize = line.size();

        if (pointSize < 1) {
            return;
        }

        // An explicit stack of index ranges replaces recursion.
        Stack<int[]> stack = new Stack<int[]>();
        // A nonzero entry marks a point to keep. Endpoints get 1.0, and split points get their
        // distance.
        double[] keep = new double[pointSize];

        // With one point, both indexes are 0. With two points, both are kept and no split happens.
        keep[0] = keep[pointSize - 1] = 1.0;

        if (pointSize > 2) {
            stack.push(new int[] {0, pointSize - 1});
            // maxIndx carries over between ranges. It is read only when maxDistance exceeds
            // tolerance, and then it was set in the same pass.
            int maxIndx = 0;

            while (stack.size() > 0) {
                int[] current = stack.pop();
                double maxDistance = 0.0;

                for (int i = current[0] + 1; i < current[1]; ++i) {
                    double distance = perpendicularDistance(line.get(i),
                            line.get(current[0]), line.get(current[1]));

                    if (distance > maxDistance) {
                        maxDistance = distance;
                        maxIndx = i;
                    }
                }

                // A range whose farthest point is within tolerance loses all of its interior
                // points.
                if (maxDistance > tolerance) {
                    keep[maxIndx] = maxDistance;
                    stack.push(new int[] {current[0], maxIndx});
                    stack.push(new int[] {maxIndx, current[1]});
                }
            }
        }

        int indx = 0;
        // results must be a different list from line, because it is cleared before line is read.
        results.clear();

        for (Location pt : line) {
            if (keep[indx] != 0) {
                results.add(pt);
            }

            ++indx;
        }

        Log.d(TAG, "Decimating " + pointSize + " points to " + results.size() + " w/ tolerance = " + tolerance);
    }

    /**
     * Calculates the distance between the given point and the first point on the line (lp1). If the 2nd line point (lp2) is different from the first,
     * then the perpendicular distance from the line to the point is returned.
     * @param point - a point.
     * @param lp1 - 1st point on the line.
     * @param lp2 - 2nd point on the line (can be equal to the 1st).
     * @return the distance from the point to the line.
     */
    private static double perpendicularDistance(Location point, Location lp1, Location lp2) {
        // Equal endpoints would make the projection's denominator zero.
        if (lp1.equals(lp2)) {
            return lp2.distanceTo(point);
        }

        double ptLatRads = point.getLatitude() * UnitConversions.RADIANS_PER_DEGREE;
        double ptLngRads = point.getLongitude() * UnitConversions.RADIANS_PER_DEGREE;
        double lp1LatRads = lp1.getLatitude() * UnitConversions.RADIANS_PER_DEGREE;
        double lp1LngRads = lp1.getLongitude() * UnitConversions.RADIANS_PER_DEGREE;
        double lp2LatRads = lp2.getLatitude() * UnitConversions.RADIANS_PER_DEGREE;
        double lp2LngRads = lp2.getLongitude() * UnitConversions.RADIANS_PER_DEGREE;

        // This projects the point onto lp1 to lp2, treating the radians as flat. For example, lp1
        // (0,0), lp2 (0,2) and point (1,1) give u = 0.5.
        double u = ((ptLatRads - lp1LatRads) * (lp2LatRads - lp1LatRads) +
                (ptLngRads - lp1LngRads) * (lp2LngRads - lp1LngRads)) /
                ((lp2LatRads - lp1LatRads) * (lp2LatRads - lp1LatRads) +
                 (lp2LngRads - lp1LngRads) * (lp2LngRads - lp1LngRads));

        // A projection before lp1 or past lp2 uses the distance to the nearer endpoint.
        if (u <= 0) {
            return point.distanceTo(lp1);
        }

        if (u >= 1) {
            return point.distanceTo(lp2);
        }

        // Both locations are offsets from lp1, so their distance approximates the gap between the
        // point and its projection.
        Location intersection = new Location("");
        intersection.setLatitude(point.getLatitude() - lp1.getLatitude());
        intersection.setLongitude(point.getLongitude() - lp1.getLongitude());

        Location lp = new Location("");
        lp.setLatitude(u * (lp2.getLatitude() - lp1.getLatitude()));
        lp.setLongitude(u * (lp2.getLongitude() - lp1.getLongitude()));

        return intersection.distanceTo(lp);
    }

    /**
     * Determines if the location is valid.
     * @param loc - a location.
     * @return true if latitude/longitude values are valid, false otherwise.
     */
    public static boolean isValidLocation(Location loc) {
        // NaN coordinates fail these comparisons and count as invalid.
        return loc != null && (Math.abs(loc.getLatitude()) <= 90) && (Math.abs(loc.getLongitude()) <= 180);
    }

    /**
     * Determines whether a location is stale.
     * @param loc - location to check.
     * @return true if the location was updated more than staleThresholdMillis ago.
     */
    public static boolean isStale(Location loc) {
        // Null or invalid locations are stale. The check short-circuits before getTime on null. A
        // fix taken 61 s ago is stale.
        return !isValidLocation(loc) || (System.currentTimeMillis() - loc.getTime() > staleThresholdMillis);
    }
}
