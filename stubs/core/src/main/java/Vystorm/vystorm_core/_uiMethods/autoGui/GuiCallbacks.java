// Stand-in for Vystorm Core: GuiCallbacks, what Core calls for clicks in a chest it created.
package Vystorm.vystorm_core._uiMethods.autoGui;

import org.bukkit.event.inventory.InventoryClickEvent;

public interface GuiCallbacks {
    void click(InventoryClickEvent event);
}
