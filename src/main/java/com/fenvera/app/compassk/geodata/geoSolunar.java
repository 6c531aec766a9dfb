/*
 * Scores fishing-style solunar activity for a day and for a month from moon and sun rise, set and
 * transit times supplied by UseAstro. createSolunar gathers the sun's events for the day and the
 * moon's events for the previous, current and next day. getScore blends moon phase (weight 0.75),
 * moon events near sunrise or sunset (0.15) and moon distance (0.1). getSolunarDayAll adds a score
 * for each time slot and records up to two major and two minor windows. getSolunarMonth scores
 * each day of a month with a three-day moon window that slides forward one day per iteration, so
 * each moon computation is fetched once.
 */
package com.fenvera.app.compassk.geodata;

import com.fenvera.astrox.UseAstro;
import com.fenvera.astrox.UseAstro.ResultUpDown;

import java.util.Date;
import java.util.TimeZone;

public class geoSolunar {
    private static final String Tag = "geoSolunar";
    private static final boolean bLog = true;

    private static final long onehour = geoPositionDay.onehour;


    /**
     * Event reach in hours. checkOverlay multiplies by majortime again, so major events reach 2.25
     * h and minor ones 1.5 h. checkDayOverlay uses these values unscaled.
     */
    private static final double majortime = 1.5;
    private static final double minortime = 1.0;
    private static final double suntime = 1.0;

    /**
     * The weights sum to 1.0, so the day score stays in 0..1. rMoon also scales moonrise and
     * moonset in checkMoonOverlay.
     */
    private static final double rMoon = 0.75;
    private static final double rDay = 0.15;
    private static final double rDistance = 0.1;

    /**
     * Distance range in km that maps linearly onto the distance score.
     */
    private static double moondistancemin = 356879; // km
    private static double moondistancemax = 406357; // km

    public double latitude;
    public double longitude;

    public Date date;
    public TimeZone timezone;
    public double score;
    public double scoreDistance;
    public double scoreMoon;
    public double scoreDay;
    public ResultUpDown resultMoon;
    public ResultUpDown resultSun;
    public ResultUpDown[] resultMoonList;

    public int round = 0;
    /**
     * Each array holds two start/end pairs. Indices 0 and 1 are the first window, 2 and 3 the
     * second, and further windows are dropped.
     */
    public Date[] timeMajor = new Date[2 * 2];
    public Date[] timeMinor = new Date[2 * 2];

    /**
     * round*24 slots, each 60/round minutes long; null until getSolunarDayAll fills it.
     */
    public double[] scoreHour = null;


    public String toString() {
        String ret = "* geoSolunar\n";
        ret += timezone + "\n" ;
        ret += date.toString() + String.format(" Score (%.0f) : Moon (%.0f) Distance (%.0f) Day (%.0f)\n",(float) score*100,(float) scoreMoon*100, (float) scoreDistance*100,(float) scoreDay*100);
        if ( scoreHour != null ) {
            ret += "Hour SCore";
            for (int i = 0; i < round*24; i++) {
                // round*6 values per row, so four rows per day.
                if ( i%(round*6) == 0) {
                    ret += "\n";
                }
                ret += String.format("%03d ",(int) (scoreHour[i]*100));
            }
            ret += "\n";
        }
        if (timeMajor[0] != null) {
            ret += "Major " + timeMajor[0] + " " + timeMajor[1] + "\n";
            if (timeMajor[2] != null) {
                ret += "Major " + timeMajor[2] + " " + timeMajor[3] + "\n";
            }
        }
        if (timeMinor[0] != null) {
            ret += "Minor " + timeMinor[0] + " " + timeMinor[1] + "\n";
            if (timeMinor[2] != null) {
                ret += "Minor " + timeMinor[2] + " " + timeMinor[3] + "\n";
            }
        }
        return ret;
    }

    /**
     * Folds the fraction twice and maps it through a cosine. Fractions 0, 0.5 and 1 score 1.0, and
     * 0.125 and 0.375 score 0. At 0.25 the folded value is 0, which is below 0.125, so 1.0 is
     * halved to 0.5. At 0.1875 the value scales to 0.25, giving 0.5, halved to 0.25.
     */
    private static double getMoonPhaseScore(double fraction) {
        double phase = fraction;
        phase = Math.abs(phase - 0.5);
        phase = Math.abs(phase - 0.5 / 2);
        boolean bLow = false;
        if ( phase < 0.125 ) bLow = true;
        phase *= 4.0;

        phase = (Math.sin(Math.PI / 2 - 2.0 * phase * Math.PI) + 1.0) / 2.0;
        if ( phase > 1.0 ) phase = 1.0;
        if ( bLow ) {
            phase *= 0.5;
        }
        return phase;
    }

    private static double getMoonDistanceScore(double distance) {
        double rate;
        // The minimum distance scores 1 and the maximum scores 0, clamped outside the range. For
        // example, 381,618 km scores 0.5.
        rate = 1.0 - (distance-moondistancemin)/(moondistancemax-moondistancemin);
        if ( rate > 1.0 ) rate = 1.0;
        if ( rate < 0.0 ) rate = 0.0;
        return rate;
    }
    /**
     * Cosine falloff over hour*majortime hours: a zero gap scores 1, half the reach scores 0.5,
     * and the full reach or beyond scores 0. For example, with hour 1.0 a 45-minute gap scores
     * 0.5. The local rDistance shadows the static weight of the same name.
     */
    private static double checkOverlay(Date date0, Date date1, double hour ) {
        double score = 0.0;
        if ( date0 != null && date1 != null ) {
            long lGap = Math.abs(date0.getTime() - date1.getTime());
            long lRage = (long) (onehour * hour * majortime);
            double rDistance = (double) lGap / lRage;
            if (rDistance < 1.0) {
                rDistance = (Math.sin(Math.PI / 2 - Math.PI * rDistance) + 1.0) / 2.0;
                score = rDistance;
            }
        }
        return score;
    }

    /**
     * Sunrise or sunset in reach adds at most 0.5, and the larger of the two is taken rather than
     * the sum.
     */
    private static double checkSunOverlay(Date date, ResultUpDown resultSun) {
        double scoreSun = 0;
        if ( date == null ) {
            return scoreSun;
        }
        scoreSun = Math.max(scoreSun, checkOverlay(date, resultSun.dateUp, minortime) * 0.5);
        scoreSun = Math.max(scoreSun, checkOverlay(date, resultSun.dateDown, minortime) * 0.5);

        if (scoreSun > 1.0) scoreSun = 1.0;
        return scoreSun;
    }

    /**
     * Sums over all three days and four events and caps at 1. Transits count fully, while moonrise
     * and moonset are scaled by 0.75.
     */
    private static double checkMoonOverlay(Date date, ResultUpDown[] resultMoonList) {
        double scoreMoon = 0;
        if ( date == null ) {
            return scoreMoon;
        }
        for (ResultUpDown m : resultMoonList) {
            scoreMoon += checkOverlay(date, m.dateNoon, majortime);
            scoreMoon += checkOverlay(date, m.dateUnder, majortime);
            scoreMoon += checkOverlay(date, m.dateUp, minortime) * rMoon;
            scoreMoon += checkOverlay(date, m.dateDown, minortime) * rMoon;
        }
        if (scoreMoon > 1.0) scoreMoon = 1.0;
        return scoreMoon;
    }

    /**
     * Truncates to midnight in the JVM default zone. The offset is computed once at that midnight
     * and reused for the neighbouring days.
     */
    private static geoSolunar createSolunar(Date date, TimeZone timezone, double latitude, double longitude){
        geoSolunar ret = new geoSolunar();
        Date dateConvert = new Date(date.getYear(), date.getMonth(), date.getDate());
        ret.date = dateConvert;
        ret.timezone = timezone;
        ret.latitude = latitude;
        ret.longitude = longitude;
        int nOffset = timezone.getOffset(dateConvert.getTime());
        ret.resultMoon = UseAstro.getMoonUpDown(dateConvert, nOffset, latitude, longitude);
        ret.resultSun = UseAstro.getSunUpDown(dateConvert, nOffset, latitude, longitude,0);

        // Neighbouring days are included so that moon events near midnight still reach this day's
        // slots and windows.
        ret.resultMoonList = new ResultUpDown[3];
        ret.resultMoonList[0] = UseAstro.getMoonUpDown(geoPositionDay.DatePrev(dateConvert), nOffset, latitude, longitude);
        ret.resultMoonList[1] = ret.resultMoon;
        ret.resultMoonList[2] = UseAstro.getMoonUpDown(geoPositionDay.DateNext(dateConvert), nOffset, latitude, longitude);
        return ret;
    }

    /**
     * Builds a window of plus or minus hour around dateCompare and clips it to dateOriginal's day.
     * For example, a transit at 23:30 with 1.5 h runs 22:00 to 01:00 and is clipped to 22:00 up to
     * the next midnight. A window entirely outside the day is skipped. The result goes into the
     * first free pair of save. The method returns true whenever both dates are non-null, whether
     * or not anything was saved.
     */
    private static boolean checkDayOverlay(Date dateOriginal, Date dateCompare, double hour,Date[] save) {
        if ( dateOriginal != null && dateCompare != null ) {
            Date dtStart = new Date(dateCompare.getTime() - (int)(onehour * hour));
            Date dtEnd = new Date(dateCompare.getTime() + (int)(onehour * hour));

            if ( geoPositionDay.isSameDay(dtStart, dateOriginal) || geoPositionDay.isSameDay(dtEnd, dateOriginal) ) {
                Date dateS,dateE;

                if (!geoPositionDay.isSameDay(dtStart, dateOriginal)) {
                    if ( dtStart.after(dateOriginal) )
                        dateS = geoPositionDay.DateNext(dateOriginal);
                    else
                        dateS = new Date(dateOriginal.getYear(), dateOriginal.getMonth(), dateOriginal.getDate());
                } else {
                    dateS = dtStart;
                }


                if (!geoPositionDay.isSameDay(dtEnd, dateOriginal) ) {
                    if ( dtEnd.after(dateOriginal) )
                        dateE = geoPositionDay.DateNext(dateOriginal);
                    else {
                        dateS = new Date(dateOriginal.getYear(), dateOriginal.getMonth(), dateOriginal.getDate());
                        dateE = dateS;
                    }
                } else {
                    dateE = dtEnd;
                }

                if ( save != null ) {
                    if ( save[0] == null ) {
                        save[0] = dateS;
                        save[1] = dateE;
                    } else if ( save[2] == null ) {
                        save[2] = dateS;
                        save[3] = dateE;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private static double getScore(geoSolunar ret, ResultUpDown resultSun, ResultUpDown[] resultMoonList, double from, double distance) {
        double scoreDay = 0.0;

        // The day component is the best moon-event coincidence at sunrise or sunset.
        scoreDay = Math.max(scoreDay, checkMoonOverlay(resultSun.dateUp, resultMoonList));
        scoreDay = Math.max(scoreDay, checkMoonOverlay(resultSun.dateDown, resultMoonList));
        if (scoreDay > 1.0) scoreDay = 1.0;

        double scoreMoon = 0.0;
        scoreMoon = getMoonPhaseScore(from);

        double scoreDistance = getMoonDistanceScore(distance);
        // For example, moon 1.0, day 0.4 and distance 0.5 give 0.75 + 0.06 + 0.05 = 0.86.
        double score = scoreMoon * rMoon + scoreDay * rDay + scoreDistance * rDistance;

        // The month path passes null and only uses the returned total.
        if ( ret != null ) {
            ret.scoreDay = scoreDay;
            ret.scoreMoon = scoreMoon;
            ret.scoreDistance = scoreDistance;
            ret.score = score;
        }
        return score;
    }

    public static geoSolunar getSolunarDay(Date date, TimeZone timezone, double latitude, double longitude) {
        geoSolunar ret = createSolunar(date,timezone,latitude, longitude);
        getScore(ret
                ,ret.resultSun,ret.resultMoonList
                , UseAstro.getMoonFraction(ret.date, timezone.getOffset(ret.date.getTime()))
                , ret.resultMoon.posUp.distance);
        return ret;
    }

    public static double getSolunarScore(Date date, geoSolunar data ) {
        double scoreDay = 0.0;

        // The sun part (at most 0.5) plus the moon part (at most 1) is capped at 1.
        scoreDay += checkSunOverlay(date, data.resultSun);
        scoreDay += checkMoonOverlay(date,data.resultMoonList);
        if (scoreDay > 1.0) scoreDay = 1.0;
        return scoreDay;
    }


    public static geoSolunar getSolunarDayAll(Date date, TimeZone timezone, double latitude, double longitude, int round) {
        Date dateConvert = new Date(date.getYear(), date.getMonth(), date.getDate());
        geoSolunar ret = getSolunarDay(dateConvert,timezone,latitude, longitude);
        ret.round = round;
        ret.scoreHour = new double[round*24];

        for (int i = 0; i < round*24; i++) {
            // Slot i is at hour i/round, minute (i%round)*(60/round). For example, round 4 and i=9
            // give 02:15.
            Date dateWork = new Date(dateConvert.getYear(), dateConvert.getMonth(), dateConvert.getDate(),i/round,(i%round) * (60/round));
            ret.scoreHour[i] = getSolunarScore(dateWork,ret);
        }

        // The window days are scanned in order previous, current, next, with transits before rise
        // and set. The first two windows touching this day fill each array.
        for (ResultUpDown m : ret.resultMoonList) {
            checkDayOverlay(dateConvert, m.dateNoon, majortime,ret.timeMajor);
            checkDayOverlay(dateConvert, m.dateUnder, majortime,ret.timeMajor);
            checkDayOverlay(dateConvert, m.dateUp, minortime,ret.timeMinor);
            checkDayOverlay(dateConvert, m.dateDown, minortime,ret.timeMinor);
        }
        return ret;
    }

    public static class geoSolunarMonth {
        public Date date;
        public TimeZone timezone;
        public int count;
        public double[] score;
        public double latitude;
        public double longitude;

        public String toString() {
            String ret = "* geoSolunarMonth ";
            ret += timezone + "\n" ;
            ret += date + "\n" ;
            if ( score != null ) {
                ret += "Day Score";
                for (int i = 0; i < count; i++) {
                    if ( i%10 == 0) {
                        ret += "\n";
                    }
                    ret += String.format("%03d ",(int) (score[i]*100));
                }
                ret += "\n";
            }
            return ret;
        }
    }
    public static geoSolunarMonth getSolunarMonth(Date date, TimeZone timezone, double latitude, double longitude) {
        // Starts from the first of the month. The loop stops when DateNext leaves the month or
        // after 31 days, and count holds how many were scored.
        Date dateworkOrg = new Date(date.getYear(), date.getMonth(), 1);
        geoSolunarMonth ret = new geoSolunarMonth();
        ret.date = dateworkOrg;
        ret.timezone = timezone;
        ret.latitude = latitude;
        ret.longitude = longitude;

        ret.count = 0;
        ret.score = new double[31];

        Date dateWork = dateworkOrg;

        ResultUpDown[] resultMoonList = new ResultUpDown[3];
        Date datePrev = geoPositionDay.DatePrev(dateWork);
        resultMoonList[0] = UseAstro.getMoonUpDown(datePrev, timezone.getOffset(datePrev.getTime()), latitude, longitude);
        resultMoonList[1] = UseAstro.getMoonUpDown(dateWork, timezone.getOffset(dateWork.getTime()), latitude, longitude);

        // Each pass fetches the sun for the current day, advances, and fetches the next day's moon
        // into slot 2. It then scores the day and shifts the window left, so slot 1 is always the
        // day being scored.
        while (ret.count < 31 && dateWork.getMonth() == dateworkOrg.getMonth()) {
            ResultUpDown resultSun = UseAstro.getSunUpDown(dateWork, timezone.getOffset(dateWork.getTime()), latitude, longitude,0);
            double moonFraction = UseAstro.getMoonFraction(dateWork, timezone.getOffset(dateWork.getTime()));
            dateWork = geoPositionDay.DateNext(dateWork);
            resultMoonList[2] = UseAstro.getMoonUpDown(dateWork, timezone.getOffset(dateWork.getTime()), latitude, longitude);
            ret.score[ret.count++] = getScore(null, resultSun, resultMoonList, moonFraction, resultMoonList[1].posUp.distance);

            // next day
            resultMoonList[0] = resultMoonList[1];
            resultMoonList[1] = resultMoonList[2];
        }

        return ret;
    }
}
