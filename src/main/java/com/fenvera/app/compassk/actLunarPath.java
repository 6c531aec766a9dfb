/*
 * Runs the actAstroPath screen with mOptIsSun cleared before the base onCreate runs.
 */
package com.fenvera.app.compassk;

import android.os.Bundle;

public class actLunarPath extends actAstroPath {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	mOptIsSun = false;
    	super.onCreate(savedInstanceState);
	}
}
