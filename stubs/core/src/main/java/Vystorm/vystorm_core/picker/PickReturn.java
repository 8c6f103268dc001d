// Stand-in for Vystorm Core: PickReturn, where the player goes when a world pick ends.
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.panel.FallbackContext;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public final class PickReturn {
    final FallbackContext panel;
    final Consumer<Player> then;

    private PickReturn(FallbackContext panel, Consumer<Player> then) {
        this.panel = panel;
        this.then = then;
    }

    /** Back to the panel whose fallback got this context. */
    public static PickReturn panel(FallbackContext context) {
        return new PickReturn(context, null);
    }

    /** Runs the callback with the player. */
    public static PickReturn to(Consumer<Player> then) {
        return new PickReturn(null, then);
    }
}
