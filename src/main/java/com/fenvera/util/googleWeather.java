/*
 * Fetches a weather XML reply for a query string and walks its xml_api_reply/weather tree. It
 * copies the forecast information, current conditions and each forecast day into the plain
 * WeatherResult and WeatherCondition holders. getGoogleWeatherAutoLocale builds the query from the
 * default locale and calls getGoogleWeather, which makes the HTTP request, requires status 200 and
 * parses the reply through XMLUtil. The reply gives forecast temperatures in a single unit, and
 * the code converts them so that both Celsius and Fahrenheit strings are available. Dates are
 * parsed with shared formatters fixed to GMT, which return null on bad input.
 */
package com.fenvera.util;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 구글 웨더 검색<br>
 */

public class googleWeather {
	protected static final String GOOGLE_WEATHER_URL = "http://www.google.com/ig/api?oe=utf-8&";
	public static final String msC = "°C";
	public static final String msF = "°F";
	private final static String msData = "data";
	
	/**
	 * The full pattern carries a numeric zone offset; the static block pins both formatters to
	 * GMT, so a yyyy-MM-dd value becomes midnight GMT of that day.
	 */
	private final static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZZ");
	private final static DateFormat dfShort = new SimpleDateFormat("yyyy-MM-dd");
	static{
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		dfShort.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	/**
	 * Returns null instead of throwing when the string is null or does not match the pattern.
	 */
	public static final Date toDate(String date){
		Date dt = null;
		try{
			dt = df.parse(date);
		}catch(Exception ex){}
		return dt;
	}
	public static final Date toDateShort(String date){
		Date dt = null;
		try{
			dt = dfShort.parse(date);
		}catch(Exception ex){}
		return dt;
	}
	public static class WeatherResult{
		public Date dateForecast;
		public boolean isCelsius;
		public Date dateCurrent;		
		// [forecast_information]
		public String city;
		/**
		 * Holds the raw string from the latitude_e6 element; no scaling is applied here, and the
		 * same holds for longitude.
		 */
		public String latitude; //위도
		public String longitude; //경도
		public String postal_code;
		// [current_conditions]
		public String curCondition; // cloudy, rain...
		public String curTempC;
		public String curTempF;
		public String curHumidity;
		public String curIcon;
		public String curWind;
		// [forecast_conditions]
		public WeatherCondition[] arrForecast;
	}
	public static class WeatherCondition{
		public String condition;
		/**
		 * tempHigh and tempLow keep the reply's own unit with its sign appended; the C and F pairs
		 * hold both units, one copied and the other converted and rounded.
		 */
		public String tempHigh;
		public String tempLow;		
		public String tempHighC;
		public String tempLowC;
		public String tempHighF;
		public String tempLowF;
		public String day_of_week;
		public String icon;
	}
	
	/**
	 * Example: 20 °C gives 32 + 36 = 68 °F, and FahrenheittoCelsius(68) gives 36 / 1.8 = 20.
	 */
	public static final double CelsiustoFahrenheit(double c){
		return 32+(c*1.8);
	}
	public static final double FahrenheittoCelsius(double c){
		return (c-32)/1.8;
	}
	
	public static final WeatherResult getGoogleWeather(String param)throws Exception{
		URL url = new URL(GOOGLE_WEATHER_URL + param);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Redirects are not followed, so a redirect status is not 200 and leads to the exception
		// below.
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(false);
		conn.connect();
		
		//get response
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			String msg = "Response code : " + conn.getResponseCode();
			conn.disconnect();
			throw new RuntimeException(msg);
		}
		
		Document doc = XMLUtil.InputStreamToDocument(conn.getInputStream());		
		conn.disconnect();
		Node nodeR = XMLUtil.findNamedElementNode(doc, "xml_api_reply");
		Node node = XMLUtil.findNamedElementNode(nodeR, "weather");
		Node nodeInfo = XMLUtil.findNamedElementNode(node, "forecast_information");
		Node nodeCur = XMLUtil.findNamedElementNode(node, "current_conditions");
		List<Node> nodeForecast = XMLUtil.findNamedElementNodes(node, "forecast_conditions");
		
		
		// Without forecast_information the reply yields null rather than a partly filled result.
		if(nodeInfo == null){
			//invalid xml!
			return null;
		}

		WeatherResult ret = new WeatherResult();

		// [xml_api_reply][weather][forecast_information]
		if(nodeInfo != null){
			
			ret.city = XMLUtil.getChildNodeAttribute(nodeInfo, "city", msData);
			ret.postal_code = XMLUtil.getChildNodeAttribute(nodeInfo, "postal_code", msData);
			ret.latitude = XMLUtil.getChildNodeAttribute(nodeInfo, "latitude_e6", msData);
			ret.longitude = XMLUtil.getChildNodeAttribute(nodeInfo, "longitude_e6", msData);
			ret.dateForecast = toDateShort(XMLUtil.getChildNodeAttribute(nodeInfo, "forecast_date", msData));
			ret.dateCurrent = toDate(XMLUtil.getChildNodeAttribute(nodeInfo, "current_date_time", msData));
			// isCelsius is true only when the unit_system data is exactly "SI"; this decides which
			// unit the forecast low and high values are read as.
			ret.isCelsius = XMLUtil.getChildNodeAttribute(nodeInfo, "unit_system", msData).equals("SI");
		}

		// [weather][current_conditions]
		if(nodeCur != null){
			ret.curCondition = XMLUtil.getChildNodeAttribute(nodeCur, "condition", msData);
			// The unit sign is appended to the raw value, so data "5" becomes "5°C".
			ret.curTempC = XMLUtil.getChildNodeAttribute(nodeCur, "temp_c", msData)+msC;
			ret.curTempF = XMLUtil.getChildNodeAttribute(nodeCur, "temp_f", msData)+msF;
			ret.curHumidity = XMLUtil.getChildNodeAttribute(nodeCur, "humidity", msData);
			ret.curIcon = XMLUtil.getChildNodeAttribute(nodeCur, "icon", msData);
			ret.curWind = XMLUtil.getChildNodeAttribute(nodeCur, "wind_condition", msData);
		}

		// [weather][forecast_conditions]
		// [forecast_conditions][day_of_week]
		if(nodeForecast != null){
			// The array is sized to the number of forecast_conditions elements, and i fills it in
			// document order.
			ret.arrForecast = new WeatherCondition[nodeForecast.size()];
			
			int i = 0;
			for(Node n: nodeForecast){
				WeatherCondition wc = new WeatherCondition();
				
				wc.day_of_week = XMLUtil.getChildNodeAttribute(n, "day_of_week", msData);
				wc.tempLow = XMLUtil.getChildNodeAttribute(n, "low", msData);
				wc.tempHigh = XMLUtil.getChildNodeAttribute(n, "high", msData);
				wc.icon = XMLUtil.getChildNodeAttribute(n, "icon", msData);
				wc.condition = XMLUtil.getChildNodeAttribute(n, "condition", msData);
				
				if(!TextUtils.isEmpty(wc.tempLow)){
					// The value is parsed before the sign is appended. Example for a non-SI reply:
					// low "41" becomes tempLow and tempLowF "41°F", and tempLowC is round((41 -
					// 32) / 1.8) = 5, giving "5°C". An empty or missing low leaves all three
					// fields null.
					double vL = Double.parseDouble(wc.tempLow);
					if(ret.isCelsius){
						wc.tempLow += msC;
						wc.tempLowC = wc.tempLow;
						wc.tempLowF = ""+Math.round(CelsiustoFahrenheit(vL)) + msF;
					} else {
						wc.tempLow += msF;
						wc.tempLowF = wc.tempLow;
						wc.tempLowC = ""+Math.round(FahrenheittoCelsius(vL)) + msC;						
					}
				}		
				if(!TextUtils.isEmpty(wc.tempHigh)){
					double vH = Double.parseDouble(wc.tempHigh);
					if(ret.isCelsius){
						wc.tempHigh += msC;
						wc.tempHighC = wc.tempHigh;
						wc.tempHighF = ""+Math.round(CelsiustoFahrenheit(vH)) + msF;
					} else {
						wc.tempHigh += msF;
						wc.tempHighF = wc.tempHigh;
						wc.tempHighC = ""+Math.round(FahrenheittoCelsius(vH)) + msC;
					}
				}
				
				ret.arrForecast[i++] = wc;
			}
		}

		return ret;		
	}	
	
	public static final WeatherResult getGoogleWeatherAutoLocale(String where)throws Exception{
		Locale lc = Locale.getDefault();
		String param;
		// For English and Chinese, hl carries language and country, such as "en-US"; other
		// languages send only the language code, such as "ko".
		if(lc.getLanguage().equals("en") ||  lc.getLanguage().equals("zh"))  
			param = String.format("weather=%s&hl=%s",URLEncoder.encode(where, "UTF-8"), lc.getLanguage() + "-" + lc.getCountry());
		else
			param = String.format("weather=%s&hl=%s",URLEncoder.encode(where, "UTF-8"), lc.getLanguage());

		return getGoogleWeather(param);
	}	
	
	/**
	 * Prints a sample lookup to standard output; any exception, including one caused by a null
	 * result, is printed as a stack trace.
	 */
	public static void Test(){
		try{
			WeatherResult ret = getGoogleWeatherAutoLocale("incheon");
			System.out.println(ret.dateCurrent.toLocaleString());
			System.out.println(ret.city + "/" + ret.postal_code + "/" + ret.latitude + "/" + ret.longitude);
			System.out.println(ret.curTempC + "," + ret.curTempF + "/" + ret.curHumidity + "/" + ret.curCondition + "/" + ret.curWind);
			for(WeatherCondition wc:ret.arrForecast){
				System.out.println(wc.day_of_week + "(" + wc.tempLow + "~" + wc.tempHigh + ")" + wc.condition);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
