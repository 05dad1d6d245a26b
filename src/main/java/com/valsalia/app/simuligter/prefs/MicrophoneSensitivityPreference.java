/*
 * Keeps a whole-number microphone sensitivity in the preference store and lets the user change it
 * on a seek bar inside a dialog. The default comes from the XML attribute, or 16 if none is given,
 * and is written at first use when there is no stored value to restore. Opening the dialog finds
 * the seek bar and label, sets the bar to the stored value and shows it, and each move of the bar
 * updates the label. Only a positive close that the change listener accepts writes the bar's
 * position back.
 */
package com.valsalia.app.simuligter.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.valsalia.app.simuligter.R;

/**
 * Stores the microphone sensitivity as the int that Preferences.getMicrophoneSensitivity reads,
 * chosen on a seek bar in R.layout.microphone_sensitivity_dialog; 0 turns the microphone off.
 */
public class MicrophoneSensitivityPreference extends DialogPreference implements OnSeekBarChangeListener {
  /**
   * Serves both as the fallback for a missing XML default and as the value read when nothing has
   * been stored yet.
   */
  private static final int DEFAULT_SENSITIVITY = 16;

  private SeekBar seekBar;
  private TextView text;

  public MicrophoneSensitivityPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getInt(index, DEFAULT_SENSITIVITY);
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    if (!restorePersistedValue) {
      // The default is an Integer built by onGetDefaultValue and is stored at once, so later
      // getPersistedInt calls find it; when restoring, the stored value is left as it is.
      persistInt((Integer) defaultValue);
    }
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    seekBar = (SeekBar) view.findViewById(R.id.microphone_sensitivity_seekbar);
    text = (TextView) view.findViewById(R.id.microphone_sensitivity_text);
    seekBar.setOnSeekBarChangeListener(this);
    seekBar.setProgress(getPersistedInt(DEFAULT_SENSITIVITY));
    // The label is set here directly because setProgress calls no listener when the position does
    // not change, which would leave the label empty.
    showValue(seekBar.getProgress());
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    // callChangeListener lets a listener reject the new value; a cancel or a rejection leaves the
    // stored value unchanged.
    if (positiveResult && callChangeListener(seekBar.getProgress())) {
      persistInt(seekBar.getProgress());
    }
  }

  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    showValue(progress);
  }

  public void onStartTrackingTouch(SeekBar bar) {
  }

  public void onStopTrackingTouch(SeekBar bar) {
  }

  private void showValue(int value) {
    text.setText(String.valueOf(value));
  }
}
