package app.util;

import android.content.Context;
import android.util.Log;

import com.galdetix.helmcam.AppResources;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * EGM96 geoid heights from the ww15mgh grid: 721 rows from 90N to 90S and 1441 columns from 0 to
 * 360E, every 15 minutes, as big-endian 16-bit centimetres.
 */
public final class GeoUtil {
    public static final String TAG = "GeoUtil";
    public static final int ROWS = 721;
    public static final int COLUMNS = 1441;
    public static final double POSTS_PER_DEGREE = 4.0;

    /**
     * Null until init succeeds; geoidHeight needs it loaded.
     */
    public static short[] grid;

    /**
     * Loads the grid once; later calls keep it.
     */
    public static synchronized void init(Context context) {
        if (grid != null) {
            return;
        }
        short[] heights = new short[ROWS * COLUMNS];
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.getResources().openRawResource(AppResources.RawRes.ww15mgh)))) {
            // Reads 721 * 1441 = 1,038,961 values in row order; a short file throws EOFException
            // and grid stays null.
            for (int i = 0; i < heights.length; i++) {
                heights[i] = in.readShort();
            }
            // Assigned only after the full read, so a failed load never leaves a partial grid.
            grid = heights;
        } catch (IOException e) {
            Log.e(TAG, "Could not load the geoid grid", e);
        }
    }

    /**
     * Geoid height in metres, interpolated bilinearly between the four grid posts around the point.
     */
    public static double geoidHeight(double latitude, double longitude) {
        // Example: latitude 51.5 gives row (90 - 51.5) * 4 = 154.
        double row = (90.0 - latitude) * POSTS_PER_DEGREE;
        // Wraps any longitude into 0..360: -0.001 becomes 359.999, and 360 becomes 0.
        double column = (((longitude % 360.0) + 360.0) % 360.0) * POSTS_PER_DEGREE;
        // Clamping keeps top + 1 in range; at 90S row 720 becomes top 719 with down 1, so the last
        // row is used.
        int top = Math.min((int) Math.floor(row), ROWS - 2);
        int left = Math.min((int) Math.floor(column), COLUMNS - 2);
        double down = row - top;
        double right = column - left;
        double upper = post(top, left) * (1.0 - right) + post(top, left + 1) * right;
        double lower = post(top + 1, left) * (1.0 - right) + post(top + 1, left + 1) * right;
        // Posts are centimetres; dividing by 100 gives metres.
        return (upper * (1.0 - down) + lower * down) / 100.0;
    }

    public static double post(int row, int column) {
        return grid[row * COLUMNS + column];
    }

    /**
     * Height above the WGS-84 ellipsoid (hae) for an altitude above mean sea level.
     */
    public static double convertAltitude(double altitude, double latitude, double longitude) {
        return altitude + geoidHeight(latitude, longitude);
    }
}
