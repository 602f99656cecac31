package com.sybase.mobile.lib.client;

import com.sap.mobile.lib.sdmconfiguration.ISDMPreferences;
import com.sap.mobile.lib.sdmconnectivity.AbstractConnectionHandler;
import com.sap.mobile.lib.sdmconnectivity.SDMConnectivityParameters;
import com.sap.mobile.lib.sdmconnectivity.SDMRequestManager;
import com.sap.mobile.lib.supportability.ISDMLogger;

/**
 * The request manager an app uses to send its requests through the messaging server: queued
 * requests are sent by an IMOConnectionHandler.
 */
public class IMORequestManager extends SDMRequestManager {

	public IMORequestManager(ISDMLogger logger, ISDMPreferences preferences,
			SDMConnectivityParameters parameters) {
		super(logger, preferences, parameters);
	}

	@Override
	protected AbstractConnectionHandler createConnectionHandler() {
		return new IMOConnectionHandler(this, mLogger, mPreferences);
	}
}
