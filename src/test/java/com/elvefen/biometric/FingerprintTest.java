/*
 * Tests fingerprint login on Robolectric's biometric shadows with AndroidKeyStoreStub. Enabling in
 * the settings first verifies the PIN and shows the prompt; on success the PIN is stored
 * encrypted. The fingerprint button on ClientActivity then prompts again and starts the service
 * with that PIN. These tests idle the main looper directly and read starts from the shadows
 * instead of using SystemHost.until, so forgetStarts must clear the starts made while a screen
 * came up. fingerprintRow only sees rows the list has laid out, and the tall screen qualifier
 * gives the list room for them.
 */
package com.elvefen.biometric;

import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvefen.ClientActivity;
import com.elvefen.R;
import com.elvefen.SystemHost;
import com.elvefen.settings.SettingsActivity;
import com.elvefen.settings.SettingsDataManager;
import com.elvefen.stubs.AndroidKeyStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fingerprint login from the main page, and enabling and clearing fingerprint access in
 * the settings, with Robolectric's biometric sensor and the key store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class FingerprintTest {
    /**
     * Passed to SettingsActivity as the logged-in password and typed into VerifyPinDialog; the
     * service start must carry exactly this value.
     */
    private static final String PIN = "2580";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SettingsDataManager mData;
    private SystemHost mHost;

    @Before
    public void setUp() throws Exception {
        // Installed before SystemHost and the settings so key operations go to
        // AndroidKeyStoreStub.
        AndroidKeyStoreStub.install();
        mHost = new SystemHost();
        // Fetched after SystemHost reset the singleton, so this is the current test's instance.
        mData = SettingsDataManager.getInstance(mApp);
        // Biometrics are on by default; refusesWithoutBiometricsPinOrConsent turns them off only
        // for its first part.
        biometrics(true);
    }

    @Test
    public void logsInWithFingerprint() {
        // Enabling stores the encrypted PIN that the fingerprint login below needs.
        askFingerprint();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();

        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        idle();
        // Drops the starts made while the client came up, so the next service start read is the
        // login's.
        forgetStarts(client);
        View button = client.findViewById(R.id.fingerprint_toggle_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
        button.performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        mHost.consentVpn(client, true);
        // Read straight from the shadow, since nothing in this test delivers the start to the
        // service.
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(PIN, start.getStringExtra("KIPS_SERVICE_MODULE_PIN"));
    }

    @Test
    public void enablesAndClearsFingerprintAccess() {
        SettingsActivity settings = askFingerprint();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // Non-empty and different from PIN, so the stored value is not the plain PIN.
        String stored = mData.getEncryptedPin();
        assertFalse(stored.isEmpty());
        assertNotEquals(PIN, stored);
        assertTrue(fingerprintSwitch(settings).isChecked());
        assertEquals(settings.getString(R.string.fingerprint_enabling_succeed), ShadowToast.getTextOfLatestToast());

        // A second press on the switch row clears access with no prompt or PIN dialog in between.
        fingerprintRow(settings).findViewById(com.elvefen.settingslibrary.R.id.setting_switch_layout).performClick();
        idle();
        // Cleared access leaves an empty string, not null.
        assertEquals("", mData.getEncryptedPin());
        assertFalse(fingerprintSwitch(settings).isChecked());
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        View button = client.findViewById(R.id.fingerprint_toggle_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The button still shows, because biometrics remain available, but it is disabled without
        // a stored PIN.
        assertFalse(button.isEnabled());
    }

    @Test
    public void refusesWithoutBiometricsPinOrConsent() {
        // No usable biometrics: no button on the main page, no switch in the settings.
        biometrics(false);
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        assertEquals(View.GONE, client.findViewById(R.id.fingerprint_toggle_button).getVisibility());
        // fingerprintRow returns null when no row carries the fingerprint title.
        assertNull(fingerprintRow(openSettings()));
        biometrics(true);

        // No stored PIN: the button is disabled and a press asks for no fingerprint.
        client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        View button = client.findViewById(R.id.fingerprint_toggle_button);
        assertFalse(button.isEnabled());
        button.performClick();
        idle();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        // Prompt cancelled while enabling: nothing stored, the switch stays off.
        SettingsActivity settings = askFingerprint();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel");
        idle();
        assertEquals("", mData.getEncryptedPin());
        assertFalse(fingerprintSwitch(settings).isChecked());
        // A failed enabling shows its own toast, distinct from the success one.
        assertEquals(settings.getString(R.string.fingerprint_enabling_failed), ShadowToast.getTextOfLatestToast());

        // Prompt cancelled at login: the service is not started.
        askFingerprint();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        idle();
        forgetStarts(client);
        client.findViewById(R.id.fingerprint_toggle_button).performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel");
        idle();
        // No VPN consent request and no service start show that the cancelled prompt stopped the
        // login.
        assertNull(shadowOf(client).getNextStartedActivityForResult());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    private static void biometrics(boolean available) {
        // Sets both availability and the strong authenticator type on the app's BiometricManager
        // shadow; activities created afterwards read them for the button and the switch.
        ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(available);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /** SettingsActivity as ClientActivity opens it while logged in with PIN. */
    private SettingsActivity openSettings() {
        Intent intent = new Intent(mApp, SettingsActivity.class)
                .putExtra(SettingsActivity.APP_IS_AUTHENTICATED, true)
                .putExtra(SettingsActivity.APP_AUTHENTICATION_PASSWORD, PIN)
                .putExtra(SettingsActivity.APP_IS_DISCONNECTED, false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    /** Turns the fingerprint switch on and enters the PIN in VerifyPinDialog; the prompt is then shown. */
    private SettingsActivity askFingerprint() {
        SettingsActivity settings = openSettings();
        fingerprintRow(settings).findViewById(com.elvefen.settingslibrary.R.id.setting_switch_layout).performClick();
        idle();
        // Found by its tag only because the idle above committed the fragment transaction.
        DialogFragment verify = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("verify_pin_finger");
        AlertDialog dialog = (AlertDialog) verify.getDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(PIN);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A correct PIN leads to the biometric prompt; callers then make it succeed or cancel it.
        assertTrue(ShadowBiometricPrompt.getCurrentPrompt() != null);
        return settings;
    }

    private static View fingerprintRow(SettingsActivity settings) {
        RecyclerView list = settings.findViewById(com.elvefen.settingslibrary.R.id.settings_list);
        String title = settings.getString(R.string.pref_fingerprint);
        // Only attached children are searched, so a row outside the laid-out part of the list is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(com.elvefen.settingslibrary.R.id.setting_item_title);
            // contentEquals compares against the CharSequence directly, whatever its concrete
            // type.
            if (t != null && title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static SwitchCompat fingerprintSwitch(SettingsActivity settings) {
        return fingerprintRow(settings).findViewById(com.elvefen.settingslibrary.R.id.setting_item_switch);
    }

    /** Forgets the activity and service starts so far: they are not the login's. */
    private void forgetStarts(ClientActivity client) {
        // Each call in the condition pops one entry, so the loop runs until both queues are empty;
        // the pops do all the work.
        while (shadowOf(client).getNextStartedActivityForResult() != null || shadowOf(mApp).getNextStartedService() != null) {
            // dropped
        }
    }

    private static void idle() {
        // Runs the main looper's due tasks only; background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
