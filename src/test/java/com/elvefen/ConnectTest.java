/*
 * Tests the whole connect path under Robolectric: the PIN typed on the main page, the VPN consent,
 * the service start, authentication against localhost, and the page, notification and log that
 * follow. setUp sets the accepted PIN through the coreapi.pin system property and marks the first
 * run as done, and tearDown clears the property. loadUsf writes credentials to settings before an
 * activity is opened, open builds the activity, and connect chains login, consent and the wait for
 * the logged-in hint. notificationText, logLines and answerPermission read or drive what the
 * service leaves behind.
 */
package com.elvefen;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.ServerConfigurationZone;
import com.elvefen.settings.SettingsDataManager;
import com.elvefen.stubs.ShadowVpnDevice;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connecting with a PIN, the auto-login start, disconnecting and the notification permission,
 * and the refusals of a start (a revoked VPN consent too), through ClientActivity, Authentication,
 * KipsServiceConnection and KipsService as the app joins them, with the core stand-in and a server
 * named "localhost".
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The PIN the core side accepts, set in setUp, and the one typed into the form.
     */
    private static final String PIN = "1234";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SystemHost mHost;

    @Before
    public void setUp() {
        // System properties outlive a test in the same JVM, which is why tearDown clears this one.
        System.setProperty("coreapi.pin", PIN);
        // the tutorial of the first run has been seen
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("First_Run", false).commit();
        mHost = new SystemHost();
    }

    @After
    public void tearDown() {
        System.clearProperty("coreapi.pin");
    }

    @Test
    public void connectWithPin() {
        // Granted up front so the notification can be posted without asking;
        // notificationPermissionAskedByService covers the case without it.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        loadUsf(null);
        ClientActivity client = open();
        List<String> hints = new ArrayList<>();
        ((TextView) client.findViewById(R.id.logout_status_hint)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (hints.isEmpty() || !hints.get(hints.size() - 1).equals(s.toString())) {
                    hints.add(s.toString());
                }
            }
        });
        connect(client);

        // started, resolving, authenticating, authenticated: status, user id and server on the page
        assertEquals(Arrays.asList(client.getString(R.string.connecting_hint),
                client.getString(R.string.resolving_hint), client.getString(R.string.connecting_hint),
                client.getString(R.string.logged_in_hint)), hints);
        assertEquals(View.INVISIBLE, client.findViewById(R.id.password_container).getVisibility());
        assertEquals("4242", text(client, R.id.info_user_id_value));
        assertEquals("127.0.0.1", text(client, R.id.info_server_address_value));
        assertEquals(mApp.getString(R.string.service_notification_text_authenticated), notificationText());

        ViewPager pager = client.findViewById(R.id.main_view_pager);
        pager.setCurrentItem(1, false);
        // The log lines are read on page 1, and the test waits until the authentication line has
        // reached the list.
        mHost.until(() -> logLines(client).contains("Authenticated with 127.0.0.1 as user 4242"));
        assertTrue(logLines(client).contains("Module logged in"));
    }

    @Test
    public void autoLoginStartWithoutOnDemandExtra() {
        loadUsf(null);
        ClientActivity client = open();
        // the system starts the service (always-on) without the on-demand extra: no auto-login, refused
        mApp.startService(new Intent(VpnService.SERVICE_INTERFACE).setClass(mApp, KipsService.class));
        // mHost.service() is the running service; isStoppedBySelf turns true once it has called
        // stopSelf.
        mHost.until(() -> shadowOf(mHost.service()).isStoppedBySelf());
        assertTrue(ShadowToast.showedToast(mApp.getString(R.string.service_autostart_autologin_error)));
        assertEquals(View.VISIBLE, client.findViewById(R.id.password_container).getVisibility());
        // VpnMonitor reports no VPN, so the refused start left no connection up.
        assertFalse(new VpnMonitor(mApp).isVpnConnectionUp());

        // with the USF's auto-login PIN it starts and logs in with that PIN
        loadUsf(PIN);
        client = open();
        assertEquals(View.VISIBLE, client.findViewById(R.id.auto_login_hint).getVisibility());
        mApp.startService(new Intent(VpnService.SERVICE_INTERFACE).setClass(mApp, KipsService.class));
        // A final copy for the lambda, since client is reassigned above and cannot be captured.
        ClientActivity page = client;
        mHost.until(() -> loggedIn(page));
        assertEquals("4242", text(client, R.id.info_user_id_value));
    }

    @Test
    public void disconnect() {
        loadUsf(null);
        ClientActivity client = open();
        connect(client);
        client.findViewById(R.id.logout_button).performClick();
        // The PIN form coming back is what marks the end of the logout on the page.
        mHost.until(() -> client.findViewById(R.id.password_container).getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(mHost.service()).isStoppedBySelf());
        assertFalse(new VpnMonitor(mApp).isVpnConnectionUp());
        // null means no notification with that id is left once the service has stopped.
        assertNull(notificationText());

        // A second connect in the same test checks that the stopped service can be started again.
        connect(client);
        assertTrue(new VpnMonitor(mApp).isVpnConnectionUp());
        client.findViewById(R.id.force_exit_btn).performClick();
        assertTrue(client.isFinishing());
        // The wait shows that finishing the activity through force exit also brings the VPN down.
        mHost.until(() -> !new VpnMonitor(mApp).isVpnConnectionUp());
        assertNull(notificationText());
    }

    @Test
    public void notificationPermissionAskedByService() {
        loadUsf(null);
        ClientActivity client = open();
        connect(client);
        // no permission yet: the service asked through PermissionRequestActivity and posted nothing
        assertEquals(mApp.getString(R.string.resolving_hint), notificationText());

        // the user denies one ask and allows the next: the service hears both answers
        answerPermission(false);
        // A denial shows this toast and leaves the notification text unchanged.
        assertTrue(ShadowToast.showedToast("Notification permission denied!"));
        assertEquals(mApp.getString(R.string.resolving_hint), notificationText());
        answerPermission(true);
        assertEquals(mApp.getString(R.string.service_notification_text_authenticated), notificationText());

        // logout, then the system destroys the stopped service
        client.findViewById(R.id.logout_button).performClick();
        mHost.until(() -> shadowOf(mHost.service()).isStoppedBySelf());
        // Called directly, as the system would after the service has stopped itself.
        mHost.service().onDestroy();
    }

    @Test
    public void refusals() {
        // No loadUsf yet: the first refusals need a page with no credentials stored.
        ClientActivity client = open();
        TextInputLayout pinLayout = client.findViewById(R.id.usf_password_container);

        // empty PIN without auto-login: error on the PIN field, nothing started
        login(client, "");
        assertEquals(client.getString(R.string.pin_empty_error), pinLayout.getError().toString());
        // No activity was started for a result, so the empty PIN stopped the login before any
        // consent step.
        assertNull(shadowOf(client).getNextStartedActivityForResult());

        // no credentials loaded: the service refuses and the PIN form is back
        login(client, PIN);
        // Consent is given, so the refusal that follows comes from the service and not from the
        // page.
        mHost.consentVpn(client, true);
        mHost.until(() -> ShadowToast.showedToast(mApp.getString(R.string.start_network_no_usf)));
        mHost.until(() -> client.findViewById(R.id.password_container).getVisibility() == View.VISIBLE);
        assertFalse(new VpnMonitor(mApp).isVpnConnectionUp());

        // another VPN up: the login and a start of the service are refused
        loadUsf(null);
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        // Adds a network with id 200 that is both TYPE_VPN in its NetworkInfo and TRANSPORT_VPN in
        // its capabilities, so either way of checking finds a VPN.
        Network other = ShadowNetwork.newInstance(200);
        shadowOf(cm).addNetwork(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(other, vpn);
        // Clears earlier toasts so that showedToast can only match one shown in this step.
        ShadowToast.reset();
        login(client, PIN);
        assertTrue(ShadowToast.showedToast(mApp.getString(R.string.start_network_vpn_up)));
        assertNull(shadowOf(client).getNextStartedActivityForResult());
        ShadowToast.reset();
        // A direct start carrying the on-demand extra and the PIN is refused for the same reason
        // as the login.
        mApp.startService(new Intent(mApp, KipsService.class).putExtra(KipsService.KIPS_SERVICE_START_ON_DEMAND, true)
                .putExtra(KipsService.KIPS_SERVICE_MODULE_PIN, PIN));
        mHost.until(() -> ShadowToast.showedToast(mApp.getString(R.string.start_network_vpn_up)));
        // No foreground notification: the service stopped before it went to the foreground.
        assertNull(shadowOf(mHost.service()).getLastForegroundNotification());
        // Removed so the next step starts with no VPN network present.
        shadowOf(cm).removeNetwork(other);

        // no network: a dialog offers the network settings, nothing started
        shadowOf(cm).setActiveNetworkInfo(null);
        login(client, PIN);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.start_network_unavailable_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(client).getNextStartedActivityForResult());
    }

    /** The VPN consent revoked (another VPN app took it over): establish gives null, as on a device. */
    @Implements(VpnService.Builder.class)
    public static class RevokedConsent extends ShadowVpnDevice.ShadowBuilder {
        @Implementation
        protected ParcelFileDescriptor establish() {
            return null;
        }
    }

    @Test
    @Config(shadows = RevokedConsent.class)
    public void revokedConsentEndsTheStart() {
        loadUsf(null);
        ClientActivity client = open();
        login(client, PIN);
        mHost.consentVpn(client, true);
        // The null descriptor ends the start: the service stops itself and the page returns to the
        // PIN form.
        mHost.until(() -> shadowOf(mHost.service()).isStoppedBySelf());
        mHost.until(() -> client.findViewById(R.id.password_container).getVisibility() == View.VISIBLE);
        assertFalse(new VpnMonitor(mApp).isVpnConnectionUp());
    }

    /**
     * Stores what SettingsActivity stores after reading a USF version 5: module parameters and
     * type, auto-login and its PIN, and the zones; the first zone (user id 4242) has the server
     * "localhost".
     */
    private void loadUsf(String autoLoginPin) {
        SettingsDataManager settings = SettingsDataManager.getInstance(mApp);
        settings.setModuleParams("module parameters of a USF 5 file".getBytes());
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putInt("Module_type", 5)
                .putBoolean("Is_Auto_Login", autoLoginPin != null)
                .putString("Auto_Login_Pin", autoLoginPin == null ? null
                        : Base64.encodeToString(autoLoginPin.getBytes(), Base64.NO_WRAP))
                .commit();
        // The user id 4242 given here is the value the connect tests expect to see on the page.
        ServerConfigurationZone zone = new ServerConfigurationZone("zone", (byte) 0, 4242, false, true);
        // The single address has the host name localhost, so the login reaches the local machine.
        zone.addAddress(new ServerConfigurationAddress("local", "localhost", 1, 0, true, 1));
        ArrayList<ServerConfigurationZone> zones = new ArrayList<>();
        zones.add(zone);
        settings.setZones(zones);
    }

    private ClientActivity open() {
        // Built without an intent, unlike the launcher launch in the other test classes.
        return Robolectric.buildActivity(ClientActivity.class).setup().get();
    }

    private void login(ClientActivity client, String pin) {
        ((EditText) client.findViewById(R.id.usf_password)).setText(pin);
        client.findViewById(R.id.login_button).performClick();
        // Runs the work the click posted, so errors, toasts and started activities are in place
        // when login returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // types the PIN, presses login, gives the VPN consent and waits for the logged-in page
    private void connect(ClientActivity client) {
        login(client, PIN);
        mHost.consentVpn(client, true);
        mHost.until(() -> loggedIn(client));
    }

    private static boolean loggedIn(ClientActivity client) {
        // Any status text other than the logged-in hint counts as not logged in.
        return client.getString(R.string.logged_in_hint).equals(text(client, R.id.logout_status_hint));
    }

    private static String text(ClientActivity client, int id) {
        return ((TextView) client.findViewById(id)).getText().toString();
    }

    // answers the next notification permission request of the service, as the user and the system do
    private void answerPermission(boolean granted) {
        Intent ask = shadowOf(mApp).getNextStartedActivity();
        // Skips any other started activities until the PermissionRequestActivity one;
        // assertNotNull then fails if none was found.
        while (ask != null && !new ComponentName(mApp, PermissionRequestActivity.class).equals(ask.getComponent())) {
            ask = shadowOf(mApp).getNextStartedActivity();
        }
        assertNotNull(ask);
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, ask)
                .setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(request.requestedPermissions));
        // The grant is made before the result is delivered, so a permission check made while
        // handling the result already sees it.
        if (granted) {
            shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The activity is expected to finish once it has passed the answer on.
        assertTrue(activity.isFinishing());
        // Lets the service's reaction on the main thread run before the caller checks the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the status notification's text, null when none is shown
    private String notificationText() {
        Notification notification = shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(101);
        // Reads EXTRA_TEXT from the extras of the notification with id 101.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    // the lines the log page shows, without their times
    private static List<String> logLines(ClientActivity client) {
        ViewGroup list = client.findViewById(R.id.logs_view);
        // Lays the list out at a fixed 1080 by 5000 pixels so the RecyclerView creates rows even
        // when the page is not on screen; the tall size keeps every row of these short logs
        // inside.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String line = ((TextView) list.getChildAt(i).findViewById(R.id.row_description)).getText().toString();
            // Strips a leading time of the form hh:mm:ss followed by two spaces, so 12:05:09
            // Module logged in becomes Module logged in; a line without that prefix is kept whole.
            lines.add(line.replaceFirst("^\\d\\d:\\d\\d:\\d\\d  ", ""));
        }
        return lines;
    }
}
