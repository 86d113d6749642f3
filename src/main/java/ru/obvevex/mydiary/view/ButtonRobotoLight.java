package ru.obvevex.mydiary.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The type Button roboto light.
 */
public class ButtonRobotoLight extends Button {
    /**
     * Shared by every instance of this class, so the asset is read at most once per process; each
     * view class here keeps its own cached font.
     */
    private static Typeface font;

    /**
     * Instantiates a new Button roboto light.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public ButtonRobotoLight(final Context context,
                             final AttributeSet attrs,
                             final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Skipped in the layout editor preview, which then shows the default typeface.
        if (!isInEditMode())
            createFont();
    }

    /**
     * Instantiates a new Button roboto light.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public ButtonRobotoLight(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            createFont();
    }

    /**
     * Instantiates a new Button roboto light.
     *
     * @param context the context
     */
    public ButtonRobotoLight(final Context context) {
        super(context);
        if (!isInEditMode())
            createFont();
    }

    /**
     * Create font.
     */
    public void createFont() {
        // A later call reuses the cached font and overrides any typeface set in between.
        if (font == null)
            font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
        setTypeface(font);
    }

}
