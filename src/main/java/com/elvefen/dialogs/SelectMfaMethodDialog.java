/*
 * Shows one button per MFA method whose bit is set, plus a countdown label that updates each
 * second until a choice or the timeout closes the dialog. setupLayout builds and starts the
 * CountDownTimer and wires the buttons. Each button stores its bit in mSelectedMethod, cancels the
 * timer and dismisses, and onDismiss then forwards the stored value. tryApply does nothing, so
 * dismissal is the only path for the result. onAttach resolves the listener from the target
 * fragment, or else from the host context.
 */
package com.elvefen.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvefen.R;

/**
 * Offers the MFA methods set in a bit mask for 30 seconds. The pick is reported through
 * OnSelectMfaDialogClickListener when the dialog closes.
 */
public class SelectMfaMethodDialog extends InfoDialogBase {
    private static final String DIALOG_PARAM_MFA_METHODS = "DIALOG_PARAM_MFA_METHODS";
    /**
     * Given in seconds: multiplied by 1000 for the timer's total in milliseconds, with a tick
     * every 1000 ms.
     */
    private static final int MFA_TYPE_TIMEOUT = 30;
    /**
     * Distinct powers of two, so a mask such as 5 (1|4) shows only the SMS and TOTP buttons.
     */
    private static final int SMS_OTP = 1;
    private static final int PUSH = 2;
    private static final int TOTP = 4;

    public interface OnSelectMfaDialogClickListener {
        void onSelectMfaMethodClick(int selectedMethod);
    }

    private Button smsBtn = null;
    private Button pushBtn = null;
    private Button totpBtn = null;
    private TextView mTimeoutText = null;
    private CountDownTimer mTimer = null;
    private OnSelectMfaDialogClickListener mCallback = null;
    /**
     * Written only by the button listeners before they call dismiss, so onDismiss reads the final
     * choice.
     */
    private int mSelectedMethod = 0;

    public static SelectMfaMethodDialog newInstance(int methods) {
        SelectMfaMethodDialog frag = new SelectMfaMethodDialog();

        Bundle args = new Bundle();
        args.putInt(DIALOG_PARAM_MFA_METHODS, methods);
        frag.setArguments(args);

        return frag;
    }

    @Override
    protected int getDialogLayoutId() {
        return R.layout.dialog_select_mfa_method;
    }

    @Override
    protected int getPositiveButtonResourceId() {
        // Uses the empty string resource as the positive label, since the choice is made through
        // the method buttons.
        return R.string.empty;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            Fragment fragment = getTargetFragment();
            if (fragment != null)
                mCallback = (OnSelectMfaDialogClickListener)fragment;
            else
                mCallback = (OnSelectMfaDialogClickListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSelectMfaDialogClickListener");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Every dismissal reports once: the method picked, or 0 (the timeout included), which
        // matches none of the method bits.
        mTimer.cancel();
        mCallback.onSelectMfaMethodClick(mSelectedMethod);
    }

    @Override
    protected void setupLayout(final View root, Bundle savedInstanceState) {
        Bundle args = getArguments();
        int methods = args.getInt(DIALOG_PARAM_MFA_METHODS);

        smsBtn = root.findViewById(R.id.sms_button);
        pushBtn = root.findViewById(R.id.push_button);
        totpBtn = root.findViewById(R.id.totp_button);
        mTimeoutText = root.findViewById(R.id.mfa_timeout);
        // Started as soon as the layout is built. onDismiss cancels it, so after any dismissal its
        // onFinish no longer runs.
        mTimer = new CountDownTimer(MFA_TYPE_TIMEOUT * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 29,600 ms remaining shows as 29.
                mTimeoutText.setText(getString(R.string.remaining_time, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                mTimeoutText.setText("0");
                // Dismissing from here leaves mSelectedMethod at 0, so the listener learns that no
                // method was chosen.
                dismiss();
            }
        }.start();


        // These checks only make buttons visible. A clear bit leaves its button as the layout
        // defines it.
        if ((methods & SMS_OTP) == SMS_OTP)
            smsBtn.setVisibility(View.VISIBLE);

        if ((methods & PUSH) == PUSH)
            pushBtn.setVisibility(View.VISIBLE);

        if ((methods & TOTP) == TOTP)
            totpBtn.setVisibility(View.VISIBLE);

        // The click listeners are attached to all three buttons, whatever the mask.
        smsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedMethod = SMS_OTP;
                // Cancelling before dismiss stops further ticks and onFinish once a choice is
                // made.
                mTimer.cancel();
                dismiss();
            }
        });

        pushBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedMethod = PUSH;
                mTimer.cancel();
                dismiss();
            }
        });

        totpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedMethod = TOTP;
                mTimer.cancel();
                dismiss();
            }
        });
    }

    @Override
    protected void tryApply() {
        // nothing to do here
    }
}
