package com.valsalia.app.simuligter;

import android.preference.PreferenceManager;

public class iLightrFree extends iLightr {
    @Override // com.valsalia.app.simuligter.iLightr, android.app.Application
    public void onCreate() {
        super.onCreate();
        // Ad test device ids; the array is built but not used further
        String[] testDevices = new String[]{"emulator", "655EB346D3E89FB49B7A1715AD1D92F2"};
    }

    @Override // com.valsalia.app.simuligter.iLightr
    public String getCaseUpdateUrl() {
        // Loopback address: case update requests only reach a server on the device itself. The
        // setting pref_case_update_url points them at another.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_case_update_url", "http://127.0.0.1/");
    }
}
