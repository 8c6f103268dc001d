// Stand-in for the Paper API: org.bukkit.inventory.meta.MapMeta, the meta of a filled map.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    boolean hasMapView();

    /** The map, or null. */
    MapView getMapView();

    /** Sets the map (null removes it). */
    void setMapView(MapView map);

    @Override
    MapMeta clone();
}
