// Stand-in for the Paper API: org.bukkit.event.Event, the base of every event.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    /** isAsync: fired off the main thread. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** Fires the event; false when it is cancellable and was cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /** Whether something may happen. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
