/*
 * Shows a dialog that asks the user to type a PIN and compares it with an expected PIN given at
 * creation. newInstance packs the title, the expected PIN and a caller-chosen request code into
 * the fragment arguments, and setupLayout reads them back when the layout is built. tryApply
 * checks the typed text against them. On a match, the listener found in onAttach (the target
 * fragment if one is set, otherwise the host context) receives the request code and the dialog
 * closes. On a mismatch, an error shows under the field until the text next changes.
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

public class VerifyPinDialog extends InfoDialogBase {
    private final static String DIALOG_TITLE_PARAM = "DIALOG_TITLE_PARAM";
    private final static String DIALOG_PIN_TO_VERIFY = "DIALOG_PIN_TO_VERIFY";
    private final static String DIALOG_PARAM_REQUEST = "DIALOG_PARAM_REQUEST";

    private OnPinVerifiedListener mCallback = null;
    private String mPinToVerify = "";
    private int mRequest = 0;
    private TextInputEditText mPinEdit = null;
    private TextInputLayout mPinContainer = null;

    public interface OnPinVerifiedListener {
        void onPinVerified(int request);
    }

    /**
     * Keeping the values in the arguments Bundle lets them survive the fragment being recreated,
     * because setupLayout reads them from getArguments() and not from fields set here.
     */
    public static VerifyPinDialog newInstance(String title, String pinToVerify, int request) {
        VerifyPinDialog dialog = new VerifyPinDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE_PARAM, title);
        args.putString(DIALOG_PIN_TO_VERIFY, pinToVerify);
        args.putInt(DIALOG_PARAM_REQUEST, request);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is resolved once, on attach; if the chosen object does not implement
        // OnPinVerifiedListener, attaching fails at once instead of tryApply failing later.
        try {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null) {
                mCallback = (OnPinVerifiedListener) targetFragment;
            } else {
                mCallback = (OnPinVerifiedListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPinVerifiedListener");
        }
    }

    @Override
    protected int getDialogLayoutId() {
        return R.layout.dialog_verify_pin;
    }

    @Override
    protected int getPositiveButtonResourceId() {
        return R.string.verify_pin_positive_button;
    }

    @Override
    protected void setupLayout(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mTitle = args.getString(DIALOG_TITLE_PARAM);
        // The expected PIN defaults to an empty string when missing, and tryApply rejects empty
        // input, so in that case no input can match.
        mPinToVerify = args.getString(DIALOG_PIN_TO_VERIFY, "");
        mRequest = args.getInt(DIALOG_PARAM_REQUEST, 0);

        mPinContainer = view.findViewById(R.id.password_edit_container);
        mPinEdit = view.findViewById(R.id.password_edit);
        mPinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing the error before each edit makes the message from a failed attempt
                // disappear as soon as the user starts retyping.
                mPinContainer.setError(null);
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
        String input = Utils.getEditboxString(mPinEdit.getText());
        // TextUtils.equals compares content and accepts null. For example, with expected "1234",
        // typing "1234" calls the listener and dismisses, while typing "123" or nothing shows the
        // error.
        if (!TextUtils.isEmpty(input) && TextUtils.equals(input, mPinToVerify)) {
            // The listener is called before dismiss, so it receives the request code while the
            // dialog is still showing.
            mCallback.onPinVerified(mRequest);
            dismiss();
        } else {
            mPinContainer.setError(getString(R.string.pin_incorrect_error));
        }
    }
}
