/*
 * Wraps the app's default SharedPreferences with typed getters and setters for settings. The
 * static instance points at whichever Preferences was constructed last. instance() builds one
 * lazily from iLightr.instance when none exists. Writes use commit, which saves before returning.
 * Whip sensitivity and spark odds are stored as strings and parsed on each read.
 */
package com.valsalia.app.simuligter.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valsalia.app.simuligter.iLightr;

public class Preferences {
  private SharedPreferences sharedPreferences;
  public static Preferences instance;

  public static final int defaultWhipSensitivity = 4;

  public static final int SparkingOddsPercentEveryTimeDefaultsValue = 100;
  /**
   * Integer division gives 50 for option 1 and 12 for option 2, since 100/8 = 12.5 truncates.
   * Option 3 is fixed at 2.
   */
  public static final int SparkingOddsPercentOption1DefaultsValue = SparkingOddsPercentEveryTimeDefaultsValue / (1 * 2);
  public static final int SparkingOddsPercentOption2DefaultsValue = SparkingOddsPercentEveryTimeDefaultsValue / (4 * 2);
  public static final int SparkingOddsPercentOption3DefaultsValue = 2;

  private static final String PREF_CASE_SELECTION = "pref_case_selection";

  public Preferences(Context context) {
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    // Every construction replaces the shared instance, including ones made outside instance().
    instance = this;
  }

  public static synchronized Preferences instance() {
    // Needs iLightr.instance to be set before the first call. Synchronization keeps two threads
    // from both creating an instance here.
    if (instance == null) instance = new Preferences(iLightr.instance);

    return instance;
  }


  // Return true if this is the very first time the app is launched.
  public boolean isFirstLaunch() {
    final String pref_name = "pref_first_launch";

    boolean first_launch = sharedPreferences.getBoolean(pref_name, true);

    // The flag is cleared on the first read, so only the first call ever returns true and every
    // later call returns false.
    if (first_launch) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putBoolean(pref_name, false);
      editor.commit();
    }

    return first_launch;
  }

  public String getSelectedCaseName() {
    // Returns null until a case has been saved.
    return sharedPreferences.getString(PREF_CASE_SELECTION, null);
  }

  public void setSelectedCaseName(String casename) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(PREF_CASE_SELECTION, casename);
    editor.commit();
  }

  public boolean microphoneEnabled() {
    // A sensitivity of 0 means off. The default of 16 leaves the microphone on until changed.
    return getMicrophoneSensitivity() != 0;
  }

  public int getMicrophoneSensitivity() {
    String pref_name = "pref_microphone_sensitivity";
    return sharedPreferences.getInt(pref_name, 16);
  }

  public boolean playSoundEffects() {
    String pref_name = "pref_sound_effects";
    return sharedPreferences.getBoolean(pref_name, true);
  }

  public boolean showTitleMovie() {
    String pref_name = "pref_show_title_video";
    return sharedPreferences.getBoolean(pref_name, true);
  }

  public float getWhipSensitivity() {
    // With nothing stored, "4" parses to 4.0. A stored value that is not a number throws
    // NumberFormatException.
    return Float.parseFloat(sharedPreferences.getString("pref_sensitivity", "" +defaultWhipSensitivity));
  }

  public int getSparkingOddsPercent() {
    // Stored as a string; the default is the every-time option.
    return Integer.parseInt(sharedPreferences.getString("pref_sparks", "" + SparkingOddsPercentEveryTimeDefaultsValue));
  }


  /**
   * Auto-download is hardcoded to false.
   */
  public boolean automaticallyDownloadUpdates() {
    return false;
  }
}
