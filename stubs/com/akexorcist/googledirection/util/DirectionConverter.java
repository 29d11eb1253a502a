// Stand-in for googledirection's DirectionConverter (com.akexorcist.googledirection.util): one line per step,
// walking steps in the walking width (dp) and colour, the others in the transit ones.
package com.akexorcist.googledirection.util;

import android.content.Context;

import com.akexorcist.googledirection.model.Step;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class DirectionConverter {
    private DirectionConverter() {
    }

    public static ArrayList<PolylineOptions> createTransitPolyline(Context context, List<Step> steps, int transitWidth,
            int transitColor, int walkingWidth, int walkingColor) {
        float density = context.getResources().getDisplayMetrics().density;
        ArrayList<PolylineOptions> lines = new ArrayList<>();
        for (Step step : steps) {
            boolean walking = "WALKING".equals(step.getTravelMode());
            PolylineOptions line = new PolylineOptions()
                    .width((walking ? walkingWidth : transitWidth) * density)
                    .color(walking ? walkingColor : transitColor);
            for (LatLng point : step.getPolyline().getPointList())
                line.add(point);
            lines.add(line);
        }
        return lines;
    }
}
