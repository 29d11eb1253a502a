package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * A view shown above a point of the map by MapController.showBalloon; subclasses build the view
 * in inflateView.
 */
public class BalloonItem extends OverlayItem {
    /**
     * Draws the laid-out view with its bottom centre on the balloon's point.
     */
    public static final IRender RENDER = new IRender() {
        @Override
        public void draw(Canvas canvas, OverlayItem item) {
            ViewGroup view = ((BalloonItem) item).model;
            ScreenPoint point = item.getScreenPoint();
            if (view == null || point == null) {
                return;
            }
            canvas.save();
            canvas.translate(point.getX() - view.getWidth() / 2f, point.getY() - view.getHeight());
            view.draw(canvas);
            canvas.restore();
        }
    };

    protected ViewGroup model;
    private OnBalloonListener onBalloonListener;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        super(geoPoint, null);
    }

    public void inflateView(Context context) {
        model = new FrameLayout(context);
    }

    public void setOnBalloonListener(OnBalloonListener listener) {
        onBalloonListener = listener;
    }

    public OnBalloonListener getOnBalloonListener() {
        return onBalloonListener;
    }

    /**
     * Measures and lays out the view at its own size, so it can be drawn off the window.
     */
    public void layoutView() {
        if (model != null) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            model.measure(unspecified, unspecified);
            model.layout(0, 0, model.getMeasuredWidth(), model.getMeasuredHeight());
        }
    }
}
