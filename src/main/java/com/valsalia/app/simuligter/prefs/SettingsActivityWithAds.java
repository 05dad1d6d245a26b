/*
 * Settings variant that always uses an ad-bearing layout and sends the upgrade preference to the
 * store listing. Every other click goes to the parent's handling.
 */
package com.valsalia.app.simuligter.prefs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.valsalia.app.simuligter.R;

public class SettingsActivityWithAds extends SettingsActivity
{
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Preferences without a key skip the upgrade check and reach the parent.
		if (preference.getKey() != null) {
			if (preference.getKey().equals("pref_upgrade")) {
				// A store link to the app listing, with URL-encoded referrer tracking parameters.
				String marketUrl = "market://details?id=com.valsalia.app.simuligter" +
				"&referrer=utm_source%3Dilightr-unlicensed" +
				"%26utm_medium%3Dapplication" +
				"%26utm_campaign%3Dpref-upgrade-1";
				
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
				startActivity(marketIntent);
				
				// True marks the click as handled, so no default action follows.
				return true;
			}
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void setContentView(int layoutResId) {
		// Whatever layout is requested, settings_with_ads is used. It must still contain the list
		// that PreferenceActivity requires.
		layoutResId = R.layout.settings_with_ads;
		super.setContentView(layoutResId);
	}
}
