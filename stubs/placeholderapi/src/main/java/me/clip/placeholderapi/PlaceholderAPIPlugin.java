// Stand-in for the PlaceholderAPI plugin's main class; the work is in PlaceholderAPI.setPlaceholders.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
}
