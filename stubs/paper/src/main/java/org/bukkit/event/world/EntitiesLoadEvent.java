// Stand-in for the Paper API: org.bukkit.event.world.EntitiesLoadEvent, a chunk's entities loaded.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

public class EntitiesLoadEvent extends ChunkEvent {
    private final List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        super(chunk);
        this.entities = entities;
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
