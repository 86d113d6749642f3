/*
 * Prompts for a single line of text and, on OK, passes it to the hosting activity if that activity
 * implements DialogDebugModeCallback; otherwise the text is dropped. Both buttons hide the
 * keyboard for the input field, and dismissal also toggles the soft input through the base class.
 */
package ru.obvevex.mydiary.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.obvevex.mydiary.R;

public class DialogDebugMode extends DialogBaseFragment {

    private EditText editText;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.debug_dialog_title);
        editText = new EditText(getContext());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(editText);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() instanceof DialogDebugModeCallback) {
                    ((DialogDebugModeCallback) getActivity()).onDebugPasswordEntered(editText.getText().toString());
                }
                hideKeyboard(editText);
            }
        });
        builder.setNegativeButton(R.string.popup_childs_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard(editText);
                // Invokes the fragment's cancel callback directly before the button closes the
                // dialog.
                onCancel(dialog);
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        hideKeyboard();
        super.onDismiss(dialog);
    }

    /**
     * Implemented by the host activity to receive the entered text, which may be empty.
     */
    public interface DialogDebugModeCallback {
        void onDebugPasswordEntered(String password);
    }
}
