/*
 * Keeps an observer's position, date, time zone and sun-or-moon mode, and recomputes the body's
 * rise and set times, its current sky position and a table of positions across the day whenever
 * one of these changes. Every setter ends in reposition(), which uses geoPositionLast and dateLast
 * as a cache key. On the same calendar day and within 2 km of the last full computation, it only
 * refreshes the current position and the bearing and tilt flags. Setters that change the basis of
 * the results (time zone, samples per hour, moon mode) clear the key first so the next pass does
 * the full work. Static helpers format times and GMT offsets and step dates by whole days while
 * allowing for daylight-saving shifts in the JVM default zone.
 */
package com.fenvera.app.compassk.geodata;

import com.google.android.gms.maps.model.LatLng;
import com.fenvera.astrox.UseAstro;
import com.fenvera.astrox.UseAstro.ResultPosition;
import com.fenvera.astrox.UseAstro.ResultUpDown;
import com.fenvera.maputil.SphericalUtil;

import java.util.Date;
import java.util.TimeZone;

public class geoPositionDay {
	private static final String Tag = "geoPositionDay";

	/**
	 * Durations in milliseconds. oneday is a fixed 24 hours, so DateNext and DatePrev correct
	 * separately for changes in the zone offset.
	 */
	public static final long oneminute = 60 * 1000;
	public static final long onehour = 60 * 60 * 1000;
	public static final long oneday = 24 * onehour;

    /**
     * Text that stringUpDown returns when the body neither rises nor sets. These fields are
     * non-final, so callers may assign other text.
     */
    public static String msStringPolarNight = "Polar night";
    public static String msStringWhiteNight = "White night";

	/**
	 * Samples per hour for resultList, which gets calcRound*24+1 entries from midnight to the next
	 * midnight inclusive. For example, 2 gives 49 entries 30 minutes apart.
	 */
	public int calcRound = 1;
	public TimeZone timezone = TimeZone.getDefault();
	public Date date = new Date();

	public geoPosition geoposition = new geoPosition(new LatLng(0, 0));
	/**
	 * Null forces the next reposition to do a full recompute. Otherwise this holds the position
	 * and instant of the last full computation.
	 */
	public geoPosition geoPositionLast;
	public Date dateLast;
	public ResultUpDown resultUpDown;
	public ResultPosition resultCurrent;
	public ResultPosition[] resultList;
	public boolean clockWise;

    public boolean moonmode;
    public float moonfraction;

	public TimeZone getTimezone() {
		return timezone;
	}

	public void setTimezone(TimeZone tz) {
        timezone = tz;
        geoPositionLast = null;
        dateLast = null;
        reposition();
	}

	public void setCalcRound(int cr) {
		calcRound = cr;
		// resultList is dropped because its length depends on calcRound.
		resultList = null;
		geoPositionLast = null;
		dateLast = null;
		reposition();
	}
	/**
	 * The cache is kept, so a new time on the same day near the same place only refreshes
	 * resultCurrent.
	 */
	public void setDate(Date dt) {
        date = dt;
        reposition();
	}

	public void setPosition(LatLng position, float bearing, float tilt) {
		geoposition.setPosition(position, bearing, tilt);
		reposition();
	}

	/**
	 * Only the LatLng is replaced; the bearing and tilt stored in geoposition stay as they were.
	 */
	public void setPosition(double lat, double lon) {
		geoposition.position = new LatLng(lat, lon);
		reposition();
	}

    public void setMoonMode(boolean mode) {
        // Acts only on a real change. The cached results belong to the other body, so the cache is
        // cleared.
        if (mode != moonmode) {
            moonmode = mode;
            geoPositionLast = null;
            dateLast = null;
            reposition();
        }
    }
    public boolean getMoonMode() {
        return moonmode;
    }

	/**
	 * The deprecated Date getters read year, month and day in the JVM default zone, not in the
	 * timezone field.
	 */
	public static boolean isSameDay(Date date0, Date date1) {
		return date0.getYear() == date1.getYear()
				&& date0.getMonth() == date1.getMonth()
				&& date0.getDate() == date1.getDate();
	}

	public boolean isUp(ResultPosition pos) {
        // angle is set by reposition; before the first call it is 0.0.
        return pos.altitude >= angle;
	}

    private ResultPosition _getPosition(int nOffset, Date dateCur) {
        if ( moonmode ) {
            return UseAstro.getMoonPosition(dateCur, nOffset
                    ,geoposition.position.latitude, geoposition.position.longitude);
        } else {
            return UseAstro.getSunPosition(dateCur, nOffset
                    ,geoposition.position.latitude, geoposition.position.longitude);
        }
    }

	/**
	 * Meters, as returned by SphericalUtil.computeDistanceBetween.
	 */
	private static final int nDistanceRecalc = 2000; // 2km
    private double angle;
    public boolean isSameDay;
    public boolean isSamePos;
    public static boolean isInSameAres(double lat0,double lon0,double lat1,double lon1) {
        double computed = SphericalUtil.computeDistanceBetween(new LatLng(lat0,lon0), new LatLng(lat1,lon1));
        return computed <= nDistanceRecalc;
    }

	public void reposition() {
        // Zone offset in milliseconds at the current instant, passed to every UseAstro call.
        int nOffset = timezone.getOffset(date.getTime());
        if ( moonmode ) {
            angle = UseAstro.MOON_ALT;
        } else {
            // -50 arcminutes (about -0.833 degrees) is the usual apparent sunrise and sunset
            // altitude.
            angle = -50.0f/60.0f;
        }

		isSameDay = false;
        isSamePos = false;
		if ( geoPositionLast != null ) {
			if ( isSameDay(dateLast, date) ) {
				isSameDay = true;
				// Distance is measured from the position of the last full computation, not the
				// previous call. For example, moving 1.5 km on the same day takes the short path,
				// while moving 2.5 km or crossing midnight recomputes everything.
				double computed = SphericalUtil.computeDistanceBetween(geoPositionLast.position, geoposition.position);
				if (computed <= nDistanceRecalc) {
					if ( dateLast.getTime() != date.getTime() ) {
                        resultCurrent = _getPosition(nOffset, date);
					}
                    // isSamePos compares only bearing and tilt. These are then copied so the next
                    // call compares against this one.
                    if ( geoPositionLast.tilt == geoposition.tilt && geoPositionLast.bearing == geoposition.bearing ) {
                        isSamePos = true;
                    }
                    geoPositionLast.tilt = geoposition.tilt;
                    geoPositionLast.bearing = geoposition.bearing;
					// resultUpDown, resultList, clockWise, moonfraction and dateLast are left as
					// they were.
					return;
				}
			}
		}

        if ( moonmode ) {
            resultUpDown = UseAstro.getMoonUpDown(date, nOffset
                    ,geoposition.position.latitude, geoposition.position.longitude);
        } else {
            resultUpDown = UseAstro.getSunUpDown(date, nOffset
                    ,geoposition.position.latitude, geoposition.position.longitude,0);
        }

		if ( resultList == null ) {
			resultList = new ResultPosition[calcRound * 24 + 1];
		}

		int nLeft = 0;
		int nRight = 0;

		// Local midnight in the JVM default zone, from the deprecated field constructor.
		Date dateStart = new Date(date.getYear(), date.getMonth(), date.getDate());
		// With calcRound 1, timegap is 3,600,000 ms and the loop takes 25 hourly samples.
		long timegap = oneday / (calcRound * 24);
		for (int i = 0; i <= calcRound * 24; i++) {
            Date d = new Date(dateStart.getTime() + i * timegap);
            resultList[i] = _getPosition(nOffset, d);
            if ( i > 0 ) {
                if ( resultList[i - 1].azimuth > resultList[i].azimuth ) {
					nLeft++;
				} else {
					nRight++;
				}
			}
		}
		// A majority of rising steps over falling azimuth steps between samples; a tie gives
		// false.
		clockWise = nRight > nLeft;

        resultCurrent = _getPosition(nOffset, date);

        if ( moonmode ) {
            moonfraction = (float) UseAstro.getMoonFraction(date, nOffset);
        }

		geoPositionLast = new geoPosition(geoposition);
		// dateLast is a new Date, so later changes to the date object do not move the cache key.
		dateLast = new Date(date.getTime());
	}

	/**
	 * Reads hours in the JVM default zone. In 12-hour form, 0 becomes 12 AM, 12 stays 12 PM and 13
	 * becomes 1 PM. A null date gives no time text.
	 */
	public static String dateToString(TimeZone tz, Date date, boolean b24hour) {
		String s;
		if (date == null) {
			s = "";
		} else {
			int hour = date.getHours();
            if ( b24hour ) {
                s = String.format("%02d:%02d", hour, date.getMinutes());
            } else {
                String strAP = "AM";
                if ( hour >= 12 ) {
                    strAP = "PM";
                    if ( hour >= 13 ) hour %= 12;
                } else if ( hour == 0 ) {
                    hour = 12;
                }
                s = String.format("%02d:%02d %s", hour, date.getMinutes(), strAP);
            }
		}
		return s;
	}
	public String stringTimezone() {
		return timezone.getDisplayName();
	}
	public String stringGMT() {
        return stringGMT(timezone, date);
    }
    /**
     * For example, an offset of -19,800,000 ms gives the sign "-", 5 hours and 30 minutes, so "
     * GMT-05:30". " DST" is appended while the zone is in daylight time at that date.
     */
    public static String stringGMT(TimeZone timezone, Date date) {
		long t = timezone.getOffset(date.getTime());
		String s;
		if (t >= 0)
			s = "GMT+";
		else {
			s = "GMT-";
			t *= -1;
		}
		int hour = (int) (t / onehour);
		int min = (int) ((t - hour * onehour) / oneminute);
		String ret = String.format(" %s%02d:%02d", s, hour, min);
		if ( timezone.useDaylightTime() && timezone.inDaylightTime(date) ) {
            ret += " DST";
        }
		return ret;
	}
	public String stringPosition() {
		return geoposition.toStringPosition();
	}
    public static String stringTimeUp(Date date, boolean opt24) {
        return "\u25B2 " + dateToString(null, date, opt24);
    }
    public static String stringTimeDown(Date date, boolean opt24) {
        return "\u25BC " + dateToString(null, date, opt24);
    }
    public static String stringTimeZenith(Date date, boolean opt24) {
        return "\u2299 " + dateToString(null, date, opt24);
    }

	/**
	 * Needs a prior full reposition, because resultUpDown stays null until then. The polar and
	 * white night text is chosen only when both times are missing.
	 */
	public String stringUpDown(boolean opt24) {
		String strText = "";
		if (resultUpDown.dateUp != null)
			strText += String.format("\u25B2 %s ", dateToString(timezone, resultUpDown.dateUp, opt24));
		if (resultUpDown.dateDown != null)
			strText += String.format("\u25BC %s", dateToString(timezone, resultUpDown.dateDown, opt24));
        if (resultUpDown.dateUp == null && resultUpDown.dateDown == null) {
            if (resultUpDown.isAlldayDown)
				strText = msStringPolarNight;
            else if (resultUpDown.isAlldayUp)
				strText = msStringWhiteNight ;
		}
		return strText;
	}

    /**
     * Adds 24 hours. If the default-zone offset changed, it shifts by the difference and truncates
     * to midnight. For example, midnight at UTC+1 (offset -60) plus 24 hours lands at 01:00 in
     * UTC+2 (offset -120). The difference is 60, so it steps back 60 minutes to 00:00.
     */
    public static final Date DateNext(Date date) {
        Date dateNew = new Date(date.getTime() + geoPositionDay.oneday);

        int nTimezoneOff = date.getTimezoneOffset() - dateNew.getTimezoneOffset();
        if ( nTimezoneOff != 0 ) {
            Date dateNew1 = new Date(dateNew.getTime() - nTimezoneOff * geoPositionDay.oneminute);
            dateNew = new Date(dateNew1.getYear(),dateNew1.getMonth(),dateNew1.getDate());
        }

        return dateNew;
    }
    public static final Date DatePrev(Date date) {
        Date dateNew = new Date(date.getTime() - geoPositionDay.oneday);

        int nTimezoneOff = date.getTimezoneOffset() - dateNew.getTimezoneOffset();
        if ( nTimezoneOff != 0 ) {
            Date dateNew1 = new Date(dateNew.getTime() - nTimezoneOff * geoPositionDay.oneminute);
            dateNew = new Date(dateNew1.getYear(),dateNew1.getMonth(),dateNew1.getDate());
        }

        return dateNew;
    }
    /**
     * A nonzero year or month first jumps to day 1 of the target month. For example, getMonth 10
     * plus month 3 gives i=13, so one year later and month 1. It then adds the days and minutes,
     * and corrects an offset change without truncating.
     */
    public static final Date DateNext(Date date
            ,int year, int month, int nDate, int nMinute) {
        Date dateWork = date;
        if ( year != 0 || month != 0 ) {
            int i = month + date.getMonth();
            int yearOffset = year + i/12;
            int monthOfYear = i%12;
            dateWork = new Date(date.getYear() + yearOffset, monthOfYear, 1);
        }
        long lTime = dateWork.getTime();
        lTime += nDate * geoPositionDay.oneday + nMinute * oneminute;
        Date dateNew = new Date(lTime);

        int nTimezoneOff = date.getTimezoneOffset() - dateNew.getTimezoneOffset();
        if ( nTimezoneOff != 0 ) {
            dateNew = new Date(dateNew.getTime() - nTimezoneOff * geoPositionDay.oneminute);
        }

        return dateNew;
    }
}
