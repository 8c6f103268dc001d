// Stand-in for the Paper API: org.bukkit.event.EventException, a handler failed.
package org.bukkit.event;

public class EventException extends Exception {
    private static final long serialVersionUID = 1L;

    public EventException(Throwable cause) {
        super(cause);
    }
}
