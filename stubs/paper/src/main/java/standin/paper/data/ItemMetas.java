// Stand-in for the Paper API: which ItemMeta suits which material (the item factory's part).
package standin.paper.data;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public final class ItemMetas {
    private ItemMetas() {
    }

    /** A blank meta for the material; null for AIR. */
    public static ItemMeta blank(Material type) {
        if (type.isAir()) {
            return null;
        }
        return type == Material.FILLED_MAP ? new MapMetaImpl() : new ItemMetaImpl();
    }

    public static boolean isEmpty(ItemMeta meta) {
        return ((ItemMetaImpl) meta).isEmpty();
    }

    /** A map meta suits FILLED_MAP only; nothing suits AIR. */
    public static boolean isApplicable(ItemMeta meta, Material type) {
        return !type.isAir() && (!(meta instanceof MapMeta) || type == Material.FILLED_MAP);
    }

    /** A copy of the meta as the type's kind of meta, keeping the common parts; null for AIR. */
    public static ItemMeta asMetaFor(ItemMeta meta, Material type) {
        if (type.isAir()) {
            return null;
        }
        ItemMetaImpl impl = (ItemMetaImpl) meta;
        if (type == Material.FILLED_MAP) {
            return impl instanceof MapMetaImpl map ? map.clone() : new MapMetaImpl(impl);
        }
        return impl instanceof MapMetaImpl ? new ItemMetaImpl(impl) : impl.clone();
    }
}
