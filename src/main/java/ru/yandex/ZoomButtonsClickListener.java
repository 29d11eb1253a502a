/*
 * Sends clicks to the controller by comparing the clicked view with each screen button. Zoom-in
 * and zoom-out change the zoom, find-me centres on the user's location, and semaphore flips jam
 * visibility to the opposite of its current value. Clicks on any other view are ignored.
 */
package ru.yandex;

import android.view.View;

import ru.yandex.yandexmapkit.MapController;

public class ZoomButtonsClickListener implements View.OnClickListener
{

    public ZoomButtonsClickListener(MapController mapController) {
        controller = mapController;
    }

    @Override
    public void onClick(View v)
    {
        if(v.equals(controller.zoomInButton))
            controller.zoomIn();
        else
        if(v.equals(controller.zoomOutButton))
            controller.zoomOut();
        else
        if(v.equals(controller.findMeButton))
            controller.mOverlayManager.getMyLocation().findMe();
        else
        if(v.equals(controller.semaphoreButton))
            controller.setJamsVisible(!controller.jams.isVisible());
    }
    
    final MapController controller;
}
