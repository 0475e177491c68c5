/*
 * Lets the user pick one language from codes passed in the arguments and reports the chosen code,
 * with the caller's int param, to a listener. newInstance stores everything in the argument
 * bundle. setupLayout reads it back, shows each code's native language name in a spinner and
 * preselects the given code. tryApply maps the spinner position back to a code. The listener is
 * the target fragment if one is set, otherwise the host context.
 */
package com.elvefen.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.elvefen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Select language dialog
 */
public class LanguageDialog extends InfoDialogBase {

	private static final String DIALOG_TITLE_PARAM = "DIALOG_TITLE_PARAM";
	private static final String DIALOG_PARAM_PARAM = "DIALOG_PARAM_PARAM";
	private static final String DIALOG_LANGUAGE_CODES = "DIALOG_LANGUAGE_CODES";
	private static final String DIALOG_SELECTED_LANGUAGE_CODE = "DIALOG_SELECTED_LANGUAGE_CODE";

	/**
	 * Resolved in onAttach; tryApply calls it with the chosen code.
	 */
	private OnLanguageDialogClickListener mCallback = null;
	private Spinner mSpinner = null;
	private int mParam = 0;
	/**
	 * Spinner positions equal indices into this array, which tryApply relies on to turn a position
	 * back into a code.
	 */
	private String[] mLanguageCodes = null;

	/**
	 * Same as the four-argument form, with no preselected code.
	 */
	public static LanguageDialog newInstance(String title, String[] languageCodes, int param) {
		return newInstance(title, languageCodes, null, param);
	}

	@Override
	protected int getDialogLayoutId() {
		return R.layout.dialog_select_language;
	}

	@Override
	protected int getPositiveButtonResourceId() {
		return R.string.apply;
	}

	// callback interface notifies the client about positive button clicks
	public interface OnLanguageDialogClickListener {
		void onLanguageSelected(int param, String languageCode);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Instantiate the OnLanguageDialogClickListener so we can send events to the host
			Fragment target = getTargetFragment();
			if (target != null) {
				// A target fragment takes precedence over the host. Whichever is chosen must
				// implement the listener, or attaching fails with the rethrown ClassCastException.
				mCallback = (OnLanguageDialogClickListener) target;
			} else {
				mCallback = (OnLanguageDialogClickListener) context;
			}
		} catch (ClassCastException e) {
			// The context doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement OnLanguageDialogClickListener");
		}
	}

	// Initialization
	@Override
	protected void setupLayout(View view, Bundle savedInstanceState) {
		Bundle args = getArguments();
		mTitle = args.getString(DIALOG_TITLE_PARAM);
		mParam = args.getInt(DIALOG_PARAM_PARAM);
		mLanguageCodes = args.getStringArray(DIALOG_LANGUAGE_CODES);
		String selectedLanguageCode = args.getString(DIALOG_SELECTED_LANGUAGE_CODE);

		mSpinner = view.findViewById(R.id.dialog_language_spinner);
		ArrayList<String> list = new ArrayList<String>(mLanguageCodes.length);
		for(String code: mLanguageCodes){
			// Each name is written in its own language; for example, code "de" shows as "Deutsch".
			Locale locale = new Locale(code);
			list.add(locale.getDisplayLanguage(locale));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, list);
		mSpinner.setAdapter(adapter);

		if (selectedLanguageCode != null) {
			// indexOf gives -1 for a code not in the list, which skips setSelection and leaves the
			// spinner on its first entry.
			int selectedIndex = Arrays.asList(mLanguageCodes).indexOf(selectedLanguageCode);
			if (selectedIndex >= 0 && selectedIndex < mLanguageCodes.length)
				mSpinner.setSelection(selectedIndex);
		}
	}

	// Callback called when positive button is clicked
	@Override
	protected void tryApply() {
		// Is -1 when the spinner has no items; then nothing is reported and the dialog stays open.
		int pos = mSpinner.getSelectedItemPosition();
		if (mLanguageCodes != null && pos >= 0 && pos < mLanguageCodes.length) {
			mCallback.onLanguageSelected(mParam, mLanguageCodes[pos]);
			dismiss();
		}
	}

	public static LanguageDialog newInstance(String title, String[] languageCodes, String selectedLanguageCode, int param) {
		LanguageDialog dialog = new LanguageDialog();

		// add title param:
		Bundle args = new Bundle();
		args.putString(DIALOG_TITLE_PARAM, title);
		args.putInt(DIALOG_PARAM_PARAM, param);
		args.putStringArray(DIALOG_LANGUAGE_CODES, languageCodes);
		args.putString(DIALOG_SELECTED_LANGUAGE_CODE, selectedLanguageCode);
		dialog.setArguments(args);
		return dialog;
	}

}
