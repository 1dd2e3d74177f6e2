/*
 * Runs under Robolectric so GeoUtil.init can read the raw grid resource. The tests compare
 * convertAltitude with reference geoid heights within 0.1 m and check longitude wrapping and the
 * pole rows.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoUtilTest {

    @BeforeClass
    public static void loadGrid() {
        // Nulling the static grid makes the next init read the resource instead of keeping a grid
        // from an earlier test in the same JVM.
        GeoUtil.grid = null;
    }

    @Test
    public void convertsMeanSeaLevelToEllipsoidHeightAtNgaTestPoints() {
        GeoUtil.init(RuntimeEnvironment.getApplication());
        assertEquals(100.0 - 31.628, GeoUtil.convertAltitude(100.0, 38.6281550, 269.7791550), 0.1);
        assertEquals(-2.969, GeoUtil.convertAltitude(0.0, -14.6212170, 305.0211140), 0.1);
        assertEquals(-43.575, GeoUtil.convertAltitude(0.0, 46.8743190, 102.4487290), 0.1);
        // West longitudes are the same posts as their east equivalents.
        assertEquals(GeoUtil.convertAltitude(0.0, 38.6281550, 269.7791550),
                GeoUtil.convertAltitude(0.0, 38.6281550, 269.7791550 - 360.0), 1e-9);
    }

    @Test
    public void interpolatesAcrossTheZeroMeridianAndAtThePoles() {
        GeoUtil.init(RuntimeEnvironment.getApplication());
        double east = GeoUtil.geoidHeight(51.5, 0.0);
        assertEquals(east, GeoUtil.geoidHeight(51.5, 360.0), 1e-9);
        // -0.001 wraps to 359.999°, column 1439.996, almost entirely the last column.
        assertEquals(east, GeoUtil.geoidHeight(51.5, -0.001), 0.01);
        // 359.9375° is column 1439.75, three quarters toward column 1440. The check holds when
        // column 1440 repeats column 0, as the grid's 0..360 span implies.
        assertEquals(GeoUtil.geoidHeight(51.5, 359.875) * 0.5 + east * 0.5, GeoUtil.geoidHeight(51.5, 359.9375), 1e-9);
        // At -90 the row is 720. top clamps to 719 with down = 1, so only the last row counts, and
        // its posts must agree at every longitude.
        assertEquals(GeoUtil.geoidHeight(-90.0, 0.0), GeoUtil.geoidHeight(-90.0, 123.0), 1e-9);
        assertEquals(GeoUtil.geoidHeight(90.0, 0.0), GeoUtil.geoidHeight(90.0, 250.0), 1e-9);
    }
}
