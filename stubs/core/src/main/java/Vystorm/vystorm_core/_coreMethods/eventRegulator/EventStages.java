// Stand-in for Vystorm Core: EventStages, handlers registered with the server at a stage's priority.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public interface EventStages {
    /** Handles events of the type (and subtypes) at the stage, skipping cancelled ones. */
    default <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, Consumer<E> handler) {
        handle(plugin, type, stage, false, handler);
    }

    /** The same; with receiveCancelled the handler also gets events an earlier stage cancelled. */
    default <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, boolean receiveCancelled,
                                          Consumer<E> handler) {
        Bukkit.getPluginManager().registerEvent(type, new Listener() { }, stage.priority, (listener, event) -> {
            if (type.isInstance(event)) {
                handler.accept(type.cast(event));
            }
        }, plugin, !receiveCancelled);
    }
}
