/*
 * Feeds the orientation sensor's azimuth into the overlay's location item as its heading.
 * startListening registers for the first orientation sensor. onSensorChanged drops events that
 * arrive under 500 ms after the last accepted one and adds the screen rotation to the azimuth.
 * When the overlay has a location item, it sets that item's heading and sends message 7 to the
 * overlay's handler. stopListening unregisters only if listening was started.
 */
package ru.yandex;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/**
 * Android compass related code
 */
public class CompassListener implements SensorEventListener {

    private MyLocationOverlay overlay;
    private SensorManager sensorManager;
    private WindowManager windowManager;
    
    private boolean listening = false;
    
    public CompassListener (MyLocationOverlay overlay) {
        this.overlay = overlay;
        Context context = this.overlay.getContext(); 
        windowManager = (WindowManager) 
                context.getSystemService(Context.WINDOW_SERVICE);
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
    }

    boolean isListening() {
        return listening;
    }
    
    public void startListening() {
        if (sensorManager != null) {
            try {
                List<Sensor> list = 
                    sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
                if (list != null) {
                    // Uses the first sensor in the list; an empty list makes get(0) throw, and the
                    // catch swallows that, so no listener is registered.
                    sensorManager.registerListener(this, 
                        list.get(0), SensorManager.SENSOR_DELAY_UI);
                }
            } catch (Exception e) { 
            }
        }
        // Set even when registration failed or there is no sensor manager, so isListening reports
        // the request, not a working sensor.
        listening = true;
    }

    public void stopListening() {
        if (sensorManager != null && listening) {
            sensorManager.unregisterListener(this);
        }
        listening = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private long lastUpdateTime = 0;
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        long currentTime = System.currentTimeMillis();
        // The throttle runs before the type check, so any event within 500 ms of the last accepted
        // one is dropped; lastUpdateTime starts at 0, so the first event passes.
        if (currentTime - lastUpdateTime < 500)
            return;
        lastUpdateTime = currentTime;
        
        if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
            int screenOrientation = windowManager.getDefaultDisplay().getOrientation();
            float rotation = 0;
            switch (screenOrientation) {
                case Surface.ROTATION_90: 
                    rotation = 90;
                    break;
                case Surface.ROTATION_180: 
                    rotation = 180;
                    break;
                case Surface.ROTATION_270: 
                    rotation = 270;
                    break;
                default:
                    break;
            }
            MyLocationItem overlayItem = overlay.getMyLocationItem();
            if (overlayItem != null) {                
                overlayItem.setHeading(
                    (event.values[0] + rotation) % 360);
                Handler handler = overlay.getHandler(); 
                if (handler != null) {
                    handler.sendEmptyMessage(7);
                }
            }
        }
    }
}
