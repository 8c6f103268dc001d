// Stand-in for Vystorm Core: the dialog service; a player's open dialog is printed and answered from the console.
package Vystorm.vystorm_core.compat.dialog;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.paper.StandIn;

public final class Dialogs implements API.DialogService {
    private final Map<UUID, DialogRequest> open = new ConcurrentHashMap<>();
    private final Lang core;

    public Dialogs(Lang core) {
        this.core = core;
    }

    /** Shows the dialog; it replaces the player's open one without cancelling it. */
    @Override
    public void open(Plugin plugin, Player player, DialogRequest request) {
        open.put(player.getUniqueId(), request);
        print(player);
    }

    /** "dialog NAME": title, body, inputs with ids and values, numbered buttons. */
    public void print(Player player) {
        DialogRequest dialog = open.get(player.getUniqueId());
        String p = "[" + player.getName() + "] ";
        if (dialog == null) {
            StandIn.print(p + "no open dialog");
            return;
        }
        StandIn.print(p + "dialog: " + plain(dialog.title()));
        dialog.body().forEach(body -> StandIn.print(p + "  " + plain(body.message)));
        dialog.inputs().forEach(input -> StandIn.print(p + "  input " + input.id + " \"" + plain(input.label)
                + "\" = \"" + input.initial + "\" max " + input.maxLength));
        for (int i = 0; i < dialog.buttons().size(); i++) {
            StandIn.print(p + "  button " + (i + 1) + ": " + plain(dialog.buttons().get(i).label()));
        }
    }

    /** "press NAME N [id=value …]": a word without "=" continues the previous value. */
    public void press(Player player, String[] args) {
        DialogRequest dialog = open.get(player.getUniqueId());
        int index;
        try {
            index = Integer.parseInt(args[0]) - 1;
        } catch (RuntimeException notNumber) {
            index = -1;
        }
        if (dialog == null || index < 0 || index >= dialog.buttons().size()) {
            StandIn.print("[" + player.getName() + "] " + (dialog == null ? "no open dialog" : "no such button"));
            return;
        }
        Map<String, String> values = new HashMap<>();
        dialog.inputs().forEach(input -> values.put(input.id, input.initial));
        String last = null;
        for (int i = 1; i < args.length; i++) {
            int split = args[i].indexOf('=');
            if (split > 0) {
                last = args[i].substring(0, split);
                values.put(last, args[i].substring(split + 1));
            } else if (last != null) {
                values.put(last, values.get(last) + " " + args[i]);
            }
        }
        dialog.inputs().forEach(input -> values.computeIfPresent(input.id,
                (id, value) -> value.length() > input.maxLength ? value.substring(0, input.maxLength) : value));
        open.remove(player.getUniqueId(), dialog);
        if (!dialog.valid().test(player)) {
            core.send(player, "not-valid");
            return;
        }
        dialog.buttons().get(index).action().accept(player, new DialogButton.Response(values));
    }

    /** Closes the open dialog and runs its cancel action; false when none is open. */
    public boolean close(Player player) {
        DialogRequest dialog = open.remove(player.getUniqueId());
        if (dialog == null) {
            return false;
        }
        StandIn.print("[" + player.getName() + "] dialog closed");
        if (dialog.onCancel() != null) {
            dialog.onCancel().run();
        }
        return true;
    }

    /** Drops the player's dialog without running anything (the player left). */
    public void forget(UUID player) {
        open.remove(player);
    }

    private static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }
}
