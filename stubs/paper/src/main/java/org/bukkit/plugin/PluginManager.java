// Stand-in for the Paper API: org.bukkit.plugin.PluginManager, implemented by the stand-in server.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** The plugin with this name, or null. */
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);

    /** Registers the listener's @EventHandler methods. */
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
}
