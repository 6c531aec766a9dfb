package com.fenvera.app.compassk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;
import java.util.TimeZone;

// Moon phase month, solar terms, zodiac and solunar calendar, each for a date picked on its timeline.
@RunWith(RobolectricTestRunner.class)
public class CalendarScreensTest {
	private final TimeZone mZone = TimeZone.getDefault();

	@Before
	public void utc() { TimeZone.setDefault(TimeZone.getTimeZone("UTC")); }

	@After
	public void restore() { TimeZone.setDefault(mZone); }

	/** The timeline's date button opens the date picker; OK takes the date. */
	static void pickDate(Activity act, int year, int month, int day) {
		act.findViewById(R.id.id_timeline_unit).performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateDate(year, month, day);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View cell(AdapterView<?> list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

	static String text(Activity act, int id) { return text(act.getWindow().getDecorView(), id); }

	static int image(View v, int id) { return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId(); }

	static String medium(int y, int m, int d) {
		return DateFormat.getMediumDateFormat(RuntimeEnvironment.getApplication()).format(new Date(y - 1900, m, d));
	}

	/** The row whose title starts with the given degrees, e.g. "0° - ". */
	static int row(AdapterView<?> list, String start) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(cell(list, i), R.id.id_title).startsWith(start)) return i;
		throw new AssertionError("no row " + start);
	}

	static Location gps(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	static Intent click(Activity act, AdapterView<?> list, int pos) {
		list.performItemClick(cell(list, pos), pos, pos);
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void moonPhaseMonthMarksQuartersAndTermInLocalTime() {
		// New York: the March 2024 equinox (03:06 UTC on the 20th) falls on the evening of the 19th,
		// and summer time starts on the 10th
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		actMoonPhase act = Robolectric.buildActivity(actMoonPhase.class).setup().get();
		String thisMonth = text(act, R.id.id_timeline_date);
		pickDate(act, 2024, 2, 5);
		AdapterView<?> grid = (AdapterView<?>) act.findViewById(R.id.id_grid);
		assertEquals(5 + 31, grid.getAdapter().getCount());	// 1 March 2024 is a Friday
		assertEquals("1", text(cell(grid, 5), R.id.id_text));
		assertNotNull(((ImageView) cell(grid, 5).findViewById(R.id.id_image)).getDrawable());
		assertNull(((ImageView) cell(grid, 4).findViewById(R.id.id_image)).getDrawable());
		assertEquals("◐", text(cell(grid, 4 + 3), R.id.id_info));	// last quarter 3 Mar 15:23 UTC
		assertEquals("○", text(cell(grid, 4 + 10), R.id.id_info));	// new moon 10 Mar 09:00 UTC
		assertEquals("●", text(cell(grid, 4 + 25), R.id.id_info));	// full moon 25 Mar 07:00 UTC
		assertTrue(text(cell(grid, 4 + 19), R.id.id_info).endsWith(" 0°"));
		assertEquals("", text(cell(grid, 4 + 20), R.id.id_info));

		// a day opens its rise/set screen, a blank cell nothing
		grid.performItemClick(null, 4, 4);
		assertNull(shadowOf(act).getNextStartedActivity());
		Intent day = click(act, grid, 4 + 20);
		assertEquals(actRiseSet.class.getName(), day.getComponent().getClassName());

		// "This month" takes the grid and the timeline back
		shadowOf(act).clickMenuItem(R.id.menu_phase_thismonth);
		assertEquals(thisMonth, text(act, R.id.id_timeline_date));
	}

	@Test
	public void moonPhaseMonthInTheSavedZone() {
		// last quarter 3 March 2024 15:23 UTC: the 4th in the zone saved from the time zone list
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
						.putString(RuntimeEnvironment.getApplication().getString(R.string.key_save_timezone), "Asia/Tokyo").commit();
		actMoonPhase act = Robolectric.buildActivity(actMoonPhase.class).setup().get();
		pickDate(act, 2024, 2, 5);
		AdapterView<?> grid = (AdapterView<?>) act.findViewById(R.id.id_grid);
		assertEquals("", text(cell(grid, 4 + 3), R.id.id_info));
		assertEquals("◐", text(cell(grid, 4 + 4), R.id.id_info));
	}

	@Test
	public void moonPhaseDayAfterTheClockChangeOpensThatDay() {
		// Oslo: summer time ends on 25 October 2026, so the 31st is not 30 × 24 hours after the 1st
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
		actMoonPhase act = Robolectric.buildActivity(actMoonPhase.class).setup().get();
		pickDate(act, 2026, 9, 1);
		AdapterView<?> grid = (AdapterView<?>) act.findViewById(R.id.id_grid);
		assertEquals("31", text(cell(grid, 3 + 31), R.id.id_text));	// 1 October 2026 is a Thursday
		Intent day = click(act, grid, 3 + 31);
		assertEquals(new Date(126, 9, 31), day.getSerializableExtra(actAstroPath.KEY_DATE));
	}

	@Test
	public void solarTermsOfTheYearWithLinksAndSavedZone() {
		actSolarTerm act = Robolectric.buildActivity(actSolarTerm.class).setup().get();
		pickDate(act, 2024, 5, 1);
		AdapterView<?> list = (AdapterView<?>) act.findViewById(R.id.id_list);
		assertEquals(24, list.getAdapter().getCount());
		int spring = row(list, "0° - ");
		assertEquals("0° - Vernal Equinox (Chunfen)", text(cell(list, spring), R.id.id_title));
		assertEquals(medium(2024, 2, 20), text(cell(list, spring), R.id.id_info));
		String[] links = act.getResources().getStringArray(R.array.solar_help);
		assertEquals(links[1], click(act, list, spring).getDataString());
		act.findViewById(R.id.id_about).performClick();
		assertEquals(links[0], shadowOf(act).getNextStartedActivity().getDataString());

		// June solstice 20 Jun 20:51 UTC: the 21st in the saved zone (picked from the time zone list)
		assertEquals(medium(2024, 5, 20), text(cell(list, row(list, "90° - ")), R.id.id_info));
		PreferenceManager.getDefaultSharedPreferences(act).edit()
						.putString(act.getString(R.string.key_save_timezone), "Asia/Tokyo").commit();
		pickDate(act, 2024, 0, 1);
		assertEquals(medium(2024, 5, 21), text(cell(list, row(list, "90° - ")), R.id.id_info));
	}

	@Test
	public void zodiacSignsOfTheYearWithSymbolsAndLinks() {
		actZodiac act = Robolectric.buildActivity(actZodiac.class).setup().get();
		pickDate(act, 2024, 0, 1);
		AdapterView<?> list = (AdapterView<?>) act.findViewById(R.id.id_list);
		assertEquals(12, list.getAdapter().getCount());
		String[] names = act.getResources().getStringArray(R.array.zodiac_name);
		for (int i = 0; i < 12; i++) {	// degrees, name and symbol of each sign
			int sign = Integer.parseInt(text(cell(list, i), R.id.id_title).split("°")[0]) / 30;
			assertEquals(sign * 30 + "° - " + names[sign], text(cell(list, i), R.id.id_title));
			assertEquals(act.getResources().getIdentifier("zodiac" + (sign + 1), "drawable", act.getPackageName()),
							image(cell(list, i), R.id.id_symbol));
		}
		int aries = row(list, "0° - ");
		assertEquals(medium(2024, 2, 20), text(cell(list, aries), R.id.id_info));
		String[] links = act.getResources().getStringArray(R.array.zodiac_help);
		assertEquals(links[1], click(act, list, aries).getDataString());
		act.findViewById(R.id.id_about).performClick();
		assertEquals(links[0], shadowOf(act).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(shadows = LocationScreensTest.ShadowPlaces.class)
	public void solunarCalendarRanksTheMonthForTheFix() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LocationScreensTest.ShadowPlaces.sAt = LocationScreensTest.place("Tokyo", 35.6895, 139.6917, "JP");
		actSolunarCalendar act = Robolectric.buildActivity(actSolunarCalendar.class).setup().get();
		assertEquals(act.getString(R.string.str_searching), text(act, R.id.id_info_position));

		shadowOf(act.getSystemService(LocationManager.class)).simulateLocation(gps(35.6895, 139.6917));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(com.fenvera.astrox.UseAstro.coordToString(35.6895, 139.6917), text(act, R.id.id_info_position));
		assertEquals(act.getString(R.string.str_my_location), text(act, R.id.id_info_adress));
		// auto time zone from the country of the place
		assertEquals(TimeZone.getTimeZone("Asia/Tokyo").getDisplayName(), text(act, R.id.id_info_timezone));

		pickDate(act, 2024, 2, 1);
		AdapterView<?> grid = (AdapterView<?>) act.findViewById(R.id.id_grid);
		assertEquals(5 + 31, grid.getAdapter().getCount());
		// the day after full moon ranks high, the day of the waxing crescent (about 0.125) lowest
		int full = image(cell(grid, 4 + 26), R.id.id_image);
		assertTrue(full == R.drawable.img_rank3 || full == R.drawable.img_rank4);
		assertEquals(R.drawable.img_rank1, image(cell(grid, 4 + 14), R.id.id_image));

		Intent day = click(act, grid, 4 + 20);
		assertEquals(actSolunarTime.class.getName(), day.getComponent().getClassName());
		assertEquals(new Date(124, 2, 20).getTime(), day.getLongExtra(actFindLocation.msTime, 0));
		assertEquals(35.6895, day.getDoubleExtra(actFindLocation.msLatitude, 0), 1e-9);
		assertEquals("Asia/Tokyo", day.getStringExtra(actFindLocation.msTimezone));
		// New York clocks fall back on 3 November 2024: the 20th still opens the 20th
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		pickDate(act, 2024, 10, 1);
		day = click(act, grid, 4 + 20);	// 1 November 2024 is a Friday
		assertEquals(new Date(124, 10, 20).getTime(), day.getLongExtra(actFindLocation.msTime, 0));

		// searching another place is pro: unpaid, the offer opens the store page
		shadowOf(act).clickMenuItem(R.id.menu_set_location);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.pro_title), shadowOf(offer).getTitle());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith(act.getPackageName() + ".pro"));
	}
}
