// Stand-in for Vystorm Core: the API implementation, holding every Core service.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.Placeholders;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.admin.Admin;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditor;
import Vystorm.vystorm_core.commands.Commands;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.Dialogs;
import Vystorm.vystorm_core.display.ClientDisplays;
import Vystorm.vystorm_core.lang.Langs;
import Vystorm.vystorm_core.panel.PanelHost;
import Vystorm.vystorm_core.picker.Pickers;
import Vystorm.vystorm_core.region.Areas;
import Vystorm.vystorm_core.schedule.TaskGroup;

import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

final class Core implements API {
    private record Compatibility(PlatformCompatInterface platform, InventoryCompat inventory, ServerCompat server)
            implements CompatService {
    }

    final Langs langs;
    final Admin admin;
    final Commands commands;
    final ConfigEditor settings;
    final Placeholders placeholders;
    final Areas areas;
    final Dialogs dialogs;
    final ClientDisplays displays = new ClientDisplays();
    final PanelHost panels;
    final Pickers pickers;
    final Menus menus;
    private final CompatService compat = new Compatibility(new PlatformCompatInterface() { },
            InventoryView::getTopInventory, Core::attribute);
    private final EventStages stages = new EventStages() { };
    private final AtomicFilesInterface files = new AtomicFilesInterface() { };

    Core(Plugin plugin) {
        langs = new Langs(plugin);
        admin = new Admin(plugin, langs);
        commands = new Commands(langs.core());
        settings = new ConfigEditor(plugin, langs);
        placeholders = new Placeholders(plugin, langs);
        areas = new Areas(plugin, langs);
        dialogs = new Dialogs(langs.core());
        panels = new PanelHost(plugin, langs);
        pickers = new Pickers(panels, langs.core());
        menus = new Menus(plugin, langs, panels, pickers);
    }

    @Override
    public Admin admin() {
        return admin;
    }

    @Override
    public Langs lang() {
        return langs;
    }

    @Override
    public CompatService compat() {
        return compat;
    }

    @Override
    public TaskService tasks() {
        return TaskGroup::new;
    }

    @Override
    public PriorityService priority() {
        return () -> stages;
    }

    @Override
    public SettingsService settings() {
        return () -> settings;
    }

    @Override
    public Placeholders placeholders() {
        return placeholders;
    }

    @Override
    public Commands command() {
        return commands;
    }

    @Override
    public Menus gui() {
        return menus;
    }

    @Override
    public AreaService area() {
        return () -> areas;
    }

    @Override
    public DataService data() {
        return () -> files;
    }

    @Override
    public Dialogs dialogs() {
        return dialogs;
    }

    @Override
    public PackageService packages() {
        return () -> displays;
    }

    @Override
    public void registerTutorial(Plugin plugin) {
        menus.tutorial(plugin);
    }

    /** The first attribute this server declares under one of the names, or null. */
    private static Attribute attribute(String... names) {
        for (String name : names) {
            try {
                if (Attribute.class.getField(name).get(null) instanceof Attribute attribute) {
                    return attribute;
                }
            } catch (ReflectiveOperationException unknown) {
                // try the next name
            }
        }
        return null;
    }
}
