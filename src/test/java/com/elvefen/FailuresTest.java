/*
 * Tests how a login ends or recovers when the core reports failures, under Robolectric. Each
 * failure is chosen through coreapi system properties set before a login, and tearDown clears
 * everything in CORE_SETTINGS so that no setting leaks into the next test. mHost stores
 * credentials, runs logins and waits, and the tests then read the page's hint, user id and log
 * text. Timed steps such as the retry delay are passed by moving the main looper clock ahead by
 * five seconds.
 */
package com.elvefen;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elvefen.settings.SettingsDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Failures of a login (module and PIN errors, next-server retries, server disconnect,
 * network-aware pause, forced PIN change), through ClientActivity and KipsService with the core
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FailuresTest {
    /**
     * Every property any test here may set; a new one must be added to this list or tearDown will
     * leave it set.
     */
    private static final String[] CORE_SETTINGS = {"coreapi.pin", "coreapi.fail", "coreapi.failServers",
            "coreapi.failCode", "coreapi.disconnect"};
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SystemHost mHost;
    private SettingsDataManager mSettings;
    private String mLocalIp;

    @Before
    public void setUp() throws Exception {
        mHost = new SystemHost();
        // Granted up front so that no login pauses to ask for the notification permission.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // VpnService.prepare then returns a non-null intent, which means consent is still needed,
        // so every login goes through the consent step.
        ShadowVpnService.setPrepareResult(new Intent(VpnService.SERVICE_INTERFACE));
        mSettings = SettingsDataManager.getInstance(mApp);
        // The address localhost resolves to on this machine, which the disconnect log lines name.
        mLocalIp = InetAddress.getByName("localhost").getHostAddress();
    }

    @After
    public void tearDown() {
        for (String setting : CORE_SETTINGS) {
            System.clearProperty(setting);
        }
    }

    @Test
    public void moduleAndPinErrorsStopTheLogin() {
        mHost.storeCredentials("localhost");
        System.setProperty("coreapi.pin", "1234");
        // 9999 is not the accepted PIN 1234, so the login ends with the login-failed message and
        // the PIN form.
        ClientActivity activity = mHost.login(client(), "9999");
        mHost.until(() -> pinForm(activity)
                && SystemHost.logText(activity).contains(activity.getString(R.string.usf_login_failed_error)));

        // From here the core fails at the module step even though the PIN is right.
        System.setProperty("coreapi.fail", "module");
        mHost.login(activity, "1234");
        mHost.until(() -> pinForm(activity) && SystemHost.logText(activity).contains(activity.getString(R.string.usf_key_error)));
        // Neither attempt got as far as authentication.
        assertFalse(SystemHost.logText(activity).contains("Authenticated"));
    }

    @Test
    public void failedServerGivesWayToTheNextOrEndsWithoutReconnect() {
        // Two servers, with failServers set to 1: with reconnecting off the login ends, and with
        // it on the log must show server id 2.
        mHost.storeCredentials("localhost", "127.0.0.1");
        System.setProperty("coreapi.failServers", "1");
        // With reconnecting off, the failure ends the login with a disconnect line and the PIN
        // form.
        mSettings.setReconnectAllowed(false);
        ClientActivity activity = mHost.login(client(), "1234");
        mHost.until(() -> pinForm(activity) && SystemHost.logText(activity).contains("Disconnected from the server: " + mLocalIp));

        mSettings.setReconnectAllowed(true);
        mHost.login(activity, "1234");
        mHost.until(() -> SystemHost.logText(activity).contains("failed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the retry delay
        // User 7 is what connected checks for on the page.
        mHost.until(() -> connected(activity) && SystemHost.logText(activity).contains("(server id 2, user 7)"));
    }

    @Test
    public void serverDisconnectEndsOrReconnects() {
        mHost.storeCredentials("localhost");
        // With stop, the session ends after authentication and no reconnect follows.
        System.setProperty("coreapi.disconnect", "stop");
        ClientActivity activity = mHost.login(client(), "1234");
        mHost.until(() -> pinForm(activity) && SystemHost.logText(activity).contains("Disconnected from the server: " + mLocalIp));
        assertTrue(SystemHost.logText(activity).contains("Authenticated with"));

        System.setProperty("coreapi.disconnect", "retry");
        mHost.login(activity, "1234");
        mHost.until(() -> SystemHost.logText(activity).contains("closed the session"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A split length of 3 means the phrase occurs twice with text after its last occurrence,
        // since split drops trailing empty strings.
        mHost.until(() -> connected(activity) && SystemHost.logText(activity).split("Authenticated with").length == 3);
    }

    @Test
    public void networkLossPausesReconnectingUntilItReturns() {
        mHost.storeCredentials("localhost");
        System.setProperty("coreapi.disconnect", "retry");
        ClientActivity activity = mHost.login(client(), "1234");
        // With retry, the server closes the session and the service reconnects.
        mHost.until(() -> connected(activity) && SystemHost.logText(activity).contains("closed the session"));

        // the network goes away: the server cannot be reached until it returns
        setNetwork(false);
        // Makes every attempt fail in authentication while the network is down.
        System.setProperty("coreapi.fail", "auth");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        mHost.until(() -> hint(activity).equals(activity.getString(R.string.paused_hint))
                && SystemHost.logText(activity).contains(activity.getString(R.string.service_waiting_for_network)));

        setNetwork(true);
        // Cleared so that the attempt made once the network is back can succeed.
        System.clearProperty("coreapi.fail");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the network poll
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the retry delay
        mHost.until(() -> connected(activity));
    }

    @Test
    public void forcedPinChangeAfterLogin() {
        DialogFragment dialog = forcedLogin();
        // The dialog's host is the ClientActivity the login ran in.
        ClientActivity activity = (ClientActivity) dialog.requireActivity();
        Dialog pins = dialog.getDialog();
        ((EditText) pins.findViewById(R.id.old_password)).setText("1234");
        ((EditText) pins.findViewById(R.id.new_password)).setText("5678");
        ((EditText) pins.findViewById(R.id.new_password_repeat)).setText("5678");
        ((AlertDialog) pins).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The forced flag is cleared and the log confirms the change; connected then shows the
        // session is still up.
        mHost.until(() -> !mSettings.isChangePinForced() && SystemHost.logText(activity).contains("Module PIN changed"));
        assertTrue(connected(activity));
    }

    @Test
    public void dismissedForcedPinChangeEndsTheSession() {
        DialogFragment dialog = forcedLogin();
        ClientActivity activity = (ClientActivity) dialog.requireActivity();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        mHost.until(() -> pinForm(activity));
        // The flag is still set after the dismissal.
        assertTrue(mSettings.isChangePinForced());
    }

    /** A login whose first attempt fails with error 0x0102 and whose retry succeeds. */
    private DialogFragment forcedLogin() {
        mHost.storeCredentials("localhost");
        System.setProperty("coreapi.failServers", "1");
        // The code reported by the failing first attempt; the test waits for it to set the
        // forced-change flag.
        System.setProperty("coreapi.failCode", "0x0102");
        ClientActivity activity = mHost.login(client(), "1234");
        mHost.until(() -> mSettings.isChangePinForced());
        // Five seconds on the looper lets the retry after the failed first attempt run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The fragment is found by the tag forcechangepassword and is null until the activity
        // shows it.
        mHost.until(() -> connected(activity)
                && activity.getSupportFragmentManager().findFragmentByTag("forcechangepassword") != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("forcechangepassword");
    }

    private static ClientActivity client() {
        return Robolectric.buildActivity(ClientActivity.class).setup().get();
    }

    private void setNetwork(boolean up) {
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi NetworkInfo when up, and no active network info at all when down.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast is what tells listeners about the change; changing the shadow alone would
        // reach none of them.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static boolean pinForm(ClientActivity activity) {
        return activity.findViewById(R.id.password_container).getVisibility() == View.VISIBLE;
    }

    private static String hint(ClientActivity activity) {
        return ((TextView) activity.findViewById(R.id.logout_status_hint)).getText().toString();
    }

    private static boolean connected(ClientActivity activity) {
        // Connected means both the logged-in hint and user id 7 on the page.
        return hint(activity).equals(activity.getString(R.string.logged_in_hint))
                && ((TextView) activity.findViewById(R.id.info_user_id_value)).getText().toString().equals("7");
    }
}
