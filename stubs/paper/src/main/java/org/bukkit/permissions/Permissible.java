// Stand-in for the Paper API: org.bukkit.permissions.Permissible.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    /** Whether the permission is set for this object explicitly (not by its default). */
    boolean isPermissionSet(String name);

    default boolean isPermissionSet(Permission perm) {
        return isPermissionSet(perm.getName());
    }

    boolean hasPermission(String name);

    default boolean hasPermission(Permission perm) {
        return hasPermission(perm.getName());
    }
}
