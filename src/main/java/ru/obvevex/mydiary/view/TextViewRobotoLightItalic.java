package ru.obvevex.mydiary.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The type Text view roboto light italic.
 */
public class TextViewRobotoLightItalic extends TextView {
    /**
     * Shared by every instance of this class, so the italic asset is read once; it is separate
     * from the upright light font.
     */
    private static Typeface font;

    /**
     * Instantiates a new Text view roboto light italic.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public TextViewRobotoLightItalic(final Context context,
                                     final AttributeSet attrs,
                                     final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Skipped in the layout editor preview, where the default typeface is shown.
        if (!isInEditMode())
            createFont();
    }

    /**
     * Instantiates a new Text view roboto light italic.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public TextViewRobotoLightItalic(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            createFont();
    }

    /**
     * Instantiates a new Text view roboto light italic.
     *
     * @param context the context
     */
    public TextViewRobotoLightItalic(final Context context) {
        super(context);
        if (!isInEditMode())
            createFont();
    }

    /**
     * Create font.
     */
    public void createFont() {
        // Later calls reuse the cached font and replace any typeface set since.
        if (font == null)
            font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-LightItalic.ttf");
        setTypeface(font);
    }

}
