/*
 * Keeps generated AES keys in one static map that every Store and Generator shares, so a key made
 * under an alias is read back by that alias; install() empties the map.
 */
package com.elvefen.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android key store (the "AndroidKeyStore" provider), which Robolectric
 * does not have. Keys live in memory as plain AES keys, so the JDK's own Cipher does the real
 * encryption; the key store's rule that a key needs a fingerprint first is not enforced (the
 * sensor is Robolectric's ShadowBiometricPrompt). Only KeyStore and KeyGenerator "AES" are given.
 * A test calls install() before the code under test touches the key store.
 */
public final class AndroidKeyStoreStub extends Provider {

    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, SecretKey> KEYS = new HashMap<>();

    public AndroidKeyStoreStub() {
        super(NAME, "1.0", "in-memory stand-in for the Android key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Replaces any earlier "AndroidKeyStore" provider with an empty one. */
    public static void install() {
        Security.removeProvider(NAME);
        KEYS.clear();
        Security.addProvider(new AndroidKeyStoreStub());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec mSpec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            mSpec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(raw);
            // The key is a plain SecretKeySpec, and its getEncoded gives the raw bytes, unlike the
            // Android key store, whose keys give null there; the spec's purposes and block modes
            // are not checked.
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(mSpec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null here, unlike the Android key store, which gives the date the entry was
            // made.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
