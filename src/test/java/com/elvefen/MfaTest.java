/*
 * Drives the multi-factor login screens from end to end. Each test sets coreapi system properties
 * that steer which MFA steps the login asks for, logs in through SystemHost, then finds the dialog
 * fragments by tag and clicks them as a user would. Every SystemHost.until both moves the service
 * forward and checks the screen, so the waits are also what advance the flow. The properties are
 * JVM-wide, so tearDown clears every one of them after each test.
 */
package com.elvefen;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elvefen.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen half of multi-factor authentication: the method choice dialog, the OTP dialog
 * (an empty OTP stops), the push notice, the QR registration dialog and the string the core asks
 * for through OtpReceiver, through ClientActivity and KipsService with the core stand-in; and
 * those answers reaching screens that don't show them.
 */
@RunWith(RobolectricTestRunner.class)
public class MfaTest {
    /**
     * Every coreapi property a test here may set. A property set in a test but missing from this
     * list would survive into the next test in the same JVM.
     */
    private static final String[] CORE_SETTINGS = {"coreapi.mfa", "coreapi.phone", "coreapi.qr", "coreapi.dialog"};
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Built anew in setUp, so each test gets its own KipsService and freshly reset singletons.
     */
    private SystemHost mHost;

    @Before
    public void setUp() {
        // SystemHost must come first, because its constructor drops the settings and log
        // singletons that storeCredentials then rebuilds on this test's application.
        mHost = new SystemHost();
        // Granted up front so the run does not depend on a notification permission request.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A non-null prepare intent makes the login ask for VPN consent. SystemHost.login answers
        // that through consentVpn, which would find no request without this line.
        ShadowVpnService.setPrepareResult(new Intent(VpnService.SERVICE_INTERFACE));
        // A single zone with localhost as its server and user id 7, which is why connected() looks
        // for the 7.
        mHost.storeCredentials("localhost");
    }

    @After
    public void tearDown() {
        // System properties outlive the test, so every one that may have been set is cleared here.
        for (String setting : CORE_SETTINGS) {
            System.clearProperty(setting);
        }
    }

    /** The login screen, keeping the MFA choices that its dialog reports. */
    public static class ChoiceRecorder extends ClientActivity {
        /**
         * Filled in call order; methodChoiceThenOtp expects exactly one entry.
         */
        final List<Integer> mChoices = new ArrayList<>();

        @Override
        public void onSelectMfaMethodClick(int selectId) {
            mChoices.add(selectId);
            super.onSelectMfaMethodClick(selectId);
        }
    }

    @Test
    public void methodChoiceThenOtp() {
        // Offering sms and push makes the choice dialog show those two buttons and hide the TOTP
        // one.
        System.setProperty("coreapi.mfa", "sms,push");
        // This number is what the OTP dialog's message must include.
        System.setProperty("coreapi.phone", "+100200300");
        ActivityController<ChoiceRecorder> client = Robolectric.buildActivity(ChoiceRecorder.class);
        client.get().setTheme(R.style.AppTheme_NoActionBar);
        // The cast holds because login returns the same activity it was given.
        ChoiceRecorder activity = (ChoiceRecorder) mHost.login(client.setup().get(), "1234");
        Dialog choice = dialog(activity, "selectMfaType");
        assertEquals(View.VISIBLE, choice.findViewById(R.id.sms_button).getVisibility());
        assertEquals(View.VISIBLE, choice.findViewById(R.id.push_button).getVisibility());
        assertEquals(View.GONE, choice.findViewById(R.id.totp_button).getVisibility());
        // The SMS pick is reported as select id 1, which is what the recorder must hold
        // afterwards.
        choice.findViewById(R.id.sms_button).performClick();

        Dialog otp = dialog(activity, "otpreceived");
        assertEquals(List.of(1), activity.mChoices);  // the pick alone, no 0 for the dialog closing
        assertEquals(activity.getString(R.string.pref_otp_message, "+100200300"),
                ((TextView) otp.findViewById(R.id.otp_message)).getText().toString());
        ((EditText) otp.findViewById(R.id.dialog_text)).setText("123456");
        ((AlertDialog) otp).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the code lets the login finish; the wait ends once the logged-in hint and
        // user id 7 show.
        mHost.until(() -> connected(activity));
    }

    @Test
    public void emptyOtpStopsAndPushGoesOn() {
        System.setProperty("coreapi.mfa", "sms,push");
        // No phone property is set here, so the OTP message text is not checked.
        ClientActivity activity = mHost.login(client(), "1234");
        dialog(activity, "selectMfaType").findViewById(R.id.sms_button).performClick();
        AlertDialog otp = (AlertDialog) dialog(activity, "otpreceived");
        // OK with no code keeps the dialog open; cancel sends the empty code and stops the login
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(otp.isShowing());
        otp.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Seeing the PIN form again shows the login stopped after the cancel instead of waiting
        // for MFA.
        mHost.until(() -> activity.findViewById(R.id.password_container).getVisibility() == View.VISIBLE);

        // The same activity logs in again, and the properties still offer sms and push.
        mHost.login(activity, "1234");
        dialog(activity, "selectMfaType").findViewById(R.id.push_button).performClick();
        // Push needs no typed code, so the test waits for both the connection and the log line for
        // the sent push notification.
        mHost.until(() -> connected(activity)
                && SystemHost.logText(activity).contains(activity.getString(R.string.send_push_notification)));
    }

    @Test
    public void qrRegistrationAndStringAskedThroughOtpReceiver() {
        // Only the text after the prefix and colon is expected on the clipboard.
        System.setProperty("coreapi.qr", "SamanActivationCode:REG-42");
        // The part before the bar is what the receiver must show as its message.
        System.setProperty("coreapi.dialog", "Enter the token|token");
        // The controller is kept so the client can be paused and resumed around OtpReceiver.
        ActivityController<ClientActivity> client = Robolectric.buildActivity(ClientActivity.class).setup();
        ClientActivity activity = mHost.login(client.get(), "1234");
        dialog(activity, "registerWithQrCode").findViewById(R.id.copy_to_clipboard).performClick();
        ClipboardManager clipboard = mApp.getSystemService(ClipboardManager.class);
        assertEquals("REG-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the service brings OtpReceiver to the front over the client
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep a result. Each pass drains every started
        // activity and keeps the last one aimed at OtpReceiver.
        mHost.until(() -> {
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
                if (new ComponentName(mApp, OtpReceiver.class).equals(intent.getComponent())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        });
        // Pausing the client mirrors OtpReceiver covering it.
        client.pause();
        // Built from the started intent so OtpReceiver gets the extras the service put in it.
        OtpReceiver receiver = Robolectric.buildActivity(OtpReceiver.class, started[0]).setup().get();
        // A condition that is at once true still idles the looper and delivers pending service
        // starts once.
        mHost.until(() -> true);
        assertEquals("Enter the token", ((TextView) receiver.findViewById(R.id.otp_message)).getText().toString());
        ((EditText) receiver.findViewById(R.id.otp_edit)).setText("token-1");
        receiver.findViewById(R.id.otp_done).performClick();
        // Done finishes the receiver; resuming the client then lets the answered string carry the
        // login through.
        assertTrue(receiver.isFinishing());
        client.resume();
        mHost.until(() -> connected(activity));
    }

    /**
     * SettingsActivity joins the service without the login screen's listener, OtpReceiver without
     * either: the login steps and the PIN change result that the service sends to the client bound
     * last do them no harm.
     */
    @Test
    public void answersReachScreensWithoutTheirListeners() {
        // The calls below pass simply by not throwing on a screen that is not ClientActivity; the
        // state check is the only assertion.
        Authentication settings = new Authentication(Robolectric.buildActivity(SettingsActivity.class).setup().get(), null);
        settings.onShowMfaLoginMethod(1);
        settings.onOtpDialogRequest("otp", "", 0);
        settings.onQrCodeRegister("REG-42");
        settings.onAuthenticationSucceeded("localhost", 7);
        // A success still moves the state to authenticated even without the login screen's
        // listener.
        assertEquals(Authentication.AUTH_AUTHENTICATED, settings.getAuthenticationState());
        Intent ask = new Intent(mApp, OtpReceiver.class).putExtra(KipsService.KIPS_DIALOG_TITLE, "Enter the token");
        // Started with the title extra the way the service starts OtpReceiver; the PIN change
        // result must not fail there.
        new Authentication(Robolectric.buildActivity(OtpReceiver.class, ask).setup().get(), null).onPinChanged(0);
    }

    /** The dialog of the DialogFragment shown under tag, once it is there. */
    private Dialog dialog(ClientActivity activity, String tag) {
        // findFragmentByTag is non-null only once the fragment transaction has run on the looper,
        // hence the wait.
        mHost.until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // A fragment that has not created its dialog yet fails here rather than in the caller.
        assertNotNull(dialog);
        return dialog;
    }

    private static ClientActivity client() {
        return Robolectric.buildActivity(ClientActivity.class).setup().get();
    }

    private static boolean connected(ClientActivity activity) {
        // Requires both the logged-in hint and user id 7 from storeCredentials; the hint alone is
        // not enough.
        return ((TextView) activity.findViewById(R.id.logout_status_hint)).getText().toString()
                .equals(activity.getString(R.string.logged_in_hint))
                && ((TextView) activity.findViewById(R.id.info_user_id_value)).getText().toString().equals("7");
    }
}
