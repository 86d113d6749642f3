/*
 * Shows a spinner dialog in one call. show builds the dialog, sets it up, displays it and returns
 * it so the caller can dismiss it; the private constructor leaves show as the only way to get one.
 */
package ru.obvevex.mydiary.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Modal progress indicator: a spinner on a transparent dialog that the user cannot cancel.
 */
public class ProgressHUD extends Dialog {

    private ProgressHUD(Context context) {
        super(context);
    }

    public static ProgressHUD show(Context context) {
        ProgressHUD hud = new ProgressHUD(context);
        // This must come before setContentView, because Dialog does not allow window features to
        // be requested once content is set.
        hud.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hud.setContentView(new ProgressBar(context));
        hud.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither Back nor a touch outside closes it; it stays until the returned dialog is
        // dismissed.
        hud.setCancelable(false);
        hud.show();
        return hud;
    }
}
