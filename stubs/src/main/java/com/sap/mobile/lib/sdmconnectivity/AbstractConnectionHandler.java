/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 * The thread that sends a request manager's queued requests; the subclass sends one request.
 */
package com.sap.mobile.lib.sdmconnectivity;

import android.util.Base64;

import com.sap.mobile.lib.sdmconfiguration.ISDMPreferences;
import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.supportability.ISDMLogger;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public abstract class AbstractConnectionHandler extends Thread {

    protected ISDMRequestManager mRequestManager;
    protected ISDMLogger mLogger;
    protected ISDMPreferences mPreferences;
    protected ISDMRequest mRequest;
    protected volatile boolean mStop = false;
    /** Statuses that ask for authentication. */
    protected int[] codeArray = {401, 403, 407};

    public AbstractConnectionHandler(ISDMRequestManager requestManager, ISDMLogger logger, ISDMPreferences preferences) {
        mRequestManager = requestManager;
        mLogger = logger;
        mPreferences = preferences;
    }

    /** Sends mRequest. */
    public abstract int makeHttpRequest();

    public abstract void terminate();

    /** Takes the next queued request and sends it. */
    protected void processRequestsFromQueue() {
        mRequest = mRequestManager.getNextRequest();
        if (mRequest != null) {
            makeHttpRequest();
        }
    }

    /** Asks the back end to answer in the device's language, unless the URL names one. */
    protected String addBackendLanguageToUrl(String url) {
        String language = Locale.getDefault().getLanguage();
        if (url.contains("sap-language=") || language.length() == 0) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "sap-language=" + language;
    }

    protected String processUrl(String url) {
        return url.trim().replace(" ", "%20");
    }

    /** The host and port of a URL such as http://host:port/path. */
    protected String getHost(String url) {
        int start = url.indexOf("://");
        String rest = start < 0 ? url : url.substring(start + 3);
        int end = rest.indexOf('/');
        return end < 0 ? rest : rest.substring(0, end);
    }

    /** An id of this device, made once and kept in the preferences. */
    protected String getIMEI() {
        try {
            return mPreferences.getStringPreference("SDM_DEVICE_ID");
        } catch (SDMPreferencesException e) {
            String id = UUID.randomUUID().toString();
            mPreferences.setStringPreference("SDM_DEVICE_ID", id);
            return id;
        }
    }

    /** "Basic" and the connectivity parameters' user and password, or null without a user. */
    protected String getBasicAuthHeader() {
        SDMConnectivityParameters parameters = mRequestManager.getConnectivityParameters();
        if (parameters == null || parameters.getUserName() == null) {
            return null;
        }
        byte[] credentials = (parameters.getUserName() + ":" + parameters.getUserPassword())
                .getBytes(StandardCharsets.UTF_8);
        return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
    }
}
