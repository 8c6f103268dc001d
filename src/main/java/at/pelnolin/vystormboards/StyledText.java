/*
 * Flattens MiniMessage markup into lines of styled runs, each holding plain text, an RGB color and
 * three decoration flags. parse deserializes the text once, then walk goes through the component
 * tree depth-first, merging each node's style with what it inherits and starting a new line at
 * every newline in the text.
 */
package at.pelnolin.vystormboards;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

/** MiniMessage -> plain-text lines, keeping each run's color and bold/italic/underline. */
public final class StyledText {
    /** One styled fragment; rgb is 0xRRGGBB. */
    public record Run(String text, int rgb, boolean bold, boolean italic, boolean underlined) {}

    private StyledText() {}

    /** The text becomes lines of runs; <br> (and the literal \n) start a new line.
        Colorless text gets defaultRgb. Other decorations are left out. */
    public static List<List<Run>> parse(String miniMessage, int defaultRgb) {
        List<List<Run>> lines = new ArrayList<>();
        // Seeded with one empty line, so the result is never empty; empty input gives a single
        // line with no runs.
        lines.add(new ArrayList<>());
        // A literal "\n" escape in the source becomes <br>.
        Component component = MiniMessage.miniMessage().deserialize(miniMessage.replace("\\n", "<br>"));
        walk(component, Style.empty(), defaultRgb, lines);
        return lines;
    }

    private static void walk(Component component, Style inherited, int defaultRgb, List<List<Run>> lines) {
        // IF_ABSENT_ON_TARGET = the child's own style wins, the parent's fills the gaps.
        Style style = component.style().merge(inherited, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
        if (component instanceof TextComponent text && !text.content().isEmpty()) {
            TextColor color = style.color();
            int rgb = color == null ? defaultRgb : color.value();
            // Only an explicit TRUE counts; unset and FALSE both give false.
            boolean bold = style.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE;
            boolean italic = style.decoration(TextDecoration.ITALIC) == TextDecoration.State.TRUE;
            boolean underlined = style.decoration(TextDecoration.UNDERLINED) == TextDecoration.State.TRUE;
            // The -1 limit keeps trailing empty parts, so "a\nb" puts "a" on the current line and
            // "b" on a new one, and "a\n" opens an empty new line.
            String[] parts = text.content().split("\n", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) lines.add(new ArrayList<>());
                if (!parts[i].isEmpty())
                    lines.getLast().add(new Run(parts[i], rgb, bold, italic, underlined));
            }
        }
        // Children get the merged style so they inherit color and decorations, and visiting them
        // in order keeps the reading order.
        for (Component child : component.children()) walk(child, style, defaultRgb, lines);
    }

    /** Plain text of a line. */
    public static String plain(List<Run> line) {
        StringBuilder out = new StringBuilder();
        // Style is dropped; only the run texts are joined.
        for (Run run : line) out.append(run.text());
        return out.toString();
    }
}
