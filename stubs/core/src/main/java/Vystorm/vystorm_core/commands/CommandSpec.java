// Stand-in for Vystorm Core: CommandSpec, a command tree (root, aliases, subcommands, arguments, checks).
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;

public final class CommandSpec {
    final String name;
    final List<String> aliases;
    final String permission;
    final Consumer<CommandContext> executes;
    final Map<String, CommandSpec> subs;
    final List<Predicate<CommandSender>> visible;
    final boolean playerOnly;
    final List<Arg> args;

    private CommandSpec(Builder b) {
        name = b.name;
        aliases = List.copyOf(b.aliases);
        permission = b.permission;
        executes = b.executes;
        subs = b.subs;
        visible = List.copyOf(b.visible);
        playerOnly = b.playerOnly;
        args = List.copyOf(b.args);
    }

    public static Builder command(String name) {
        return new Builder(name);
    }

    /** The declared arguments of this node, in order. */
    public List<Arg> args() {
        return args;
    }

    boolean visibleTo(CommandSender sender) {
        return visible.stream().allMatch(test -> test.test(sender))
                && (permission == null || sender.hasPermission(permission));
    }

    public static final class Builder {
        private final String name;
        private final List<String> aliases = new ArrayList<>();
        private String permission;
        private Consumer<CommandContext> executes;
        private final Map<String, CommandSpec> subs = new LinkedHashMap<>();
        private final List<Predicate<CommandSender>> visible = new ArrayList<>();
        private boolean playerOnly;
        private final List<Arg> args = new ArrayList<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder aliases(String... names) {
            aliases.addAll(List.of(names));
            return this;
        }

        public Builder permission(String node) {
            permission = node;
            return this;
        }

        public Builder executes(Consumer<CommandContext> handler) {
            executes = handler;
            return this;
        }

        public Builder sub(String sub, Function<Builder, Builder> configure) {
            subs.put(sub.toLowerCase(Locale.ROOT), configure.apply(new Builder(sub)).build());
            return this;
        }

        /** Hidden and refused for senders failing the test. */
        public Builder visibleWhen(Predicate<CommandSender> test) {
            visible.add(test);
            return this;
        }

        /** Hidden and refused for everyone while the supplier is false. */
        public Builder visibleWhen(BooleanSupplier test) {
            visible.add(sender -> test.getAsBoolean());
            return this;
        }

        public Builder playerOnly() {
            playerOnly = true;
            return this;
        }

        public Builder arg(Arg arg) {
            args.add(arg);
            return this;
        }

        public CommandSpec build() {
            return new CommandSpec(this);
        }
    }
}
