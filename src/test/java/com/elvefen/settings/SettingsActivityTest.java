/*
 * Runs the settings screens through SettingsActivity as a user would, checking both
 * SettingsDataManager and what the rows display. open builds a fresh activity from an intent;
 * click finds a laid-out row by title, clicks it and idles; dialog finds a DialogFragment by tag
 * and returns it only while it is showing; type, ok and confirm act on dialogs. Tests that need a
 * connection go through connect, which loads credentials, logs in on ClientActivity and waits on
 * SystemHost until connected. AllowedAppsSpy records the packages the VPN builder is asked to
 * allow.
 */
package com.elvefen.settings;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvefen.ClientActivity;
import com.elvefen.R;
import com.elvefen.SystemHost;
import com.elvefen.common.Route;
import com.elvefen.common.RoutesContainer;
import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.ServerConfigurationZone;
import com.elvefen.stubs.ShadowVpnDevice;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings jobs (12, 15 to 21) run through SettingsActivity as a user would: rows of the
 * settings list clicked, dialogs found through the FragmentManager, typed into and confirmed.
 * A tall screen keeps every row of a settings screen laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SettingsActivityTest {
    /**
     * One application shared by the data manager, the package manager and the content resolver
     * queries.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SettingsDataManager mData;
    private SettingsActivity mActivity;

    /** Records the packages the VPN builder is asked to allow (the device stand-in otherwise). */
    @Implements(VpnService.Builder.class)
    public static class AllowedAppsSpy extends ShadowVpnDevice.ShadowBuilder {
        /**
         * Static and not cleared in setUp; the test clears it itself just before connecting, so
         * only that connection's calls are kept.
         */
        static final List<String> sAllowed = new ArrayList<>();

        @Implementation
        protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
            // The name is recorded before delegating, so a package is listed even if the
            // superclass call throws for it.
            sAllowed.add(packageName);
            super.verifyApp(packageName);
        }
    }

    @Before
    public void setUp() throws Exception {
        SystemHost.newProcess();
        // Taken from the application before any activity exists, so tests can seed data first.
        mData = SettingsDataManager.getInstance(mApp);
    }

    @Test
    public void settingsScreenShowsItsGroups() {
        open(new Intent());
        // The exact titles and order of the main screen, group headers included; this needs every
        // row laid out, which the tall screen provides.
        assertEquals(Arrays.asList(s(R.string.pref_title_client_setting), s(R.string.pref_access_credentials),
                s(R.string.pref_log), s(R.string.pref_auto_reconnect), s(R.string.pref_network_aware),
                s(R.string.pref_title_access_setting), s(R.string.pref_connection), s(R.string.pref_server),
                s(R.string.pref_routes), s(R.string.pref_dns), s(R.string.pref_import_config),
                s(R.string.pref_title_advanced_setting), s(R.string.pref_allowed_apps),
                s(R.string.settings_notification)), titles());
        assertEquals(s(R.string.pref_title_settings), mActivity.getSupportActionBar().getTitle());
        assertEquals(s(R.string.pref_access_credentials_select_summary), summary(R.string.pref_access_credentials));
        // 999 is the default port before anything is set.
        assertEquals(mActivity.getString(R.string.pref_connection_default_summary, "999"), summary(R.string.pref_connection));

        // opened while connected: what needs a disconnected VPN is greyed out
        open(new Intent().putExtra(SettingsActivity.APP_IS_DISCONNECTED, false));
        // With APP_IS_DISCONNECTED false, the server row is disabled, while on the reconnect row
        // only its switch is greyed; the log row stays enabled.
        assertFalse(row(R.string.pref_server).isEnabled());
        assertFalse(row(R.string.pref_auto_reconnect).findViewById(com.elvefen.settingslibrary.R.id.setting_item_switch).isEnabled());
        assertTrue(row(R.string.pref_log).isEnabled());
    }

    @Test
    public void serversScreenAddsEditsAndDeletesServers() {
        // A single zone, so the added server lands as server 0 of zone 0.
        mData.setZones(new ArrayList<>(Collections.singletonList(new ServerConfigurationZone("Office"))));
        open(new Intent());
        click(R.string.pref_server);

        mActivity.findViewById(R.id.add_btn).performClick();
        DialogFragment add = dialog("addserver");
        type(add, R.id.dialog_server_name, "Main");
        type(add, R.id.dialog_server_ip, "localhost");
        type(add, R.id.dialog_server_port, "4433");
        ok(add);
        ServerConfigurationAddress server = mData.getZones().get(0).getServer(0);
        // The id field is never typed, and the stored id is 1. getID returns a long, so the
        // expected value must be 1L for the list equality to hold.
        assertEquals(Arrays.asList("Main", "localhost", 1L, 4433),
                Arrays.asList(server.getName(), server.getAddress(), server.getID(), server.getClientPort()));

        RecyclerView list = mActivity.findViewById(R.id.servers_list_view);
        // The first server is child 1 of the list; clicking it sets the server that the edit and
        // delete buttons act on.
        list.getChildAt(1).performClick();
        mActivity.findViewById(R.id.edit_btn).performClick();
        DialogFragment edit = dialog("editserver");
        // The edit dialog opens already filled with the stored values.
        assertEquals("localhost", text(edit, R.id.dialog_server_ip));
        type(edit, R.id.dialog_server_ip, "127.0.0.1");
        ok(edit);
        assertEquals("127.0.0.1", mData.getZones().get(0).getServer(0).getAddress());
        // Both the stored server and its list row show the new address.
        assertEquals("127.0.0.1", ((TextView) list.getChildAt(1).findViewById(R.id.server_address)).getText().toString());

        mActivity.findViewById(R.id.del_btn).performClick();
        // Delete asks for confirmation, which confirm accepts.
        confirm();
        assertEquals(0, mData.getZones().get(0).getServerCount());
    }

    @Test
    public void routesScreenAddsEditsDeletesAndRefusesDuplicatesAndTheThirtyFirst() {
        RoutesContainer seeded = new RoutesContainer();
        seeded.setAllTrafficCaptured(false);
        // 29 routes leave room for exactly one more before the limit is reached.
        for (int i = 1; i <= 29; i++) {
            seeded.addRoute(new Route("10.0." + i + ".0", 24));
        }
        mData.setRoutes(seeded);
        open(new Intent());
        click(R.string.pref_routes);
        RecyclerView list = mActivity.findViewById(R.id.routes_list_view);

        // A route equal to a seeded one is refused with a toast and not added.
        addRoute("10.0.1.0", "24");
        assertEquals(s(R.string.route_already_exists), ShadowToast.getTextOfLatestToast());
        addRoute("172.16.0.0", "12");
        assertEquals(30, list.getAdapter().getItemCount());
        // At 30 routes the add button opens no dialog and shows the maximum toast. dialog returns
        // null because the earlier add dialog is no longer showing.
        mActivity.findViewById(R.id.add_btn).performClick();
        assertNull(dialog("addroute"));
        assertEquals(s(R.string.route_max_route_reached), ShadowToast.getTextOfLatestToast());

        mActivity.findViewById(R.id.edit_btn).performClick();
        DialogFragment edit = dialog("editroute");
        type(edit, R.id.route_address, "192.168.0.0");
        type(edit, R.id.route_prefix, "16");
        ok(edit);
        assertEquals("192.168.0.0", ((TextView) list.getChildAt(0).findViewById(R.id.route_address)).getText().toString());

        mActivity.findViewById(R.id.del_btn).performClick();
        confirm();
        assertEquals("10.0.2.0", ((TextView) list.getChildAt(0).findViewById(R.id.route_address)).getText().toString());

        ((CompoundButton) mActivity.findViewById(R.id.route_all)).performClick();
        // Capturing all traffic empties the shown list, but the routes are still stored, as the
        // checks after navigating up show.
        assertEquals(0, list.getAdapter().getItemCount());
        // The stored routes are read only after navigating up and idling.
        mActivity.onSupportNavigateUp();
        idle();
        RoutesContainer stored = mData.getRoutes();
        assertTrue(stored.isAllTrafficCaptured());
        assertEquals(29, stored.getRoutesSize());
        assertEquals(new Route("10.0.2.0", 24), stored.getRoute(0));
        assertEquals(new Route("172.16.0.0", 12), stored.getRoute(28));
    }

    @Test
    public void dnsSubScreenStoresAValidAddress() {
        open(new Intent());
        click(R.string.pref_dns);
        // The address row is absent until DNS is enabled.
        assertNull(findRow(R.string.pref_dns_address));
        click(R.string.pref_enable);
        click(R.string.pref_dns_address);
        DialogFragment dns = dialog("dnsaddr");
        type(dns, R.id.dialog_text, "10.0.0.53");
        ok(dns);
        assertTrue(mData.isDnsEnable());
        assertEquals("10.0.0.53", mData.getDns());
        assertEquals(mActivity.getString(R.string.pref_dns_address_summary, "10.0.0.53"), summary(R.string.pref_dns_address));

        // Switching DNS off again clears the stored address.
        click(R.string.pref_enable);
        assertEquals("", mData.getDns());
    }

    @Test
    public void logSubScreenEnablesSizesShowsAndSendsTheLog() throws Exception {
        open(new Intent());
        click(R.string.pref_log);
        click(R.string.pref_enable);
        assertTrue(mData.isLogEnable());
        // Enabling the log stores the setting, and the summary names the log file, client-log.txt.
        assertEquals(mActivity.getString(R.string.pref_auto_log_summary, "client-log.txt"), summary(R.string.pref_enable));

        click(R.string.pref_log_size);
        DialogFragment size = dialog("logsize");
        // The size dialog opens with the current size, 100 by default.
        assertEquals("100", text(size, R.id.dialog_number_edit));
        type(size, R.id.dialog_number_edit, "250");
        ok(size);
        assertEquals(250, mData.getLogSize());
        assertEquals(mActivity.getString(R.string.pref_log_size_summary, "250"), summary(R.string.pref_log_size));

        // The test writes the log itself so the viewer has known content; the parent folder may
        // not exist yet, hence mkdirs.
        File log = new File(SettingsDataManager.getLogFile(mApp));
        log.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(log)) {
            out.write("core started\n");
        }
        click(R.string.pref_view_log);
        // The viewer fills its text asynchronously, so the test waits until the text equals the
        // written line.
        new SystemHost().until(() -> ((TextView) mActivity.findViewById(R.id.extended_logs)).getText().toString().equals("core started\n"));

        Toolbar toolbar = mActivity.findViewById(R.id.settings_toolbar);
        // Sending goes through the toolbar's menu item, which starts a chooser around ACTION_SEND.
        toolbar.getMenu().performIdentifierAction(R.id.extended_send_logs, 0);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The log is shared as a content URI under this authority, and a query on it reports the
        // file's name and size.
        assertEquals("com.elvefen.keyhan.enterprise.logs.provider", uri.getAuthority());
        try (Cursor file = mApp.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("client-log.txt", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The reported size must equal the file's length on disk.
            assertEquals(log.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // back to the log settings: the view's reload timer ends with it
        mActivity.getOnBackPressedDispatcher().onBackPressed();
        // Timer threads are spotted by the default "Timer-" name prefix; the wait ends once none
        // is left running.
        new SystemHost().until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
    }

    @Test
    public void portReconnectNetworkAwareAndAlwaysOnWithAutoLoginOnly() {
        open(new Intent());
        click(R.string.pref_connection);
        DialogFragment port = dialog("udpport");
        // 65535 is the top of the accepted port range.
        type(port, R.id.dialog_number_edit, "65535");
        ok(port);
        assertEquals(65535, mData.getDefaultClientPort());
        assertEquals(mActivity.getString(R.string.pref_connection_default_summary, "65535"), summary(R.string.pref_connection));

        click(R.string.pref_auto_reconnect);
        // Each switch starts on here, so one click turns it off.
        assertFalse(mData.isReconnectAllowed());
        click(R.string.pref_network_aware);
        assertFalse(mData.isNetworkAware());
        // Always-on is shown only with auto-login, which is off here.
        assertNull(findRow(R.string.pref_always_on));

        // Auto-login is written straight into the default shared preferences, and a new activity
        // is built so the screen shows the always-on row.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("Is_Auto_Login", true).commit();
        open(new Intent());
        click(R.string.pref_always_on);
        // The always-on row hands off to the system VPN settings.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
    }

    @Test
    @Config(shadows = AllowedAppsSpy.class)
    public void allowedAppsScreenChoosesThePackagesTheVpnAllows() {
        // A launcher activity is what makes this app appear in the allowed-apps list.
        installLauncherApp("com.example.notes", "Notes");
        open(new Intent());
        click(R.string.pref_allowed_apps);
        View section = mActivity.findViewById(R.id.allowed_app_section);
        // The per-app section stays hidden while all apps are allowed, and the toggle shows it.
        assertEquals(View.GONE, section.getVisibility());
        mActivity.findViewById(R.id.allow_all_app).performClick();
        assertEquals(View.VISIBLE, section.getVisibility());

        ((EditText) mActivity.findViewById(R.id.search_app)).setText("notes");
        // Idling lets the search filter run, leaving the single match.
        idle();
        RecyclerView list = mActivity.findViewById(R.id.allowed_app_list_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // Clicking the app chooses it and switches off allow-all.
        list.getChildAt(0).performClick();
        assertFalse(mData.isAllApplicationsAllowed());
        assertEquals(Collections.singletonList("com.example.notes"), mData.getAllowedApplications());

        AllowedAppsSpy.sAllowed.clear();
        connect(new SystemHost(), "1234");
        // The builder is asked first for the client's own package, then for the chosen app, in
        // that order.
        assertEquals(Arrays.asList(mApp.getPackageName(), "com.example.notes"), AllowedAppsSpy.sAllowed);
    }

    @Test
    public void changePinFromSettingsWhenAuthenticated() {
        SystemHost host = new SystemHost();
        // Logs in first, so the settings opened from the drawer arrive with the authenticated
        // extras.
        ClientActivity client = connect(host, "1234");
        NavigationView nav = client.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent settings;
        // Started activities are drained until the settings intent, skipping the others the
        // connection started.
        do {
            settings = shadowOf(client).getNextStartedActivity();
        } while (!SettingsActivity.class.getName().equals(settings.getComponent().getClassName()));
        open(settings);

        click(R.string.pref_change_pin);
        DialogFragment pin = dialog("changepassword");
        type(pin, R.id.old_password, "1234");
        type(pin, R.id.new_password, "5678");
        type(pin, R.id.new_password_repeat, "5678");
        ok(pin);
        // The PIN change completes asynchronously, so the test waits for the success toast.
        host.until(() -> s(R.string.change_pin_succeed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Credentials and one server on this machine, then a PIN login from the main screen. */
    private ClientActivity connect(SystemHost host, String pin) {
        // Any PFX bytes are enough to load credentials, and the one server is localhost with id 1.
        mData.setPfx(new byte[]{1, 2, 3});
        ServerConfigurationZone zone = new ServerConfigurationZone("Office");
        zone.addAddress(new ServerConfigurationAddress("local", "localhost", 1, true));
        mData.setZones(new ArrayList<>(Collections.singletonList(zone)));
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        ((EditText) client.findViewById(R.id.usf_password)).setText(pin);
        client.findViewById(R.id.login_button).performClick();
        // Waits for the VPN consent request, then answers it as granted.
        host.until(() -> shadowOf(client).peekNextStartedActivityForResult() != null);
        host.consentVpn(client, true);
        // Connected means the logout area is showing and the progress bar is gone.
        host.until(() -> client.findViewById(R.id.logout_container).getVisibility() == View.VISIBLE
                && client.findViewById(R.id.connect_progress_bar).getVisibility() != View.VISIBLE);
        return client;
    }

    private void installLauncherApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // The activity entry shares the application info, so the app is listed under the given
        // label.
        pm.addActivityIfNotPresent(main).applicationInfo = info.applicationInfo;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN and LAUNCHER filter makes the activity match a launcher query.
        pm.addIntentFilterForActivity(main, launcher);
    }

    private void addRoute(String address, String prefix) {
        mActivity.findViewById(R.id.add_btn).performClick();
        DialogFragment add = dialog("addroute");
        type(add, R.id.route_address, address);
        type(add, R.id.route_prefix, prefix);
        ok(add);
    }

    private void open(Intent intent) {
        mActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private String s(int id) {
        return mApp.getString(id);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> titles() {
        idle();
        RecyclerView list = mActivity.findViewById(com.elvefen.settingslibrary.R.id.settings_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(com.elvefen.settingslibrary.R.id.setting_item_title)).getText().toString());
        }
        return titles;
    }

    private View findRow(int titleId) {
        int i = titles().indexOf(s(titleId));
        // The index of the title among the laid-out children, or null when no row has that title.
        return i < 0 ? null : ((RecyclerView) mActivity.findViewById(com.elvefen.settingslibrary.R.id.settings_list)).getChildAt(i);
    }

    private View row(int titleId) {
        View row = findRow(titleId);
        // A missing row fails with its title instead of a null pointer later.
        assertNotNull("no row " + s(titleId), row);
        return row;
    }

    private void click(int titleId) {
        row(titleId).performClick();
        idle();
    }

    private String summary(int titleId) {
        return ((TextView) row(titleId).findViewById(com.elvefen.settingslibrary.R.id.setting_item_sum)).getText().toString();
    }

    private DialogFragment dialog(String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        // A tag found for a dialog that has already been dismissed counts as no dialog.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private void type(DialogFragment dialog, int editId, String text) {
        ((EditText) dialog.getDialog().findViewById(editId)).setText(text);
    }

    private String text(DialogFragment dialog, int editId) {
        // Reads what the dialog's field currently holds, such as a prefilled value.
        return ((EditText) dialog.getDialog().findViewById(editId)).getText().toString();
    }

    private void ok(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void confirm() {
        // Idles first, so the confirmation dialog opened by the click exists before it is looked
        // up.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
