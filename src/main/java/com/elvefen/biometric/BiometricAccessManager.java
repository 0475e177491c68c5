/*
 * Creates and deletes the key-store key behind fingerprint access, and shares the prompt setup,
 * key lookup and format constants with BiometricAccessAuthenticator. activateBiometricAccess
 * generates a fresh key, prepares an encrypting cipher and shows the prompt; only after success
 * does it encrypt the PIN and report the text. deactivateBiometricAccess removes the key.
 */
package com.elvefen.biometric;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elvefen.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Turns fingerprint access on and off. The PIN is encrypted with an AES/GCM key of the Android
 * key store that can only be used after a strong biometric authentication. The encrypted PIN is
 * reported as Base64(IV) + ":" + Base64(cipher text), which BiometricAccessAuthenticator reads.
 * The listener must be the FragmentActivity that shows the prompt.
 */
public class BiometricAccessManager {

    public interface OnBiometricAccessManagerListener {
        /**
         * @param encryptedPin the encrypted PIN, or an empty string on failure.
         */
        void onBiometricAccessActivationResult(String encryptedPin);
    }

    /**
     * Package-private so BiometricAccessAuthenticator uses the same alias, transformation,
     * separator and tag length.
     */
    static final String KEY_STORE = "AndroidKeyStore";
    static final String KEY_NAME = "elvefen_fingerprint_pin";
    static final String TRANSFORMATION = "AES/GCM/NoPadding";
    static final String SEPARATOR = ":";
    /**
     * In bits.
     */
    static final int TAG_LENGTH = 128;

    private final OnBiometricAccessManagerListener mListener;

    public BiometricAccessManager(OnBiometricAccessManagerListener listener) {
        mListener = listener;
    }

    /**
     * Strong biometrics only; the library requires a negative button text when device credentials
     * are not allowed.
     */
    static BiometricPrompt.PromptInfo createPromptInfo(Context context) {
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.pref_fingerprint))
                .setDescription(context.getString(R.string.fingerprint_hint_touch))
                .setNegativeButtonText(context.getString(R.string.cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
    }

    static SecretKey getKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The Android key store must be loaded, with a null parameter, before entries can be read;
        // getKey returns null when the alias has no entry.
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(KEY_NAME, null);
    }

    public static boolean isBiometricAvailable(Context context) {
        // Any result other than success, such as no hardware or no enrolled finger, counts as
        // unavailable.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Creates a new key, asks for the fingerprint and reports the PIN encrypted with that key.
     */
    public void activateBiometricAccess(final String pin) {
        final Cipher cipher;
        try {
            // Generating under an existing alias replaces the key, so a PIN stored by an earlier
            // activation can no longer be decrypted.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .build());
            cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed; the key store picks a fresh random one, read back with getIV after
            // encryption.
            cipher.init(Cipher.ENCRYPT_MODE, keyGenerator.generateKey());
        } catch (GeneralSecurityException | RuntimeException e) {
            mListener.onBiometricAccessActivationResult("");
            return;
        }

        // The listener must be a FragmentActivity; anything else throws ClassCastException here.
        FragmentActivity activity = (FragmentActivity) mListener;
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        // Cancellations and hard errors alike report an empty string.
                        mListener.onBiometricAccessActivationResult("");
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        // The cipher given to the prompt is the one the authentication unlocked.
                        String encryptedPin = "";
                        try {
                            // The PIN is encrypted as UTF-8 bytes; BiometricAccessAuthenticator
                            // decodes it the same way.
                            byte[] encrypted = cipher.doFinal(pin.getBytes(StandardCharsets.UTF_8));
                            // With the usual 12-byte GCM IV the first part is 16 Base64
                            // characters, followed by ':' and the cipher text, which is the PIN
                            // bytes plus the 16-byte tag.
                            encryptedPin = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + SEPARATOR
                                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
                        } catch (GeneralSecurityException ignored) {
                        }
                        // The empty string still in place also reports a failed encryption.
                        mListener.onBiometricAccessActivationResult(encryptedPin);
                    }
                });
        prompt.authenticate(createPromptInfo(activity), new BiometricPrompt.CryptoObject(cipher));
    }

    /**
     * Deletes the key, so a stored encrypted PIN can no longer be decrypted.
     */
    public void deactivateBiometricAccess() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            // Exceptions are ignored, so the caller learns nothing of a failed deletion.
            keyStore.deleteEntry(KEY_NAME);
        } catch (GeneralSecurityException | IOException ignored) {
        }
    }
}
