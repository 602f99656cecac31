/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 */
package com.sap.mobile.lib.sdmconfiguration;

public interface ISDMPreferences {
    Integer getIntPreference(String key) throws SDMPreferencesException;

    String getStringPreference(String key) throws SDMPreferencesException;

    void setIntPreference(String key, int value);

    void setStringPreference(String key, String value);
}
