// Stand-in for the Paper API: org.bukkit.permissions.PermissionDefault, who has a permission by default.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** Whether someone with this op status has the permission by default. */
    public boolean getValue(boolean op) {
        return this == TRUE || this == OP && op || this == NOT_OP && !op;
    }

    /** Reads plugin.yml's "true", "false", "op" or "not op" (also written not_op or !op); null otherwise. */
    public static PermissionDefault getByName(String name) {
        String word = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace("!", "NOT_");
        for (PermissionDefault value : values()) {
            if (value.name().equals(word)) {
                return value;
            }
        }
        return null;
    }
}
