// Stand-in for the Paper API: org.bukkit.NamespacedKey, "namespace:key".
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    /** IllegalArgumentException for characters outside [a-z0-9._-] (and "/" in the key). */
    public NamespacedKey(String namespace, String key) {
        // Bukkit also refuses a key whose "namespace:key" text reaches 256 characters; this stub
        // checks only the characters.
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Bad key namespace '" + namespace + "': use a-z, 0-9, '.', '_' or '-'");
        }
        if (key == null || !VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Bad key '" + key + "': use a-z, 0-9, '/', '.', '_' or '-'");
        }
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plugin's namespace: its name lower-cased; the key is lower-cased too. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
