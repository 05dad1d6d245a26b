/*
 * Shows the lighters from LighterManager in a horizontal gallery, preselects the one whose name
 * matches the saved case name, and returns a gallery position to the caller under the "case"
 * extra. The intent passed to setResult in onCreate is the same object the selection and click
 * callbacks later fill, so the last position selected or clicked is the one recorded. A click also
 * closes the screen.
 */
package com.valsalia.app.simuligter.prefs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;

import com.valsalia.app.simuligter.R;
import com.valsalia.app.simuligter.iLightr;
import com.valsalia.app.simuligter.model.LighterManager;

import java.util.Collections;

public class SelectCaseActivity extends Activity implements OnItemSelectedListener, OnItemClickListener
{	
	/**
	 * Created once so that every callback writes into the one intent already handed to setResult.
	 */
	private Intent result = new Intent();
	
	/**
	 * putExtra replaces any earlier "case" value, so only the latest position is kept. The
	 * position indexes the same list the adapter wraps.
	 */
	private void setCurrentLighterBody(int i) {
		result.putExtra("case",i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.gallery);
		Gallery galleryBody = (Gallery) findViewById(R.id.gallery);
		
		// The unmodifiable wrapper stops the adapter from changing the manager's lighter list.
		galleryBody.setAdapter(
				new LighterGalleryImageAdapter(this, 
						Collections.unmodifiableList(
								LighterManager.instance.getLighters())));
		
		// With this off, selection callbacks wait until a fling settles, so the result is not
		// rewritten for every lighter passed.
		galleryBody.setCallbackDuringFling(false);
        galleryBody.setHorizontalScrollBarEnabled(false);
        galleryBody.setOnItemSelectedListener(this);
		
        galleryBody.setOnItemClickListener(this);
		
		// Linear search by name. For example, with lighters A, B, C and saved name B, position 1
		// is selected with animation. If nothing matches, no selection is set here.
		for (int i=0; i<LighterManager.instance.getLighters().size(); i++) {
			if (LighterManager.instance.getLighters().get(i).name.equals(
					Preferences.instance.getSelectedCaseName())) {
				galleryBody.setSelection(i, true);
				break;
			}
		}
		
		// RESULT_OK is set before any pick, so leaving with Back still returns OK with whatever
		// "case" holds.
		setResult(RESULT_OK, result);
		
		iLightr.instance.track("/activity/select-case");
	}

	/**
	 * A tap confirms the choice: record it, then close.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		setCurrentLighterBody(pos);
		finish();
	}
	
	/**
	 * Scrolling records the centered item without closing, so it is returned if the user backs
	 * out.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		setCurrentLighterBody(pos);
	}

	/**
	 * Leaves the last recorded position in place.
	 */
	public void onNothingSelected(AdapterView<?> arg0) {}
}
