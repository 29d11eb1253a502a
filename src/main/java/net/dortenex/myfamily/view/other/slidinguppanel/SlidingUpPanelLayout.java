package net.dortenex.myfamily.view.other.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The screens' sliding panel: the sothree panel measuring its scrollable child with
 * ScrollOffsetHelper, plus setPanelSlideListener for screens that keep a single listener.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    private PanelSlideListener panelSlideListener;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScrollableViewHelper(new ScrollOffsetHelper());
    }

    /**
     * Replaces the listener set here before; listeners added with addPanelSlideListener stay.
     */
    public void setPanelSlideListener(PanelSlideListener listener) {
        if (panelSlideListener != null) {
            removePanelSlideListener(panelSlideListener);
        }
        panelSlideListener = listener;
        if (listener != null) {
            addPanelSlideListener(listener);
        }
    }
}
