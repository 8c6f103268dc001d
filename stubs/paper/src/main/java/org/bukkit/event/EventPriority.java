// Stand-in for the Paper API: org.bukkit.event.EventPriority, handler order from LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
