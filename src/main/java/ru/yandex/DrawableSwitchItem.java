package ru.yandex;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Location item that can show a second drawable in place of the one given at construction.
 */
public class DrawableSwitchItem extends MyLocationItem {

    private Drawable alternateDrawable;
    private Drawable defaultDrawable;
    private boolean useAlternate = false;
    
    /**
     * Prepare Item by geoPoint and drawable
     *
     * @param point    item location
     * @param drawable item image
     */
    public DrawableSwitchItem(GeoPoint point, Drawable drawable) {
        super(point, drawable);
        defaultDrawable = drawable;
        setKind(2);
        // Starts hidden, with priority 126.
        setPriority((byte)126);
        setVisible(false);
    }
    
    public void setAlternateDrawable(Drawable alternateDrawable) {
        this.alternateDrawable = alternateDrawable;
    }
    public void setUseAlternate(boolean useAlternate) {
        this.useAlternate = useAlternate;
    }
    boolean isUseAlternate() {
        return useAlternate;
    }

    @Override
    public Drawable getDrawable() {
        // Each call installs the drawable it returns. The alternate is used only when isAlternate()
        // and an alternate is set; otherwise the construction drawable is restored.
        if (isAlternate()) {
            if (alternateDrawable != null) {
                setDrawable(alternateDrawable);
                return alternateDrawable;
            }
        }
        setDrawable(defaultDrawable);
        return super.getDrawable();
    }
}
