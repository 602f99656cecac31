/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 * Preferences kept in the application's SharedPreferences; reading a key never set throws.
 */
package com.sap.mobile.lib.sdmconfiguration;

import android.content.Context;
import android.content.SharedPreferences;

public class SDMPreferences implements ISDMPreferences {

    private final SharedPreferences preferences;

    public SDMPreferences(Context context) {
        preferences = context.getSharedPreferences("SDMPreferences", Context.MODE_PRIVATE);
    }

    public Integer getIntPreference(String key) throws SDMPreferencesException {
        if (!preferences.contains(key)) {
            throw new SDMPreferencesException("No preference " + key);
        }
        return preferences.getInt(key, 0);
    }

    public String getStringPreference(String key) throws SDMPreferencesException {
        if (!preferences.contains(key)) {
            throw new SDMPreferencesException("No preference " + key);
        }
        return preferences.getString(key, null);
    }

    public void setIntPreference(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void setStringPreference(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
