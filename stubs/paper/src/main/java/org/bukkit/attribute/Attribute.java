// Stand-in for the Paper API: org.bukkit.attribute.Attribute, entity attributes as constants (current and old names).
package org.bukkit.attribute;

import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Attribute implements Keyed {
    public static final Attribute MAX_HEALTH = new Attribute("MAX_HEALTH", "max_health", 20);
    public static final Attribute BLOCK_INTERACTION_RANGE =
            new Attribute("BLOCK_INTERACTION_RANGE", "block_interaction_range", 4.5);
    public static final Attribute ENTITY_INTERACTION_RANGE =
            new Attribute("ENTITY_INTERACTION_RANGE", "entity_interaction_range", 3);
    /** The older name of {@link #BLOCK_INTERACTION_RANGE}. */
    public static final Attribute PLAYER_BLOCK_INTERACTION_RANGE = BLOCK_INTERACTION_RANGE;
    /** The older name of {@link #ENTITY_INTERACTION_RANGE}. */
    public static final Attribute PLAYER_ENTITY_INTERACTION_RANGE = ENTITY_INTERACTION_RANGE;
    /** The older name of {@link #MAX_HEALTH}. */
    public static final Attribute GENERIC_MAX_HEALTH = MAX_HEALTH;

    private static final Map<String, Attribute> BY_NAME = Map.of("MAX_HEALTH", MAX_HEALTH,
            "GENERIC_MAX_HEALTH", MAX_HEALTH, "BLOCK_INTERACTION_RANGE", BLOCK_INTERACTION_RANGE,
            "PLAYER_BLOCK_INTERACTION_RANGE", BLOCK_INTERACTION_RANGE, "ENTITY_INTERACTION_RANGE",
            ENTITY_INTERACTION_RANGE, "PLAYER_ENTITY_INTERACTION_RANGE", ENTITY_INTERACTION_RANGE);

    private final String name;
    private final NamespacedKey key;
    private final double defaultValue;

    private Attribute(String name, String key, double defaultValue) {
        this.name = name;
        this.key = NamespacedKey.minecraft(key);
        this.defaultValue = defaultValue;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The attribute with this constant name (current or older); IllegalArgumentException when unknown. */
    public static Attribute valueOf(String name) {
        Attribute attribute = BY_NAME.get(name);
        if (attribute == null) {
            throw new IllegalArgumentException("No attribute " + name);
        }
        return attribute;
    }
}
