// Stand-in for Vystorm Core: Arg, one positional command argument (a word or a choice) with its completions.
package Vystorm.vystorm_core.commands;

import java.util.List;
import java.util.function.BiFunction;

public final class Arg {
    final String id;
    final List<String> choices;
    boolean optional;
    private BiFunction<CommandContext, String, List<String>> suggests;

    private Arg(String id, List<String> choices) {
        this.id = id;
        this.choices = choices;
        suggests = (ctx, current) -> choices == null ? List.of() : choices;
    }

    public static Arg word(String id) {
        return new Arg(id, null);
    }

    /** A word limited to these values. */
    public static Arg choice(String id, String... values) {
        return new Arg(id, List.of(values));
    }

    public Arg optional() {
        optional = true;
        return this;
    }

    public Arg suggests(List<String> values) {
        List<String> copy = List.copyOf(values);
        suggests = (ctx, current) -> copy;
        return this;
    }

    public Arg suggests(BiFunction<CommandContext, String, List<String>> values) {
        suggests = values;
        return this;
    }

    public String id() {
        return id;
    }

    List<String> suggest(CommandContext ctx, String current) {
        return suggests.apply(ctx, current);
    }
}
