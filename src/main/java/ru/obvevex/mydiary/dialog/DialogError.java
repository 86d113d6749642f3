/*
 * Shows a plain alert with a title and message taken from the fragment arguments under
 * BUNDLE_TITLE and BUNDLE_MESSAGE, plus an OK button that only closes it.
 */
package ru.obvevex.mydiary.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class DialogError extends DialogFragment {

    private Context mContext;

    public static String BUNDLE_TITLE = "title";
    public static String BUNDLE_MESSAGE = "message";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is created; without them getArguments() returns
        // null and this line throws.
        String title = getArguments().getString(BUNDLE_TITLE);
        String message = getArguments().getString(BUNDLE_MESSAGE);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        return builder.create();
    }
}
