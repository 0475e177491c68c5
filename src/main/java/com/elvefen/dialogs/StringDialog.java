/*
 * Asks for one line of text, optionally checked against a regular expression, and returns it to a
 * listener with the caller's param. The newInstance overloads fill in empty defaults, and all of
 * them store to the same argument Bundle. setupLayout reads that Bundle back, sets the hint and
 * starting text, and clears any error as soon as the text starts to change. tryApply checks the
 * text against the pattern when one is set, leaves the dialog open on a mismatch, and otherwise
 * reports and dismisses. onAttach takes the listener from the target fragment if set, else from
 * the host context.
 */
package com.elvefen.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elvefen.R;
import com.elvefen.common.Utils;

import java.util.regex.Pattern;

public class StringDialog extends InfoDialogBase {
    private static final String DIALOG_TITLE_PARAM = "DIALOG_TITLE_PARAM";
    private static final String DIALOG_HINT_PARAM = "DIALOG_HINT_PARAM";
    private static final String DIALOG_PARAM_REQUEST_TYPE = "DIALOG_PARAM_REQUEST_TYPE";
    private static final String DIALOG_PARAM_PATTERN = "DIALOG_PARAM_PATTERN";
    private static final String DIALOG_PARAM_PATTERN_ERROR = "DIALOG_PARAM_PATTERN_ERROR";
    private static final String DIALOG_DEF_PARAM = "DIALOG_DEF_PARAM";

    public interface OnStringDialogClickListener {
        void onStringDialogPositiveClick(int param, String data);
    }

    private OnStringDialogClickListener mCallback = null;
    private TextInputEditText mEdit = null;
    private TextInputLayout mEditContainer = null;
    private int mParam = 0;
    /**
     * Empty means no validation: any text, including empty text, is accepted.
     */
    private String mPattern = "";
    /**
     * Empty means a failed match shows no message, and the dialog simply stays open.
     */
    private String mValidationError = "";

    public static StringDialog newInstance(String title, String hint, int param) {
        return newInstance(title, hint, param, "");
    }

    @Override
    protected int getDialogLayoutId() {
        return R.layout.dialog_get_string;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            Fragment fragment = getTargetFragment();
            if (fragment != null)
                mCallback = (OnStringDialogClickListener)fragment;
            else
                mCallback = (OnStringDialogClickListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnStringDialogClickListener");
        }
    }

    @Override
    protected void setupLayout(final View root, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mTitle = args.getString(DIALOG_TITLE_PARAM);
        String hint = args.getString(DIALOG_HINT_PARAM);
        mParam = args.getInt(DIALOG_PARAM_REQUEST_TYPE);
        // Bundle.getString with a default also returns "" when null was stored under the key, so a
        // null pattern, text or error from a factory becomes empty.
        mPattern = args.getString(DIALOG_PARAM_PATTERN, "");
        String defaultValue = args.getString(DIALOG_DEF_PARAM, "");
        mValidationError = args.getString(DIALOG_PARAM_PATTERN_ERROR, "");
        String defaultText = defaultValue != null ? defaultValue : "";

        mEdit = root.findViewById(R.id.dialog_text);
        mEditContainer = root.findViewById(R.id.dialog_text_container);
        // An empty or null hint turns the floating hint off instead of showing a blank label.
        if (TextUtils.isEmpty(hint)) {
            mEditContainer.setHintEnabled(false);
        } else {
            mEdit.setHint(hint);
            mEditContainer.setHintEnabled(true);
        }
        mEdit.setText(defaultText);
        // Only beforeTextChanged does work: any edit clears the error left by a failed apply
        // before the change lands.
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mEditContainer.setError(null);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    protected void tryApply() {
        String data = Utils.getEditboxString(mEdit.getText());

        // Pattern.matches requires the whole text to match, not just a part of it, e.g. the
        // pattern "[0-9]+" accepts "42" but rejects "42a".
        if (!TextUtils.isEmpty(mPattern) && !Pattern.matches(mPattern, data)) {
            if (!TextUtils.isEmpty(mValidationError))
                mEditContainer.setError(mValidationError);

            return;
        }

        // The listener receives the text before the dialog dismisses.
        mCallback.onStringDialogPositiveClick(mParam, data);
        dismiss();
    }

    /**
     * Each shorter overload passes "" for the next missing argument, ending in the six-argument
     * form.
     */
    public static StringDialog newInstance(String title, String hint, int param, String defaultText) {
        return newInstance(title, hint, param, defaultText, "");
    }

    public static StringDialog newInstance(String title, String hint, int param,
                                           String defaultText, String pattern) {
        return newInstance(title, hint, param, defaultText, pattern, "");
    }

    /**
     * All other factories end here. The keys must match those read in setupLayout.
     */
    public static StringDialog newInstance(String title, String hint, int param,
                                           String defaultText, String pattern, String patternError) {
        StringDialog frag = new StringDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE_PARAM, title);
        args.putString(DIALOG_HINT_PARAM, hint);
        args.putInt(DIALOG_PARAM_REQUEST_TYPE, param);
        args.putString(DIALOG_PARAM_PATTERN, pattern);
        args.putString(DIALOG_DEF_PARAM, defaultText);
        args.putString(DIALOG_PARAM_PATTERN_ERROR, patternError);
        frag.setArguments(args);
        return frag;
    }
}
