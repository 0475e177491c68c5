/*
 * Collects a verification code typed by the user and hands it to a listener together with the
 * request type. setupLayout picks a message by MFA type, starts a countdown shown under the field,
 * and clears the field's error on edits. tryApply checks the field, reports the code and
 * dismisses. Any other close goes through onDismiss, which reports an empty string, so the
 * listener must read "" as cancellation.
 */
package com.elvefen.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elvefen.R;
import com.elvefen.common.Utils;

/**
 * Verification code (OTP) input dialog
 */
public class OtpReceiverDialog extends InfoDialogBase {

	private static final String DIALOG_PARAM_REQUEST_TYPE = "DIALOG_PARAM_REQUEST_TYPE";
	private static final String DIALOG_PARAM_PHONE_NUMBER = "DIALOG_PARAM_PHONE_NUMBER";
	private static final String DIALOG_PARAM_MFA_TYPE = "DIALOG_PARAM_MFA_TYPE";
	private static final String DIALOG_PARAM_SECOND_OTP = "DIALOG_PARAM_SECOND_OTP";
	/**
	 * Countdown length in seconds when no positive secondOtp is given.
	 */
	private static final int OTP_TIMEOUT = 220;

	private OnOtpDialogClickListener mCallback = null;
	private TextInputEditText mEdit = null;
	private TextInputLayout mEditContainer = null;
	private TextView mText = null;
	private TextView mTimeoutText = null;
	private int mParam = 0;
	/**
	 * Created and started in setupLayout; cancelled on submit and on dismiss.
	 */
	private CountDownTimer mTimer = null;
	/**
	 * Set only by a successful tryApply, so onDismiss can tell a submit from a cancel.
	 */
	private boolean mTryConnect = false;

	public static OtpReceiverDialog newInstance(int requestType, String mfaType, String phoneNumber, int secondOtp) {
		OtpReceiverDialog dialog = new OtpReceiverDialog();

		// add title param:
		Bundle args = new Bundle();
		args.putInt(DIALOG_PARAM_REQUEST_TYPE, requestType);
		args.putString(DIALOG_PARAM_PHONE_NUMBER, phoneNumber);
		args.putString(DIALOG_PARAM_MFA_TYPE, mfaType);
		args.putInt(DIALOG_PARAM_SECOND_OTP, secondOtp);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	protected int getDialogLayoutId() {
		return R.layout.dialog_read_otp;
	}

	// callback interface notifies the client about positive button clicks
	public interface OnOtpDialogClickListener {
		void onOtpDialogPositiveClick(int requestCode, String otp);
	}

	/**
	 * Returns the totp message for "totp", and the otp message with the phone number for "otp",
	 * using the second-request wording when secondOtp is positive. Any other type gives an empty
	 * message.
	 */
	public String getMfaText(String mfaType, String phoneNumber, int secondOtp) {
		if (mfaType.equals("totp"))
			return getString(R.string.pref_totp_message);
		if (mfaType.equals("otp")) {
			if (secondOtp > 0)
				return getString(R.string.pref_second_otp_message, phoneNumber);
			else
				return getString(R.string.pref_otp_message, phoneNumber);
		}
		return "";
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Instantiate the OnOtpDialogClickListener so we can send events to the host
			Fragment target = getTargetFragment();
			if (target != null) {
				mCallback = (OnOtpDialogClickListener) target;
			} else {
				mCallback = (OnOtpDialogClickListener) context;
			}
		} catch (ClassCastException e) {
			// The context doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement OnOtpDialogClickListener");
		}
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		mTimer.cancel();
		// Reports "" for any close not preceded by a submit, including the negative button.
		if (!mTryConnect && (mCallback != null))
			mCallback.onOtpDialogPositiveClick(mParam, "");
	}

	// Initialization
	@Override
	protected void setupLayout(final View view, Bundle savedInstanceState) {
		Bundle args = getArguments();
		mParam = args.getInt(DIALOG_PARAM_REQUEST_TYPE);
		// Acts as both a flag and a duration: a positive value selects the second-request texts
		// and replaces the default countdown length.
		final int secondOtp = args.getInt(DIALOG_PARAM_SECOND_OTP);
		String mfaText = getMfaText(
			args.getString(DIALOG_PARAM_MFA_TYPE, ""),
			args.getString(DIALOG_PARAM_PHONE_NUMBER),
			secondOtp
		);

		mEditContainer = view.findViewById(R.id.dialog_text_container);
		mEdit = view.findViewById(R.id.dialog_text);
		mText = view.findViewById(R.id.otp_message);
		mTimeoutText = view.findViewById(R.id.timeout_otp);

		// Example: secondOtp 60 gives a 60000 ms countdown ticking every second, while 0 gives 220
		// seconds.
		int otpTimeoutSeconds = (secondOtp > 0) ? secondOtp : OTP_TIMEOUT;
		mTimer = new CountDownTimer(otpTimeoutSeconds * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				if (secondOtp > 0)
					mTimeoutText.setText(getString(R.string.otp_repeat_request_delay, millisUntilFinished / 1000));
				else
					mTimeoutText.setText(getString(R.string.wait_for_otp, millisUntilFinished / 1000));
			}

			public void onFinish() {
				mTimeoutText.setText(getString(R.string.otp_repeat_request));
			}
		}.start();

		mText.setText(mfaText);

		mEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Clears the error from an earlier empty submit as soon as the user edits the
				// field.
				mEditContainer.setError(null);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	// Callback called when positive button is clicked
	@Override
	protected void tryApply() {
		String s = Utils.getEditboxString(mEdit.getText());
		// Empty input shows an inline error and keeps the dialog open; nothing is reported.
		if (s.isEmpty()) {
			mEditContainer.setError("Enter verification code here.");
			return;
		}
		mCallback.onOtpDialogPositiveClick(mParam, s);
		mTimer.cancel();
		// Set before dismiss so the onDismiss that follows does not also report "".
		mTryConnect = true;
		dismiss();
	}
}
