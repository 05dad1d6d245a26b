/*
 * Runs on an IntentService worker thread to refresh cases in the background. When the
 * automatic-download preference is on, it asks LighterManager which cases have updates and applies
 * them. Only when that update reports success does it post a notification that opens
 * iLightrActivity.
 */
package com.valsalia.app.simuligter.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valsalia.app.simuligter.R;
import com.valsalia.app.simuligter.activity.iLightrActivity;
import com.valsalia.app.simuligter.model.LighterManager;
import com.valsalia.app.simuligter.prefs.Preferences;

import java.io.IOException;
import java.util.List;

public class CaseUpdateService extends IntentService {

	/**
	 * The name passed to super names the worker thread that IntentService uses to run
	 * onHandleIntent.
	 */
	public CaseUpdateService() {
		super("CaseUpdateService");
	}

	private void addNotification() {
		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.status_bar, getString(R.string.notification_summary), System.currentTimeMillis());
		Intent intent = new Intent(this, iLightrActivity.class);
		// The extra is read by the activity launched from the notification; its key and value must
		// match what that activity expects.
		intent.putExtra("select_case", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.notification_summary), contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 1 makes each new notification replace the one before rather than stacking.
		mNotificationManager.notify(1, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Preferences preferences = Preferences.instance();
		boolean doAutomaticallyDownloadUpdates = preferences.automaticallyDownloadUpdates();
		// With the preference off, the intent is consumed with no network or storage work at all.
		if (doAutomaticallyDownloadUpdates) {
			try {
				LighterManager manager = LighterManager.instance();
				List<String> updateCaseList = manager.checkForUpdate();
				// A null or empty list means nothing to update, so update is not called and no
				// notification appears.
				if ((updateCaseList != null) && !updateCaseList.isEmpty()) {
					boolean updated = manager.update(updateCaseList);
					if (updated) {
						addNotification();
					}
				}
			} catch (IOException e) {}
		}
	}

}
