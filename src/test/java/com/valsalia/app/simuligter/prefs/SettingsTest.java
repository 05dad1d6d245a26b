/*
 * Drives the settings screen through Robolectric, with every test reaching it the same way:
 * openSettings builds the main activity, clicks its settings menu item and starts the activity
 * from the intent that click launched. click() presses a list row and then idles the main looper,
 * so dialogs or activities it posts exist before the test looks for them. The tests check the
 * preferences' default values, and that changes reach the shared Preferences.instance. They also
 * cover the microphone sensitivity dialog, the upgrade row's store intent, and the about row and
 * ad view. The list positions used are 3 for the microphone, 5 for upgrade and 6 for about.
 */
package com.valsalia.app.simuligter.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valsalia.app.simuligter.R;
import com.valsalia.app.simuligter.activity.iLightrActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen, opened from the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Menu item id whose click on the main screen starts the settings activity.
     */
    static final int MENU_SETTINGS = 2;

    /** Starts the app's main screen and opens the settings from its menu. */
    static SettingsActivityWithAds openSettings() {
        return openSettings(Robolectric.buildActivity(iLightrActivity.class).setup().get());
    }

    /** Opens the settings from the main screen's menu. */
    static SettingsActivityWithAds openSettings(iLightrActivity main) {
        shadowOf(main).clickMenuItem(MENU_SETTINGS);
        // The menu click only records an intent, so the settings activity is built by hand from
        // it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivityWithAds.class, intent).setup().get();
    }

    /** Clicks the settings list's item at the position, as a finger would. */
    static void click(SettingsActivity settings, int position) {
        ListView list = settings.getListView();
        // Passes no view and uses the position as the row id too, which is enough for the list's
        // item click listener.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void itemsHoldTheValuesThePreferencesRead() {
        SettingsActivityWithAds settings = openSettings();
        // Seven rows, which the position-based tests below rely on.
        assertEquals(7, settings.getListView().getAdapter().getCount());
        ListPreference sparks = (ListPreference) settings.findPreference("pref_sparks");
        assertEquals("100", sparks.getValue());
        // Order matters, because the test picks entries by index.
        assertEquals(Arrays.asList("100", "50", "12", "2"), Arrays.asList((Object[]) sparks.getEntryValues()));
        ListPreference sensitivity = (ListPreference) settings.findPreference("pref_sensitivity");
        assertEquals(String.valueOf(Preferences.defaultWhipSensitivity), sensitivity.getValue());
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_sound_effects")).isChecked());

        // Index 2 is "12", which Preferences should report as its option-2 sparking odds.
        sparks.setValue(sparks.getEntryValues()[2].toString());
        // The first sensitivity entry should read back as a whip sensitivity of 2.0.
        sensitivity.setValue(sensitivity.getEntryValues()[0].toString());
        ((CheckBoxPreference) settings.findPreference("pref_sound_effects")).setChecked(false);
        // No looper idle comes first, so the preference writes must reach Preferences.instance at
        // once.
        assertEquals(Preferences.SparkingOddsPercentOption2DefaultsValue, Preferences.instance.getSparkingOddsPercent());
        assertEquals(2.0f, Preferences.instance.getWhipSensitivity(), 0.0f);
        assertFalse(Preferences.instance.playSoundEffects());
    }

    @Test
    public void microphoneSensitivityDialogStoresAnInt() {
        SettingsActivityWithAds settings = openSettings();
        // The default microphone sensitivity is 16, and the dialog's seek bar and label start
        // there.
        assertEquals(16, Preferences.instance.getMicrophoneSensitivity());
        click(settings, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.microphone_sensitivity_seekbar);
        TextView text = (TextView) dialog.findViewById(R.id.microphone_sensitivity_text);
        assertEquals(16, seekBar.getProgress());
        assertEquals("16", text.getText().toString());

        // The label follows the seek bar while it moves, before anything is saved.
        seekBar.setProgress(0);
        assertEquals("0", text.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Preferences.instance.getMicrophoneSensitivity());
        // Saving 0 also turns the microphone off.
        assertFalse(Preferences.instance.microphoneEnabled());

        click(settings, 3);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.microphone_sensitivity_seekbar)).setProgress(30);
        // Progress 30 is set but cancelled, so the stored value stays 0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a cancelled dialog keeps the value", 0, Preferences.instance.getMicrophoneSensitivity());
    }

    @Test
    public void upgradeOpensTheMarket() {
        SettingsActivityWithAds settings = openSettings();
        click(settings, 5);
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store link names the app's package, and the "&" shows more query parameters follow
        // it.
        assertTrue(market.getData().toString().startsWith("market://details?id=com.valsalia.app.simuligter&"));
    }

    @Test
    public void aboutShowsTheVersion() {
        SettingsActivityWithAds settings = openSettings();
        ListView list = settings.getListView();
        // The about row is rendered straight from the adapter rather than clicked.
        View about = list.getAdapter().getView(6, null, list);
        assertEquals("iLightr version 1.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());
        // The layout holds a view with the id ad.
        assertTrue(settings.findViewById(R.id.ad) != null);
    }
}
