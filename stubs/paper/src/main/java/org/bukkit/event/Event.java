// Stand-in for the Paper API: org.bukkit.event.Event, the base of every event.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    /** isAsync: fired off the main thread. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Whether something may happen. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
