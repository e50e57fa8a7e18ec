// Stand-in for com.solar.times.geo.GeoLocation (the original library is not served here); SunTimesCalculator hands the work to SunriseSunsetCalculator.
package com.solar.times.geo;

/** A point on the earth in degrees: latitude north positive, longitude east positive. */
public class GeoLocation {
    private final double latitude;
    private final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
