package ru.obvevex.mydiary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The type Horiz scroll view.
 */
public class HorizScrollView extends HorizontalScrollView {

    private OnScrollChangedListener onScrollChangedListener;

    /**
     * Instantiates a new Horiz scroll view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public HorizScrollView(final Context context,
                           final AttributeSet attrs,
                           final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Instantiates a new Horiz scroll view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public HorizScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new Horiz scroll view.
     *
     * @param context the context
     */
    public HorizScrollView(final Context context) {
        super(context);
    }

    /**
     * Super runs first, so the base class has handled the scroll before the listener is told.
     */
    @Override
    protected void onScrollChanged(final int l,
                                   final int t,
                                   final int oldl,
                                   final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener, scrolling is handled only by the base class. Only the new offsets go
        // out; the old ones are dropped.
        if (onScrollChangedListener != null)
            onScrollChangedListener.onScrollChanged(l, t);
    }

    /**
     * Sets on scroll changed listener.
     *
     * @param onScrollChangedListener the on scroll changed listener
     */
    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        // Holds a single listener. A later call replaces it, and null stops notifications.
        this.onScrollChangedListener = onScrollChangedListener;
    }

    /**
     * Receives the new horizontal and vertical scroll offsets in pixels after each scroll change.
     */
    public interface OnScrollChangedListener {

        public void onScrollChanged(int l, int t);
    }
}
