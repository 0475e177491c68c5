/*
 * Opens each settings dialog from its screen and presses OK with values just outside and then at
 * each limit. refused() presses OK, then requires the dialog to stay up with the expected error on
 * the field's container; accepted() requires the fragment's dialog to be gone. Values typed in one
 * loop stay in their fields, so each later loop starts with the earlier fields valid and reaches
 * the next validation branch. open and show set the shared mActivity and mDialog, so show must
 * follow the click that creates the dialog.
 */
package com.elvefen.settings;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvefen.R;
import com.elvefen.SystemHost;
import com.elvefen.common.RoutesContainer;
import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.ServerConfigurationZone;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The validation branches of the settings dialogs at their boundaries, each dialog opened from its
 * settings screen: a refused value keeps the dialog open (with its error where the dialog shows
 * one) and stores nothing; the value at the boundary is taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class DialogValidationTest {
    /**
     * Taken from the application in setUp, so a test can seed zones or routes before the activity
     * is opened.
     */
    private SettingsDataManager mData;
    private SettingsActivity mActivity;
    /**
     * Set by show to the dialog under test; type, error and ok all act on it.
     */
    private DialogFragment mDialog;

    @Before
    public void setUp() throws Exception {
        SystemHost.newProcess();
        mData = SettingsDataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void serverInfoDialogRefusesPortIdAndAddressOutOfRange() {
        // One zone is seeded, and the accepted server is read back as the first server of that
        // zone.
        mData.setZones(new ArrayList<>(Collections.singletonList(new ServerConfigurationZone("Office"))));
        open(new Intent(), R.string.pref_server);
        mActivity.findViewById(R.id.add_btn).performClick();
        show("addserver");
        // The address is valid from the start, so only the field under test is wrong in the port
        // loop.
        type(R.id.dialog_server_ip, "localhost");
        // 299 and 65536 are one outside the inclusive range 300..65535.
        for (String port : new String[]{"299", "65536"}) {
            type(R.id.dialog_server_port, port);
            refused(R.id.dialog_server_port_container, R.string.server_info_dialog_port_invalid);
        }
        // 300, the lower bound, stays typed while the id is tested.
        type(R.id.dialog_server_port, "300");
        // 0 and 10000 are one outside 1..9999, and an empty id is refused as well.
        for (String id : new String[]{"0", "10000", ""}) {
            type(R.id.dialog_server_id, id);
            refused(R.id.dialog_server_id_container, R.string.server_info_dialog_id_invalid);
        }
        type(R.id.dialog_server_id, "9999");
        // A bad octet, three parts, a leading hyphen and empty text all fail the same address
        // rule.
        for (String address : new String[]{"256.1.1.1", "10.0.0", "-vpn.example.com", ""}) {
            type(R.id.dialog_server_ip, address);
            refused(R.id.dialog_server_ip_container, R.string.server_info_dialog_ip_invalid);
        }
        type(R.id.dialog_server_ip, "vpn.example.com");
        // Clearing the port is accepted, and the stored client port becomes 0, as the last
        // assertion shows.
        type(R.id.dialog_server_port, "");
        accepted();
        ServerConfigurationAddress server = mData.getZones().get(0).getServer(0);
        // The three values are joined into one string, so a mismatch shows all of them at once.
        assertEquals("vpn.example.com 9999 0", server.getAddress() + " " + server.getID() + " " + server.getClientPort());
    }

    @Test
    public void routeParamsDialogRefusesBadAddressesAndPrefixes() {
        RoutesContainer routes = new RoutesContainer();
        // The routes screen is opened with all-traffic capture off.
        routes.setAllTrafficCaptured(false);
        mData.setRoutes(routes);
        open(new Intent(), R.string.pref_routes);
        mActivity.findViewById(R.id.add_btn).performClick();
        show("addroute");
        for (String address : new String[]{"10.1.0", "10.1.0.256"}) {
            type(R.id.route_address, address);
            refused(R.id.route_address_container, R.string.invalid_ip_address);
        }
        type(R.id.route_address, "10.1.0.0");
        // 33 bits, a negative prefix, and host bits set beyond a /16
        for (String[] route : new String[][]{{"10.1.0.0", "33"}, {"10.1.0.0", "-1"}, {"10.1.0.1", "16"}}) {
            type(R.id.route_address, route[0]);
            type(R.id.route_prefix, route[1]);
            // Host bits set beyond the prefix are reported on the prefix field, not on the address
            // field.
            refused(R.id.route_prefix_container, R.string.invalid_ip_mask);
        }
        type(R.id.route_prefix, "32");
        accepted();
        RecyclerView list = mActivity.findViewById(R.id.routes_list_view);
        assertEquals("10.1.0.1", ((TextView) list.getChildAt(0).findViewById(R.id.route_address)).getText().toString());
    }

    @Test
    public void numberDialogKeepsThePortWithin300And65535() {
        // Title 0 opens only the main screen, where the port row is.
        open(new Intent(), 0);
        click(R.string.pref_connection);
        show("udpport");
        // Empty text and a number beyond int are refused too. This dialog shows no field error, so
        // only isShowing is checked.
        for (String port : new String[]{"299", "65536", "", "99999999999"}) {
            type(R.id.dialog_number_edit, port);
            ok();
            assertTrue(port, mDialog.getDialog().isShowing());
        }
        // 999, the default port, is unchanged by the refused attempts.
        assertEquals(999, mData.getDefaultClientPort());
        type(R.id.dialog_number_edit, "300");
        accepted();
        assertEquals(300, mData.getDefaultClientPort());
    }

    @Test
    public void stringDialogTakesOnlyAnIpv4AddressForDns() {
        open(new Intent(), R.string.pref_dns);
        // The address row appears only once the DNS switch is on.
        click(R.string.pref_enable);
        click(R.string.pref_dns_address);
        show("dnsaddr");
        // A trailing space makes an otherwise valid address fail.
        for (String dns : new String[]{"256.0.0.1", "10.0.0", "10.0.0.1 "}) {
            type(R.id.dialog_text, dns);
            // No error is shown before OK, so the check runs when the user confirms, not while
            // typing.
            assertNull(error(R.id.dialog_text_container));
            refused(R.id.dialog_text_container, R.string.invalid_ip_address);
        }
        assertEquals("", mData.getDns());
        type(R.id.dialog_text, "255.255.255.255");
        accepted();
        assertEquals("255.255.255.255", mData.getDns());
    }

    @Test
    public void changePinDialogChecksOldPinThenNewPinThenItsRepeat() {
        // A SystemHost is created before the activity is opened with the authenticated extras.
        new SystemHost();
        // The old PIN is checked against the APP_AUTHENTICATION_PASSWORD extra, "1234".
        open(new Intent().putExtra(SettingsActivity.APP_IS_AUTHENTICATED, true)
                .putExtra(SettingsActivity.APP_AUTHENTICATION_PASSWORD, "1234"), 0);
        click(R.string.pref_change_pin);
        show("changepassword");
        type(R.id.old_password, "12345");
        // A longer PIN that starts with the right digits is still refused as the old PIN.
        refused(R.id.old_password_container, R.string.old_pin_incorrect);
        type(R.id.old_password, "1234");
        // Once the old PIN matches, the empty new PIN is the next error.
        refused(R.id.new_password_container, R.string.new_pin_incorrect);
        type(R.id.new_password, "5678");
        type(R.id.new_password_repeat, "567");
        // A repeat that differs from the new PIN is the last check; the test ends here, so no PIN
        // is changed.
        refused(R.id.new_password_repeat_container, R.string.new_pin_repeat_incorrect);
    }

    /** Opens the settings, then the given entry of the main screen (0: none). */
    private void open(Intent intent, int titleId) {
        // Each call builds a new activity and replaces mActivity.
        mActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        if (titleId != 0) {
            click(titleId);
        }
    }

    private void click(int titleId) {
        // Idles first, so the rows produced by the last open or click are bound before searching.
        idle();
        RecyclerView list = mActivity.findViewById(com.elvefen.settingslibrary.R.id.settings_list);
        String title = mActivity.getString(titleId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every laid-out child is expected to have a title view here.
            if (title.equals(((TextView) row.findViewById(com.elvefen.settingslibrary.R.id.setting_item_title)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void show(String tag) {
        idle();
        // Gives null when no fragment has this tag, and the later helpers would then throw on
        // mDialog.
        mDialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void type(int editId, String text) {
        ((EditText) mDialog.getDialog().findViewById(editId)).setText(text);
    }

    private CharSequence error(int containerId) {
        // The error shown on the TextInputLayout wrapping the field, or null when there is none.
        return ((TextInputLayout) mDialog.getDialog().findViewById(containerId)).getError();
    }

    private void ok() {
        ((AlertDialog) mDialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void refused(int containerId, int errorId) {
        ok();
        // The dialog must still be showing after OK.
        assertTrue(mDialog.getDialog().isShowing());
        // String.valueOf turns a missing error into "null", so an absent error fails the
        // comparison instead of throwing.
        assertEquals(mActivity.getString(errorId), String.valueOf(error(containerId)));
    }

    private void accepted() {
        ok();
        // A dismissed DialogFragment no longer holds a dialog, so null means OK closed it.
        assertNull(mDialog.getDialog());
    }

    private static void idle() {
        // Runs every queued main-looper task, so clicks and dialog changes settle before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
