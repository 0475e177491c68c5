/*
 * Dialog that asks for the current PIN, a new one and its repeat, and passes the new PIN to a
 * listener. newInstance puts the old PIN and a request code in the arguments Bundle, setupLayout
 * reads them back and wires the fields, and tryApply validates the input. onAttach takes listeners
 * from the target fragment or else the hosting context, and onDismiss reports a close only when no
 * change was submitted; the mTryChangePin flag links the two paths.
 */
package com.elvefen.dialogs;

import android.content.Context;
import android.content.DialogInterface;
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

public class ChangePinDialog extends InfoDialogBase {
    /**
     * Bundle keys; the arguments are read in setupLayout rather than kept in fields, so they
     * survive the fragment being recreated.
     */
    private static final String DIALOG_OLD_PASSWORD_PARAM = "DIALOG_OLD_PASSWORD_PARAM";
    private static final String DIALOG_PARAM_REQUEST = "DIALOG_PARAM_REQUEST";

    /**
     * The change listener is required, but the dismiss listener may stay null.
     */
    private OnChangePasswordListener mCallback;
    private OnChangePasswordDismissListener mDismissCallback;
    private String mOldPassword;
    private int mRequest;
    private TextInputLayout mOldPinContainer;
    private TextInputLayout mNewPinContainer;
    private TextInputLayout mNewPinRepeatContainer;
    private TextInputEditText mOldPinEdit;
    private TextInputEditText mNewPinEdit;
    private TextInputEditText mNewPinRepeatEdit;
    /**
     * Set just before a successful submit closes the dialog, so onDismiss can tell a submit from a
     * cancel.
     */
    private boolean mTryChangePin;

    public interface OnChangePasswordListener {
        void onRequestChangePassword(int request, String newPassword);
    }

    public interface OnChangePasswordDismissListener {
        void onChangePasswordDismissed(int request);
    }

    public ChangePinDialog() {
        super();
        mCallback = null;
        mDismissCallback = null;
        mRequest = 0;
        mOldPassword = "";
        mOldPinContainer = null;
        mNewPinContainer = null;
        mNewPinRepeatContainer = null;
        mOldPinEdit = null;
        mNewPinEdit = null;
        mNewPinRepeatEdit = null;
        mTryChangePin = false;
    }

    /**
     * The request code is returned unchanged in both callbacks, letting one listener tell several
     * dialogs apart.
     */
    public static ChangePinDialog newInstance(String oldPassword, int request) {
        final ChangePinDialog dialog = new ChangePinDialog();
        final Bundle args = new Bundle();
        args.putString(DIALOG_OLD_PASSWORD_PARAM, oldPassword);
        args.putInt(DIALOG_PARAM_REQUEST, request);
        dialog.setArguments(args);
        return dialog;
    }

    protected int getDialogLayoutId() {
        return R.layout.dialog_change_pin;
    }

    protected int getPositiveButtonResourceId() {
        return R.string.change_pin_positive_button;
    }

    /**
     * The target fragment, when set, takes priority over the context for both listeners.
     */
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null)
                mCallback = (OnChangePasswordListener) targetFragment;
            else
                mCallback = (OnChangePasswordListener) context;

        } catch (ClassCastException ex) {
            // A host without the required interface fails at attach time rather than on submit.
            throw new ClassCastException(context.toString() + " must implement OnChangePasswordListener");
        }

        try {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null)
                mDismissCallback = (OnChangePasswordDismissListener) targetFragment;
            else
                mDismissCallback = (OnChangePasswordDismissListener) context;

        } catch (ClassCastException ex) {
            // The dismiss listener is optional, so a failed cast just leaves it unset.
            mDismissCallback = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // With no submit, any close reports the request; after a submit nothing is reported here.
        if (!mTryChangePin && mDismissCallback != null) {
            mDismissCallback.onChangePasswordDismissed(mRequest);
        }
    }

    protected void setupLayout(View layout, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mOldPassword = args.getString(DIALOG_OLD_PASSWORD_PARAM);
        // A missing request code falls back to 0.
        mRequest = args.getInt(DIALOG_PARAM_REQUEST, 0);

        // mTitle is a field of the base dialog class, set here before it is used.
        mTitle = getString(R.string.pref_change_pin);
        mOldPinContainer = layout.findViewById(R.id.old_password_container);
        mNewPinContainer = layout.findViewById(R.id.new_password_container);
        mNewPinRepeatContainer = layout.findViewById(R.id.new_password_repeat_container);
        mOldPinEdit = layout.findViewById(R.id.old_password);
        mNewPinEdit = layout.findViewById(R.id.new_password);
        mNewPinRepeatEdit = layout.findViewById(R.id.new_password_repeat);

        // Each watcher clears its error as soon as the user edits, so a stale message does not
        // stay next to corrected input.
        mOldPinEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mOldPinContainer.setError(null);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        mNewPinEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            // The repeat error also depends on the new PIN, so editing the new PIN clears both.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mNewPinContainer.setError(null);
                mNewPinRepeatContainer.setError(null);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        mNewPinRepeatEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mNewPinRepeatContainer.setError(null);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, leaving the dialog open with one
     * error shown; for example a wrong old PIN is reported even when the new PINs also differ.
     */
    protected void tryApply() {
        String oldPin = Utils.getEditboxString(mOldPinEdit.getText());
        // TextUtils.equals compares contents and accepts nulls, so a null stored old PIN matches
        // only a null result.
        if (!TextUtils.equals(oldPin, mOldPassword)) {
            mOldPinContainer.setError(getString(R.string.old_pin_incorrect));
            return;
        }

        String newPin = Utils.getEditboxString(mNewPinEdit.getText());
        // Only the new PIN is checked for emptiness; an empty repeat then fails the match check
        // below.
        if (TextUtils.isEmpty(newPin)) {
            mNewPinContainer.setError(getString(R.string.new_pin_incorrect));
            return;
        }

        String newPinRepeat = Utils.getEditboxString(mNewPinRepeatEdit.getText());
        if (!TextUtils.equals(newPin, newPinRepeat)) {
            mNewPinRepeatContainer.setError(getString(R.string.new_pin_repeat_incorrect));
            return;
        }

        // The flag is set before dismiss so that onDismiss, whenever it runs, sees a submit and
        // skips the dismiss listener.
        mTryChangePin = true;
        dismiss();

        // A new PIN equal to the old one closes the dialog with no callback at all: old 1234, new
        // 1234 and repeat 1234 dismiss silently.
        if (!TextUtils.equals(newPin, mOldPassword))
            mCallback.onRequestChangePassword(mRequest, newPin);
    }
}
