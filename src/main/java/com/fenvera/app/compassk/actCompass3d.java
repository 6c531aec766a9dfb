/*
 * Shows a 3D compass. onCreate builds a translucent OpenGL ES 2.0 surface with a compassRenderer
 * and lays it over the layout, then wires one AttitudeListener to both the renderer and this
 * activity. onAttitudeUpdate writes the azimuth in degrees into a text view. onResume and onPause
 * start and stop the GL thread, the sensor listener and a full wake lock as a pair, so the screen
 * stays on only while the activity is in front. A camera preview view is toggled from the menu or
 * a button, and pausing clears the camera flag.
 */
package com.fenvera.app.compassk;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvera.sensor.AttitudeListener;

public class actCompass3d extends ActionBarActivity implements AttitudeListener.EventAttitude {

	private AttitudeListener mListener;
	private TextView mViewPosition;
	private PowerManager.WakeLock mWakeLock;

	private GLSurfaceView glSurfaceView;
	private boolean rendererSet = false;
	private boolean mOptCamera = false;
	private viewCameraPreview mPreview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		glSurfaceView = new GLSurfaceView(this);

        final ActivityManager activityManager = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo =
                activityManager.getDeviceConfigurationInfo();
        // ES 2.0 support comes either from the device's reported GL ES version or, on API 15 and
        // later, from build fingerprint or model strings that match emulator images. Emulators
        // therefore pass even when reqGlEsVersion is below 0x20000.
        final boolean supportsEs2 =
                configurationInfo.reqGlEsVersion >= 0x20000
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        && (Build.FINGERPRINT.startsWith("generic")
                        || Build.FINGERPRINT.startsWith("unknown")
                        || Build.MODEL.contains("google_sdk")
                        || Build.MODEL.contains("Emulator")
                        || Build.MODEL.contains("Android SDK built for x86")));
        
        compassRenderer renderer = new compassRenderer(this);
        
        if (supportsEs2) {
        	// Request an OpenGL ES 2.0 compatible context.
        	glSurfaceView.setEGLContextClientVersion(2);
        	
            // Uses 8 bits for each RGBA channel and a 16-bit depth buffer. The alpha channel,
            // together with the translucent holder format, lets the views beneath show through
            // pixels the renderer leaves clear.
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            // Puts the GL surface above the window so it draws over the camera preview instead of
            // being hidden behind it.
            glSurfaceView.setZOrderOnTop(true); 
            // Assign our renderer.
        	glSurfaceView.setRenderer(renderer);
            glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            
			// rendererSet guards the glSurfaceView.onPause and onResume calls, which are valid
			// only after a renderer has been set.
			rendererSet = true;
			mListener = new AttitudeListener(this);
			mListener.setSensorType(true, true, true, false);
			mListener.setAutoBottomUp(true);

			// The renderer reads orientation from the same listener that drives the text view, so
			// both show the same attitude.
			renderer.setListener(mListener);
		} 
        else {
	        // no opengl es 2
			Toast.makeText(this, "This device does not support OpenGL ES 2.0.",
			        Toast.LENGTH_LONG).show();
			// Returns before setContentView, which leaves the activity with no layout and with
			// mListener and mWakeLock null. onPause and onResume test for null and skip the sensor
			// and wake-lock work in this state.
			return;
        }
		
		setContentView(R.layout.lay_compass3d);
		 
		RelativeLayout lm = (RelativeLayout)findViewById(R.id.id_main);
		// The GL view is added last to id_main, so it sits on top of the views declared in the
		// layout.
		lm.addView(glSurfaceView);
		
		mViewPosition = (TextView)findViewById(R.id.id_position);
		
		// Registered only after mViewPosition is looked up; onAttitudeUpdate still checks it for
		// null.
		mListener.addListener(this);

		mPreview = (viewCameraPreview)findViewById(R.id.id_preview);

		// Locking the screen and passing the display rotation to the preview happen only on a
		// fresh start, not when the activity is recreated from saved state.
		if ( savedInstanceState == null) {
			// set screen
			actCompass.lockScreen(this);

			int nRotation = getWindowManager().getDefaultDisplay().getRotation();
			mPreview.setScreenRotation(nRotation);
		}

		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only in onResume and released in onPause.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,this.getClass().getName());

		actCompass.startAds(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_act_compass3d, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean res = false;

		switch (item.getItemId()) {
		case R.id.menu_compass_setting:
			actCompass.onSettings(this);
			res = true;
			break;

		case R.id.menu_camera:
			toggleCamera();
			res = true;
			break;

		default:
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

    private void toggleCamera() {
    	// Flips the flag first, then starts or stops the preview to match it. The return value of
    	// cameraStart is not acted on.
    	mOptCamera = !mOptCamera;
 		if ( mOptCamera ) {
    		if ( mPreview.cameraStart() ) {
    		}
    	}
    	else {
    		mPreview.cameraStop();
    	}
    }
    
	public void clickCamera(View view) {
		toggleCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ( rendererSet ) {
			glSurfaceView.onPause();
		}
		if (mListener != null)	    	mListener.stopListener();

		if ( mWakeLock != null ) {
			mWakeLock.release();
		}
		// Only the flag is reset here, so the first toggle after resuming starts the camera again.
		mOptCamera = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( rendererSet ) {
			glSurfaceView.onResume();
		}

		// The listener is restarted on every resume and stopped on every pause, so sensors run
		// only while the activity is visible.
		if (mListener != null)	    mListener.startListener(this);

	    if ( mWakeLock != null )	    mWakeLock.acquire();
	    
	}

	@Override
	public void onAttitudeUpdate(int status) {
		if ( mViewPosition != null ) {
			switch(status) {
				case	AttitudeListener.UPDATE_SENSOR:
					// The azimuth is truncated to whole degrees and shown with a degree sign, so
					// 123.7 becomes "123°". Other update types are ignored.
					String strText = String.format("%d\u00B0", (int)mListener.getAzimuth());
					mViewPosition.setText(strText);
					break;
			}
		}
		
	}

	/**
	 * Offers the pro purchase. Choosing Cancel or dismissing the dialog stops the camera preview
	 * and clears the flag, so the preview never stays on after the offer is declined.
	 */
	private	void purchasePreview() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.pro_title)
		.setMessage(R.string.pro_info)
		.setPositiveButton(R.string.pro_purchase, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				actCompass.purchaseProVersion(actCompass3d.this);
			}
		})
		.setNegativeButton(android.R.string.cancel, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked Cancel */
				mPreview.cameraStop();
				mOptCamera = false;
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mPreview.cameraStop();
				mOptCamera = false;
			}
		})
		.create().show();
	}

}
