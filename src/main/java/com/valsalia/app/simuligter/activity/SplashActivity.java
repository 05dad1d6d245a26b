/*
 * Shows the splash layout full screen in portrait, then after 1.2 seconds opens iLightrActivity
 * and closes itself. The ad library is set up in the static block, once when the class loads,
 * before any splash is shown.
 */
package com.valsalia.app.simuligter.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.valsalia.app.simuligter.R;
import com.valsalia.app.simuligter.iLightr;

import net.youmi.android.AdManager;

public class SplashActivity extends Activity {
		
	static {
	    //set up Youmi ads
		AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false, "2.0");
	}
	public static final String TAG = "iLightr.SplashActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final long MILLISECS_OF_GONE = 1200;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.splash);
		
		// Posted on the handler from iLightr.instance, which does not stop with this activity, so
		// the callback can still run after the activity has finished; the check inside covers that
		// case.
		iLightr.instance.getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Left with Back during the splash: the main screen is not opened.
				if (isFinishing()) {
					return;
				}
				startActivity(new Intent(SplashActivity.this, iLightrActivity.class));
				// Finishing takes the splash off the back stack, so Back from the main screen does
				// not return to it.
				SplashActivity.this.finish();
			}
		}, MILLISECS_OF_GONE);

	}
}
