/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 * Queues requests and runs one connection handler thread, made by the subclass.
 */
package com.sap.mobile.lib.sdmconnectivity;

import com.sap.mobile.lib.sdmconfiguration.ISDMPreferences;
import com.sap.mobile.lib.supportability.ISDMLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SDMRequestManager implements ISDMRequestManager {

    protected final ISDMLogger mLogger;
    protected final ISDMPreferences mPreferences;
    private final SDMConnectivityParameters parameters;
    private final Queue<ISDMRequest> queue = new ConcurrentLinkedQueue<ISDMRequest>();
    private AbstractConnectionHandler handler;

    public SDMRequestManager(ISDMLogger logger, ISDMPreferences preferences, SDMConnectivityParameters parameters) {
        mLogger = logger;
        mPreferences = preferences;
        this.parameters = parameters;
    }

    protected abstract AbstractConnectionHandler createConnectionHandler();

    public synchronized void makeRequest(ISDMRequest request) {
        queue.add(request);
        if (handler == null || !handler.isAlive()) {
            handler = createConnectionHandler();
            handler.setDaemon(true);
            handler.start();
        }
    }

    public boolean hasRequests() {
        return !queue.isEmpty();
    }

    public ISDMRequest getNextRequest() {
        return queue.poll();
    }

    public synchronized void terminate() {
        queue.clear();
        if (handler != null) {
            handler.terminate();
        }
    }

    public void sendOnSuccess(ISDMNetListener listener, ISDMRequest request, ISDMResponse response) {
        listener.onSuccess(request, response);
    }

    public SDMConnectivityParameters getConnectivityParameters() {
        return parameters;
    }
}
