/*
 * Preferences screen that checks for and installs lighter-case updates on a background worker and
 * reports the outcome through numbered managed dialogs. The update preference's click calls
 * checkForUpdates, which refuses while an install runs or external storage is unmounted, shows a
 * progress dialog, and posts the check to the worker. The worker posts the chosen dialog back
 * through a Handler made on the UI thread. The URLs found by the check are kept in updateUrls, and
 * the install started from the DIALOG_UPDATES_BG dialog reads them. updateInProgress is set on the
 * UI thread and cleared by the worker.
 */
package com.valsalia.app.simuligter.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valsalia.app.simuligter.R;
import com.valsalia.app.simuligter.model.LighterManager;
import com.valsalia.app.simuligter.util.EnvironmentUtil;

import java.util.ArrayList;

public class SettingsActivity extends PreferenceActivity 
{
    /**
     * Ids linking showDialog calls to their cases in onCreateDialog. They must stay distinct.
     */
    private static final int DIALOG_PROGRESS = 1;
    private static final int DIALOG_NO_UPDATES = 2;
    private static final int DIALOG_UPDATES = 3;
    private static final int DIALOG_ERROR = 4;
    private static final int DIALOG_UPDATES_BG = 5;
    private static final int DIALOG_UPDATE_IN_PROGRESS = 6;
    private static final int DIALOG_NO_SD_CARD = 7;
    
	/**
	 * Built in onCreate on the UI thread, so runnables posted to it touch dialogs and toasts
	 * there.
	 */
	Handler handler;
	LooperThread looperThread;
	
	/**
	 * Assigned when the DIALOG_PROGRESS dialog is first built, and dismissed when the check result
	 * arrives.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * True from the install confirmation until the install finishes. While true, a new check shows
	 * DIALOG_UPDATE_IN_PROGRESS instead.
	 */
	boolean updateInProgress = false;
	
	/**
	 * Result of the last check, and the input to the later install.
	 */
	ArrayList<String> updateUrls;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Requested before super.onCreate, because window features must precede setting content.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
        // Started before the preference listener is attached, so its handler exists before any
        // click posts work.
        looperThread = new LooperThread();
        looperThread.start();
        
        handler = new Handler();
        
        addPreferencesFromResource(R.xml.preferences);
        // The key must exist in the preferences XML, or findPreference returns null here.
        findPreference("pref_check_case_updates").setOnPreferenceClickListener(new UpdateCheckClickListener(this));
    }

    @Override
    protected void onDestroy() {
        // Ends the worker once its current task is done; the next screen starts its own.
        looperThread.quit();
        super.onDestroy();
    }
	
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	// Returning false leaves clicks to default handling and to the preference's own listener.
    	return false;
    }
	
	final void checkForUpdates() {
		if (updateInProgress) {
			showDialog(DIALOG_UPDATE_IN_PROGRESS);
		} else if (!EnvironmentUtil.externalStorageMediaIsMounted()) {
			showDialog(DIALOG_NO_SD_CARD);
		} else {      			
			// showDialog builds the progress dialog synchronously, so progressDialog is set before
			// the posted result tries to dismiss it.
			showDialog(DIALOG_PROGRESS);
			
			looperThread
	        .getHandler()
	        .post(new Runnable() {
	        	public void run() {
	        		int newDialog;
	        		try {
	        			updateUrls = LighterManager.instance().checkForUpdate();
	        			
	        			// A null or empty list both count as no updates. One URL or more leads to
	        			// DIALOG_UPDATES.
	        			if (updateUrls != null && !updateUrls.isEmpty()) {
	        				newDialog = DIALOG_UPDATES;
	        			} else {
	        				newDialog = DIALOG_NO_UPDATES;
	        			}
	        		} catch (Exception e) {
	        			newDialog = DIALOG_ERROR;
	        		}
	        		
	        		// A final copy is needed for the inner runnable to capture the choice.
	        		final int dialogToShow = newDialog;
	        		
	        		handler
	        		.post(new Runnable() {
	        			public void run() {
	        				progressDialog.dismiss();
	        				showDialog(dialogToShow);
	        			}
	        		});
	        	}
	        });
		}
    }
	
	/**
	 * Managed dialogs are built once per id and reused by later showDialog calls, so each message
	 * is fixed at creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.checking));
			progressDialog.setIndeterminate(true);
			progressDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			dialog = progressDialog;
			break;
		case DIALOG_NO_UPDATES:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(getString(R.string.information))
			.setMessage(getString(R.string.updates_not_available))
			.setPositiveButton(getString(R.string.ok), null)
			.create();
			break;
		case DIALOG_UPDATE_IN_PROGRESS:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(getString(R.string.information))
			.setMessage(getString(R.string.update_inprogress))
			.setPositiveButton(getString(R.string.ok), null)
			.create();
			break;
		case DIALOG_UPDATES:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(getString(R.string.information))
			.setMessage(getString(R.string.updates_available))
			.setPositiveButton(getString(R.string.install), new OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            showDialog(DIALOG_UPDATES_BG);
		        }
		    })
			.setNegativeButton(getString(R.string.cancel), null)
			.create();
			break;
		case DIALOG_ERROR:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.error))
			.setMessage(getString(R.string.network_error))
			.setPositiveButton(getString(R.string.cancel), null)
			.create();
			break;
		case DIALOG_NO_SD_CARD:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.error))
			.setMessage(getString(R.string.sdcard_required))
			.setPositiveButton(getString(R.string.ok), null)
			.create();
			break;
		case DIALOG_UPDATES_BG:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(getString(R.string.information))
			.setMessage(getString(R.string.update_bg))
			.setPositiveButton(getString(R.string.ok), new OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// Set before the install is posted, which may finish and clear it at once.
		        	updateInProgress = true;
		        	looperThread
			        .getHandler()
			        .post(new Runnable() {
			        	public void run() {
			        		final String resultMessage;
			        		try {
				        		// Installs from the URLs saved by the last check. The outcome
				        		// message is chosen from the boolean result.
				        		if (LighterManager.instance.update(updateUrls)) {
				        			resultMessage = "Update successfully applied.";
				        		} else {
				        			resultMessage = "Problem updating.  Please try again later.";
				        		}
			        		} finally {
			        			// Cleared in finally so that a failed install does not block later
			        			// checks.
			        			updateInProgress = false;
			        		}
			        		
			        		// The toast must be shown on the UI thread, hence the hop through
			        		// handler.
			        		handler
			        		.post(new Runnable() {
			        			public void run() {
			        				Toast.makeText(SettingsActivity.this, 
			        						resultMessage, 
			        						Toast.LENGTH_LONG).show();
			        			}
			        		});
			        	}
			        });
		        }
		    })
			.create();
			break;
		default:
			// Unknown ids fall back to the platform's handling.
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
}
