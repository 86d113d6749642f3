/*
 * Base dialog fragment that applies the no-title style, keeps the attached activity as the context
 * for the View-taking keyboard helpers, and sizes the dialog window from the visible screen frame.
 * updateDialogSize stores maximum sizes in dp. Once the view exists, it waits for the next layout
 * and sets the window size to a share of the visible frame, capped by those maximums. Keyboard and
 * sizing work is wrapped in try blocks that print and swallow exceptions, so a failure leaves the
 * UI unchanged.
 */
package ru.obvevex.mydiary.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;

import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.tools.Tools;

public class DialogBaseFragment extends DialogFragment {

    /**
     * Set in onAttach; the View-taking keyboard helpers depend on it, and before attach the
     * resulting exception is caught.
     */
    public Context mContext;

    /**
     * Negative values go to the window as layout constants, zero selects defaults of 600 dp wide
     * and 500 dp high, and positive values are caps in dp.
     */
    public int dlgMaxDpWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int dlgMaxDpHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogNoTitle);
    }

    public void hideKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike hideKeyboard(View), this toggles the soft input through the fragment's current
     * context rather than closing it for a given window.
     */
    protected final void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showKeyboard(View v) {
        try {
            v.requestFocus();
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure the returned Rect stays empty, giving a width and height of zero.
     */
    public Rect getDialogSize() {
        Rect rect = new Rect();
        try {
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rect;
    }

    public void updateDialogSize(int maxWidthDp, int maxHeightDp) {
        this.dlgMaxDpWidth = maxWidthDp;
        this.dlgMaxDpHeight = maxHeightDp;
        // Without a view only the new maximums are stored; no resize is scheduled.
        if (getView() == null) {
            return;
        }
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("WeakerAccess")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the window is resized once per call rather
                // than on every later layout.
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                try {
                    Window window = getDialog().getWindow();

                    window.setGravity(Gravity.CENTER);

                    final int maxWidth = dlgMaxDpWidth < 0 ? dlgMaxDpWidth : Tools.dpToPx(dlgMaxDpWidth == 0 ? 600 : dlgMaxDpWidth);
                    final int maxHeight = dlgMaxDpHeight < 0 ? dlgMaxDpHeight : Tools.dpToPx(dlgMaxDpHeight == 0 ? 500 : dlgMaxDpHeight);

                    Rect dlgSize = getDialogSize();
                    int dlgWidth;
                    int dlgHeight;
                    if (Tools.isTablet()) {
                        dlgWidth = (int) (dlgSize.width() * 0.8f);
                        dlgHeight = (int) (dlgSize.height() * 0.8f);
                    } else {
                        dlgWidth = (int) (dlgSize.width() * 0.85f);
                        dlgHeight = (int) (dlgSize.height() * 0.85f);
                        if (dlgWidth > dlgHeight) {
                            dlgHeight = dlgWidth;
                        }
                        dlgHeight = dlgHeight * 3 / 4;
                    }

                    // A negative maximum is always smaller, so the layout constant replaces the
                    // computed size.
                    if (maxWidth < dlgWidth) {
                        dlgWidth = maxWidth;
                    }
                    if (maxHeight < dlgHeight) {
                        dlgHeight = maxHeight;
                    }
                    window.setLayout(dlgWidth, dlgHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
