/*
 * Checks GeoPosition.destination on the Flinders Peak to Buninyong direct problem: from the start
 * point, with the given azimuth and distance, it must reach the expected point within 5e-8 degrees
 * and carry no altitude.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoPositionTest {

    /**
     * The sign comes from degrees alone, e.g. dms(-37, 57, 3.7203) is -(37 + 0.95 + 0.0010334) =
     * -37.9510334.
     */
    static double dms(int degrees, int minutes, double seconds) {
        double value = Math.abs(degrees) + minutes / 60.0 + seconds / 3600.0;
        return degrees < 0 ? -value : value;
    }

    @Test
    public void destinationSolvesTheFlindersPeakToBuninyongDirectProblem() {
        GeoPosition start = new GeoPosition(dms(-37, 57, 3.72030), dms(144, 25, 29.52440));
        GeoPosition end = GeoPosition.destination(start, dms(306, 52, 5.37), 54972.271);
        // 5e-8 degrees is about 5 mm of latitude.
        assertEquals(dms(-37, 39, 10.15610), end.latitude, 5e-8);
        assertEquals(dms(143, 55, 35.38390), end.longitude, 5e-8);
        assertTrue(Double.isNaN(end.altitude));
    }
}
