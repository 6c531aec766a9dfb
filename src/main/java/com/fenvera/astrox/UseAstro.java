/*
 * Static helpers that compute Sun and Moon positions, daily rise, set and transit times, and the
 * moon phase fraction from a java.util.Date and a time-zone offset in milliseconds, plus text
 * formatting of angles and coordinates. Each calculation turns the offset into hours, builds an
 * ObsInfo, and derives a day number with getJulianDay (with time of day) or getJulianDayFix
 * (midnight only), then queries PlanetData or RiseSet. The up/down methods turn RiseSet's day
 * fractions into Dates with toDate and fill positions by calling the position methods at jd plus
 * that fraction. checkUpDownDirection runs last because it reads positions filled before it. All
 * members are static and nothing is kept between calls.
 */
package com.fenvera.astrox;

import android.location.Location;

import java.util.Date;

public class UseAstro {
    public static final double NORMAL_TWILIGHT = -5.0/6;    // Sunrise, sunset, moonrise, moonset (degrees)
    public static final double CIVIL_TWILIGHT = -6.0;       // Dawn, dusk (degrees)
    public static final double NAUTICAL_TWILIGHT = -12.0;   // Nautical twilight (degrees)
    public static final double ASTRONOMICAL_TWILIGHT = -18.0;   // Astronomical twilight (degrees)
    /**
     * Altitude threshold in degrees that getMoonUpDown compares the Moon's altitude against when
     * RiseSet reports neither a rise nor a set.
     */
    public static final double MOON_ALT = 0.125;

    /**
     * Angles are in degrees as set by the position methods, while distance is the unconverted
     * polar radius from PlanetData; any field not reached before an exception stays 0.0.
     */
    public static class ResultPosition {
        public double azimuth;
        public double altitude;
        public double eclipticLat;
        public double eclipticLon;
        public double hourAngle;
        public double distance;
    }

    /**
     * A date stays null when its event is missing, but posUp and posDown can still be filled from
     * the start or end of the day; isRightClock is set last, by checkUpDownDirection.
     */
    public static class ResultUpDown {
        public boolean isAlldayUp, isAlldayDown;
        public boolean isRightClock;
        public Date dateUp, dateDown, dateNoon, dateUnder;
        public ResultPosition posUp, posDown, posNoon, posUnder;
    }

    /**
     * Converts the millisecond offset to hours (3,600,000 ms gives 1.0) and places the observer at
     * latitude and longitude zero. It adds half a day to the day number, which includes time of
     * day, and divides the moon age by the synodic month, so 0.5 means half a lunation.
     */
    public static double getMoonFraction(Date javaDate, long tzOffset) {
        double tzo = (double)tzOffset / (60 * 60 * 1000);
        ObsInfo oi = new ObsInfo(new Latitude(0), new Longitude(0), tzo);
        double fraction = UseAstro.getJulianDay(oi, javaDate) + 0.5;
        double age = LunarCalc.ageOfMoonInDays(fraction);
        // Divide by the length of the synodic month in days
        return age / LunarCalc.SYNODIC_MONTH;
    }

    public static ResultPosition getSunPosition(double jd, long tzOffset, double latitude, double longitude) {
        double tzo = (double)tzOffset / (60 * 60 * 1000);
        ObsInfo oi = new ObsInfo(new Latitude(latitude), new Longitude(longitude), tzo);
        PlanetData pd = new PlanetData(3, jd, oi);
        ResultPosition posSun = new ResultPosition();
        try {
            // The atan2 result is shifted by 90 degrees and then wrapped, e.g. -135 becomes -45
            // and then 315; after the loops the range is 0 to 360 inclusive.
            posSun.azimuth = Math.toDegrees(Math.atan2(pd.getAltAzLat(), pd.getAltAzLon())) + 90.0;
            // Altitude is the arcsine of getAltAzRadius, converted to degrees.
            posSun.altitude = Math.toDegrees(Math.asin(pd.getAltAzRadius()));
            posSun.eclipticLat = Math.toDegrees(pd.getPolarLat());
            posSun.eclipticLon = Math.toDegrees(pd.getPolarLon());
            posSun.hourAngle = Math.toDegrees(pd.hourAngle());
            posSun.distance = pd.getPolarRadius();
            while (posSun.azimuth < .0)  posSun.azimuth += 360;
            while (posSun.azimuth > 360)  posSun.azimuth -= 360;
        } catch (Exception e) {
        }
        // Any exception from PlanetData is swallowed, so fields not assigned before it are
        // returned as 0.0.
        return posSun;
    }

    /**
     * Same computation as the overload above, but the day number comes from getJulianDay, so the
     * Date's time of day is included.
     */
    public static ResultPosition getSunPosition(Date javaDate, long tzOffset, double latitude, double longitude) {
        double tzo = (double)tzOffset / (60 * 60 * 1000);
        ObsInfo oi = new ObsInfo(new Latitude(latitude), new Longitude(longitude), tzo);
        double jd = getJulianDay(oi, javaDate);

        PlanetData pd = new PlanetData(3, jd, oi);
        ResultPosition posSun = new ResultPosition();
        try {
            posSun.azimuth = Math.toDegrees(Math.atan2(pd.getAltAzLat(), pd.getAltAzLon())) + 90.0;
            posSun.altitude = Math.toDegrees(Math.asin(pd.getAltAzRadius()));
            posSun.eclipticLat = Math.toDegrees(pd.getPolarLat());
            posSun.eclipticLon = Math.toDegrees(pd.getPolarLon());
            posSun.hourAngle = Math.toDegrees(pd.hourAngle());
            posSun.distance = pd.getPolarRadius();
            while (posSun.azimuth < .0)  posSun.azimuth += 360;
            while (posSun.azimuth > 360)  posSun.azimuth -= 360;
        } catch (Exception e) {
        }
        return posSun;
    }

    /**
     * Treats d as a fraction of a day and builds a local Date on the calendar day of date. For
     * example, 0.75 gives 64,800 s, which is 18:00:00; fractional seconds are cut off by the int
     * cast.
     */
    public static Date toDate(Date date, double d) {
        int dsec = (int)(d * 24 * 60 * 60);
        int dhour = dsec / 3600;
        int dminute = (dsec % 3600) / 60;
        int dsecond = dsec % 60;
        return new Date(date.getYear(), date.getMonth(), date.getDate(), dhour, dminute, dsecond);
    }

    /**
     * Starts from true. For all-day cases only the sign of the latitude decides; otherwise the
     * change in azimuth from rise to transit decides, and only when both positions exist.
     */
    private static void checkUpDownDirection(ResultUpDown retval, double latitude) {
        retval.isRightClock = true;
        if (retval.isAlldayDown || retval.isAlldayUp) {
            if (latitude < .0)  retval.isRightClock = false;
        } else {
            if ((retval.posUp != null) && (retval.posNoon != null)) {
                // Example: rise 60 and noon 180 give 120, which stays true; rise 120 and noon 0
                // give -120, which turns false; rise 300 and noon 10 give -290, a wrap past north,
                // which stays true.
                double dDiff = retval.posNoon.azimuth - retval.posUp.azimuth;
                if (dDiff >= .0) {
                    if (dDiff > 180.0)
                        retval.isRightClock = false;
                } else {
                    if (dDiff > -180.0)
                        retval.isRightClock = false;
                }
            }
        }
    }

    /**
     * type selects the horizon. The values 1, 2 and 3 map to RiseSet codes 2, 3 and 4 and to the
     * civil, nautical and astronomical thresholds; any other value uses code 0 and
     * NORMAL_TWILIGHT.
     */
    public static ResultUpDown getSunUpDown(Date javaDate, long tzOffset, double latitude, double longitude, int type) {
        double tzo = (double)tzOffset / (60 * 60 * 1000);
        ObsInfo oi = new ObsInfo(new Latitude(latitude), new Longitude(longitude), tzo);
        // Uses the day number without time of day, so the RiseSet fractions count from local
        // midnight and can be added to jd directly.
        double jd = UseAstro.getJulianDayFix(oi, javaDate);
        int uptype = 0;
        switch (type) {
            case 1: uptype = 2; break;
            case 2: uptype = 3; break;
            case 3: uptype = 4; break;
        }
        // RiseSet marks each missing event with -1.0. The fields are used below as rise, set,
        // transit and lower transit, each a day fraction from jd.
        TimePair tp = RiseSet.getTimes(uptype, jd, oi);

        ResultUpDown retval = new ResultUpDown();
        if (tp.a != -1.0) {
            retval.dateUp = toDate(javaDate, tp.a);
            retval.posUp = getSunPosition(jd + tp.a, tzOffset, latitude, longitude);
        } else {
            if (tp.b != -1.0)   // There is a down, so there is also a up, but a day before.
                retval.posUp = getSunPosition(jd, tzOffset, latitude, longitude);
        }
        if (tp.b != -1.0) {
            retval.dateDown = toDate(javaDate, tp.b);
            retval.posDown = getSunPosition(jd + tp.b, tzOffset, latitude, longitude);
        } else {
            if (tp.a != -1.0)   // There is a up, so there is also a down, but a day later.
                retval.posDown = getSunPosition(jd + 1.0, tzOffset, latitude, longitude);
        }
        retval.isAlldayDown = false;
        retval.isAlldayUp = false;
        // With neither crossing found, the Sun's altitude at jd, compared with the chosen
        // threshold, decides between all-day up and all-day down. For example, type 2 with an
        // altitude of -10 is at or above -12, so isAlldayUp is set.
        if ((tp.a == -1.0) && (tp.b == -1.0)) {    // No up and no down set.
            ResultPosition pos = getSunPosition(jd, tzOffset, latitude, longitude);
            double dr = NORMAL_TWILIGHT;
            switch (type) {
                case 1: dr = CIVIL_TWILIGHT; break;
                case 2: dr = NAUTICAL_TWILIGHT; break;
                case 3: dr = ASTRONOMICAL_TWILIGHT; break;
            }
            if (pos.altitude >= dr)
                retval.isAlldayUp = true;
            else
                retval.isAlldayDown = true;
        }
        if (tp.c != -1.0) {
            retval.dateNoon = toDate(javaDate, tp.c);
            retval.posNoon = getSunPosition(jd + tp.c, tzOffset, latitude, longitude);
        }
        if (tp.d != -1.0) {
            retval.dateUnder = toDate(javaDate, tp.d);
            retval.posUnder = getSunPosition(jd + tp.d, tzOffset, latitude, longitude);
        }
        // Must come after posUp and posNoon are filled, since it compares their azimuths.
        checkUpDownDirection(retval, latitude);

        return retval;
    }

    /**
     * Follows the same flow as getSunUpDown, using RiseSet code 1 and MOON_ALT as the threshold.
     * Here posUp and posDown are always filled: when an event is missing they are taken at jd and
     * at jd + 1.0.
     */
    public static ResultUpDown getMoonUpDown(Date javaDate, long tzOffset, double latitude, double longitude) {
        double tzo = (double)tzOffset / (60 * 60 * 1000);
        ObsInfo oi = new ObsInfo(new Latitude(latitude), new Longitude(longitude), tzo);
        double jd = UseAstro.getJulianDayFix(oi, javaDate);
        TimePair tp = RiseSet.getTimes(1, jd, oi);

        ResultUpDown retval = new ResultUpDown();
        if (tp.a != -1.0) {
            retval.dateUp = toDate(javaDate, tp.a);
            retval.posUp = getMoonPosition(jd + tp.a, tzOffset, latitude, longitude);
        } else {
            retval.posUp = getMoonPosition(jd, tzOffset, latitude, longitude);
        }
        if (tp.b != -1.0) {
            retval.dateDown = toDate(javaDate, tp.b);
            retval.posDown = getMoonPosition(jd + tp.b, tzOffset, latitude, longitude);
        } else {
            retval.posDown = getMoonPosition(jd + 1.0, tzOffset, latitude, longitude);
        }
        retval.isAlldayDown = false;
        retval.isAlldayUp = false;
        if ((tp.a == -1.0) && (tp.b == -1.0)) {    // No up and no down set.
            ResultPosition pos = getMoonPosition(jd, tzOffset, latitude, longitude);
            if (pos.altitude >= MOON_ALT)
                retval.isAlldayUp = true;
            else
                retval.isAlldayDown = true;
        }
        if (tp.c != -1.0) {
            retval.dateNoon = toDate(javaDate, tp.c);
            retval.posNoon = getMoonPosition(jd + tp.c, tzOffset, latitude, longitude);
        }
        if (tp.d != -1.0) {
            retval.dateUnder = toDate(javaDate, tp.d);
            retval.posUnder = getMoonPosition(jd + tp.d, tzOffset, latitude, longitude);
        }
        checkUpDownDirection(retval, latitude);

        return retval;
    }

    /**
     * Moon counterpart of getSunPosition(double, ...), with the same conversions and azimuth
     * wrapping; only the first PlanetData argument differs.
     */
    public static ResultPosition getMoonPosition(double jd, long tzOffset, double latitude, double longitude) {
        double tzo = (double)tzOffset / (60 * 60 * 1000);
        ObsInfo oi = new ObsInfo(new Latitude(latitude), new Longitude(longitude), tzo);
        PlanetData pd = new PlanetData(10, jd, oi);
        ResultPosition posMoon = new ResultPosition();
        try {
            posMoon.azimuth = Math.toDegrees(Math.atan2(pd.getAltAzLat(), pd.getAltAzLon())) + 90.0;
            posMoon.altitude = Math.toDegrees(Math.asin(pd.getAltAzRadius()));
            posMoon.eclipticLat = Math.toDegrees(pd.getPolarLat());
            posMoon.eclipticLon = Math.toDegrees(pd.getPolarLon());
            posMoon.hourAngle = Math.toDegrees(pd.hourAngle());
            posMoon.distance = pd.getPolarRadius();
            while (posMoon.azimuth < .0)  posMoon.azimuth += 360;
            while (posMoon.azimuth > 360)  posMoon.azimuth -= 360;
        } catch (Exception e) {
        }
        return posMoon;
    }

    /**
     * The day number here includes time of day, via getJulianDay.
     */
    public static ResultPosition getMoonPosition(Date javaDate, long tzOffset, double latitude, double longitude) {
        double tzo = (double)tzOffset / (60 * 60 * 1000);
        ObsInfo oi = new ObsInfo(new Latitude(latitude), new Longitude(longitude), tzo);
        double jd = getJulianDay(oi, javaDate);

        PlanetData pd = new PlanetData(10, jd, oi);
        ResultPosition posMoon = new ResultPosition();
        try {
            posMoon.azimuth = Math.toDegrees(Math.atan2(pd.getAltAzLat(), pd.getAltAzLon())) + 90.0;
            posMoon.altitude = Math.toDegrees(Math.asin(pd.getAltAzRadius()));
            posMoon.eclipticLat = Math.toDegrees(pd.getPolarLat());
            posMoon.eclipticLon = Math.toDegrees(pd.getPolarLon());
            posMoon.hourAngle = Math.toDegrees(pd.hourAngle());
            posMoon.distance = pd.getPolarRadius();
            while (posMoon.azimuth < .0)  posMoon.azimuth += 360;
            while (posMoon.azimuth > 360)  posMoon.azimuth -= 360;
        } catch (Exception e) {
        }
        return posMoon;
    }

    /**
     * Negated sum of the zone offset as a day fraction and half a day; for example, a zone of 2
     * hours gives -(0.08333 + 0.5) = -0.58333.
     */
    public static double getOffset(ObsInfo oi) {
        return -(((oi.getTimeZone() / 24.0) + 0.5));
    }

    /**
     * Subtracts the same zone-and-half-day amount that getOffset negates; year, month and day go
     * to DateOps.dmyToDay without conversion.
     */
    public static double getJulianDay(ObsInfo oi, int year, int month, int day) {
        double dOffset = (oi.getTimeZone() / 24.0) + 0.5;
        double fraction = DateOps.dmyToDay(day, month, year);
        return fraction - dOffset;
    }

    public static double getJulianDay(ObsInfo oi, Date jdate) {
        double dOffset = (oi.getTimeZone() / 24.0) + 0.5;
        // Date.getMonth is 0-based and getYear counts from 1900, hence the +1 and the +1900.
        double fraction = DateOps.dmyToDay(jdate.getDate(), jdate.getMonth() + 1, jdate.getYear() + 1900);
        // Adds the time of day as a day fraction; for example, 14:30:00 adds 0.58333 + 0.02083 =
        // 0.60417.
        fraction += jdate.getHours() / 24.0;
        fraction += jdate.getMinutes() / 60.0 / 24.0;
        fraction += jdate.getSeconds() / 60.0 / 60.0 / 24.0;
        return fraction - dOffset;
    }

    /**
     * Like getJulianDay(ObsInfo, Date) but ignores the time of day, giving the value for local
     * midnight of that calendar date.
     */
    public static double getJulianDayFix(ObsInfo oi, Date jdate) {
        double dOffset = (oi.getTimeZone() / 24.0) + 0.5;
        double fraction = DateOps.dmyToDay(jdate.getDate(), jdate.getMonth() + 1, jdate.getYear() + 1900);
        return fraction - dOffset;
    }

    /**
     * The sign is split off first so the int casts truncate a positive value. Minutes are cut off,
     * not rounded: -12.755 gives 0.755 * 60 = 45.3, which prints as -12°45'.
     */
    public static String degree2String(double coord) {
        String strPre = "";
        if (coord < .0) {
            strPre = "-";
            coord *= -1.0;
        }
        int grad = (int) coord;
        coord = (coord - grad) * 60;
        int min = (int) coord;
        return String.format("%s%d°%02d'", strPre, grad, min);
    }

    /**
     * Splits Location.convert's degrees:minutes:seconds text, drops fractional seconds, and packs
     * minutes and seconds as two digits each plus a fixed 00; for example, 12° 30' 5.4" gives
     * 12300500. A negative value keeps its minus in the degree part, and fewer than three parts
     * yields an empty string.
     */
    public static String coordToStringDirect(double coord) {
        // Location.convert throws IllegalArgumentException for values outside -180 to 180.
        String strCoord = Location.convert(coord, Location.FORMAT_SECONDS);
        String[] arrCoord = strCoord.split(":");
        String strRet = "";
        if (arrCoord.length >= 3) {
            String strSec = arrCoord[2];
            int iPoint = strSec.indexOf('.');
            if (iPoint > 0)
                strSec = strSec.substring(0,iPoint);
            // Integer.parseInt throws NumberFormatException if a part is not a plain integer.
            strRet = String.format("%s%02d%02d00", arrCoord[0], Integer.parseInt(arrCoord[1]), Integer.parseInt(strSec));
        }
        return strRet;
    }

    /**
     * The sign becomes N/S or E/W depending on bLat, and the value is made positive before
     * formatting. Exactly 0.0 gets no letter, so the result then starts with a space. Fractional
     * seconds are cut off as in coordToStringDirect.
     */
    public static String coordToString(double coord, boolean bLat) {
        String strDir = "";
        if (coord > 0.0) {
            if (bLat)
                strDir = "N";
            else
                strDir = "E";
        } else if (coord < 0.0) {
            coord *= -1.0;
            if (bLat)
                strDir = "S";
            else
                strDir = "W";
        }
        String strCoord = Location.convert(coord, Location.FORMAT_SECONDS);
        String[] arrCoord = strCoord.split(":");
        String strRet = "";
        if (arrCoord.length >= 3) {
            String strSec = arrCoord[2];
            int iPoint = strSec.indexOf('.');
            if (iPoint > 0)
                strSec = strSec.substring(0,iPoint);
            strRet = String.format("%s %s°%s'%s\"", strDir, arrCoord[0], arrCoord[1], strSec);
        }
        return strRet;
    }

    /**
     * Latitude text comes first, then longitude, separated by one space.
     */
    public static String coordToString(double latitude, double longitude) {
        return coordToString(latitude, true) + " " + coordToString(longitude, false);
    }


}
