// Stand-in for Vystorm Core: DialogBody, one text block of a dialog's body.
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

public final class DialogBody {
    final Component message;

    private DialogBody(Component message) {
        this.message = message;
    }

    public static DialogBody plainMessage(Component message) {
        return new DialogBody(message);
    }
}
