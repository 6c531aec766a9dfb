/*
 * Turns Android sensor and location callbacks into one shared attitude and position state that
 * EventAttitude listeners poll after each notification. startListener registers this object with
 * the sensor and location services. Sensor events feed SensorAverage buffers, and orientation is
 * then computed from a rotation vector or from accelerometer (or gravity) plus magnetometer data.
 * Location fixes update the magnetic declination that getAzimuth adds for true north. After each
 * recompute or fix, fireUpdate passes one UPDATE_* code to every registered listener. stopListener
 * undoes the registrations.
 */
package com.fenvera.sensor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Display;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

public class AttitudeListener implements SensorEventListener, LocationListener, GpsStatus.Listener {

	/**
	 * Not read by the G-force code, which divides by SensorManager.GRAVITY_EARTH instead.
	 */
	private static final float GROUND_FORCE = 9.8f;
	private int m_ScreenOrientation;	//画面の方向
	private int m_ScreenRotation;
	
	//set-----------------
	private boolean m_optDirectionBottomUp = false;	//方向
	private boolean m_optAutoBottomUp = false;
	private boolean m_optSensor = true;
	private boolean m_optNetLocation = true;
	private boolean m_optGpsLocation = true;
	private boolean m_optGpsStatus = true;
	private int	 m_optSensorDelay = SensorManager.SENSOR_DELAY_GAME;
	/**
	 * Averaging window in milliseconds, handed to each SensorAverage. The default of 5 gives that
	 * class zero slots, so samples pass through unaveraged.
	 */
	private int m_optSensorDelayTime = 5;	//時間ごとの平均化

	private long m_optValideLocationTime = 10;	//有効時間
	private boolean m_optTrueNorth = true;
	private boolean m_optDegreeToInt = false;	//角度を整数にする。
	//----------------

	
	public static final int UPDATE_SENSOR 			= 0x0001;
	public static final int UPDATE_NETLOCATION 		= 0x0002;
	public static final int UPDATE_GPSLOCATION 		= 0x0003;
	public static final int UPDATE_GPSSTATUS 		= 0x0004;
	
	private float m_Azimuth;						//方位角
	private float m_Pitch;						//姿勢角//仰角
	private float m_Roll;						//姿勢角//傾斜
	/**
	 * With an accelerometer this is |measured / g − 1|. With linear acceleration it is measured /
	 * g. The peak stays in m_GForceMax until an origin reset.
	 */
	private float m_GForce = 0.0f;				//GForce
	private float m_GForceMax = 0.0f;			//GForce
	/**
	 * Pitch and roll offsets that getPitch and getRoll subtract, set by setOrigineAsCurrent.
	 */
	private float m_fldReal_Pitch_Origine = 0.0f;
	private float m_fldReal_Roll_Origine = 0.0f;
	
	private float m_Declination;	//磁気偏角
	private float m_Inclination;	//伏角
	private float m_FieldStrength = 0.0f;//磁場の強さ
	
	
	/**
	 * Listeners are notified in the order they were added. Adding the same listener twice makes it
	 * receive each update twice.
	 */
	private ArrayList<EventAttitude> m_ListListener = new ArrayList<EventAttitude>();
	private LocationManager m_LocationManager;
	private SensorManager m_SensorManager;
	
	private Sensor m_SensorAccel;
	private Sensor m_SensorMagnetic;
	private Sensor m_SensorLinear;
	private Sensor m_SensorRotation;
	private Sensor m_SensorGravity;
	
	private OrientationEventListener m_orientationListen;
	private boolean m_optOrientaionChange = false;
	
	private static final int matrix_size = 16;
	/**
	 * Scratch buffers reused on every orientation computation so that no arrays are allocated per
	 * sensor event.
	 */
	private float[] R = new float[matrix_size];
    private float[] I = new float[matrix_size];
    private float[] outR = new float[matrix_size];
    private float[] values = new float[3];
    private float[] valuesSave = new float[3];
	
    /**
     * Axes for remapCoordinateSystem, chosen by setMatrixAxis from the screen rotation and the
     * bottom-up mode.
     */
    private int	matrix_axis_x = SensorManager.AXIS_X;
	private int	matrix_axis_y = SensorManager.AXIS_Y;
    
    
	/**
	 * These hold the array returned by SensorAverage.raw or average. That array is the buffer's
	 * own storage, so its contents change on the next event of that type.
	 */
	private float[] m_data_accels;	//get data
	private float[] m_data_mags;	//get data
	private float[] m_data_linear;	//get data
	private float[] m_data_rotation;	//get data
	private SensorAverage m_avg_mags;
	private SensorAverage m_avg_accels;
	private SensorAverage m_avg_linear;
	private SensorAverage m_avg_rotation;
	
	private Location m_lc_gps;
	private Date m_lc_date_gps = null;	//get data date
	private int m_lc_count_gps = 0;
	private Location m_lc_net;
	private Date m_lc_date_net = null;	//get data date
	private int m_lc_count_net = 0;

	private float m_max_speed = 0.0f;

	private GpsStatus m_gpsStatus;
	private int m_satellite;	//satellite 数
	private int m_satellite_fix;
	
	public AttitudeListener(Activity context) {
		m_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		m_LocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Reads the current screen rotation once so the remap axes are valid before any sensor
		// event arrives.
		ResetMatrixAxis(context);
	}
	
	//setter-----------------------------------------------------
	public void setDirectionBottomUp(boolean bu) { m_optDirectionBottomUp = bu; setMatrixAxis(); }
	public boolean getDirectionBottomUp() { return m_optDirectionBottomUp; }
	
	public void setAutoBottomUp(boolean bAuto) { m_optAutoBottomUp = bAuto; }
	
	public void setSensorType(boolean sensor, boolean netlocation, boolean gpslocation, boolean gpsstatus) {
		m_optSensor = sensor;
		m_optNetLocation = netlocation;
		m_optGpsLocation = gpslocation;
		m_optGpsStatus = gpsstatus;
	}
	public void setSensorDelay(int type) { m_optSensorDelay = type; }
	
	public void setSensorDelayTime(int time) { 
		m_optSensorDelayTime = time;
		// Only buffers already created by startListener are rebuilt, which discards their history.
		// Before startListener this call only stores the value. The rotation buffer keeps its old
		// window.
		if (m_avg_mags != null) m_avg_mags = new SensorAverage(m_optSensorDelayTime);
		if (m_avg_accels != null) m_avg_accels = new SensorAverage(m_optSensorDelayTime);
		if (m_avg_linear != null) m_avg_linear = new SensorAverage(m_optSensorDelayTime);
	}
	public int getSensorDelayTime() { return m_optSensorDelayTime; }
	
	public void setTrueNorth(boolean b) { m_optTrueNorth = b;}
	
/**
 * Adds the declination when true north is on, then wraps the result into 0..360. For example,
 * getOrientation gives −170, plus 7 declination is −163, and adding 360 gives 197.
 */
public float getAzimuth() { 
	float ret = m_Azimuth;
	if (m_optTrueNorth) ret += m_Declination;
	while (ret > 360.0f) ret -= 360.0f;
	while (ret < 0.0f) ret += 360.0f;
	// The cast truncates toward zero, so 197.9 becomes 197.
	if (m_optDegreeToInt) ret = (int)ret;
	return ret;
}

	public float getPitch() { float ret = m_Pitch - m_fldReal_Pitch_Origine; if (m_optDegreeToInt) ret = (int)ret; return ret; }
	public float getRoll() { float ret = m_Roll - m_fldReal_Roll_Origine; if (m_optDegreeToInt) ret = (int)ret; return ret; }
	
	public float getGForce() { return m_GForce; }
	public float getGForceMax() { return m_GForceMax; }
	
//実値	
	public float getAzimuthReal() { return m_Azimuth; }
	public float getPitchReal() { return m_Pitch; }
	public float getRollReal() { return m_Roll; }
	
	public float getPitchOrigine() { return m_fldReal_Pitch_Origine; }
	public float getRollOrigine() { return m_fldReal_Roll_Origine; }
	
	/**
	 * Makes the current attitude the zero point for getPitch and getRoll, clears the G-force peak,
	 * and notifies listeners so displays refresh.
	 */
	public void setOrigineAsCurrent() { m_fldReal_Pitch_Origine = m_Pitch; m_fldReal_Roll_Origine = m_Roll; m_GForceMax = m_GForce = 0.0f; fireUpdate(UPDATE_SENSOR); }
	public void SetOrigineReset() { m_fldReal_Pitch_Origine = 0.0f; m_fldReal_Roll_Origine = 0.0f; m_GForceMax = m_GForce = 0.0f; fireUpdate(UPDATE_SENSOR); }
	
	public float getDeclination() { return m_Declination; }
	public float getInclination() { return m_Inclination; }
	public float getFieldStrength() { return m_FieldStrength; }
	
	public void addListener(EventAttitude listener) { m_ListListener.add(listener); }
	public void removeListener(EventAttitude listener) { m_ListListener.remove(listener); }
	
	/**
	 * Runs synchronously on the caller's thread, which for the callback methods is the thread that
	 * delivered the sensor or location event.
	 */
	public void fireUpdate(int status) {
		for (EventAttitude listener : m_ListListener) {
			listener.onAttitudeUpdate(status);
		}
	}
	
	public boolean isValideGpsLocation() {
		boolean ret = false;
		if (m_lc_gps != null) {
			//受信時刻は m_optValideLocationTime と比較しない
			ret = true;
		}
		return ret;
	}
	
	public boolean isValideNetLocation() {
		return (m_lc_net != null);
	}
	
		/** バッテリー残量(%) */
		public float getBatteryLevel(Context context) {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent intentBattery = context.registerReceiver(null, ifilter);
			int nScale = intentBattery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);	// バッテリーの最大値
			int nLevel = intentBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);	// 現在のバッテリー値 (0から最大値(scale)までの範囲)
			return (float)nLevel / nScale * 100.0f;
		}

		/**
		 * Full counts as charging, so a device that is plugged in and topped up still reports
		 * true.
		 */
		public boolean getBatteryCharging(Context context) {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			int charge_state = context.registerReceiver(null, ifilter).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			switch (charge_state) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
			case BatteryManager.BATTERY_STATUS_FULL:
				return true;
			default:
				return false;
			}
		}		
	
	
	/**
	 * Tries the platform's default sensor first. Otherwise it returns the first sensor of that
	 * type in the full list, or null when none exists or there is no sensor service.
	 */
	public Sensor findSensor(int type) {
		if (m_SensorManager != null) {
			Sensor s = m_SensorManager.getDefaultSensor(type);
			if (s != null) {
				return s;
			}
			
			List<Sensor> list = m_SensorManager.getSensorList(Sensor.TYPE_ALL);
			if (list != null) {
				Iterator<Sensor> it = list.iterator();
			    while(it.hasNext()) {
			    	s = it.next();
			    	if (s.getType() == type) {
			    		return s;
			    	}
			    }
			}
		}
		return null;
	}
	
	/**
	 * Prefers the fused rotation vector, registering gravity and linear acceleration beside it for
	 * G-force and the face-down test. Without it, the magnetometer is required. Gravity is
	 * preferred over the raw accelerometer, and the accelerometer is registered only if gravity is
	 * missing or its registration fails.
	 */
	private boolean registerAccelMag() {
		boolean ret = false;
		m_SensorRotation = findSensor(Sensor.TYPE_ROTATION_VECTOR);
		m_SensorGravity= findSensor(Sensor.TYPE_GRAVITY);
		m_SensorLinear = findSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		if (m_SensorRotation != null) {
			m_SensorManager.registerListener(this, m_SensorRotation, m_optSensorDelay);
			m_SensorManager.registerListener(this, m_SensorGravity, m_optSensorDelay);
			m_SensorManager.registerListener(this, m_SensorLinear, m_optSensorDelay);
			ret = true;
			
		} else {
			m_SensorMagnetic = findSensor(Sensor.TYPE_MAGNETIC_FIELD);
			m_SensorAccel = findSensor(Sensor.TYPE_ACCELEROMETER);
			// The accelerometer must exist even when gravity is used later, because it is the
			// fallback if gravity registration fails.
			if (m_SensorMagnetic != null && m_SensorAccel != null
					&& m_SensorManager.registerListener(this, m_SensorMagnetic, m_optSensorDelay)) {

				m_SensorGravity = findSensor(Sensor.TYPE_GRAVITY);
				if (m_SensorGravity != null) {
					m_SensorLinear = findSensor(Sensor.TYPE_LINEAR_ACCELERATION);
					if (m_SensorLinear != null) {
						m_SensorManager.registerListener(this, m_SensorLinear, m_optSensorDelay);
					}
					if (m_SensorManager.registerListener(this, m_SensorGravity, m_optSensorDelay))
						return true;
					// Cleared so the getters report that gravity is not in use when the code falls
					// back to the accelerometer.
					m_SensorGravity = null;	//解除
				}
				ret = m_SensorManager.registerListener(this, m_SensorAccel, m_optSensorDelay);
			}
			
		}
		return ret;
	}

	/**
	 * Returns whether orientation sensors were registered; location registration does not affect
	 * the result. The averaging buffers are recreated on every start, so earlier samples are
	 * dropped.
	 */
	public boolean startListener(Activity context) {
		boolean bAct = false;
		
		if (m_optSensor && m_SensorManager != null) {
			m_avg_mags = new SensorAverage(m_optSensorDelayTime);
			m_avg_accels = new SensorAverage(m_optSensorDelayTime);
			m_avg_linear = new SensorAverage(m_optSensorDelayTime);
			m_avg_rotation = new SensorAverage(m_optSensorDelayTime);
			bAct = registerAccelMag();
		}
		
		if (m_LocationManager != null) {
			Location location;
			boolean bSendLocation = false;
			
			if (m_optGpsLocation) {
				// GPS updates are requested every 100 ms and network updates every 1000 ms. Both
				// use a 0 m minimum distance, so every fix is delivered.
				m_LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0f, this);
				location = m_LocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// A cached GPS fix is pushed straight away, so listeners and the declination have
				// data before the first live update.
				if (!bSendLocation && location != null) {
					onLocationChanged(location);
					bSendLocation = true;
				}
			}
			
			if (m_optNetLocation) {
				m_LocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0f, this);
				location = m_LocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// The cached network fix is replayed only when no cached GPS fix was sent.
				if (!bSendLocation && location != null) {
					onLocationChanged(location);
				}
			}
			
			if (m_optGpsStatus) {
				m_LocationManager.addGpsStatusListener(this);
			}
		}
		
		if (m_optOrientaionChange) {
			ResetMatrixAxis(context);
			
			// Created once and then re-enabled on later starts. Each callback re-reads the display
			// rotation so the remap axes follow screen turns.
			if (m_orientationListen == null) {
				m_orientationListen = new OrientationEventListener(context) {
		
					@Override
					public void onOrientationChanged(int orientation) {
						ResetMatrixAxis(context);
					}
				};
			}
			if (m_orientationListen != null) m_orientationListen.enable();
		}
		
		return bAct;
	}
	
	/**
	 * Call this once for each startListener. Unregistering with only this listener removes every
	 * sensor it was registered for.
	 */
	public void stopListener() {
		
		if (m_SensorManager != null) {
			m_SensorManager.unregisterListener(this);
			m_SensorMagnetic = null;
			m_SensorAccel = null;
			m_SensorGravity = null;
			m_SensorLinear = null;
			m_SensorRotation = null;
		}
		
		if (m_LocationManager != null) {
			if (m_optNetLocation)
				m_LocationManager.removeUpdates(this);
			if (m_optGpsLocation)
				m_LocationManager.removeUpdates(this);
			if (m_optGpsStatus) {
				m_LocationManager.removeGpsStatusListener(this);
			}
		}
		
		if (m_orientationListen != null) {
			m_orientationListen.disable();
		}

	}
	
	public void setOrientationChange(boolean bool) {
		m_optOrientaionChange = bool;
	}
	
	public Sensor getSensorMagnetic() {
		return m_SensorMagnetic;
	}
	
	public Sensor getSensorAccel() {
		return m_SensorAccel;
	}
	
	public float[] getDataMagnetics() {
		return m_data_mags;
	}
	public float[] getDataAccels() {
		return m_data_accels;
	}
	
	/**
	 * Number of magnetometer samples that fell inside the window of the last average. It is 0 when
	 * the window has no slots or before the first sample arrives.
	 */
	public int getMageticsDataCount() {
		return (m_avg_mags != null) ? m_avg_mags.getCount() : 0;
	}
	
	public int getAccelsDataCount() {
		return (m_avg_accels != null) ? m_avg_accels.getCount() : 0;
	}

	public boolean isReverse() {
		// Uses the last accelerometer or gravity sample. Under Android's axis convention, a
		// negative z means the screen faces the ground.
		return (m_data_accels != null && m_data_accels[2] < 0.0f);
	}
	
	/**
	 * Time-windowed moving average over a ring buffer of at most nMaxCount slots. Each call also
	 * returns the same internal array, aryAve.
	 */
	private class SensorAverage {
		private float[] aryAve = new float[3];
		private long[] aryTimeData;
		private float[][] aryRawData;	//記録 0,1,2 = x,y,z
		private int nMaxCount = 50;
		private int nPosCurrent = 0;
		private int nCount;
		private long lDelayTime;
		SensorAverage(long lDelay) {
			lDelayTime = lDelay;
			// Slot count is 5 per 100 ms of window. For example, 1000 ms gives 50 slots, and 5 ms
			// gives 0, which disables buffering.
			nMaxCount = (int)(5L * lDelay / 100L);
			if (nMaxCount > 0) {
				aryTimeData = new long[nMaxCount];
				aryRawData = new float[nMaxCount][3];
			}
		}
		
		public int getCount() { return nCount; }
		
		/**
		 * Copies without averaging. Callers still share the aryAve array.
		 */
		float[] raw(float[] data) {
			aryAve[0] = data[0];
			aryAve[1] = data[1];
			aryAve[2] = data[2];
			return aryAve;
		}
		
		float[] average(float[] data) {
			
			if (nMaxCount > 0) {
				long timeCur = System.currentTimeMillis();
				aryTimeData[nPosCurrent] = timeCur;
				aryRawData[nPosCurrent][0] = data[0];
				aryRawData[nPosCurrent][1] = data[1];
				aryRawData[nPosCurrent][2] = data[2];

				aryAve[0] = aryAve[1] = aryAve[2] = 0.0f;
				nCount = 0;
				for (int i = 0; i < nMaxCount; i++) {
					int nPos = nPosCurrent-i;
					if (nPos < 0) nPos += nMaxCount;
					// Walks backwards from the newest sample and stops at the first one older than
					// the window. Unfilled slots hold timestamp 0, so they end the walk too. With
					// a 1000 ms window, samples at t, t−300 and t−1200 average only the first two.
					if (aryTimeData[nPos] > timeCur - lDelayTime) {
						aryAve[0] += aryRawData[nPos][0];
						aryAve[1] += aryRawData[nPos][1];
						aryAve[2] += aryRawData[nPos][2];
						nCount++;
					} else {
						break;
					}
					
				}
				// The current sample always passes the time test when the window is positive, so
				// nCount is at least 1 here.
				aryAve[0] /= nCount;
				aryAve[1] /= nCount;
				aryAve[2] /= nCount;

				// Advances the write position after averaging, so the next sample overwrites the
				// oldest slot.
				nPosCurrent++;
				if (nPosCurrent >= nMaxCount) nPosCurrent = 0;
				
				
			} else {
				aryAve[0] = data[0];
				aryAve[1] = data[1];
				aryAve[2] = data[2];
			}
			return aryAve;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Accelerometer, gravity and linear acceleration fall through to the combined
		// accelerometer–magnetometer computation. Rotation vector events compute and notify on
		// their own. Magnetometer events only refresh the stored field, and any other type is
		// ignored.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			m_data_mags = m_avg_mags.average(event.values);
			return;
		case Sensor.TYPE_ACCELEROMETER:
			{
				m_data_accels = m_avg_accels.average(event.values);
				float g = (float)Math.sqrt(m_data_accels[0] * m_data_accels[0] + m_data_accels[1] * m_data_accels[1] + m_data_accels[2] * m_data_accels[2]);
				//※重力加速度 ＝ SensorManager.GRAVITY_EARTH
				m_GForce = g / SensorManager.GRAVITY_EARTH - 1.0f;
				if (m_GForce < 0.0f) m_GForce *= -1.0f;
				if (m_GForce > m_GForceMax) m_GForceMax = m_GForce;
			}
			break;
		case Sensor.TYPE_GRAVITY:
			// Gravity shares the accelerometer buffer's array, so m_data_accels holds gravity when
			// that sensor is used, without averaging.
			m_data_accels = m_avg_accels.raw(event.values);
			break;
		case Sensor.TYPE_LINEAR_ACCELERATION:
			{
				m_data_linear = m_avg_linear.average(event.values);
				float g = (float)Math.sqrt(m_data_linear[0] * m_data_linear[0] + m_data_linear[1] * m_data_linear[1] + m_data_linear[2] * m_data_linear[2]);
				// Linear acceleration already excludes gravity, so nothing is subtracted here.
				m_GForce = g / SensorManager.GRAVITY_EARTH;
				if (m_GForce > m_GForceMax) m_GForceMax = m_GForce;
			}
			break;
		case Sensor.TYPE_ROTATION_VECTOR:
		    m_data_rotation = m_avg_rotation.raw(event.values);
			calcRotationVector(m_data_rotation);
		    fireUpdate(UPDATE_SENSOR);
			return;
		default:
			return;
		}
		
		// Waits until both vectors have arrived at least once.
		if (m_data_mags != null && m_data_accels != null) {
			calcAccelMag();
		}
	}
	private void setMatrixAxis() {
		// Bottom-up remaps along X and Y for a device lying flat. Otherwise X and Z are used for a
		// device held upright. The rotation values 0 to 3 correspond to Display rotations of 0,
		// 90, 180 and 270 degrees.
		if (m_optDirectionBottomUp) {
			switch (m_ScreenRotation) {
			case 0: matrix_axis_x = SensorManager.AXIS_X;
					matrix_axis_y = SensorManager.AXIS_Y;
					break;
			case 1: matrix_axis_x = SensorManager.AXIS_Y;
					matrix_axis_y = SensorManager.AXIS_MINUS_X;
					break;
			case 2: matrix_axis_x = SensorManager.AXIS_MINUS_X;
					matrix_axis_y = SensorManager.AXIS_MINUS_Y;
					break;
			case 3: matrix_axis_x = SensorManager.AXIS_MINUS_Y;
					matrix_axis_y = SensorManager.AXIS_X;
					break;
			}
		} else {
			switch (m_ScreenRotation) {
			case 0: matrix_axis_x = SensorManager.AXIS_X;
					matrix_axis_y = SensorManager.AXIS_Z;
					break;
			case 1: matrix_axis_x = SensorManager.AXIS_Z;
					matrix_axis_y = SensorManager.AXIS_MINUS_X;
					break;
			case 2: matrix_axis_x = SensorManager.AXIS_MINUS_X;
					matrix_axis_y = SensorManager.AXIS_MINUS_Z;
					break;
			case 3: matrix_axis_x = SensorManager.AXIS_MINUS_Z;
					matrix_axis_y = SensorManager.AXIS_X;
					break;
			}
		}
		
	}
	
    /**
     * Must run on the UI-owning Activity because it reads the window manager's display.
     */
    public void ResetMatrixAxis(Activity context) {
		m_ScreenOrientation = context.getResources().getConfiguration().orientation;	//画面の方向
		Display display = context.getWindowManager().getDefaultDisplay();
		m_ScreenRotation = display.getRotation();
		setMatrixAxis();
    }

    private void calcRotationVector(float[] data) {
		//m_data_rotation からアジマス等を算出
	    SensorManager.getRotationMatrixFromVector(R, data);
	    SensorManager.remapCoordinateSystem(R, matrix_axis_x, matrix_axis_y, outR);
	    SensorManager.getOrientation(outR, values);
	    
	    m_Azimuth = (float) Math.toDegrees(values[0]);
	    m_Pitch = (float) Math.toDegrees(values[1]);
	    m_Roll = (float) Math.toDegrees(values[2]);
	    // When pitch goes past ±46°, the code switches between flat and upright mapping and
	    // recomputes from the same vector, so the reported angles come from the new mapping.
	    if (m_optAutoBottomUp) {
	    	if (m_Pitch > 46 || m_Pitch < -46) {
	    		m_optDirectionBottomUp = !m_optDirectionBottomUp;
		    	setMatrixAxis();
		    	calcRotationVector(data);
	    	}
	    }
    }
    
    private void calcAccelMag() {
    	// Skipped whenever a rotation vector sensor is active, so the two paths never both set the
    	// angles. getRotationMatrix returns false when it cannot build a matrix; the previous
    	// angles are then kept and no update is sent.
    	if (m_SensorRotation == null && SensorManager.getRotationMatrix(R, I, m_data_accels, m_data_mags)) {
		    SensorManager.remapCoordinateSystem(R, matrix_axis_x, matrix_axis_y, outR);
		    SensorManager.getOrientation(outR, values);
		    
		    m_Azimuth = (float) Math.toDegrees(values[0]);
		    m_Pitch = (float) Math.toDegrees(values[1]);
		    m_Roll = (float) Math.toDegrees(values[2]);    
		    fireUpdate(UPDATE_SENSOR);
		}
    }
	
	public Location getGpsLocation() { return m_lc_gps; }
	public Location getNetworkLocation() { return m_lc_net; }
	/**
	 * Falls back to the network fix only when no GPS fix has ever arrived.
	 */
	public Location getLocation() { return (m_lc_gps != null) ? m_lc_gps : m_lc_net; }

	public int getGpsCount() { return m_lc_count_gps; }
	public int getNetworkCount() { return m_lc_count_net; }

	/**
	 * Scales speed from per second to per hour: 2 m/s gives 7200.
	 */
	public float getSpeedMax() { return m_max_speed * 60 * 60; }
	public float getSpeed() { return (isValideGpsLocation()) ? m_lc_gps.getSpeed() * 60 * 60 : 0.0f; }
	public float getAltitude() { return (float)((isValideGpsLocation()) ? m_lc_gps.getAltitude() : 0.0f); }
	public float getBearing() { return (isValideGpsLocation()) ? m_lc_gps.getBearing() : 0.0f; }
    
	
	/**
	 * GeomagneticField takes the time in milliseconds since the epoch. The declination stored here
	 * is what getAzimuth adds for true north.
	 */
	public float resetDeclination(double lat, double lon, double alt, long tm) {
		GeomagneticField gf = new GeomagneticField((float)lat, (float)lon, (float)alt, tm);
		m_Declination = gf.getDeclination();

		m_FieldStrength = gf.getFieldStrength();	// 磁場の強さ(ナノテスラ)
		m_FieldStrength /= 1000.0f;	// マイクロテスラ
		
		return m_Declination;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Location and GPS-status callbacks lock the same monitor, so their state changes do not
		// interleave. Sensor callbacks do not take this lock.
		synchronized (this) {
			if (location != null) {
				resetDeclination(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getTime());
			}
			if (location.getProvider().compareTo(LocationManager.GPS_PROVIDER) == 0) {
				m_lc_gps = location;
				m_lc_date_gps = new Date();
				m_lc_count_gps++;
				// Peak speed is taken from GPS fixes only and is never reset by the origin
				// methods.
				if (m_lc_gps.getSpeed() > m_max_speed) m_max_speed = m_lc_gps.getSpeed();
				
				fireUpdate(UPDATE_GPSLOCATION);
			} else {
				// Fixes from any other provider still update the declination, but they are not
				// stored, counted or reported.
				if (location.getProvider().compareTo(LocationManager.NETWORK_PROVIDER) == 0) {
					m_lc_net = location;
					m_lc_date_net = new Date();
					m_lc_count_net++;
					fireUpdate(UPDATE_NETLOCATION);
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	public boolean isGpsStatusEnable() { return (m_gpsStatus != null); }
	
	public int getSatellite() { return m_satellite; }	//satellite 数
	public int getSatelliteFix() { return m_satellite_fix; }	//satellite Fix

	@Override
	public void onGpsStatusChanged(int event) {
		synchronized (this) {
			// Passing the previous GpsStatus lets the platform refill that object instead of
			// allocating a new one on each event.
			m_gpsStatus = m_LocationManager.getGpsStatus(m_gpsStatus);
			if(m_gpsStatus != null){
				// Both counters are rebuilt from scratch on every event. For example, 8 satellites
				// visible with 5 used in the fix gives 8 and 5.
				m_satellite = 0;
				m_satellite_fix = 0;
				//データ取得
				Iterable<GpsSatellite> ita = m_gpsStatus.getSatellites();
				for (Iterator it = ita.iterator(); it.hasNext();) {
					m_satellite++;
					GpsSatellite oSat = (GpsSatellite) it.next();
					if (oSat.usedInFix()) m_satellite_fix++;
				}
				
				fireUpdate(UPDATE_GPSSTATUS);
			}
			
		}
	}


	//-----------------------------------------------------	
	public interface EventAttitude extends EventListener{
		/**
		 * Receives one of the UPDATE_* codes and then reads whatever values it needs through the
		 * getters.
		 */
		public void onAttitudeUpdate(int status);
	}

}
