package ru.obvevex.mydiary.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The type Text view roboto light.
 */
public class TextViewRobotoLight extends TextView {
    /**
     * Shared by every instance of this class, so the light font asset is read only once per
     * process.
     */
    private static Typeface font;

    /**
     * Instantiates a new Text view roboto light.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public TextViewRobotoLight(final Context context,
                               final AttributeSet attrs,
                               final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Skipped in the layout editor preview, which then renders the default typeface.
        if (!isInEditMode())
            createFont();
    }

    /**
     * Instantiates a new Text view roboto light.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public TextViewRobotoLight(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            createFont();
    }

    /**
     * Instantiates a new Text view roboto light.
     *
     * @param context the context
     */
    public TextViewRobotoLight(final Context context) {
        super(context);
        if (!isInEditMode())
            createFont();
    }

    /**
     * Create font.
     */
    public void createFont() {
        // Later calls reuse the cached font and override any typeface applied in between.
        if (font == null)
            font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
        setTypeface(font);
    }

}
