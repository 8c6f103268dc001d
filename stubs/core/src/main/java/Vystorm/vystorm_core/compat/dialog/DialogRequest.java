// Stand-in for Vystorm Core: DialogRequest, a dialog to show (title, body, inputs, buttons, validity, cancel).
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** valid is checked again when a button is pressed; onCancel runs when the dialog closes without a button. */
public record DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs,
                            List<DialogButton> buttons, Predicate<Player> valid, Runnable onCancel) {
}
