// Stand-in for Vystorm Core: AdminAction, one button of an admin module.
package Vystorm.vystorm_core._uiMethods.admin;

/** A button of the module, labelled by labelRef. */
public record AdminAction(String id, String labelRef, String permission, String command, String confirm,
                          String icon, boolean dangerous) {
}
