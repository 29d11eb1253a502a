// Stand-in for googledirection's Leg (com.akexorcist.googledirection.model).
package com.akexorcist.googledirection.model;

import java.util.List;

public final class Leg {
    private final List<Step> steps;
    private final String endAddress;
    private final Info distance;
    private final Info duration;

    public Leg(List<Step> steps, String endAddress, Info distance, Info duration) {
        this.steps = steps;
        this.endAddress = endAddress;
        this.distance = distance;
        this.duration = duration;
    }

    public List<Step> getStepList() {
        return steps;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public Info getDistance() {
        return distance;
    }

    public Info getDuration() {
        return duration;
    }
}
