/*
 * Tests one movement segment, from an old to a new position, against bumps. The constructor fixes
 * the segment as lat = slope * lng + b; intersect then finds where that line meets a bump's line
 * and accepts the point if it lies within 0.00005 degrees of the bump's box, only logging near
 * misses within 0.0005, and never checks the segment's own extent. The distance methods scale
 * degree differences by 100000 and add 10 percent; checkVicinity compares that with speed times
 * six and isOutOfRadius with 2000.
 */
package com.calberex.smartroads.services;

import com.calberex.smartroads.Log;
import com.calberex.smartroads.model.Bump;
import com.calberex.smartroads.model.BumpContainer;

public class IntersectionDetector
{
    private boolean DEBUG = false;

    private double lineNLat = 0.0;

    private double lineNLng = 0.0;

    private double lineOLat = 0.0;

    private double lineOLng = 0.0;

    private double lineSlope = 0.0;

    private double lineB = 0.0;

    public IntersectionDetector(double newLat, double newLng, double oldLat, double oldLng)
    {
        lineNLat = newLat;
        lineNLng = newLng;
        lineOLat = oldLat;
        lineOLng = oldLng;
        if (DEBUG) Log.d("asd", " lineNLat=" + lineNLat + " lineNLng=" + lineNLng + " lineOLat=" + lineOLat + " lineOLng=" + lineOLng);
        // Equal longitudes make the slope infinite; identical points make it NaN.
        lineSlope = (lineNLat - lineOLat) / (lineNLng - lineOLng);
        lineB = lineNLat - (lineSlope * lineNLng);
    }

    public boolean intersect(Bump b)
    {
        double bumpLLat = b.getLatL();
        double bumpLLng = b.getLngL();
        double bumpRLat = b.getLatR();
        double bumpRLng = b.getLngR();
        if (DEBUG) Log.d("asd", " bumpLLat=" + bumpLLat + " bumpLLng=" + bumpLLng + " bumpRLat=" + bumpRLat + " bumpRLng=" + bumpRLng);
        double bumpSlope = (bumpLLat - bumpRLat) / (bumpLLng - bumpRLng);

        double bumpB;

        if (DEBUG) Log.d("asd", "bumpSlope = " + bumpSlope);

        double X = 0, Y = 0;
        if (bumpSlope == Double.POSITIVE_INFINITY || bumpSlope == Double.NEGATIVE_INFINITY)
        {
            // this is a perpendicular line, so calculate the intersection with
            // the lat-long directly
            X = bumpLLng;
            Y = getY(X, lineSlope, lineB);
        }
        else
        {
            bumpB = bumpRLat - (bumpSlope * bumpRLng);
            if (DEBUG) Log.d("asd", " bump B = " + bumpB);

            // calculate intersection of lines.
            if (DEBUG) Log.d("asd", "Bump Slope = " + bumpSlope + " bump B = " + bumpB);

            // Uses the stored line, so parallel lines give infinite or NaN X and return false. A
            // line due north or south has an infinite slope, so it meets the bump at its longitude.
            X = Double.isInfinite(lineSlope) ? lineNLng : getX(bumpSlope, bumpB);

            Y = getY(X, bumpSlope, bumpB);
        }
        if (DEBUG) Log.d("asd", "Intersection Lat =" + Y + "  Lng=" + X + " uid=" + b.getUid());
        // This wider pass only logs; the result comes from the tighter check below.
        double factor = 0.0005;
        if ((Y >= bumpLLat - factor && Y <= bumpRLat + factor) || (Y >= bumpRLat - factor && Y <= bumpLLat + factor))
        {
            // intersection in latitude found

            if ((X >= bumpLLng - factor && X <= bumpRLng + factor) || (X >= bumpRLng - factor && X <= bumpLLng + factor))
            {
                // intersection in longitude found
                Log.d("asd", "Passing very close to bump " + b.getUid() + "but might/might not intersect");
            }
        }

        factor = 0.00005;
        if ((Y >= bumpLLat - factor && Y <= bumpRLat + factor) || (Y >= bumpRLat - factor && Y <= bumpLLat + factor))
        {
            // intersection in latitude found

            if ((X >= bumpLLng - factor && X <= bumpRLng + factor) || (X >= bumpRLng - factor && X <= bumpLLng + factor))
            {
                // intersection in longitude found
                return true;
            }
        }
        return false;
    }

    private double getX(double bumpSlope, double bumpB)
    {
        return (lineB - bumpB) / (bumpSlope - lineSlope);
    }

    private double getY(double X, double bumpSlope, double bumpB)
    {
        return (bumpSlope * X) + bumpB;
    }

    /**
     * Returns -1 unless the point is nearer the new end than the old one; for new (0, 0), old (0,
     * -0.001) and point (0, 0.001), scaled squared distances are 10000 and 40000, so the result is
     * 100 * 1.1 = 110.
     */
    public double isInDirection(double lat, double lng)
    {
        double b = -1;

        // calculate the difference in co-ordinates from new and old point to
        // both lines.
        double diffNLat = (lat - lineNLat) * 100000;
        double diffNLng = (lng - lineNLng) * 100000;
        double diffOLat = (lat - lineOLat) * 100000;
        double diffOLng = (lng - lineOLng) * 100000;

        double distanceNew = (diffNLat * diffNLat) + (diffNLng * diffNLng);
        double distanceOld = (diffOLat * diffOLat) + (diffOLng * diffOLng);
        if (distanceNew < distanceOld)
        {
            // Good chance to intersect
            double distance = Math.sqrt(distanceNew);
            distance *= 1.1; // add 10%
            b = distance;
        }
        return b;
    }

    public boolean checkVicinity(BumpContainer bumpCont, float speed)
    {
        if (bumpCont.indicatorId == 0)
        {// only bumps without an indicator id are checked
            Bump b = bumpCont.bump;
            double distance = ((b.getLat() - lineNLat) * 100000);
            double distanceLng = ((b.getLng() - lineNLng) * 100000);
            distance = ((distance * distance) + (distanceLng * distanceLng));
            distance = Math.sqrt(distance);
            distance *= 1.1; // add 10%

            // Example: speed 20 gives 120, so a bump at scaled distance 100 (110 after padding) is
            // in range.
            double carDistance = speed * 6;

            if (DEBUG) Log.d("asd", "Checking the vicinity > distance " + distance + " car distance > " + carDistance);

            if (carDistance >= distance)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Measured from the new point only; a bump 0.02 degrees away scores 2000 * 1.1 = 2200 and is
     * reported out of range.
     */
    public boolean isOutOfRadius(Bump b)
    {
        // check from the center
        double distance = (b.getLat() - lineNLat) * 100000;
        double distanceLng = (b.getLng() - lineNLng) * 100000;
        distance = (distance * distance) + (distanceLng * distanceLng);
        distance = Math.sqrt(distance);
        distance *= 1.1; // add 10%
        if (distance > 2000)
        {
            Log.d("asd", "Removing bump " + b.getUid() + " as it is more than 2KM away now ");
            return true;
        }
        return false;
    }

}
