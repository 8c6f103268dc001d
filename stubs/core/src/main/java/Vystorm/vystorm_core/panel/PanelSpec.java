// Stand-in for Vystorm Core: PanelSpec, a registered panel (title, access, render and fallbacks).
package Vystorm.vystorm_core.panel;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

public final class PanelSpec {
    final String title;
    final boolean dialogFallback;
    final Predicate<Player> access;
    final Function<PanelContext, Panel> render;
    final Consumer<Player> fallback;
    final BiConsumer<Player, FallbackContext> contextFallback;

    private PanelSpec(Builder b) {
        title = b.title;
        dialogFallback = b.dialogFallback;
        access = b.access;
        render = b.render;
        fallback = b.fallback;
        contextFallback = b.contextFallback;
    }

    public static Builder builder(String titleRef) {
        return new Builder(titleRef);
    }

    public static final class Builder {
        private final String title;
        private boolean dialogFallback;
        private Predicate<Player> access = player -> true;
        private Function<PanelContext, Panel> render;
        private Consumer<Player> fallback;
        private BiConsumer<Player, FallbackContext> contextFallback;

        private Builder(String title) {
            this.title = title;
        }

        /** Without a panel surface and fallbacks, the panel may still be shown as a dialog. */
        public Builder dialogFallback(boolean allowed) {
            dialogFallback = allowed;
            return this;
        }

        /** Checked on each open and each action. */
        public Builder access(Predicate<Player> test) {
            access = test;
            return this;
        }

        public Builder render(Function<PanelContext, Panel> renderer) {
            render = renderer;
            return this;
        }

        /** Opened instead when the player has no panel surface. */
        public Builder fallback(Consumer<Player> opener) {
            fallback = opener;
            return this;
        }

        /** Like fallback, with the session and the result Core carries. */
        public Builder contextFallback(BiConsumer<Player, FallbackContext> opener) {
            contextFallback = opener;
            return this;
        }

        public PanelSpec build() {
            return new PanelSpec(this);
        }
    }
}
