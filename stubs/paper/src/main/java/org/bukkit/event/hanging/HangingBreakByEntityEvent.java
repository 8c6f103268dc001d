// Stand-in for the Paper API: org.bukkit.event.hanging.HangingBreakByEntityEvent.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

public class HangingBreakByEntityEvent extends HangingBreakEvent {
    private final Entity remover;

    public HangingBreakByEntityEvent(Hanging hanging, Entity remover, RemoveCause cause) {
        super(hanging, cause);
        this.remover = remover;
    }

    /** Who broke it, or null. */
    public Entity getRemover() {
        return remover;
    }
}
