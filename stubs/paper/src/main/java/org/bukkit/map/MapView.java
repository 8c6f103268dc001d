// Stand-in for the Paper API: org.bukkit.map.MapView, implemented by the stand-in server.
package org.bukkit.map;

import java.util.List;

public interface MapView {
    /** A map's zoom. */
    enum Scale {
        CLOSEST, CLOSE, NORMAL, FAR, FARTHEST;
    }

    int getId();

    /** A copy of the renderers, in drawing order. */
    List<MapRenderer> getRenderers();

    /** Adds the renderer and initializes it with this map. */
    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);

    void setTrackingPosition(boolean trackingPosition);

    void setUnlimitedTracking(boolean unlimited);

    void setLocked(boolean locked);
}
