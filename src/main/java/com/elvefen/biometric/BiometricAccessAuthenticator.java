/*
 * Runs the fingerprint prompt that unlocks the key-store key and decrypts the stored PIN.
 * authenticate splits the stored text, decodes the IV and cipher text and prepares mCipher; the
 * prompt's success callback then finishes decryption with that same cipher and hands the PIN to
 * the activity. Errors, cancellations and rejected fingers go to separate activity callbacks.
 */
package com.elvefen.biometric;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.elvefen.ClientActivity;
import com.elvefen.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts the PIN stored by BiometricAccessManager after a fingerprint authentication. Built in
 * ClientActivity.onCreate; throws a RuntimeException when no strong biometrics can be used.
 */
public class BiometricAccessAuthenticator {

    public interface OnBiometricAuthenticationListener {
        void onBiometricAuthenticationCanceled();

        void onBiometricAuthenticationError(String error);

        void onBiometricAuthenticationFailed();

        void onBiometricAuthenticationSucceed(String password);
    }

    private final ClientActivity mActivity;
    private final BiometricPrompt mPrompt;
    /**
     * mCipher and mEncryptedPin are set by authenticate and read by the success callback; each
     * call replaces them.
     */
    private Cipher mCipher = null;
    private byte[] mEncryptedPin = null;

    public BiometricAccessAuthenticator(ClientActivity activity) {
        // Checked before anything else, so no prompt is built without strong biometrics.
        if (!BiometricAccessManager.isBiometricAvailable(activity)) {
            throw new RuntimeException(activity.getString(R.string.fingerprint_unavailable));
        }
        mActivity = activity;
        mPrompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        // The cancel button, the user dismissing the prompt or the prompt being
                        // cancelled count as a cancellation; every other code is reported as an
                        // error with its text.
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.ERROR_CANCELED) {
                            mActivity.onBiometricAuthenticationCanceled();
                        } else {
                            mActivity.onBiometricAuthenticationError(errString.toString());
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A finger was read but not recognized; the prompt stays open for another
                        // try.
                        mActivity.onBiometricAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        // The cipher given to the prompt is the one the authentication unlocked.
                        String pin;
                        try {
                            // GCM checks the tag here; a changed cipher text or IV throws, which
                            // is reported as an error.
                            pin = new String(mCipher.doFinal(mEncryptedPin), StandardCharsets.UTF_8);
                        } catch (GeneralSecurityException e) {
                            mActivity.onBiometricAuthenticationError(e.toString());
                            return;
                        }
                        mActivity.onBiometricAuthenticationSucceed(pin);
                    }
                });
    }

    /**
     * @param encryptedPin text reported by BiometricAccessManager.
     * @return false when there is no stored PIN or key to start with, else true; the result then
     * arrives through OnBiometricAuthenticationListener.
     */
    public boolean authenticate(String encryptedPin) {
        if (TextUtils.isEmpty(encryptedPin)) {
            return false;
        }
        // Base64 text never contains ':', so a well-formed value splits into exactly two parts.
        String[] parts = encryptedPin.split(BiometricAccessManager.SEPARATOR);
        if (parts.length != 2) {
            return false;
        }
        try {
            SecretKey key = BiometricAccessManager.getKey();
            // No key exists when fingerprint access was never turned on or has been turned off.
            if (key == null) {
                return false;
            }
            // A malformed Base64 part throws IllegalArgumentException, caught below.
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mEncryptedPin = Base64.decode(parts[1], Base64.NO_WRAP);
            mCipher = Cipher.getInstance(BiometricAccessManager.TRANSFORMATION);
            // The tag length must be the one used for encryption; the IV comes from the stored
            // text.
            mCipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(BiometricAccessManager.TAG_LENGTH, iv));
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            return false;
        }
        // The prompt gets the initialised cipher, which the key store lets finish only after the
        // fingerprint matches.
        mPrompt.authenticate(BiometricAccessManager.createPromptInfo(mActivity), new BiometricPrompt.CryptoObject(mCipher));
        return true;
    }
}
