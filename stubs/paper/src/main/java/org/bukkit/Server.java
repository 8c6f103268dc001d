// Stand-in for the Paper API: org.bukkit.Server, implemented by the stand-in server.
package org.bukkit;

import java.io.File;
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

public interface Server {
    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    /** The online player with exactly this name (any case), or null. */
    Player getPlayerExact(String name);

    OfflinePlayer[] getOfflinePlayers();

    /** The world, or null. */
    World getWorld(String name);

    List<World> getWorlds();

    File getWorldContainer();

    /** The map with this id, or null. */
    MapView getMap(int id);

    MapView createMap(World world);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    ScoreboardManager getScoreboardManager();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** IllegalArgumentException for a name that is not a valid player name. */
    PlayerProfile createPlayerProfile(String name);

    Inventory createInventory(InventoryHolder owner, int size, Component title);
}
