/*
 * Builds and caches an SSLSocketFactory for the MQTT connection from a base64-encoded PKCS12
 * keystore. The keystore supplies the client key and certificate through a KeyManagerFactory, and
 * its certificates also back a trust manager that first consults the platform's default
 * certificates and falls back to the keystore's certificates when the default check fails.
 * getInstance hands out one shared instance, and the first successful fetchSocketFactory call
 * fixes the factory for the rest of the process.
 */
package com.rensaza.loadboard.android.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MqttCertUtil {
    private static final String KEY_STORE_TYPE = "PKCS12";
    private static final char[] KEY_STORE_PASSWORD = "KEY_STORE_PASSWORD_PLACEHOLDER".toCharArray();
    private static final String TLS_V1 = "TLSv1";
    private static final String TLS_PROTOCOL = "TLS";
    private static MqttCertUtil mInstance;
    private SSLSocketFactory mSslSocketFactory;

    public static MqttCertUtil getInstance() {
        if (mInstance == null) {
            mInstance = new MqttCertUtil();
        }

        return mInstance;
    }

    public SSLSocketFactory fetchSocketFactory(String certString) throws Exception {
        // Once built, the cached factory is returned and any later certString is ignored; a
        // failure while building throws and leaves the cache null, so the next call tries again.
        if (mSslSocketFactory == null) {
            mSslSocketFactory = buildSslSocketFactory(certString);
        }
        return mSslSocketFactory;
    }

    private SSLSocketFactory buildSslSocketFactory(String certString) throws Exception {
        // Decoding the base64 encoded keystore
        ByteArrayInputStream keyStoreInput = new ByteArrayInputStream(Base64.decode(certString, android.util.Base64.DEFAULT));

        // Creating Keystore with keys
        KeyStore mKeyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        // Throws if the decoded bytes are not a PKCS12 store readable with this password; the
        // exception propagates out of fetchSocketFactory.
        mKeyStore.load(keyStoreInput, KEY_STORE_PASSWORD);

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(mKeyStore);
        // Server and client chains are checked by UnifiedTrustManager, which is built from the
        // same keystore.
        X509TrustManager myTrustManager = new UnifiedTrustManager(mKeyStore);

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The private key is read with the keystore's password.
        keyManagerFactory.init(mKeyStore, KEY_STORE_PASSWORD);

        SSLContext mSslContext = SSLContext.getInstance(TLS_PROTOCOL);
        // The key managers present the keystore's private key and certificate to the server;
        // passing null as the SecureRandom lets the provider use its default source.
        mSslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{myTrustManager}, null);

        return mSslContext.getSocketFactory();
    }

    private static class UnifiedTrustManager implements X509TrustManager {
        private X509TrustManager mDefaultTrustManager;
        private X509TrustManager mLocalTrustManager;

        public UnifiedTrustManager(KeyStore keystore) throws KeyStoreException {
            try {
                // A null KeyStore makes the factory use the platform's default certificates, while
                // the keystore argument yields a manager that checks chains against the
                // certificates in that store.
                mDefaultTrustManager = createTrustManager(null);
                mLocalTrustManager = createTrustManager(keystore);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        private X509TrustManager createTrustManager(KeyStore store)
                throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Takes the first manager the factory returns and casts it to X509TrustManager.
            return (X509TrustManager) trustManagers[0];
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                // A chain rejected by the default manager is re-checked against the keystore; if
                // that check also fails, its CertificateException is what the caller sees.
                // checkClientTrusted below follows the same order.
                mDefaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException ce) {
                mLocalTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                mDefaultTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException ce) {
                mLocalTrustManager.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] defaultAcceptedIssuers = mDefaultTrustManager.getAcceptedIssuers();
            X509Certificate[] localAcceptedIssuers = mLocalTrustManager.getAcceptedIssuers();
            // Default issuers come first, then local ones: 3 default and 1 local give a 4-element
            // array with the local certificate at index 3.
            X509Certificate[] allCerts = Arrays.copyOf(defaultAcceptedIssuers, defaultAcceptedIssuers.length + localAcceptedIssuers.length);
            System.arraycopy(localAcceptedIssuers, 0, allCerts, defaultAcceptedIssuers.length, localAcceptedIssuers.length);
            return allCerts;
        }
    }
}
