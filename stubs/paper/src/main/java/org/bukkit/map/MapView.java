// Stand-in for the Paper API: org.bukkit.map.MapView, implemented by the stand-in server.
package org.bukkit.map;

import java.util.List;
import org.bukkit.World;

public interface MapView {
    /** A map's zoom. */
    enum Scale {
        CLOSEST, CLOSE, NORMAL, FAR, FARTHEST;

        public byte getValue() {
            return (byte) ordinal();
        }
    }

    int getId();

    /** Whether the map exists only in memory. */
    boolean isVirtual();

    Scale getScale();

    void setScale(Scale scale);

    int getCenterX();

    int getCenterZ();

    void setCenterX(int x);

    void setCenterZ(int z);

    World getWorld();

    void setWorld(World world);

    /** A copy of the renderers, in drawing order. */
    List<MapRenderer> getRenderers();

    /** Adds the renderer and initializes it with this map. */
    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);

    boolean isTrackingPosition();

    void setTrackingPosition(boolean trackingPosition);

    boolean isUnlimitedTracking();

    void setUnlimitedTracking(boolean unlimited);

    boolean isLocked();

    void setLocked(boolean locked);
}
