package ru.obvevex.mydiary.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The type Text view roboto medium.
 */
public class TextViewRobotoMedium extends TextView {
    /**
     * Shared by every instance of this class, so the medium-weight asset is read only once per
     * process.
     */
    private static Typeface font;

    /**
     * Instantiates a new Text view roboto medium.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public TextViewRobotoMedium(final Context context,
                                final AttributeSet attrs,
                                final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Skipped in the layout editor preview, which shows the default typeface instead.
        if (!isInEditMode())
            createFont();
    }

    /**
     * Instantiates a new Text view roboto medium.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public TextViewRobotoMedium(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            createFont();
    }

    /**
     * Instantiates a new Text view roboto medium.
     *
     * @param context the context
     */
    public TextViewRobotoMedium(final Context context) {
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
            font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");
        setTypeface(font);
    }

}
