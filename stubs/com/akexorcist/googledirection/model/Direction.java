// Stand-in for googledirection's Direction (com.akexorcist.googledirection.model): the answer's status and routes.
package com.akexorcist.googledirection.model;

import java.util.List;

public final class Direction {
    private final String status;
    private final List<Route> routes;

    public Direction(String status, List<Route> routes) {
        this.status = status;
        this.routes = routes;
    }

    public boolean isOK() {
        return "OK".equals(status);
    }

    public List<Route> getRouteList() {
        return routes;
    }

    /** A short text of the answer (the stand-in's raw body). */
    @Override
    public String toString() {
        if (!isOK())
            return "{\"status\":\"" + status + "\"}";
        Leg leg = routes.get(0).getLegList().get(0);
        return "{\"status\":\"OK\",\"distance\":" + leg.getDistance().getValue() + ",\"duration\":"
                + leg.getDuration().getValue() + ",\"steps\":" + leg.getStepList().size() + "}";
    }
}
