package com.valsalia.app.simuligter;

import android.preference.PreferenceManager;

public class iLightrFree extends iLightr {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public String getCaseUpdateUrl() {
        // Loopback address: case update requests only reach a server on the device itself. The
        // setting pref_case_update_url points them at another.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_case_update_url", "http://127.0.0.1/");
    }
}
