package ru.obvevex.mydiary.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The type Edit text roboto light.
 */
public class EditTextRobotoLight extends EditText {
    /**
     * Shared by every instance of this class, so the asset file is read only once per process.
     */
    private static Typeface font;

    /**
     * Instantiates a new Edit text roboto light.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public EditTextRobotoLight(final Context context,
                               final AttributeSet attrs,
                               final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after super so the loaded typeface replaces any typeface applied from the XML
        // attributes.
        createFont();
    }

    /**
     * Instantiates a new Edit text roboto light.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public EditTextRobotoLight(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        createFont();
    }

    /**
     * Instantiates a new Edit text roboto light.
     *
     * @param context the context
     */
    public EditTextRobotoLight(final Context context) {
        super(context);
        createFont();
    }

    /**
     * Create font.
     */
    public void createFont() {
        // Calling this again reuses the cached font and overrides any typeface set since.
        if (font == null)
            font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
        setTypeface(font);
    }

}
