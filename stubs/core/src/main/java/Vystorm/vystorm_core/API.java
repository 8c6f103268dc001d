// Stand-in for Vystorm Core: the API root and its services, as other plugins reach them.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.display.ClientDisplaysInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.WorldPick;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.region.AreaFlags;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

public interface API {
    AdminService admin();

    LangService lang();

    CompatService compat();

    TaskService tasks();

    PriorityService priority();

    SettingsService settings();

    PlaceholderInterface placeholders();

    CommandService command();

    GuiService gui();

    AreaService area();

    DataService data();

    DialogService dialogs();

    PackageService packages();

    /** Adds the plugin's "tutorial" entry to the main menu. */
    void registerTutorial(Plugin plugin);

    interface AdminService {
        void register(Plugin plugin, AdminModule module);

        UpdateService updates();
    }

    interface UpdateService {
        void spigot(Plugin plugin, int resourceId);
    }

    interface LangService {
        Lang register(Plugin plugin);

        /** The text a Lang.ref token stands for; other text unchanged. */
        String resolve(CommandSender viewer, String text);
    }

    interface CompatService {
        PlatformCompatInterface platform();

        InventoryCompat inventory();

        ServerCompat server();
    }

    interface InventoryCompat {
        Inventory top(InventoryView view);
    }

    interface ServerCompat {
        /** The first attribute this server knows by one of the names, or null. */
        Attribute attribute(String... names);
    }

    interface TaskService {
        TaskGroup of(Plugin plugin, String name);
    }

    interface PriorityService {
        EventStages stages();
    }

    interface SettingsService {
        ConfigEditorInterface config();
    }

    interface CommandService {
        void register(Plugin plugin, Lang lang, CommandSpec spec);

        void refresh();
    }

    interface GuiService {
        void registerMenu(Plugin plugin, String id, String titleRef, Material icon, Predicate<Player> visible,
                          Consumer<Player> open);

        void unregisterMenu(Plugin plugin, String id);

        PanelsInterface panels();

        PickerService pickers();

        PlayerMenu playerMenu();

        /** A chest whose clicks go to the callbacks; a null holder gives it a holder of Core's. */
        Inventory createInventory(Plugin plugin, InventoryHolder holder, UUID owner, int size, String title,
                                  GuiCallbacks callbacks);
    }

    interface PickerService {
        Result world(PanelAction action, WorldPick pick);

        void world(Plugin plugin, Player player, WorldPick pick, PickReturn back);
    }

    interface AreaService {
        AreaFlags flags();
    }

    interface DataService {
        AtomicFilesInterface files();
    }

    interface DialogService {
        void open(Plugin plugin, Player player, DialogRequest request);
    }

    interface PackageService {
        ClientDisplaysInterface clientDisplays();
    }
}
