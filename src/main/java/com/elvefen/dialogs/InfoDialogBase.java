/*
 * Builds the shared alert dialog for the dialog fragments in this package. onCreateDialog inflates
 * the subclass's layout, lets setupLayout fill it, then adds a title and two buttons. Click
 * handlers are attached only once the dialog is shown, so the positive button runs tryApply
 * instead of closing the dialog, and each subclass decides there whether to dismiss. The negative
 * button dismisses.
 */
package com.elvefen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.elvefen.R;


/**
 * Base dialog with common initialization properties
 */
public abstract class InfoDialogBase extends AppCompatDialogFragment {

	/**
	 * Null until a subclass sets it in setupLayout; onCreateDialog reads it once, for the title.
	 */
	protected String mTitle = null;
	abstract protected int getDialogLayoutId();

	protected int getPositiveButtonResourceId() {
		return R.string.ok;
	}

	protected int getNegativeButtonResourceId() {
		return R.string.cancel;
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	abstract protected void setupLayout(View v, Bundle savedInstanceState);
	abstract protected void tryApply();

	/**
	 * Does nothing when the fragment has no context; the view's window token tells the input
	 * method which window to hide the keyboard for.
	 */
	protected void hideKeyboardFrom(View v) {
		Context context = getContext();
		if (context != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(AppCompatDialogFragment.STYLE_NORMAL, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// init view
		View view = requireActivity().getLayoutInflater().inflate(getDialogLayoutId(), null);
		// Must run before the builder calls getTitle, because subclasses assign mTitle here.
		setupLayout(view, savedInstanceState);

		// Null listeners make the builder set only the button labels; the real handlers are
		// attached in onShow.
		AlertDialog dialog = new AlertDialog.Builder(requireContext())
			.setTitle(getTitle())
			.setView(view)
				.setPositiveButton(getPositiveButtonResourceId(), null)
				.setNegativeButton(getNegativeButtonResourceId(), null)
			.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				// Buttons exist only after the dialog is shown. Replacing the positive button's
				// click listener stops the automatic dismiss, so tryApply can keep the dialog open
				// on bad input.
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						tryApply();
					}
				});

				b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				});

			}
		});
		return dialog;
	}

	/**
	 * Menu selection is handled like a positive click.
	 */
	public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
		tryApply();
		return true;
	}
}
