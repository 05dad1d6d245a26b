/*
 * Declares a broadcast receiver whose onReceive does nothing, so every delivered broadcast is
 * ignored.
 */
package com.valsalia.app.simuligter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
