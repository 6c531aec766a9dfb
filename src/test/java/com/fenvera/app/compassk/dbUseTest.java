package com.fenvera.app.compassk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The stores behind the find history and the saved markers, read back as their lists read them.
@RunWith(RobolectricTestRunner.class)
public class dbUseTest {

	private static String names(dbUse db) {
		Cursor c = db.getCursor(null);
		String s = "";
		while (c.moveToNext())
			s += c.getString(c.getColumnIndex("name")) + "(" + c.getFloat(c.getColumnIndex("latitude")) + ","
					+ c.getFloat(c.getColumnIndex("longtitude")) + "," + c.getString(c.getColumnIndex("contry")) + ") ";
		c.close();
		return s.trim();
	}

	@Test
	public void addReplacesSameNameFindDeleteAndDeleteAll() {
		dbUse db = new dbUse(RuntimeEnvironment.getApplication(), true);
		long first = db.addLocation("Home", 37.5, 127.25, "KR", null);
		long home = db.addLocation("Home", 35.125, 129.0, "KR", null);
		db.addLocation("Work", 1.5, 2.5, null, null);
		assertTrue(home > first);
		// newest first, one Home
		assertEquals("Work(1.5,2.5,null) Home(35.125,129.0,KR)", names(db));
		// the search history is a separate store
		assertEquals("", names(new dbUse(RuntimeEnvironment.getApplication(), false)));
		assertEquals(home, db.findLocation("Home", 35.125, 129.0));
		assertEquals(0, db.findLocation("Home", 37.5, 127.25));
		// coordinates that a float does not hold exactly
		long tokyo = db.addLocation("Tokyo", 35.6895, 139.6917, "JP", null);
		assertEquals(tokyo, db.findLocation("Tokyo", 35.6895, 139.6917));
		db.deleteLocation(tokyo);

		db.deleteLocation(home);
		assertEquals("Work(1.5,2.5,null)", names(db));
		db.addLocation("Home", 37.5, 127.25, "KR", null);
		db.deleteLocationAll();
		assertEquals("", names(db));
	}
}
