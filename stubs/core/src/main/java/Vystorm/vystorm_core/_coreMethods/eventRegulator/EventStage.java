// Stand-in for Vystorm Core: EventStage, the stages of the staged event dispatcher.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

public enum EventStage {
    /** Early: handlers that may cancel. */
    PROTECT(EventPriority.LOW),
    /** Late: handlers that act. */
    ACT(EventPriority.HIGH);

    final EventPriority priority;

    EventStage(EventPriority priority) {
        this.priority = priority;
    }
}
