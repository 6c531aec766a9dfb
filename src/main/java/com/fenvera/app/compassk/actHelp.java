/*
 * Displays an HTML help page from the app's assets in a WebView. doHelp starts the activity with a
 * base file name. onCreate picks a localized variant of that file, reads the whole asset and loads
 * it as UTF-8 HTML. The title shows the app's version name.
 */
package com.fenvera.app.compassk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class actHelp extends Activity {
	private static final String	HELP_FILENAME = "help_filename";
	public static final void doHelp(Context context, String filename) {
		Intent intent = new Intent(context, actHelp.class);
		intent.putExtra(HELP_FILENAME, filename);
		context.startActivity(intent);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		String		filename;
		Intent		intent;
		
		intent = getIntent();
		filename = intent.getStringExtra(HELP_FILENAME);
		// Without the extra, the base name "help" is used.
		if ( filename == null ) filename = "help";

		// get version number
		String	verNo = "";
		// If the package lookup fails, the title ends with an empty version.
		try { 
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			verNo = pi.versionName;
		} catch (Exception e) {  }
		
		setContentView(R.layout.lay_help);
		String title = "Help" + " - " + verNo;
		setTitle(title);
		
		try {
			InputStream inputStream = null;

			// read html file with language / country. sample.html -> sample_ko.html, sample_ko_KR.html
			String	lang;
			
			// try help_lang.html
			lang = Locale.getDefault().getLanguage();
			// For base "help" and locale ko_KR, the lookup order is help_ko.html, then
			// help_ko_KR.html only if the first is missing, then help.html. A language-only file
			// therefore wins over a country-specific one.
			if ( !TextUtils.isEmpty(lang) ) {
				try {
					inputStream = getAssets().open(String.format("%s_%s.html", filename, lang));
				} catch (Exception ex) {
					// try help_lang_country.html
					String countryCode = Locale.getDefault().getCountry();
					try {
						inputStream = getAssets().open(String.format("%s_%s_%s.html", filename, lang, countryCode));
					} catch (Exception ex2) {
					}
				}
			}
			
			if ( inputStream == null )
				inputStream = getAssets().open(String.format("%s.html", filename));

			// Read to the end of the stream.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = inputStream.read(buffer)) > 0; ) out.write(buffer, 0, n);
			inputStream.close();
			String text = out.toString("utf-8");
			WebView wv = (WebView) findViewById(R.id.help);
			wv.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
		} catch (IOException e) {
			// A missing base file ends in a RuntimeException rather than an empty page.
			throw new RuntimeException(e);
		}
	}
}
