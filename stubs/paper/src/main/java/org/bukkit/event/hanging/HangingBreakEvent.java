// Stand-in for the Paper API: org.bukkit.event.hanging.HangingBreakEvent, a hanging entity breaks.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;

public class HangingBreakEvent extends HangingEvent implements Cancellable {
    /**
     * Stored, but unlike Paper this stub has no getCause to read it.
     */
    private final RemoveCause cause;
    private boolean cancelled;

    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        super(hanging);
        this.cause = cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public enum RemoveCause {
        ENTITY, EXPLOSION, OBSTRUCTION, PHYSICS, DEFAULT
    }
}
