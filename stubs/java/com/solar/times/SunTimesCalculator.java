// Stand-in for com.solar.times.SunTimesCalculator (the original library is not served here); it hands the work to SunriseSunsetCalculator.
package com.solar.times;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.solar.times.geo.GeoLocation;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Official sunrise and sunset (sun's upper edge at the horizon, with refraction) for the calendar
 * day on which a given instant falls in this calculator's time zone. The results are exact
 * instants in Calendars of that zone; the given Calendar is left untouched.
 */
public class SunTimesCalculator {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final long HOUR_MS = 3600000L;
    private static final long DAY_MS = 24 * HOUR_MS;

    private final GeoLocation location;
    private final TimeZone zone;
    // Always asked in UTC: in another zone SunriseSunsetCalculator rounds the zone offset to two
    // digits (5:45 becomes 5:48), guesses daylight time from the instant given, and wraps times
    // past midnight back onto the same day. In UTC it yields the universal time of the event.
    private final SunriseSunsetCalculator calculator;

    public SunTimesCalculator(GeoLocation location, TimeZone zone) {
        this.location = location;
        this.zone = zone;
        this.calculator = new SunriseSunsetCalculator(
                new Location(location.getLatitude(), location.getLongitude()), UTC);
    }

    public Calendar sunriseFor(Calendar date) {
        return event(date, true);
    }

    public Calendar sunsetFor(Calendar date) {
        return event(date, false);
    }

    private Calendar event(Calendar date, boolean rise) {
        // The day the caller means, taken in this calculator's zone, handed over as UTC midnight.
        Calendar local = Calendar.getInstance(zone);
        local.setTimeInMillis(date.getTimeInMillis());
        Calendar day = Calendar.getInstance(UTC);
        day.clear();
        day.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));

        // Local mean solar time 06:00 (rise) or 18:00 (set) of that day; the true event lies
        // within six hours of it, so a library answer a day off is put back next to it.
        long midnight = day.getTimeInMillis();
        long solarMidnight = midnight - Math.round(location.getLongitude() / 15.0 * HOUR_MS);
        long approx = solarMidnight + (rise ? 6 : 18) * HOUR_MS;

        Calendar ut = rise ? calculator.getOfficialSunriseCalendarForDate(day)
                           : calculator.getOfficialSunsetCalendarForDate(day);
        long millis;
        if (ut != null) {
            millis = ut.getTimeInMillis();
            while (millis - approx > DAY_MS / 2) millis -= DAY_MS;
            while (approx - millis > DAY_MS / 2) millis += DAY_MS;
        } else if (polarDay(day.get(Calendar.DAY_OF_YEAR))) {
            // Sun up all day: rise at the start of the solar day, set at its end (24 h of day).
            millis = solarMidnight + (rise ? 0 : DAY_MS);
        } else {
            // Sun down all day: rise and set together at solar noon (no daylight at all).
            millis = solarMidnight + DAY_MS / 2;
        }

        Calendar result = Calendar.getInstance(zone);
        result.setTimeInMillis(millis);
        return result;
    }

    /** With no rise or set, whether the sun stays up (same hemisphere as its declination). */
    private boolean polarDay(int dayOfYear) {
        double declinationSign = Math.sin(2 * Math.PI * (dayOfYear - 80) / 365.25);
        return location.getLatitude() * declinationSign > 0;
    }
}
