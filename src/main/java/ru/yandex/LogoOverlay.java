/*
 * Overlay with a single logo item that prepareDraw pins near the map view's bottom-left corner on
 * each draw, ignoring the item's geo position. The item is added to the draw list only once, in
 * the constructor.
 */
package ru.yandex;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class LogoOverlay extends Overlay {

    LogoItem logoItem;
    
    public LogoOverlay(MapController mapController) {
        super(mapController);
        setPriority(Byte.MIN_VALUE);
        
        Context context = mapController.getContext();
        Drawable drawable = context.getResources().
                getDrawable(R.drawable.ymk_ya_logo);
        logoItem = new LogoItem(new GeoPoint(0.0,
                                        0.0), drawable); 
        addOverlayItem(logoItem);
        
        prepareDrawList.add(logoItem);

    }
    
    @Override
    public List prepareDraw() {
        float x = 0;
        x += logoItem.getOffsetCenterX();
        x += 10;
        // Example: measured height 800 and center offsets 12 and 15 give the screen point (22,
        // 775), 10 px in from the left and bottom edges.
        float y = getMapController().getMapView().getMeasuredHeight();
        y -= logoItem.getOffsetCenterY();
        y -= 10;
        logoItem.setScreenPoint(new ScreenPoint(x, y));
        return getPrepareDrawList();
    }
}
