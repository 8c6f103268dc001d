// Stand-in for the Paper API: the ItemMeta of most items (name, lore, custom data).
package standin.paper.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Holds only a display name, lore and persistent data, and every clone or copy gets its own lore
 * list and data container. Paper's item metas carry far more.
 */
public class ItemMetaImpl implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private DataContainer data = new DataContainer();

    public ItemMetaImpl() {
    }

    /** A copy of the common parts of another meta. */
    public ItemMetaImpl(ItemMetaImpl other) {
        displayName = other.displayName;
        lore = other.lore == null ? null : new ArrayList<>(other.lore);
        data = other.data.copy();
    }

    /** Whether the meta carries nothing. */
    public boolean isEmpty() {
        return displayName == null && lore == null && data.isEmpty();
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMetaImpl clone() {
        try {
            ItemMetaImpl copy = (ItemMetaImpl) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && obj instanceof ItemMetaImpl other
                && Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data);
    }

    @Override
    public String toString() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        List<String> parts = new ArrayList<>();
        if (displayName != null) {
            parts.add("name=" + plain.serialize(displayName));
        }
        if (lore != null) {
            parts.add("lore=" + lore.stream().map(plain::serialize).toList());
        }
        if (!data.isEmpty()) {
            parts.add("data=" + data);
        }
        return "{" + String.join(", ", parts) + "}";
    }
}
