// Stand-in for the Paper API: org.bukkit.inventory.meta.ItemMeta, an item's name, lore and custom data.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    /** The custom name, or null. */
    Component displayName();

    /** Sets the custom name (null removes it). */
    void displayName(Component displayName);

    /** A copy of the lore, or null when there is none. */
    List<Component> lore();

    /** Sets the lore (null or empty removes it). */
    void lore(List<? extends Component> lore);

    ItemMeta clone();
}
