package com.fenvera.astrox;

// Rising, setting and transits of the Sun or the Moon during one local day.
// The altitude (and hour angle) is sampled every hour and each crossing is narrowed by halving.
public class RiseSet {
    // geocentric altitude of the centre at the event, degrees, by type:
    // sunrise/sunset, moonrise/moonset, civil, nautical, astronomical twilight
    private static final double[] ALTITUDE = {UseAstro.NORMAL_TWILIGHT, UseAstro.MOON_ALT, UseAstro.CIVIL_TWILIGHT,
            UseAstro.NAUTICAL_TWILIGHT, UseAstro.ASTRONOMICAL_TWILIGHT};
    private static final int STEPS = 24;

    // jd: Julian day (UT) of the local midnight. Times are fractions of the day from it.
    public static TimePair getTimes(int type, double jd, ObsInfo oi) {
        int body = (type == 1) ? 10 : 3;
        double h0 = ALTITUDE[type] * Math.PI / 180.0;
        TimePair tp = new TimePair();
        PlanetData p0 = new PlanetData(body, jd, oi);
        for (int i = 1; i <= STEPS; i++) {
            PlanetData p1 = new PlanetData(body, jd + (double) i / STEPS, oi);
            double t0 = (double) (i - 1) / STEPS, t1 = (double) i / STEPS;
            if (tp.a == -1.0 && p0.mAltGeo < h0 && p1.mAltGeo >= h0)
                tp.a = cross(body, false, h0, jd, t0, t1, oi);
            if (tp.b == -1.0 && p0.mAltGeo >= h0 && p1.mAltGeo < h0)
                tp.b = cross(body, false, h0, jd, t0, t1, oi);
            double s0 = Math.sin(p0.hourAngle()), s1 = Math.sin(p1.hourAngle());
            if (tp.c == -1.0 && s0 < 0 && s1 >= 0 && Math.cos(p1.hourAngle()) > 0)
                tp.c = cross(body, true, 0, jd, t0, t1, oi);
            if (tp.d == -1.0 && s0 >= 0 && s1 < 0 && Math.cos(p1.hourAngle()) < 0)
                tp.d = cross(body, true, 0, jd, t0, t1, oi);
            p0 = p1;
        }
        return tp;
    }

    // Time in [t0, t1] where the altitude passes h0 (or the hour angle's sine passes 0).
    private static double cross(int body, boolean hour, double h0, double jd, double t0, double t1, ObsInfo oi) {
        boolean neg0 = value(body, hour, h0, jd + t0, oi) < 0;
        for (int i = 0; i < 14; i++) {
            double tm = (t0 + t1) / 2;
            if ((value(body, hour, h0, jd + tm, oi) < 0) == neg0)
                t0 = tm;
            else
                t1 = tm;
        }
        return (t0 + t1) / 2;
    }

    private static double value(int body, boolean hour, double h0, double jd, ObsInfo oi) {
        PlanetData pd = new PlanetData(body, jd, oi);
        return hour ? Math.sin(pd.hourAngle()) : pd.mAltGeo - h0;
    }
}
