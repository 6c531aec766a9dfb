package com.fenvera.app.compassk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvera.stubs.web.webStandIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs in its own surefire execution (web-geocode) whose JVM hosts file (src/test/resources/web-hosts)
// resolves maps.google.com to 127.0.0.1: DefaultHttpClient ignores the proxy settings.
@RunWith(RobolectricTestRunner.class)
public class actFindLocationWebTest {

	@Test
	public void getLocationInfoReadsTheGeocodeReplyAndThrowsWhenNoServer() throws Exception {
		HttpServer server = webStandIn.start(80);
		try {
			JSONObject info = actFindLocation.getLocationInfo("New York");
			JSONArray results = info.getJSONArray("results");
			assertEquals(1, results.length());
			assertEquals("New York, NY, USA", results.getJSONObject(0).getString("formatted_address"));
			JSONObject loc = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
			assertEquals(40.7128, loc.getDouble("lat"), 1e-9);
			assertEquals(-74.006, loc.getDouble("lng"), 1e-9);
		} finally {
			server.stop(0);
		}
		// connection refused: an error with its message, for findLocation's toast
		RuntimeException refused = assertThrows(RuntimeException.class, () -> actFindLocation.getLocationInfo("New York"));
		assertTrue(refused.getMessage(), refused.getMessage().contains("refused"));
	}
}
