// Stand-in for the Paper API: org.bukkit.Bukkit, static access to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** The running server, or null. */
    public static Server getServer() {
        return server;
    }

    /** Sets the running server; may be called again with another server, or null when it stops. */
    public static void setServer(Server server) {
        // Bukkit throws UnsupportedOperationException once a server has been set; this stub
        // instead replaces the server, or clears it when given null.
        Bukkit.server = server;
    }

    private static Server server() {
        Server current = server;
        if (current == null) {
            // Without a server, the delegating getters in this stub throw IllegalStateException,
            // while Bukkit has no such check and fails with a NullPointerException.
            throw new IllegalStateException("No server is running");
        }
        return current;
    }

    /** The server's logger, or the global logger when no server runs. */
    public static Logger getLogger() {
        Server current = server;
        // Bukkit's getLogger returns the server's logger with no fallback, so it fails when no
        // server is set; this stub falls back to the global logger instead.
        return current == null ? Logger.getGlobal() : current.getLogger();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static int getMaxPlayers() {
        return server().getMaxPlayers();
    }

    public static Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server().getPlayerExact(name);
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return server().getOfflinePlayers();
    }

    public static World getWorld(String name) {
        return server().getWorld(name);
    }

    public static List<World> getWorlds() {
        return server().getWorlds();
    }

    public static MapView getMap(int id) {
        return server().getMap(id);
    }

    public static MapView createMap(World world) {
        return server().createMap(world);
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    public static ServicesManager getServicesManager() {
        return server().getServicesManager();
    }

    public static ScoreboardManager getScoreboardManager() {
        return server().getScoreboardManager();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server().dispatchCommand(sender, commandLine);
    }

    public static PlayerProfile createPlayerProfile(String name) {
        return server().createPlayerProfile(name);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server().createInventory(owner, size, title);
    }
}
