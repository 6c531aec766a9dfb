package com.fenvera.astrox;

public class LunarCalc {
    static final double SYNODIC_MONTH = 29.530588861;   // days

    // Age of the Moon, 0 to 29.53 days: its elongation from the Sun (apparent ecliptic longitudes)
    // as a part of the mean synodic month, so 0 at new moon and half a month at full moon.
    // day: Julian day + 0.5 (a day count that turns at midnight), as UseAstro.getMoonFraction gives it.
    public static double ageOfMoonInDays(double day) {
        ObsInfo oi = new ObsInfo(new Latitude(0), new Longitude(0), 0);
        double jd = day - 0.5;
        double elong = new PlanetData(10, jd, oi).getPolarLon() - new PlanetData(3, jd, oi).getPolarLon();
        if (elong < 0)
            elong += 2 * Math.PI;
        return elong / (2 * Math.PI) * SYNODIC_MONTH;
    }
}
