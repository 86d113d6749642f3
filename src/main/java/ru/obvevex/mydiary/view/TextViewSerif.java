package ru.obvevex.mydiary.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The type Text view serif.
 */
public class TextViewSerif extends TextView {
    /**
     * Shared by every instance of this class, so the serif asset is read only once per process.
     */
    private static Typeface font;

    /**
     * Instantiates a new Text view serif.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public TextViewSerif(final Context context,
                         final AttributeSet attrs,
                         final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Skipped in the layout editor preview, which then shows the default typeface.
        if (!isInEditMode())
            createFont();
    }

    /**
     * Instantiates a new Text view serif.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public TextViewSerif(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            createFont();
    }

    /**
     * Instantiates a new Text view serif.
     *
     * @param context the context
     */
    public TextViewSerif(final Context context) {
        super(context);
        if (!isInEditMode())
            createFont();
    }

    /**
     * Create font.
     */
    public void createFont() {
        // Later calls reuse the cached font and override any typeface set in between.
        if (font == null)
            font = Typeface.createFromAsset(getContext().getAssets(), "fonts/pt_serif.ttf");
        setTypeface(font);
    }

}
