/*
 * Asks the user for an integer and reports it, with the caller's request code, to a listener.
 * newInstance packs the title, hint, default value, whether empty input is allowed, and an allowed
 * range into the argument bundle. setupLayout restores these and prefills the field. tryApply
 * parses the text and calls the listener and dismisses only when the value passes; invalid input
 * leaves the dialog open without a message.
 */
package com.elvefen.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.elvefen.R;
import com.elvefen.common.Utils;

import java.util.Locale;

/**
 * Get integer from user dialog
 */
public class NumberDialog extends InfoDialogBase {

	private static final String DIALOG_TITLE_PARAM = "DIALOG_TITLE_PARAM";
	private static final String DIALOG_HINT_PARAM = "DIALOG_HINT_PARAM";
	private static final String DIALOG_PARAM_PARAM = "DIALOG_PARAM_PARAM";
	private static final String DIALOG_DEF_PARAM = "DIALOG_DEF_PARAM";
	private static final String DIALOG_ALLOW_DEF_PARAM = "DIALOG_ALLOW_DEF_PARAM";
	private static final String DIALOG_MIN_PARAM = "DIALOG_MIN_PARAM";
	private static final String DIALOG_MAX_PARAM = "DIALOG_MAX_PARAM";

	/**
	 * Sentinel with two roles: as a default value it means "leave the field empty", and it is the
	 * number reported when empty input is allowed.
	 */
	public static final int NUMBER_DEFAULT_VALUE = -1;

	private OnNumberDialogClickListener mCallback = null;
	private EditText mEdit = null;
	private int mParam = 0;
	private int mMin = 0;
	private int mMax = Integer.MAX_VALUE;
	private boolean mAllowDefault = false;

	/**
	 * No prefill, empty input rejected, and a range of 0 to Integer.MAX_VALUE.
	 */
	public static NumberDialog newInstance(String title, String hint, int param) {
		return newInstance(title, hint, param, NUMBER_DEFAULT_VALUE, false);
	}

	public static NumberDialog newInstance(String title, String hint, int param, int defaultValue, boolean allowDefaultValue) {
		return newInstance(title, hint, param, defaultValue, allowDefaultValue, 0, Integer.MAX_VALUE);
	}

	public static NumberDialog newInstance(String title, String hint, int param, int defaultValue, boolean allowDefaultValue, int min, int max) {
		NumberDialog dialog = new NumberDialog();

		// add title param:
		Bundle args = new Bundle();
		args.putString(DIALOG_TITLE_PARAM, title);
		args.putString(DIALOG_HINT_PARAM, hint);
		args.putInt(DIALOG_PARAM_PARAM, param);
		args.putInt(DIALOG_DEF_PARAM, defaultValue);
		// Stored as 1 or 0 and decoded with == 1 in setupLayout.
		args.putInt(DIALOG_ALLOW_DEF_PARAM, allowDefaultValue ? 1 : 0);
		args.putInt(DIALOG_MIN_PARAM, min);
		args.putInt(DIALOG_MAX_PARAM, max);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	protected int getDialogLayoutId() {
		return R.layout.dialog_select_number;
	}

	// callback interface notifies the client about positive button clicks
	public interface OnNumberDialogClickListener {
		void onNumberDialogPositiveClick(int requestCode, int number);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Instantiate the OnNumberDialogClickListener so we can send events to the host
			Fragment target = getTargetFragment();
			if (target != null) {
				mCallback = (OnNumberDialogClickListener) target;
			} else {
				mCallback = (OnNumberDialogClickListener) context;
			}
		} catch (ClassCastException e) {
			// The context doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement OnNumberDialogClickListener");
		}
	}

	// Initialization
	@Override
	protected void setupLayout(View view, Bundle savedInstanceState) {
		Bundle args = getArguments();
		mTitle = args.getString(DIALOG_TITLE_PARAM);
		String hint = args.getString(DIALOG_HINT_PARAM);
		mParam = args.getInt(DIALOG_PARAM_PARAM);
		// Missing keys fall back to the same values that the shorter newInstance overloads pass.
		int defaultValue = args.getInt(DIALOG_DEF_PARAM, NUMBER_DEFAULT_VALUE);
		mAllowDefault = args.getInt(DIALOG_ALLOW_DEF_PARAM, 0) == 1;
		mMin = args.getInt(DIALOG_MIN_PARAM, 0);
		mMax = args.getInt(DIALOG_MAX_PARAM, Integer.MAX_VALUE);

		mEdit = view.findViewById(R.id.dialog_number_edit);
		mEdit.setHint(hint);
		if (defaultValue != NUMBER_DEFAULT_VALUE)
			mEdit.setText(String.format(Locale.ENGLISH, "%d", defaultValue));
	}

	// Callback called when positive button is clicked
	@Override
	protected void tryApply() {
		String s = Utils.getEditboxString(mEdit.getText());
		// Empty input reports -1 when mAllowDefault is set. Without it, the empty string fails to
		// parse below and nothing happens.
		if (mAllowDefault && s.equals("")) {
			mCallback.onNumberDialogPositiveClick(mParam, NUMBER_DEFAULT_VALUE);
			dismiss();
			return;
		}
		int number;
		try {
			// Text such as "abc", or a value beyond int range, throws here; the method then
			// returns and the dialog stays open.
			number = Integer.parseInt(s);
		} catch(Exception e) {
			return;
		}

		// A parsed number that Utils.isIntegerInRange rejects for mMin and mMax is likewise
		// ignored silently.
		if (Utils.isIntegerInRange(number, mMin, mMax)) {
			mCallback.onNumberDialogPositiveClick(mParam, number);
			dismiss();
		}
	}
}
