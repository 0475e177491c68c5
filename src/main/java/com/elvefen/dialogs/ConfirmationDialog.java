/*
 * Static helpers that build and show a confirmation AlertDialog; the shorter overloads pass 0 for
 * unset ids, and 0 means no title, or the app's default OK or Cancel label.
 */
package com.elvefen.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.elvefen.R;

public class ConfirmationDialog {

    public static void create(Context context, @StringRes int titleId, @StringRes int messageId,
                              DialogInterface.OnClickListener clickListener) {
        create(context, titleId, messageId, 0, clickListener);
    }

    public static void create(Context context, @StringRes int titleId, @StringRes int messageId,
                              @StringRes int okButtonId, DialogInterface.OnClickListener clickListener) {
        create(context, titleId, messageId, okButtonId, 0, clickListener);
    }

    public static void create(Context context, @StringRes int titleId, @StringRes int messageId,
                              @StringRes int okButtonId, @StringRes int cancelButtonId,
                              DialogInterface.OnClickListener clickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId);
        if (titleId != 0)
            builder.setTitle(titleId);

        if (okButtonId == 0)
            okButtonId = R.string.ok;

        if (cancelButtonId == 0)
            cancelButtonId = R.string.cancel;

        // The negative button has no listener, so Cancel only closes the dialog and clickListener
        // hears just the positive button.
        builder.setPositiveButton(okButtonId, clickListener)
                .setNegativeButton(cancelButtonId, null);

        AlertDialog alertDialog = builder.create();
        // Tapping outside also closes it without calling clickListener.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }
}
