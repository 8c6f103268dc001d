// Stand-in for the Paper API: org.bukkit.entity.EntityType, entity types with Minecraft's keys.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Holds only some of Paper's entity types; the real enum has many more constants and members.
 */
public enum EntityType implements Keyed {
    ITEM, ITEM_FRAME, GLOW_ITEM_FRAME, PAINTING, ARROW, SNOWBALL, ENDER_PEARL, TRIDENT, ARMOR_STAND, PLAYER, ZOMBIE,
    HUSK, DROWNED, SKELETON, STRAY, WITHER_SKELETON, CREEPER, SPIDER, CAVE_SPIDER, ENDERMAN, WITCH, SLIME,
    MAGMA_CUBE, BLAZE, GHAST, PHANTOM, PILLAGER, VINDICATOR, EVOKER, RAVAGER, GUARDIAN, SHULKER, SILVERFISH, PIGLIN,
    ZOMBIFIED_PIGLIN, HOGLIN, WARDEN, ENDER_DRAGON, WITHER, COW, PIG, SHEEP, CHICKEN, RABBIT, HORSE, WOLF, CAT, FOX,
    BAT, SQUID, DOLPHIN, BEE, GOAT, VILLAGER, IRON_GOLEM, SNOW_GOLEM;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
