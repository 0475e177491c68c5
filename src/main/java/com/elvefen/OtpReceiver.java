/*
 * Shows the service's request for a string and returns exactly one answer. onCreate reads title,
 * hint and timeout from the intent, builds the screen and binds through Authentication; Done, back
 * and the countdown all end in sendResult, which stops the timer, sends the answer, unbinds and
 * finishes.
 */
package com.elvefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elvefen.common.LocaleHelper;
import com.elvefen.common.Utils;
import com.elvefen.settings.SettingsDataManager;

/**
 * Asks for the string the core requests (KipsService.onDialogGetString). The title is shown as
 * the message and the hint, when given, in the edit box. The typed text goes back to the service
 * with Done; back or the end of the timeout sends null. Either way the activity finishes.
 */
public class OtpReceiver extends AppCompatActivity {
    private Authentication mAuthentication;
    private CountDownTimer mTimer = null;
    private EditText mEdit;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language from the settings before it is attached; this
        // has to happen here, before onCreate reads any resource.
        String lang = SettingsDataManager.getInstance(newBase).getLanguage();
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_receiver);

        Intent intent = getIntent();
        String title = intent.getStringExtra(KipsService.KIPS_DIALOG_TITLE);
        String hint = intent.getStringExtra(KipsService.KIPS_DIALOG_HINT);
        // A missing extra gives 0, which means no countdown.
        int timeout = intent.getIntExtra(KipsService.KIPS_DIALOG_TIMEOUT, 0);

        setTitle(title);
        TextView message = findViewById(R.id.otp_message);
        message.setText(title);
        mEdit = findViewById(R.id.otp_edit);
        if (!TextUtils.isEmpty(hint)) {
            mEdit.setHint(hint);
        }
        findViewById(R.id.otp_done).setOnClickListener(
                v -> sendResult(Utils.getEditboxString(mEdit.getText())));

        // Bound for the whole life of the activity, so a timeout while it is in the background
        // still reaches the service.
        mAuthentication = new Authentication(this, null);
        mAuthentication.onStart();

        // Without a timeout the request waits for Done or back.
        if (timeout > 0) {
            final TextView timeoutText = findViewById(R.id.otp_timeout);
            // Multiplying by 1000L keeps the product a long; for example a timeout of 30 runs
            // 30000 ms with a tick every second.
            mTimer = new CountDownTimer(timeout * 1000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Whole seconds left, rounded down by integer division.
                    timeoutText.setText(getString(R.string.wait_for_otp, millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    Toast.makeText(OtpReceiver.this, R.string.dialog_timeout, Toast.LENGTH_LONG).show();
                    sendResult(null);
                }
            }.start();
        }
    }

    @Override
    public void onBackPressed() {
        sendResult(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending countdown so onFinish cannot answer for a destroyed activity.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mAuthentication.onStop();
    }

    /**
     * Unbinding right after the answer hands the service back to the screen that comes next, and
     * makes a second answer impossible: requests are only sent while bound.
     */
    private void sendResult(String result) {
        if (mTimer != null) {
            // Cancelled first so the countdown cannot fire a second answer after Done or back.
            mTimer.cancel();
        }
        mAuthentication.setDialogGetStringResult(result);
        mAuthentication.onStop();
        finish();
    }
}
