/*
 * Links the app's screens to KipsService through a bound Messenger. bindKips starts the binding;
 * once onServiceConnected wraps the binder, the first request hands the service mResultReceiver,
 * and every later request method builds a Bundle and passes it to sendRequest. Answers come back
 * on the main thread to mResultReceiver, which turns each response code into one listener call.
 * mService and mIsBound are the shared state: requests need mService, answers need mIsBound, and
 * unbindKips clears both, so a client calls bindKips first and unbindKips when done.
 */
package com.elvefen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * Client side of the link to KipsService. Requests go to the service's Messenger as
 * KIPS_SERVICE_REQUEST_* messages, and the service answers through a ResultReceiver with the
 * KIPS_SERVICE_RESPONSE_* codes. Bundle keys on both sides are prefixed with the package name.
 */
public class KipsServiceConnection {

    /**
     * Receives the service's answers, on the main thread.
     */
    public interface OnKipsServiceConnectionListener {
        void onAuthenticationSucceeded(String authenticationSucceededMessage, long userId);

        void onClientUpdateAvailable(String newClientVersion);

        void onKipsServiceStatusChanged(int state, long userId, String loginMessage);

        void onOtpDialogRequest(String header, String message, int maxLength);

        void onPinChanged(int changePinResult);

        void onQrCodeRegister(String qrCode);

        void onServerDisconnected(String disconnectMessage);

        void onShowMfaLoginMethod(int supportedAuthenticationMethods);

        void onShowSnackbar(String message);
    }

    /**
     * Used for binding and unbinding; its package name also prefixes every Bundle key.
     */
    private final Context mContext;
    private final OnKipsServiceConnectionListener mListener;
    private final String mPackage;
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected or unbindKips;
     * sendRequest checks it.
     */
    private Messenger mService = null;
    /**
     * Holds what bindService returned, not whether the connection is live; it gates both
     * unbindService and the handling of answers.
     */
    private boolean mIsBound = false;

    // Answers that arrive after unbindKips are dropped; the service keeps sending to the last
    // registered receiver until another client registers its own.
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            if (!mIsBound) {
                return;
            }
            // Codes not listed are ignored. A key missing from the Bundle reads as null for
            // strings and 0 for ints and longs, so the listener may receive those defaults.
            switch (resultCode) {
                case KipsService.KIPS_SERVICE_RESPONSE_SET_STATUS:
                    mListener.onKipsServiceStatusChanged(
                            data.getInt(mPackage + KipsService.KIPS_SERVICE_PARAM_RESULT),
                            data.getLong(mPackage + KipsService.KIPS_SERVICE_PARAM_RESULT_USER_ID),
                            data.getString(mPackage + KipsService.KIPS_SERVICE_PARAM_RESULT_EXTRA));
                    break;
                case KipsService.KIPS_SERVICE_RESPONSE_AUTH_SUCCEED:
                    mListener.onAuthenticationSucceeded(
                            data.getString(mPackage + KipsService.KIPS_SERVICE_PARAM_RESULT),
                            data.getLong(mPackage + KipsService.KIPS_SERVICE_PARAM_RESULT_USER_ID));
                    break;
                case KipsService.KIPS_SERVICE_RESPONSE_SNACK_MESSAGE:
                    mListener.onShowSnackbar(data.getString(mPackage + KipsService.KIPS_SERVICE_PARAM_RESULT));
                    break;
                case KipsService.KIPS_SERVICE_RESPONSE_SERVER_DISCONNECT:
                    mListener.onServerDisconnected(data.getString(mPackage + KipsService.KIPS_SERVICE_PARAM_RESULT));
                    break;
                case KipsService.KIPS_SERVICE_RESPONSE_CHANGE_PIN:
                    mListener.onPinChanged(data.getInt(mPackage + KipsService.KIPS_SERVICE_PARAM_RESULT));
                    break;
                case KipsService.KIPS_SERVICE_RESPONSE_SEND_OTP:
                    // The three values fill header, message and maxLength by position, whatever
                    // their keys are named.
                    mListener.onOtpDialogRequest(
                            data.getString(mPackage + KipsService.KIPS_SERVICE_PARAM_TYPE),
                            data.getString(mPackage + KipsService.KIPS_SERVICE_PARAM_PHONE_NUMBER),
                            data.getInt(mPackage + KipsService.KIPS_SERVICE_PARAM_SECONDS_FOR_NEW_OTP));
                    break;
                case KipsService.KIPS_SERVICE_RESPONSE_MFA_METHODS:
                    mListener.onShowMfaLoginMethod(data.getInt(mPackage + KipsService.KIPS_SERVICE_PARAM_MFA_METHODS));
                    break;
                case KipsService.KIPS_SERVICE_RESPONSE_SEND_QR_CODE:
                    mListener.onQrCodeRegister(data.getString(mPackage + KipsService.KIPS_SERVICE_PARAM_QR_CODE));
                    break;
                case KipsService.KIPS_SERVICE_UPDATE_INFO:
                    mListener.onClientUpdateAvailable(data.getString(mPackage + KipsService.KIPS_SERVICE_UPDATE_URL));
                    break;
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Must be set before the request below, because sendRequest drops everything while
            // mService is null.
            mService = new Messenger(service);
            // the service answers a new receiver with its current status
            Bundle params = new Bundle();
            // The receiver is Parcelable, so it can cross the binding and the service can call it
            // back.
            params.putParcelable(mPackage + KipsService.KIPS_SERVICE_RESULT_RECV, mResultReceiver);
            sendRequest(KipsService.KIPS_SERVICE_REQUEST_SET_RESULT_RECEIVER, params);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process goes away while still bound; mIsBound stays true, so
            // the binding remains and a restarted service triggers onServiceConnected again, which
            // registers the receiver anew.
            mService = null;
        }
    };

    public KipsServiceConnection(Context context, OnKipsServiceConnectionListener listener) {
        mContext = context;
        mListener = listener;
        // Read once; every request and answer key is built from it.
        mPackage = context.getPackageName();
    }

    /**
     * The intent carries no action, so KipsService.onBind hands back its Messenger rather than the
     * VpnService binder. BIND_AUTO_CREATE lets a client learn that the service is stopped.
     */
    public void bindKips() {
        // bindService returns false when the service cannot be bound; mIsBound then stays false,
        // answers are ignored and unbindKips does nothing.
        mIsBound = mContext.bindService(new Intent(mContext, KipsService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void unbindKips() {
        if (mIsBound) {
            // After this the system calls no more mConnection callbacks; unbinding a connection
            // that is not bound would throw, hence the mIsBound check.
            mContext.unbindService(mConnection);
            mIsBound = false;
            // Cleared here because onServiceDisconnected is not called for an explicit unbind;
            // later requests are then dropped.
            mService = null;
        }
    }

    /**
     * The PINs travel as byte arrays under the old- and new-PIN keys; the answer comes back
     * through onPinChanged.
     */
    public void changePin(byte[] oldPin, byte[] newPin) {
        Bundle params = new Bundle();
        params.putByteArray(mPackage + KipsService.KIPS_SERVICE_PARAM_MODULE_OLD_PIN, oldPin);
        params.putByteArray(mPackage + KipsService.KIPS_SERVICE_PARAM_MODULE_NEW_PIN, newPin);
        sendRequest(KipsService.KIPS_SERVICE_REQUEST_CHANGE_PIN, params);
    }

    public void selectAuthenticationMethod(int selectedMfaLoginMethod) {
        Bundle params = new Bundle();
        params.putInt(mPackage + KipsService.KIPS_SERVICE_PARAM_SELECTED_MFA_METHOD, selectedMfaLoginMethod);
        sendRequest(KipsService.KIPS_SERVICE_REQUEST_MFA_METHODS, params);
    }

    /**
     * A null result is sent as a null string value; OtpReceiver uses that for back and timeout.
     */
    public void setDialogGetStringResult(String result) {
        Bundle params = new Bundle();
        params.putString(mPackage + KipsService.KIPS_SERVICE_PARAM_DIALOG_RESULT, result);
        sendRequest(KipsService.KIPS_SERVICE_REQUEST_SET_DIALOG_RESULT, params);
    }

    public void setOtpValue(String otpValue) {
        Bundle params = new Bundle();
        params.putString(mPackage + KipsService.KIPS_SERVICE_PARAM_OTP_MESSAGE, otpValue);
        sendRequest(KipsService.KIPS_SERVICE_REQUEST_SEND_OTP, params);
    }

    public void stopKips() {
        // Carries no parameters; an empty Bundle still satisfies setData.
        sendRequest(KipsService.KIPS_SERVICE_REQUEST_STOP_SERVICE, new Bundle());
    }

    // Requests made before the service is connected, or after unbinding, are not sent.
    private void sendRequest(int request, Bundle params) {
        if (mService == null) {
            return;
        }
        // Message.obtain reuses a pooled Message; the request code goes in its what field and the
        // parameters in its data Bundle.
        Message msg = Message.obtain(null, request);
        msg.setData(params);
        try {
            // Messenger.send is one-way and returns at once; RemoteException means the service's
            // binder is gone.
            mService.send(msg);
        } catch (RemoteException e) {
            // The request is logged and dropped; nothing retries it.
            Log.e(KipsService.KIPS_LOG_TAG, "Cannot send request " + request + ": " + e.toString());
        }
    }
}
