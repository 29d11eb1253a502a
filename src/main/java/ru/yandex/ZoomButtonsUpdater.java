/*
 * Makes the zoom buttons' enabled state match the map model's zoom: zoom-in is disabled at zoom
 * 17, zoom-out is disabled at zoom 1, and both are enabled in between. It returns at once while
 * the controller has no screen buttons.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.MapController;

public class ZoomButtonsUpdater
    implements Runnable
{

    public ZoomButtonsUpdater(MapController mapcontroller)
    {
        controller = mapcontroller;
    }

    @Override
    public void run()
    {
        if (controller.screenButtons  == null)
        {
            return;
        }
        // At 17, zoom-out is re-enabled only inside the branch that turns zoom-in off, so if
        // zoom-in is already disabled nothing changes.
        if (controller.mMapModel.getZoom() == 17)
        {
            if (controller.zoomInButton.isEnabled())
            {
                controller.zoomInButton.setEnabled(false);
                if (!controller.zoomOutButton.isEnabled())
                {
                    controller.zoomOutButton.setEnabled(true);
                }
            }
        } else
        {
            if (controller.mMapModel.getZoom()==1)
            {
                if (controller.zoomOutButton.isEnabled())
                {
                    controller.zoomOutButton.setEnabled(false);
                    if (!controller.zoomInButton.isEnabled())
                    {
                        controller.zoomInButton.setEnabled(true);
                    }
                }
            } else
            {
                // Between the limits both buttons are enabled. For example, moving from 17 to 16
                // turns zoom-in back on, and moving from 1 to 2 turns zoom-out back on.
                if (!controller.zoomOutButton.isEnabled())
                {
                    controller.zoomOutButton.setEnabled(true);
                }
                if (!controller.zoomInButton.isEnabled())
                {
                    controller.zoomInButton.setEnabled(true);
                    return;
                }
            }
        }
    }

    final MapController controller;
}
