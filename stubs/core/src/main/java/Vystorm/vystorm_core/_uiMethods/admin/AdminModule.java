// Stand-in for Vystorm Core: AdminModule, one plugin's entry in Core's admin menu.
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.List;

/** A module shown to holders of permission; choosing it runs command as the player. */
public record AdminModule(String id, String title, String pluginName, String command, String permission,
                          String description, List<AdminAction> actions) {
}
