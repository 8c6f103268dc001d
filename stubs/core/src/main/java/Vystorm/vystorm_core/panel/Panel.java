// Stand-in for Vystorm Core: Panel, the root of a panel tree (title, subtitle, children, footer buttons).
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class Panel {
    public enum Size { NORMAL, LARGE }

    final String title;
    String subtitle;
    Ui.Icon icon;
    Size size = Size.NORMAL;
    final List<Ui.Element> children = new ArrayList<>();
    final List<Ui.Button> footer = new ArrayList<>();

    private Panel(String title) {
        this.title = title;
    }

    public static Panel page(String title) {
        return new Panel(title);
    }

    public Panel subtitle(String text) {
        subtitle = text;
        return this;
    }

    public Panel icon(Ui.Icon item) {
        icon = item;
        return this;
    }

    public Panel size(Size panelSize) {
        size = panelSize;
        return this;
    }

    public Panel child(Ui.Element element) {
        children.add(element);
        return this;
    }

    public Panel footer(Ui.Button... buttons) {
        footer.addAll(List.of(buttons));
        return this;
    }

    /** The tree as indented lines: a header, the children, then the footer buttons. */
    List<String> lines(String id, UnaryOperator<String> text) {
        List<String> out = new ArrayList<>();
        out.add("panel " + id + ": " + text.apply(title) + (subtitle == null ? "" : " | " + text.apply(subtitle)));
        children.forEach(child -> child.print(out, "  ", text));
        if (!footer.isEmpty()) {
            out.add("  footer");
            footer.forEach(button -> button.print(out, "    ", text));
        }
        return out;
    }

    Ui.Element find(String id) {
        Ui.Element found = Ui.first(children, id);
        return found != null ? found : Ui.first(footer, id);
    }
}
