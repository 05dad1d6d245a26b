/*
 * Subclass of iLightrActivityBase that adds only its settings hook, which opens
 * SettingsActivityWithAds for a result with request code 0; onCreate just defers to the base.
 */
package com.valsalia.app.simuligter.activity;

import android.content.Intent;
import android.os.Bundle;

import com.valsalia.app.simuligter.prefs.SettingsActivityWithAds;

public class iLightrActivity extends iLightrActivityBase { 

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
    }
	
	@Override
	protected void settings() {
    	Intent intent = new Intent(this, SettingsActivityWithAds.class);
    	startActivityForResult(intent, 0);
	}
	
	

}
