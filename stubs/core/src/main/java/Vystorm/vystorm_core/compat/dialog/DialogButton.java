// Stand-in for Vystorm Core: DialogButton, a dialog button whose action gets the answering player and the inputs.
package Vystorm.vystorm_core.compat.dialog;

import java.util.Map;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public record DialogButton(Component label, BiConsumer<Player, Response> action) {
    /** The input values when the button was pressed. */
    public record Response(Map<String, String> values) {
        public String getText(String inputId) {
            return values.get(inputId);
        }
    }
}
