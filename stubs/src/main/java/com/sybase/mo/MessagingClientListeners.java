/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * The callbacks an application registers with MessagingClientLib.
 */
package com.sybase.mo;

import com.sybase.persistence.SSOCertManager;

import java.util.Hashtable;

public abstract class MessagingClientListeners {

    public interface ConnectionStateListener {
        void onConnectionStateChanged(eConnectionStatus status, int flags, int errorCode, String errorMessage);
    }

    public interface PushNotificationListener {
        int onPushNotification(Hashtable notification);
    }

    public interface ConfigurationChangeListener {
        void onConfigurationChange(int propertyId, Object value);
    }

    public interface RequestListener {
        void BeginRequest(RequestInfo requestInfo);

        void EndRequest(RequestInfo requestInfo);

        void BeginResponse(RequestInfo requestInfo);

        void EndResponse(RequestInfo requestInfo);

        void Interrupted(RequestInfo requestInfo, Exception exception);
    }

    public interface CertificateChallengeListener {
        boolean isServerTrusted(SSOCertManager.CertInfo[] chain);
    }

    public interface HTTPSClientCertificateListener {
        ClientCertificateInfo getClientCertificate();
    }

    public interface HTTPAuthChallengeListener {
        HTTPAuthChallengeCredentials getCredentials(String host, String realm, String scheme);
    }

    public interface HTTPErrorListener {
        void onHTTPError(int statusCode, String message, Hashtable headers);
    }

    public static class HTTPAuthChallengeCredentials {
        public final String userName;
        public final String password;

        public HTTPAuthChallengeCredentials(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
    }
}
