package com.elvefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elvefen.common.Utils;
import com.elvefen.log.LogsRepository;
import com.elvefen.log.LogsType;

import java.util.Calendar;
import java.util.Locale;

/*
 * Class handling service authentication related actions for UI classes:
 *
 *  - requests the VPN start and starts the keyhan service
 *
 *  - updates UI regarding keyhan service status, if interface OnKeyhanAuthenticationUiListener is implemented
 *
 *  - notifies UI if a new client update is available
 *
 *  - displays snackbar on various events
 */
public class Authentication implements KipsServiceConnection.OnKipsServiceConnectionListener
{
    // Authentication states.
    static final int AUTH_UNAUTHENTICATED = 0;
    static final int AUTH_AUTHENTICATING = 1;
    static final int AUTH_RESOLVING = 2;
    static final int AUTH_AUTHENTICATED = 3;
    static final int AUTH_PAUSED = 4;
    static final int AUTH_STOPPING = 5;

    static final int USF_MAX_ZONE_COUNT = 1;
    static final int USF_MAX_ZONE_NUMBER = 0;

    private final String BUNDLE_AUTHENTICATION_PASSWORD = "BUNDLE_AUTHENTICATION_PASSWORD";

    private final int INVALID_USER_ID = -1;

    // Fields
    private Context mContext;
    private String mPassword = "";                    // module password passed to the keyhan service
    private long mZoneUserId = INVALID_USER_ID;       // zone user id reported by the service

    private int mAuthenticationState = AUTH_UNAUTHENTICATED;

    private KipsServiceConnection mServiceConnection; // object used to communicate with keyhan service from client app

    private OnKeyhanAuthenticationUiListener mUiCallback;     // implementing class which receives authentication UI events
    private OnKeyhanAuthenticationRequestListener mAuthenticationCallback; // implementing class which receives pin change and VPN start requests

    /** Authentication request callback interface, implemented by the context
     * passed to Authentication.
     */
    public interface OnKeyhanAuthenticationRequestListener
    {
        // Notifies the result of a pin change
        void onPinChanged(int result);

        // Notifies the implementing class to request vpn start permission
        void onRequestVpnStart();
    }

    /** User Interface event notification callback interface. Implemented by the
     * context passed to Authentication, so that it will receive any authentication
     * related UI events to update the user interface.
     */
    public interface OnKeyhanAuthenticationUiListener
    {
        // Notifies client that update option can be disabled
        void disableUpdateOption();

        // Notifies client of a new available client update
        void onClientUpdateAvailable(String newClientVersion);

        // Notifies client that authentication succeeded and the client is ready
        void onClientReady();

        // Shows the multi factor authentication login type.
        void onMfaLoginType(int mfaStatus);

        /** Show dialog to get OTP.
         *
         * @param title     Title of dialog
         * @param message   Message in dialog
         * @param maxLength Max length for input.
         */
        void onReadOtp(String title, String message, int maxLength);

        // Event handler displaying the registration code
        void onShowRegistrationCode(String code);

        /** Display Snack Bar to alert important information.
         *
         * @param message Message to show in snack bar.
         */
        void onShowSnackbar(String message);

        /** Update Ui with the authentication state.
         *
         * @param state Current authentication state
         */
        void onUpdateLoginUi(int state);

        /** Update information of the authenticated user.
         *
         * @param authenticatedUserId Id of the authenticated user.
         * @param authenticationInformation Information about the authentication process.
         */
        void onUpdateUiInfo(String authenticatedUserId, String authenticationInformation);
    }

    /**
     * The context may implement neither listener. Each callback stays null when its interface is
     * missing.
     */
    public Authentication(Context context, Bundle savedInstanceState)
    {
        mContext = context;

        try
        {
            // classes may or may not implement these interfaces, avoid crash in a sane way
            mUiCallback = (OnKeyhanAuthenticationUiListener) context;
        } catch (ClassCastException e)
        {
            mUiCallback = null;
            Log.d("authentication", "cannot update system, because interface in not implemented.");
        }

        try
        {
            // classes may or may not implement these interfaces, avoid crash in a sane way
            mAuthenticationCallback = (OnKeyhanAuthenticationRequestListener) context;
        } catch (ClassCastException e)
        {
            mAuthenticationCallback = null;
            Log.d("authentication", "cannot authenticate, because interface in not implemented.");
        }

        if (savedInstanceState != null) // Restore password from the saved instance state.
        {
            // Restores the password kept by onSaveInstanceState. Bundle.getString gives null if
            // the key is absent.
            mPassword = savedInstanceState.getString(BUNDLE_AUTHENTICATION_PASSWORD);
        }

        // The service connection reports back to this object through
        // OnKipsServiceConnectionListener.
        mServiceConnection = new KipsServiceConnection(mContext, this);
    }

    // ---------------------------------- access methods

    public void changePin(String currentPin, String newPin)
    {
        // The service receives the PINs as UTF-8 bytes, not Strings.
        mServiceConnection.changePin(Utils.toUtf8Bytes(currentPin), Utils.toUtf8Bytes(newPin));
    }

    int getAuthenticationState()
    {
        return mAuthenticationState;
    }

    // ---------------------------------- component lifecycle

    @Override
    public void onAuthenticationSucceeded(String authenticationSucceededMessage, long userId)
    {
        mAuthenticationState = AUTH_AUTHENTICATED;
        mZoneUserId = userId;

        if (mUiCallback != null)
        {
            mUiCallback.onUpdateLoginUi(AUTH_AUTHENTICATED);
            mUiCallback.onUpdateUiInfo(
                    String.format(Locale.ENGLISH, "%d", mZoneUserId), authenticationSucceededMessage
            );
        }

        // The Calendar is passed as a format argument of the string resource.
        onShowSnackbar(mContext.getString(R.string.server_authentication_succeeded, Calendar.getInstance()));

        if (mUiCallback != null)
        {
            mUiCallback.onClientReady(); // Notify that the client is ready
        }
    }

    /**
     * Notifies the implementing class/activity about availability of new client update.
     *
     * @param newClientVersion Version of the update that is available
     */
    @Override
    public void onClientUpdateAvailable(String newClientVersion)
    {
        if (mUiCallback != null)
        {
            mUiCallback.onClientUpdateAvailable(newClientVersion);
        }
    }

    /** Called when the keyhan service status changes. Maps the service
     * status to an authentication state and updates the UI.
     * @param state Status of the keyhan service.
     * @param userId ID of the user.
     * @param loginMessage Message to be displayed.
     */
    @Override
    public void onKipsServiceStatusChanged(int state, long userId, String loginMessage)
    {
        // Stored before the switch, so even states that hide the id keep it.
        mZoneUserId = userId; // we need this regardless of authentication state

        String currentUserId = "";          // text to display near user ID field
        String statusMessage = loginMessage;// message to be displayed with the user ID

        // Maps service status codes to authentication states. Any other code (started,
        // initialized, authenticating) counts as authenticating.
        switch (state)
        {
            case KipsService.KIPS_SERVICE_STATUS_STOPPED:
                mAuthenticationState = AUTH_UNAUTHENTICATED;
                statusMessage = ""; // no displayable message
                break;
            case KipsService.KIPS_SERVICE_STATUS_PAUSED:
                mAuthenticationState = AUTH_PAUSED;
                currentUserId = String.format(Locale.ENGLISH, "%d", userId);
                statusMessage = ""; // no displayable message
                break;
            // This is the only state that passes the service's loginMessage through to the UI.
            case KipsService.KIPS_SERVICE_STATUS_AUTHENTICATED:
                mAuthenticationState = AUTH_AUTHENTICATED;
                currentUserId = String.format(Locale.ENGLISH, "%d", userId);
                break;
            case KipsService.KIPS_SERVICE_STATUS_STOPPING:
                mAuthenticationState = AUTH_STOPPING;
                statusMessage = ""; // no displayable message
                break;
            case KipsService.KIPS_SERVICE_STATUS_RESOLVING:
                mAuthenticationState = AUTH_RESOLVING;
                statusMessage = ""; // no displayable message
                break;
            // The user id is shown for paused, authenticated and authenticating states. It is
            // blank for all others.
            default:
                mAuthenticationState = AUTH_AUTHENTICATING;
                currentUserId = String.format(Locale.ENGLISH, "%d", userId);
                statusMessage = ""; // no displayable message as well.
                break;
        }

        if (mUiCallback != null)
        {
            mUiCallback.onUpdateLoginUi(mAuthenticationState);
            mUiCallback.onUpdateUiInfo(currentUserId, statusMessage);
        }
    } // onKipsServiceStatusChanged

    @Override
    public void onOtpDialogRequest(String header, String message, int maxLength)
    {
        if (mUiCallback != null)
        {
            mUiCallback.onReadOtp(header, message, maxLength);
        }
    }

    /** Forwards the result of a pin change.
     *
     * @param changePinResult Result of the change pin process
     */
    @Override
    public void onPinChanged(int changePinResult)
    {
        if (mAuthenticationCallback != null)
        {
            mAuthenticationCallback.onPinChanged(changePinResult);
        }
    }

    @Override
    public void onQrCodeRegister(String qrCode)
    {
        if (mUiCallback != null)
        {
            mUiCallback.onShowRegistrationCode(qrCode);
        }
    }

    /** Store parameters for recreating the state by the system.
     *
     * @param savedInstanceState Storage bundle for parameters of the current state.
     */
    void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Paired with the restore in the constructor, so a recreated activity can still start the
        // service with the same password.
        savedInstanceState.putString(BUNDLE_AUTHENTICATION_PASSWORD, mPassword);
    }

    @Override
    public void onServerDisconnected(String disconnectMessage)
    {
        String serverMessage = mContext.getString(R.string.server_disconnect, disconnectMessage, Calendar.getInstance());

        // Write disconnect message to the UI log and show it in a snackbar.
        LogsRepository.getRepository(mContext).addUiLog(LogsType.LOG_INFO, serverMessage);
        onShowSnackbar(serverMessage);
    }

    /** (mfa) show supported multi factor authentication methods.
     *
     * @param supportedAuthenticationMethods Supported methods for multi factor authentication
     */
    @Override
    public void onShowMfaLoginMethod(int supportedAuthenticationMethods)
    {
        if (mUiCallback != null)
        {
            mUiCallback.onMfaLoginType(supportedAuthenticationMethods);
        }
    }

    @Override
    public void onShowSnackbar(String message)
    {
        if (mUiCallback != null)
        {
            mUiCallback.onShowSnackbar(message);
        }
    }

    /** Start binding to Kips service.
     */
    public void onStart()
    {
        // onStart and onStop must be called in pairs to keep bind and unbind balanced.
        mServiceConnection.bindKips();
    }

    /** Unbind from Kips service.
     */
    public void onStop()
    {
        mServiceConnection.unbindKips();
    }

    /** Notifies the service about the selected MFA method.
     *
     * @param selectedMfaLoginMethod Selected MFA method to be notified.
     */
    public void selectAuthenticationMethod(int selectedMfaLoginMethod)
    {
        mServiceConnection.selectAuthenticationMethod(selectedMfaLoginMethod);
    }

    void setDialogGetStringResult(String result)
    {
        mServiceConnection.setDialogGetStringResult(result);
    }

    /** Delegate the method for one time password.
     *
     * @param otpValue One time password value.
     */
    public void setOtpValue(String otpValue)
    {
        mServiceConnection.setOtpValue(otpValue);
    }

    // ---------------------------------- service

    /** Start-up sequence to start the VPN connection.
     *
     * @param modulePassword User input for interface password.
     */
    void startConnection(String modulePassword)
    {
        // A start request is ignored unless the request listener exists and no authentication is
        // in progress. Calling again while authenticating does nothing.
        if (mAuthenticationCallback != null && mAuthenticationState == AUTH_UNAUTHENTICATED)
        {
            // Refuse to start while another VPN connection is up
            VpnMonitor vpnMonitor = new VpnMonitor(mContext);
            // Stops here before the password is stored, so a refused start leaves mPassword
            // unchanged.
            if (vpnMonitor.isVpnConnectionUp())
            {
                onShowSnackbar(mContext.getString(R.string.start_network_vpn_up));
                return;
            }

            // Keep the password and request the VPN start.
            mPassword = modulePassword;
            // The listener is expected to end up calling startKeyhanService once the VPN start is
            // allowed.
            mAuthenticationCallback.onRequestVpnStart();
        }
    } // startConnection

    /**
     * Starts the keyhan service on demand with the module password
     * and sets the authenticating state.
     */
    void startKeyhanService()
    {
        // The state is set before the service starts, so startConnection refuses a second start
        // while this one runs.
        mAuthenticationState = AUTH_AUTHENTICATING;
        if (mUiCallback != null)
        {
            mUiCallback.onUpdateLoginUi(AUTH_AUTHENTICATING);
            // Empty strings clear the user id and message from any earlier session.
            mUiCallback.onUpdateUiInfo("", "");
        }

        // Start keyhan service.
        Intent startServiceIntent = new Intent(mContext, KipsService.class);
        startServiceIntent.putExtra(KipsService.KIPS_SERVICE_START_ON_DEMAND, true);
        startServiceIntent.putExtra(KipsService.KIPS_SERVICE_MODULE_PIN, mPassword);

        mContext.startService(startServiceIntent);
    }

    void stopConnection()
    {
        // Disable Update option and stop the service.
        if (mAuthenticationState != AUTH_UNAUTHENTICATED)
        {
            if (mUiCallback != null)
            {
                mUiCallback.onUpdateLoginUi(mAuthenticationState);
                mUiCallback.onUpdateUiInfo("", "");
                mUiCallback.disableUpdateOption();
            }

            // Only sent when not already unauthenticated. This avoids asking an idle service to
            // stop.
            mServiceConnection.stopKips(); // Stop the keyhan service.
        }

        // Reset even when no stop was sent, so the id never outlives a stop request.
        mZoneUserId = INVALID_USER_ID; // user id is no longer known
    }
}
