/*
 * Holds a latitude and longitude in degrees plus an altitude, and projects a point along a bearing
 * on an ellipsoid. destination converts the start to reduced latitude and iterates the angular
 * distance until two estimates differ by at most EPSILON. It then turns that distance into an end
 * latitude and longitude, wrapping the longitude with normalizeAngle. Its result has a NaN
 * altitude, set through the two-argument constructor.
 */
package app.util;

public class GeoPosition {
    public static final double EPSILON = 5.0E-14d;
    public static final double FLATTENING = 0.0033528106718309896d;
    public static final double ONE_MINUS_FLATTENING = 1.0d - FLATTENING;
    public static final double SEMI_MAJOR_AXIS = 6378137.0d;
    public static final double SEMI_MINOR_AXIS = 6356752.3142d;
    public double altitude;
    public double latitude;
    public double longitude;

    // Wraps an angle in radians into [-pi, pi)
    public static double normalizeAngle(double angle) {
        // Subtracts the whole number of turns nearest to angle; e.g. 3pi/2 gives floor(0.75 + 0.5)
        // = 1 turn, so the result is -pi/2, and exactly pi gives -pi.
        return angle - (Math.floor((angle / 6.283185307179586d) + 0.5d) * 6.283185307179586d);
    }

    public void set(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public GeoPosition(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    // Vincenty's direct solution on the WGS-84 ellipsoid: the point reached from start
    // after travelling distance metres along bearing degrees
    public static GeoPosition destination(GeoPosition start, double bearing, double distance) {
        double latitude = Math.toRadians(start.latitude);
        double longitude = Math.toRadians(start.longitude);
        double azimuth = normalizeAngle(Math.toRadians(bearing));
        double ratio = ONE_MINUS_FLATTENING;
        // Tangent of the reduced latitude; cosU1 and sinU1 are derived from it below without
        // further trig calls.
        double tanU1 = (Math.sin(latitude) * ratio) / Math.cos(latitude);
        double sinAzimuth = Math.sin(azimuth);
        double cosAzimuth = Math.cos(azimuth);
        double twoSigma1 = 0.0d;
        if (cosAzimuth != 0.0d) {
            twoSigma1 = Math.atan2(tanU1, cosAzimuth) * 2.0d;
        }
        double cosU1 = 1.0d / Math.sqrt((tanU1 * tanU1) + 1.0d);
        double sinU1 = tanU1 * cosU1;
        // sinAlpha is the sine of the azimuth where the path crosses the equator, which is the
        // same at both ends of the path.
        double sinAlpha = cosU1 * sinAzimuth;
        double cosSqAlpha = 1.0d - (sinAlpha * sinAlpha);
        // (1/ratio)^2 - 1 is the squared second eccentricity, so this is sqrt(1 + u^2) + 1 and k1
        // is the series parameter that both series coefficients below are built from.
        double root = Math.sqrt((((1.0d / ratio) / ratio) - 1.0d) * cosSqAlpha + 1.0d) + 1.0d;
        double k1 = (root - 2.0d) / root;
        // coefficient is k1(3k1^2/8 - 1), the negative of the usual B term, which is why the
        // update subtracts cos2SigmaM and then multiplies by coefficient.
        double coefficient = ((0.375d * k1 * k1) - 1.0d) * k1;
        double sigma;
        // distance / ratio / SEMI_MAJOR_AXIS is distance over the semi-minor axis, divided here by
        // the A series term; with distance 0 the loop exits on its first pass and returns the
        // start point.
        double sigmaStart = sigma = distance / ratio / SEMI_MAJOR_AXIS / ((k1 * k1 / 4.0d + 1.0d) / (1.0d - k1));
        while (true) {
            double sinSigma = Math.sin(sigma);
            double cosSigma = Math.cos(sigma);
            double cos2SigmaM = Math.cos(twoSigma1 + sigma);
            double cosTwo = (cos2SigmaM * cos2SigmaM * 2.0d) - 1.0d;
            double cosTerm = cosTwo * cosSigma;
            double next = (((sinSigma * sinSigma * 4.0d - 3.0d) * (cosTwo + cosTwo - 1.0d) * cos2SigmaM * coefficient / 6.0d + cosTerm)
                    * coefficient / 4.0d - cos2SigmaM) * sinSigma * coefficient + sigmaStart;
            // The negated comparison also exits when the difference is NaN, so NaN input returns a
            // NaN position instead of iterating.
            if (!(Math.abs(next - sigma) > EPSILON)) {
                double cosU1CosSigma = cosU1 * cosSigma;
                double sinU1SinSigma = sinU1 * sinSigma;
                // The end point uses sinSigma, cosSigma and cos2SigmaM of the last sigma, while
                // the longitude correction below uses the newer estimate next.
                double endLatitude = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAzimuth,
                        Math.hypot(sinAlpha, cosU1CosSigma * cosAzimuth - sinU1SinSigma) * ONE_MINUS_FLATTENING);
                double lambda = Math.atan2(sinAzimuth * sinSigma, cosU1CosSigma - sinU1SinSigma * cosAzimuth);
                double c = ((-3.0d * cosSqAlpha + 4.0d) * FLATTENING + 4.0d) * cosSqAlpha * FLATTENING / 16.0d;
                double endLongitude = normalizeAngle(longitude + lambda
                        - (1.0d - c) * (((cosTerm * c + cos2SigmaM) * sinSigma * c + next) * sinAlpha) * FLATTENING);
                return new GeoPosition(Math.toDegrees(endLatitude), Math.toDegrees(endLongitude));
            }
            sigma = next;
        }
    }

    public GeoPosition(double latitude, double longitude) {
        this(latitude, longitude, Double.NaN);
    }
}
