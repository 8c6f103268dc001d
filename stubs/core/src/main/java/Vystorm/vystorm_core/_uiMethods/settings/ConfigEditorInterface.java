// Stand-in for Vystorm Core: ConfigEditorInterface, Core's config editor as plugins declare their settings to it.
package Vystorm.vystorm_core._uiMethods.settings;

import org.bukkit.plugin.Plugin;

public interface ConfigEditorInterface {
    /** Makes the file editable; onSaved runs after each change. */
    void register(Plugin plugin, String file, Runnable onSaved);

    /** The same for all of the plugin's files. */
    void registerAll(Plugin plugin, Runnable onSaved);

    /** A value setting with a translated name and help. */
    void label(Plugin plugin, String path, String nameRef, String helpRef);

    /** An on/off switch. */
    void feature(Plugin plugin, String path, String nameRef, String helpRef);
}
