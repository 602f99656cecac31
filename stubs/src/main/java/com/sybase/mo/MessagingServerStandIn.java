/*
 * A plain stand-in for the messaging server, not a rebuilt server: it runs in this process, found by
 * the host and port a client's properties name, for the tests and the README example. It holds
 * users and passwords, device registrations, application settings, customization resources,
 * uploaded log files and trace documents, and answers DeviceManagement and SupMessageChannel calls;
 * GWCRequest makes the real HTTP request the client asks for. Error codes are HTTP-like.
 */
package com.sybase.mo;

import com.sybase.afx.json.JsonArray;
import com.sybase.afx.json.JsonObject;
import com.sybase.afx.json.JsonReader;
import com.sybase.persistence.SSOCertManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagingServerStandIn {

    public static final int ERR_BAD_REQUEST = 400;
    public static final int ERR_UNAUTHORIZED = 401;
    public static final int ERR_NOT_REGISTERED = 403;
    public static final int ERR_NOT_FOUND = 404;
    public static final int ERR_SERVER_CERTIFICATE = 495;
    public static final int ERR_CLIENT_CERTIFICATE = 496;
    public static final int ERR_UNAVAILABLE = 503;

    static final String DEVICE_MANAGEMENT = "monet:DeviceManagement.dll:DeviceManagement";
    static final String MESSAGE_CHANNEL = "monet:SupBridge.dll:SupMessageChannel";

    private static final Map<String, MessagingServerStandIn> RUNNING = new ConcurrentHashMap<String, MessagingServerStandIn>();

    private final String host;
    private final int port;
    private final Map<String, String> users = new HashMap<String, String>();
    private final List<Registration> registrations = new ArrayList<Registration>();
    private final Map<Integer, Object> settings = new LinkedHashMap<Integer, Object>();
    private final Map<String, Map<Integer, Object>> sentSettings = new HashMap<String, Map<Integer, Object>>();
    private final Map<String, byte[]> resources = new HashMap<String, byte[]>();
    private final Map<String, byte[]> logFiles = new LinkedHashMap<String, byte[]>();
    private final List<byte[]> traces = new ArrayList<byte[]>();
    private final Map<String, Held> held = new ConcurrentHashMap<String, Held>();
    private final List<MessagingClientLib> clients = new CopyOnWriteArrayList<MessagingClientLib>();
    private boolean traceUploadEnabled = true;
    private SSOCertManager.CertInfo[] certificateChain = new SSOCertManager.CertInfo[0];
    private boolean clientCertificateRequired;
    private ClientCertificateInfo clientCertificate;
    private String authRealm;
    private String authUser;
    private String authPassword;
    private Hashtable connectHeaders;
    private Hashtable connectCookies;
    private String relayUrlSuffix;

    private static final class Registration {
        final String user;
        final String activationCode;
        String device;

        Registration(String user, String device, String activationCode) {
            this.user = user;
            this.device = device;
            this.activationCode = activationCode;
        }
    }

    private static final class Held {
        final byte[] bytes;
        final String user;

        Held(byte[] bytes, String user) {
            this.bytes = bytes;
            this.user = user;
        }
    }

    private MessagingServerStandIn(String host, int port) {
        this.host = host;
        this.port = port;
        settings.put(3000, "http://" + host + ":" + port + "/");
        settings.put(3001, "http://" + host + ":" + port + "/push/");
        settings.put(10004, UUID.randomUUID().toString().replace("-", ""));
    }

    private static String key(String host, int port) {
        return host.toLowerCase(Locale.ROOT) + ":" + port;
    }

    public static MessagingServerStandIn start(String host, int port) {
        MessagingServerStandIn server = new MessagingServerStandIn(host, port);
        RUNNING.put(key(host, port), server);
        return server;
    }

    public void stop() {
        RUNNING.remove(key(host, port), this);
        clients.clear();
    }

    static MessagingServerStandIn find(String host, Integer port) {
        return host == null || port == null ? null : RUNNING.get(key(host, port));
    }

    // ---- administration, as the tests and the example use it

    public synchronized void addUser(String user, String password) {
        users.put(user, password);
    }

    /** Registers a user for manual registration with the given activation code, on any device. */
    public synchronized void addRegistration(String user, String activationCode) {
        registrations.add(new Registration(user, null, activationCode));
    }

    public synchronized boolean isRegistered(String user) {
        for (Registration registration : registrations) {
            if (registration.user.equals(user)) {
                return true;
            }
        }
        return false;
    }

    /** Sets an application setting; connected clients get it at once, then the end of the exchange. */
    public void setSetting(int id, Object value) {
        synchronized (this) {
            settings.put(id, value);
            for (MessagingClientLib client : clients) {
                sent(client.getDeviceID()).put(id, value);
            }
        }
        for (MessagingClientLib client : clients) {
            client.configurationChanged(id, value);
            client.configurationChanged(20000, Boolean.TRUE);
        }
    }

    public synchronized void addCustomizationResource(String name, byte[] content) {
        resources.put(name, content);
    }

    public synchronized byte[] getLogFile(String name) {
        return logFiles.get(name);
    }

    public synchronized List<byte[]> getTraces() {
        return new ArrayList<byte[]>(traces);
    }

    public synchronized void setTraceUploadEnabled(boolean enabled) {
        traceUploadEnabled = enabled;
    }

    /** The chain a client using HTTPS is asked to trust. */
    public synchronized void setCertificateChain(SSOCertManager.CertInfo... chain) {
        certificateChain = chain;
    }

    public synchronized void requireClientCertificate(boolean required) {
        clientCertificateRequired = required;
    }

    public synchronized ClientCertificateInfo getClientCertificate() {
        return clientCertificate;
    }

    /** Asks connecting clients for these HTTP credentials. */
    public synchronized void requireHttpAuth(String realm, String user, String password) {
        authRealm = realm;
        authUser = user;
        authPassword = password;
    }

    public synchronized Hashtable getConnectHeaders() {
        return connectHeaders;
    }

    public synchronized Hashtable getConnectCookies() {
        return connectCookies;
    }

    public synchronized String getRelayUrlSuffix() {
        return relayUrlSuffix;
    }

    // ---- server-initiated work

    /** A native push to the connected clients; returns what the last one answered. */
    public int pushNative(Hashtable notification) {
        int result = 0;
        for (MessagingClientLib client : clients) {
            result = client.pushNotification(notification);
        }
        return result;
    }

    /** Calls a method of an object the connected clients registered, with optional Data. */
    public void callObject(String objectName, String method, byte[] data) throws Exception {
        for (MessagingClientLib client : clients) {
            client.callObject(objectName, method, data);
        }
    }

    /** Pushes a payload with its headers to the SUP object of the connected clients. */
    public void pushPayload(Map<String, String> headers, byte[] body) throws Exception {
        JsonObject push = new JsonObject();
        push.put("CoRelationId", UUID.randomUUID().toString().substring(0, 8));
        callObject("SUP", "Message", envelope(push, headers, body));
    }

    // ---- what the client library calls

    /** Checks a connecting client; returns the settings to send it, the endpoints always first. */
    Map<Integer, Object> connect(MessagingClientLib client) throws MoException {
        if (Boolean.TRUE.equals(client.property(20))) {
            MessagingClientListeners.CertificateChallengeListener trust = MessagingClientLib.certificateChallengeListener;
            // No TLS handshake takes place here. The chain set by setCertificateChain goes
            // straight to the client library's static trust listener, so every chain passes when
            // no listener is registered, and neither certificate check runs unless that client
            // property is TRUE.
            if (trust != null && !trust.isServerTrusted(certificateChain)) {
                throw new MoException(ERR_SERVER_CERTIFICATE, "Server certificate is not trusted");
            }
            if (clientCertificateRequired) {
                MessagingClientListeners.HTTPSClientCertificateListener source = MessagingClientLib.clientCertificateListener;
                ClientCertificateInfo certificate = source == null ? null : source.getClientCertificate();
                if (certificate == null || certificate.getSignedCertificate() == null) {
                    throw new MoException(ERR_CLIENT_CERTIFICATE, "No client certificate");
                }
                clientCertificate = certificate;
            }
        }
        if (authRealm != null) {
            MessagingClientListeners.HTTPAuthChallengeListener source = MessagingClientLib.authChallengeListener;
            MessagingClientListeners.HTTPAuthChallengeCredentials credentials =
                    source == null ? null : source.getCredentials(host, authRealm, "Basic");
            // No HTTP exchange takes place. The credentials come straight from the client
            // library's static listener, the scheme asked for is always Basic, and the 401 with
            // its WWW-Authenticate header only reaches the error listener instead of travelling
            // over a connection.
            if (credentials == null || !authUser.equals(credentials.userName) || !authPassword.equals(credentials.password)) {
                MessagingClientListeners.HTTPErrorListener errors = MessagingClientLib.httpErrorListener;
                if (errors != null) {
                    Hashtable<String, String> headers = new Hashtable<String, String>();
                    headers.put("WWW-Authenticate", "Basic realm=\"" + authRealm + "\"");
                    errors.onHTTPError(401, "Unauthorized", headers);
                }
                throw new MoException(ERR_UNAUTHORIZED, "HTTP authentication failed");
            }
        }
        synchronized (this) {
            Registration registration = registration(client);
            if (registration == null) {
                throw new MoException(ERR_NOT_REGISTERED,
                        "User " + client.property(10001) + " is not registered with that activation code");
            }
            registration.device = client.getDeviceID();
            connectHeaders = MessagingClientLib.httpHeaders;
            connectCookies = MessagingClientLib.httpCookies;
            relayUrlSuffix = (String) client.property(1305);
            clients.add(client);
            Map<Integer, Object> sent = sent(registration.device);
            Map<Integer, Object> changed = new LinkedHashMap<Integer, Object>();
            for (Map.Entry<Integer, Object> setting : settings.entrySet()) {
                int id = setting.getKey();
                if (id == 3000 || id == 3001 || !setting.getValue().equals(sent.get(id))) {
                    changed.put(id, setting.getValue());
                }
            }
            sent.putAll(changed);
            return changed;
        }
    }

    void disconnect(MessagingClientLib client) {
        clients.remove(client);
    }

    private Map<Integer, Object> sent(String device) {
        return sentSettings.computeIfAbsent(device, key -> new HashMap<Integer, Object>());
    }

    /** The registration the client's user, activation code and device match, or null. */
    private synchronized Registration registration(MessagingClientLib client) {
        Object user = client.property(10001);
        Object code = client.property(10002);
        String device = client.getDeviceID();
        for (Registration registration : registrations) {
            if (registration.user.equals(user) && registration.activationCode.equals(code)
                    && (registration.device == null || registration.device.equals(device))) {
                return registration;
            }
        }
        return null;
    }

    void execute(MessagingClientLib client, MoRequestOptions options, String objectName, String method,
            MoParamList params) throws MoException {
        if (DEVICE_MANAGEMENT.equalsIgnoreCase(objectName)) {
            manageDevice(client, method, params);
            return;
        }
        if (!MESSAGE_CHANNEL.equalsIgnoreCase(objectName) || !"Execute".equals(method)) {
            throw new MoException(ERR_NOT_FOUND, "No method " + objectName + " " + method);
        }
        if (!options.isNoAuthRequest() && registration(client) == null) {
            throw new MoException(ERR_NOT_REGISTERED, "Client is not registered");
        }
        String handler = params.getParamByName("sHandlerId").getString();
        MoParam data = params.getParamByName("baData");
        if ("GWCRequest".equals(handler)) {
            MoParam stream = params.getParamByName("baDataStream");
            byte[] reply = forward(params, options, (stream != null ? stream : data).getBinary().getBytes());
            if (stream != null) {
                stream.set(25, new MoBinary(reply));
            } else {
                String cookie = UUID.randomUUID().toString();
                held.put(cookie, new Held(reply, (String) client.property(10001)));
                data.set(23, new MoBinary(this, cookie));
            }
        } else if ("GWCRequestLogger".equals(handler)) {
            synchronized (this) {
                logFiles.put(text(params, "baHeaders"), data.getBinary().getBytes());
            }
            data.set(6, new byte[0]);
        } else if ("BTXUpload".equals(handler)) {
            synchronized (this) {
                if (!traceUploadEnabled) {
                    throw new MoException(ERR_UNAVAILABLE, "Trace upload is switched off");
                }
                traces.add(data.getBinary().getBytes());
            }
            data.set(6, new byte[0]);
        } else if ("MetadataContainer".equals(handler)) {
            String upa = params.getParamByName("sUpa").getString();
            String[] credentials = new String(Base64.getDecoder().decode(upa == null ? "" : upa),
                    StandardCharsets.UTF_8).split(":", 2);
            String name = ((JsonObject) JsonReader.parse(text(params, "baHeaders"))).getString("mdc");
            byte[] resource;
            synchronized (this) {
                if (credentials.length < 2 || !credentials[1].equals(users.get(credentials[0]))) {
                    throw new MoException(ERR_UNAUTHORIZED, "Wrong user or password");
                }
                resource = resources.get(name);
            }
            if (resource == null) {
                throw new MoException(ERR_NOT_FOUND, "No customization resource " + name);
            }
            data.set(6, resource);
        } else {
            throw new MoException(ERR_NOT_FOUND, "No handler " + handler);
        }
    }

    private synchronized void manageDevice(MessagingClientLib client, String method, MoParamList params)
            throws MoException {
        int error = 0;
        String message = "";
        String device = client.getDeviceID();
        if ("AddDeviceRegistration".equals(method)) {
            String user = params.getParamByName("sUserName").getString();
            String password = users.get(user.split("@")[0]);
            String activationCode = "";
            if (password == null || !password.equals(params.getParamByName("sSUPPassword").getString())) {
                error = 100;
                message = "Unknown user or wrong password";
            } else {
                for (Registration registration : new ArrayList<Registration>(registrations)) {
                    if (device.equals(registration.device) && !registration.user.equals(user)) {
                        error = 105;
                        message = "Device is registered to " + registration.user;
                    } else if (device.equals(registration.device)) {
                        registrations.remove(registration);
                    }
                }
                if (error == 0) {
                    activationCode = UUID.randomUUID().toString().substring(0, 8);
                    registrations.add(new Registration(user, device, activationCode));
                }
            }
            params.getParamByName("sActivationCode").set(0, activationCode);
        } else if ("DeleteDeviceRegistration".equals(method)) {
            Registration registration = registration(client);
            if (registration == null) {
                error = 104;
                message = "No registration for this user and device";
            } else {
                registrations.remove(registration);
                sentSettings.remove(device);
            }
        } else {
            throw new MoException(ERR_NOT_FOUND, "No method DeviceManagement " + method);
        }
        params.getParamByName("iErrorCode").set(7, error);
        params.getParamByName("sErrorMessage").set(0, message);
    }

    private static String text(MoParamList params, String name) throws MoException {
        return new String(params.getParamByName(name).getBinary().getBytes(), StandardCharsets.UTF_8);
    }

    /** Makes the HTTP request the header array names and returns the reply envelope. */
    private byte[] forward(MoParamList params, MoRequestOptions options, byte[] body) throws MoException {
        JsonArray header = (JsonArray) JsonReader.parse(text(params, "baHeaders"));
        String url = ((JsonObject) header.get(0)).getString("url");
        String method = ((JsonObject) header.get(1)).getString("request");
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (Object item : header.subList(2, header.size())) {
            for (Map.Entry<String, Object> entry : ((JsonObject) item).entrySet()) {
                headers.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        String upa = params.getParamByName("sUpa").getString();
        if (upa != null && upa.length() > 0) {
            headers.put("Authorization", upa);
        }
        if (options.getSapPassport() != null) {
            headers.put("SAP-PASSPORT", options.getSapPassport());
        }
        JsonObject reply = new JsonObject();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(options.getClientTimeout() * 1000);
            connection.setReadTimeout(options.getClientTimeout() * 1000);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            if (body.length > 0 && ("POST".equals(method) || "PUT".equals(method))) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] content = in == null ? new byte[0] : in.readAllBytes();
            Map<String, String> replyHeaders = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && !"transfer-encoding".equalsIgnoreCase(entry.getKey())) {
                    replyHeaders.put(entry.getKey(), String.join(", ", entry.getValue()));
                }
            }
            String message = connection.getResponseMessage();
            reply.put("responseCode", status);
            reply.put("responseMsg", message == null ? "" : message);
            return envelope(reply, replyHeaders, content);
        } catch (IOException e) {
            reply.put("responseCode", 502);
            reply.put("responseMsg", "Bad Gateway");
            return envelope(reply, new HashMap<String, String>(),
                    ("Cannot reach " + url + ": " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds lower-case headers (with the real content-length, and application/octet-stream when no
     * type is given) and the body last: as text for text types, else Base64.
     */
    private static byte[] envelope(JsonObject head, Map<String, String> headers, byte[] body) {
        JsonObject lower = new JsonObject();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            lower.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
        }
        lower.put("content-length", String.valueOf(body.length));
        if (!lower.containsKey("content-type")) {
            lower.put("content-type", "application/octet-stream");
        }
        String type = lower.getString("content-type").toLowerCase(Locale.ROOT);
        String encoding = String.valueOf(lower.get("content-encoding")).toLowerCase(Locale.ROOT);
        boolean text = (type.contains("xml") || type.contains("html") || type.contains("text")
                || type.contains("json")) && !encoding.contains("gzip");
        head.put("headers", lower);
        head.put("body", text ? new String(body, StandardCharsets.UTF_8) : Base64.getEncoder().encodeToString(body));
        return head.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- replies held for the client to read in parts

    boolean holds(String cookie, String user) {
        Held reply = held.get(cookie);
        return reply != null && reply.user != null && reply.user.equals(user);
    }

    byte[] readHeld(String cookie, int offset, int length) throws MoException {
        Held reply = held.get(cookie);
        if (reply == null) {
            throw new MoException(ERR_NOT_FOUND, "Reply " + cookie + " was released");
        }
        int start = Math.min(Math.max(offset, 0), reply.bytes.length);
        return Arrays.copyOfRange(reply.bytes, start, start + Math.min(length, reply.bytes.length - start));
    }

    long heldSize(String cookie) {
        Held reply = held.get(cookie);
        return reply == null ? 0 : reply.bytes.length;
    }

    void release(String cookie) {
        held.remove(cookie);
    }
}
