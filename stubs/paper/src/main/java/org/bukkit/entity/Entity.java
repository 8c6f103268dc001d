// Stand-in for the Paper API: org.bukkit.entity.Entity, implemented by the stand-in server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;

public interface Entity extends PersistentDataHolder {
    EntityType getType();

    /** A copy of the entity's position. */
    Location getLocation();

    World getWorld();

    /** The entity's box in world coordinates. */
    BoundingBox getBoundingBox();

    /** In the world and not removed. */
    boolean isValid();

    void remove();

    void setInvulnerable(boolean flag);

    boolean isInvulnerable();

    void setSilent(boolean flag);
}
