/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had. It keeps
 * the configuration properties, the listeners and the registered objects, and talks to a
 * MessagingServerStandIn started in this process on the host (property 1) and port (property 2).
 */
package com.sybase.mo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sybase.messaging.common.AndroidContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagingClientLib {

    private static final String TAG = "MessagingClientLib";
    /** Values of the properties read before a server sends them; their types also type a provisioning file. */
    private static final Map<Integer, Object> DEFAULTS = new HashMap<Integer, Object>();

    static {
        DEFAULTS.put(2, 5001);
        DEFAULTS.put(7, "default");
        DEFAULTS.put(20, false);
        DEFAULTS.put(1302, 1);
        DEFAULTS.put(1303, 50);
        DEFAULTS.put(2300, false);
        DEFAULTS.put(3100, false);
        DEFAULTS.put(3101, true);
        DEFAULTS.put(3102, 8);
        for (int id = 3103; id <= 3106; id++) {
            DEFAULTS.put(id, false);
        }
        for (int id = 3107; id <= 3110; id++) {
            DEFAULTS.put(id, 0);
        }
        DEFAULTS.put(10004, "");
        DEFAULTS.put(10005, 0);
    }

    private static MessagingClientLib instance;
    static MessagingClientListeners.RequestListener requestListener;
    static MessagingClientListeners.CertificateChallengeListener certificateChallengeListener;
    static MessagingClientListeners.HTTPSClientCertificateListener clientCertificateListener;
    static MessagingClientListeners.HTTPAuthChallengeListener authChallengeListener;
    static MessagingClientListeners.HTTPErrorListener httpErrorListener;
    static Hashtable httpHeaders;
    static Hashtable httpCookies;

    private final Map<Integer, Object> properties = new HashMap<Integer, Object>(DEFAULTS);
    private final List<MessagingClientListeners.ConnectionStateListener> stateListeners =
            new CopyOnWriteArrayList<MessagingClientListeners.ConnectionStateListener>();
    private final List<MessagingClientListeners.PushNotificationListener> pushListeners =
            new CopyOnWriteArrayList<MessagingClientListeners.PushNotificationListener>();
    private final List<MessagingClientListeners.ConfigurationChangeListener> configurationListeners =
            new CopyOnWriteArrayList<MessagingClientListeners.ConfigurationChangeListener>();
    private final Map<String, MocaObject> objects = new TreeMap<String, MocaObject>(String.CASE_INSENSITIVE_ORDER);
    private volatile MessagingServerStandIn server;
    private volatile boolean started;
    private final Object connectorLock = new Object();
    private Thread connector;
    private String deviceId;

    private MessagingClientLib() {
    }

    public static synchronized void initInstance(String appId) throws MessagingClientException {
        if (instance == null) {
            instance = new MessagingClientLib();
        }
    }

    public static MessagingClientLib getInstance() {
        return instance;
    }

    public synchronized Object getConfigProperty(int id) throws MessagingClientException {
        return properties.get(id);
    }

    public synchronized void setConfigProperty(int id, Object value) throws MessagingClientException {
        properties.put(id, value);
    }

    public synchronized void setConnectionProperties(String host, int port, String farmId, String user,
            String activationCode) throws MessagingClientException {
        properties.put(1, host);
        properties.put(2, port);
        properties.put(3, farmId);
        properties.put(10001, user);
        properties.put(10002, activationCode);
    }

    synchronized Object property(int id) {
        return properties.get(id);
    }

    /** True while the client holds a user and an activation code. */
    public synchronized boolean isConfigured() throws MessagingClientException {
        return !isEmpty(properties.get(10001)) && !isEmpty(properties.get(10002));
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().length() == 0;
    }

    /** Reads a provisioning file of id=value lines into the properties. */
    public void provisionApplicationIfRequired(String path) throws MessagingClientException {
        Map<Integer, Object> values = new HashMap<Integer, Object>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                int equals = line.indexOf('=');
                int id = Integer.parseInt(line.substring(0, equals).trim());
                String text = line.substring(equals + 1).trim();
                Object type = DEFAULTS.get(id);
                values.put(id, type instanceof Integer ? Integer.valueOf(text)
                        : type instanceof Boolean ? Boolean.valueOf(text) : text);
            }
        } catch (IOException | RuntimeException e) {
            throw new MessagingClientException(MessagingServerStandIn.ERR_BAD_REQUEST,
                    "Invalid provisioning file " + path + ": " + e);
        }
        synchronized (this) {
            properties.putAll(values);
        }
    }

    /** An id made once per installation and kept in the application's preferences. */
    public synchronized String getDeviceID() {
        if (deviceId == null) {
            Context context = AndroidContext.getContext();
            SharedPreferences preferences = context == null ? null : context.getSharedPreferences(TAG, 0);
            deviceId = preferences == null ? null : preferences.getString("deviceId", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                if (preferences != null) {
                    preferences.edit().putString("deviceId", deviceId).commit();
                }
            }
        }
        return deviceId;
    }

    public void register(MocaObject object) throws MessagingClientException {
        synchronized (objects) {
            objects.put(object.getName(), object);
        }
    }

    public void addConnectionStateListener(MessagingClientListeners.ConnectionStateListener listener) {
        stateListeners.add(listener);
    }

    public void addPushNotificationListener(MessagingClientListeners.PushNotificationListener listener) {
        pushListeners.add(listener);
    }

    public void addConfigurationChangeListener(MessagingClientListeners.ConfigurationChangeListener listener) {
        configurationListeners.add(listener);
    }

    public static void setRequestListener(MessagingClientListeners.RequestListener listener) {
        requestListener = listener;
    }

    public static void setCertificateChallengeListener(MessagingClientListeners.CertificateChallengeListener listener)
            throws MessagingClientException {
        certificateChallengeListener = listener;
    }

    public static void setHTTPSClientCertificateListener(
            MessagingClientListeners.HTTPSClientCertificateListener listener) throws MessagingClientException {
        clientCertificateListener = listener;
    }

    public static void setHTTPAuthChallengeListener(MessagingClientListeners.HTTPAuthChallengeListener listener)
            throws MessagingClientException {
        authChallengeListener = listener;
    }

    public static void setHTTPErrorListener(MessagingClientListeners.HTTPErrorListener listener)
            throws MessagingClientException {
        httpErrorListener = listener;
    }

    /** Headers and cookies sent to the server when the client connects. */
    public static void setHTTPHeaders(Hashtable headers, Hashtable cookies) throws MessagingClientException {
        httpHeaders = headers;
        httpCookies = cookies;
    }

    /** Connects on another thread; the connection state listeners hear the outcome. */
    public void startClient() throws MessagingClientException {
        started = true;
        connectInBackground();
    }

    /** Disconnects and drops the listeners and objects it was given. */
    public void shutdownClient() throws MessagingClientException {
        started = false;
        disconnect();
        stateListeners.clear();
        pushListeners.clear();
        configurationListeners.clear();
        synchronized (objects) {
            objects.clear();
        }
    }

    public void suspendConnection() throws MessagingClientException {
        disconnect();
    }

    public void resumeConnection() throws MessagingClientException {
        connectNow();
    }

    public void restartClient() throws MessagingClientException {
        disconnect();
        started = true;
        connectInBackground();
    }

    public void connectNow() throws MessagingClientException {
        if (started && server == null) {
            connectInBackground();
        }
    }

    public void clearServerVerificationKey() throws MessagingClientException {
        setConfigProperty(10004, "");
    }

    public void log(String message, int level) {
        Log.println(level <= 1 ? Log.ERROR : Log.INFO, TAG, message);
    }

    private void connectInBackground() {
        synchronized (connectorLock) {
            awaitConnector();
            connector = new Thread(new Runnable() {
                public void run() {
                    connect();
                }
            }, "MessagingClientLib connector");
            connector.start();
        }
    }

    private void awaitConnector() {
        Thread running = connector;
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The server at the host and port the properties name. */
    private MessagingServerStandIn serverAtProperties() throws MoException {
        MessagingServerStandIn target = MessagingServerStandIn.find((String) property(1), (Integer) property(2));
        if (target == null) {
            throw new MoException(MessagingServerStandIn.ERR_UNAVAILABLE,
                    "No messaging server at " + property(1) + ":" + property(2));
        }
        return target;
    }

    private void connect() {
        MessagingServerStandIn target;
        Map<Integer, Object> settings;
        try {
            target = serverAtProperties();
            settings = target.connect(this);
        } catch (MoException e) {
            fireState(eConnectionStatus.DISCONNECTED, e.getErrorCode(), e.getMessage());
            return;
        }
        server = target;
        fireState(eConnectionStatus.CONNECTED, 0, null);
        for (Map.Entry<Integer, Object> setting : settings.entrySet()) {
            configurationChanged(setting.getKey(), setting.getValue());
        }
        configurationChanged(20000, Boolean.TRUE);
    }

    private void disconnect() {
        awaitConnector();
        MessagingServerStandIn connected = server;
        server = null;
        if (connected != null) {
            connected.disconnect(this);
        }
        fireState(eConnectionStatus.DISCONNECTED, 0, null);
    }

    private void fireState(eConnectionStatus status, int errorCode, String message) {
        for (MessagingClientListeners.ConnectionStateListener listener : stateListeners) {
            listener.onConnectionStateChanged(status, 0, errorCode, message);
        }
    }

    /** A setting the server sends: stored first, then handed to the listeners. */
    void configurationChanged(int id, Object value) {
        synchronized (this) {
            properties.put(id, value);
        }
        for (MessagingClientListeners.ConfigurationChangeListener listener : configurationListeners) {
            listener.onConfigurationChange(id, value);
        }
    }

    /** A native push from the server; returns what the last listener answered. */
    int pushNotification(Hashtable notification) {
        int result = 0;
        for (MessagingClientListeners.PushNotificationListener listener : pushListeners) {
            result = listener.onPushNotification(notification);
        }
        return result;
    }

    /** A call from the server to an object registered here. */
    void callObject(String objectName, String method, byte[] data) throws Exception {
        MocaObject object;
        synchronized (objects) {
            object = objects.get(objectName);
        }
        if (object == null) {
            throw new MoException(MessagingServerStandIn.ERR_NOT_FOUND, "No object " + objectName + " registered");
        }
        MoParamList params = new MoParamList();
        params.setMethodName(method);
        if (data != null) {
            params.params.add(new MoParam("Data", 6, false, data));
        }
        object.run(objectName, params);
    }

    /** Sends a call to the server and puts its out values back into the parameters. */
    void execute(MoRequestOptions options, String objectName, String method, MoParamList params)
            throws MoException {
        MessagingServerStandIn target = server != null ? server : serverAtProperties();
        MessagingClientListeners.RequestListener listener = requestListener;
        RequestInfo info = new RequestInfo();
        info.RequestByteCount = params.size(false);
        if (listener != null) {
            listener.BeginRequest(info);
            listener.EndRequest(info);
        }
        try {
            target.execute(this, options, objectName, method, params);
        } catch (MoException e) {
            if (listener != null) {
                listener.Interrupted(info, e);
            }
            throw e;
        }
        info.ResponseByteCount = params.size(true);
        if (listener != null) {
            listener.BeginResponse(info);
            listener.EndResponse(info);
        }
        options.setCommand(101);
    }
}
