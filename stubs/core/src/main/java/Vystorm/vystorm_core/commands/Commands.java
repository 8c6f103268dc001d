// Stand-in for Vystorm Core: the command service, which runs CommandSpec trees as the server's commands.
package Vystorm.vystorm_core.commands;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.paper.StandIn;

public final class Commands implements API.CommandService {
    private final Lang core;

    public Commands(Lang core) {
        this.core = core;
    }

    @Override
    public void register(Plugin plugin, Lang lang, CommandSpec spec) {
        StandIn.registerCommand(plugin, spec.name, spec.aliases, new StandIn.Command() {
            @Override
            public void execute(CommandSender sender, String label, String[] args) {
                run(spec, sender, label, args);
            }

            @Override
            public List<String> complete(CommandSender sender, String label, String[] args) {
                return Commands.this.complete(spec, sender, label, args);
            }
        });
    }

    /** Clients here receive no command tree; visibility is checked on each use and completion. */
    @Override
    public void refresh() {
    }

    private void run(CommandSpec root, CommandSender sender, String label, String[] args) {
        if (root.permission != null && !sender.hasPermission(root.permission)) {
            core.send(sender, "no-permission");
            return;
        }
        CommandSpec node = root;
        int from = 0;
        if (args.length > 0) {
            CommandSpec sub = root.subs.get(args[0].toLowerCase(Locale.ROOT));
            if (sub != null) {
                if (!sub.visibleTo(sender)) {
                    core.send(sender, "unavailable");
                    return;
                }
                node = sub;
                from = 1;
            } else if (root.args.isEmpty()) {
                core.send(sender, "unknown-subcommand", "sub", args[0],
                        "subs", String.join(", ", visibleSubs(root, sender)));
                return;
            }
        }
        if (node.playerOnly && !(sender instanceof Player)) {
            core.send(sender, "player-only");
            return;
        }
        String[] words = Arrays.copyOfRange(args, from, args.length);
        Map<String, Object> values = new HashMap<>();
        if (words.length > node.args.size() || node.executes == null) {
            core.send(sender, "usage", "usage", usage(root, node, label));
            return;
        }
        for (int i = 0; i < node.args.size(); i++) {
            Arg arg = node.args.get(i);
            if (i >= words.length) {
                if (!arg.optional) {
                    core.send(sender, "usage", "usage", usage(root, node, label));
                    return;
                }
                continue;
            }
            String value = words[i];
            if (arg.choices != null) {
                value = arg.choices.stream().filter(words[i]::equalsIgnoreCase).findFirst().orElse(null);
                if (value == null) {
                    core.send(sender, "invalid-choice", "value", words[i], "choices", String.join(", ", arg.choices));
                    return;
                }
            }
            values.put(arg.id, value);
        }
        node.executes.accept(new Context(sender, label, values, node));
    }

    private List<String> complete(CommandSpec root, CommandSender sender, String label, String[] args) {
        if (root.permission != null && !sender.hasPermission(root.permission) || args.length == 0) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        CommandSpec node = root;
        int from = 0;
        if (args.length == 1) {
            out.addAll(visibleSubs(root, sender));
        } else {
            CommandSpec sub = root.subs.get(args[0].toLowerCase(Locale.ROOT));
            if (sub != null) {
                if (!sub.visibleTo(sender)) {
                    return List.of();
                }
                node = sub;
                from = 1;
            }
        }
        int index = args.length - 1 - from;
        if (index < node.args.size()) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; i < index; i++) {
                values.put(node.args.get(i).id, args[from + i]);
            }
            try {
                Context context = new Context(sender, label, values, node);
                out.addAll(node.args.get(index).suggest(context, args[args.length - 1]));
            } catch (RuntimeException failed) {
                // a failing suggestion offers nothing
            }
        }
        String current = args[args.length - 1].toLowerCase(Locale.ROOT);
        return out.stream().filter(Objects::nonNull).filter(s -> s.toLowerCase(Locale.ROOT).startsWith(current))
                .distinct().toList();
    }

    private static List<String> visibleSubs(CommandSpec root, CommandSender sender) {
        return root.subs.values().stream().filter(sub -> sub.visibleTo(sender)).map(sub -> sub.name).toList();
    }

    /** "/label [sub] <required> [optional]", choices shown as a|b. */
    private static String usage(CommandSpec root, CommandSpec node, String label) {
        StringBuilder out = new StringBuilder("/").append(label);
        if (node != root) {
            out.append(' ').append(node.name);
        }
        for (Arg arg : node.args) {
            String text = arg.choices == null ? arg.id : String.join("|", arg.choices);
            out.append(' ').append(arg.optional ? "[" + text + "]" : "<" + text + ">");
        }
        return out.toString();
    }

    private record Context(CommandSender sender, String label, Map<String, Object> values, CommandSpec node)
            implements CommandContext {
        @Override
        public Player player() {
            return (Player) sender;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String argId) {
            return (T) values.get(argId);
        }
    }
}
