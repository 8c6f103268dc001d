// Stand-in for Vystorm Core: PlayerMenuEntry, one entry of the player menu, made with its builder.
package Vystorm.vystorm_core.playermenu;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PlayerMenuEntry {
    /** A click on the entry by viewer about target. */
    public interface Click {
        PlayerMenu.Result click(Player viewer, Player target, boolean rightClick);
    }

    final String id;
    final int priority;
    final BiPredicate<Player, Player> visible;
    final BiFunction<Player, Player, ItemStack> icon;
    final Click onClick;

    private PlayerMenuEntry(Builder b) {
        id = b.id;
        priority = b.priority;
        visible = b.visible;
        icon = b.icon;
        onClick = b.onClick;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final String id;
        private int priority;
        private BiPredicate<Player, Player> visible = (viewer, target) -> true;
        private BiFunction<Player, Player, ItemStack> icon = (viewer, target) -> new ItemStack(Material.PAPER);
        private Click onClick = (viewer, target, right) -> PlayerMenu.Result.REOPEN;

        private Builder(String id) {
            this.id = id;
        }

        /** Lower comes first. */
        public Builder priority(int order) {
            priority = order;
            return this;
        }

        public Builder visibleWhen(BiPredicate<Player, Player> test) {
            visible = test;
            return this;
        }

        public Builder icon(BiFunction<Player, Player, ItemStack> maker) {
            icon = maker;
            return this;
        }

        public Builder onClick(Click handler) {
            onClick = handler;
            return this;
        }

        public PlayerMenuEntry build() {
            return new PlayerMenuEntry(this);
        }
    }
}
