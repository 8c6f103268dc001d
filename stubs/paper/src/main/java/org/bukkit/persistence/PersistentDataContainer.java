// Stand-in for the Paper API: org.bukkit.persistence.PersistentDataContainer, custom data by namespaced key.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Whether a value of the type's primitive type is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value, or null when the key is absent. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
