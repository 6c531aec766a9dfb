package com.fenvera.app.compassk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * option setting class.
 * All member is valid after #load.
 * 
 */
public class optionPref{
	public static final int msMaxHeight = 2000;//2km 
	/**
	 * true  : 24 hours format.
	 * false : day/night format.
	 */
	public boolean opt24Hours;
	/**
	 * true  : Get timezone automatically.
	 * false : Use manual timezone.
	 */
	public boolean optAutoTimezone;
	/**
	 * true  : locale english.
	 * false : device's default locale.
	 */
	public boolean optLocaleEnglish;
	/**
	 * true  : show mountain's shadow.
	 * false : no show
	 */
	public boolean optMapShadowShow;
	/**
	 * Mountain's shadow en height[m]
	 */
	public float optMapShadowHeight;
	public int optMapUnit;
	public Resources mRes;
	public SharedPreferences mPref;
	
	public	optionPref(){
		opt24Hours = false;
		optAutoTimezone = true;
		optLocaleEnglish = false;
		optMapShadowShow = true;
		optMapShadowHeight = 50;
		optMapUnit = 0;
	}
	
	/**
	 * Get int preference.
	 * @param keyId StringId of preference key.
	 * @param defValue value used when the preference is not set.
	 * @return value of preference.
	 */
	public int getPrefInt(int keyId,int defValue){
		int val;
		val = Integer.parseInt( mPref.getString( mRes.getString(keyId ), "" + defValue));
		return val;
	}
	/**
	 * Get float preference.
	 * @param keyId StringId of preference key.
	 * @param defValue value used when the preference is not set.
	 * @return value of preference.
	 */
	public float getPrefFloat(int keyId,float defValue){
		float val;
		val = Float.parseFloat( mPref.getString( mRes.getString(keyId ), "" + defValue));
		return val;
	}
	
	/**
	 * Get bool preference.
	 * @param keyId String resource id of preference key.
	 * @param defValue value used when the preference is not set.
	 * @return value of preference.
	 */
	public boolean getPrefBool(int keyId,boolean defValue){
		return mPref.getBoolean( mRes.getString( keyId), defValue);
	}
	
	/**
	 * Load settings.
	 * @param context context to read resources and preferences from.
	 */
	public void load(Context context){
		//resources.
		if(mRes == null){
			mRes = context.getResources();
		}
		//preferences.
		if(mPref == null){
			mPref = PreferenceManager.getDefaultSharedPreferences( context);
		}
		//24 hours format.
		opt24Hours = getPrefBool( R.string.key_24_hours,false);
		//Get Timezone automatically.
		optAutoTimezone = getPrefBool( R.string.key_autotimezone,true);
		//English locale.
		optLocaleEnglish = getPrefBool( R.string.key_locale_en ,false);
		//Map shadow.
		optMapShadowShow = getPrefBool( R.string.key_show_shadow ,true);
		optMapShadowHeight = getPrefFloat( R.string.key_shadow_height , (int)optMapShadowHeight);
		optMapShadowHeight = Math.min( Math.max( optMapShadowHeight, 10),msMaxHeight);
		//Unit of height.
		optMapUnit = getPrefInt( R.string.key_height_unit,optMapUnit);

	}
	/**Set default locale.
	 * 
	 * @param act activity to set.
	 * @param locCode locale code.
	 */
	public static void setDefaultLocale(Activity act,String locCode){
		try{
			Locale loc = new Locale( locCode);
			Locale.setDefault( loc);
			Configuration config = new Configuration();
			config.locale = loc;
			act.getResources().updateConfiguration(config, act.getResources().getDisplayMetrics());
		}catch(Exception e){}
	}
}
