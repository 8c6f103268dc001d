// Stand-in for the Paper API: org.bukkit.event.server.MapInitializeEvent, a map was created or first loaded.
package org.bukkit.event.server;

import org.bukkit.map.MapView;

public class MapInitializeEvent extends ServerEvent {
    private final MapView mapView;

    public MapInitializeEvent(MapView mapView) {
        this.mapView = mapView;
    }

    public MapView getMap() {
        return mapView;
    }
}
