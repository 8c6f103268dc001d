// Stand-in for Vystorm Core: Ui, the widgets of a panel tree, printed as text lines by the panel host.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.bukkit.Material;

public final class Ui {
    private Ui() {
    }

    /** A widget; id names it for actions. */
    public abstract static class Element {
        String id;
        boolean disabled;

        abstract void print(List<String> out, String indent, UnaryOperator<String> text);

        /** This element or a (shown) descendant with the id, or null. */
        Element find(String wanted) {
            return wanted.equals(id) ? this : null;
        }

        String disabledFlag() {
            return disabled ? " disabled" : "";
        }
    }

    /** An item shown as an icon. */
    public record Icon(Material material) {
    }

    public static Text text(String text) {
        return new Text("text", text);
    }

    public static Text heading(String text) {
        return new Text("heading", text);
    }

    public static Text badge(String text) {
        return new Text("badge", text);
    }

    public static Icon item(Material material) {
        return new Icon(material);
    }

    public static ListBox list(String id) {
        return new ListBox(id);
    }

    public static ListItem listItem(String id, String label) {
        return new ListItem(id, label);
    }

    public static Group col() {
        return new Group("col");
    }

    public static Group row() {
        return new Group("row");
    }

    public static KeyValues kv() {
        return new KeyValues();
    }

    public static NumberField number(String id, String label) {
        return new NumberField(id, label);
    }

    public static Input input(String id, String label) {
        return new Input(id, label);
    }

    public static Button button(String id) {
        return new Button(id);
    }

    public static Tabs tabs(String id) {
        return new Tabs(id);
    }

    static String quote(String text) {
        return "\"" + text + "\"";
    }

    /** A static line: text, heading or badge. */
    public static final class Text extends Element {
        final String kind;
        final String text;

        Text(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        public Text id(String name) {
            id = name;
            return this;
        }

        @Override
        void print(List<String> out, String indent, UnaryOperator<String> text) {
            out.add(indent + kind + (id == null ? "" : " " + id) + " " + quote(text.apply(this.text)));
        }
    }

    public static final class ListItem {
        final String id;
        final String label;
        String subtitle;
        Icon icon;

        ListItem(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public ListItem subtitle(String text) {
            subtitle = text;
            return this;
        }

        public ListItem icon(Icon item) {
            icon = item;
            return this;
        }
    }

    /** A list whose items are selected by id. */
    public static final class ListBox extends Element {
        final List<ListItem> items = new ArrayList<>();
        String selected;
        int grow;
        String empty;
        BiFunction<PanelAction, Object, Result> onSelect;

        ListBox(String id) {
            this.id = id;
        }

        public ListBox selected(String itemId) {
            selected = itemId;
            return this;
        }

        /** Layout weight on a graphical surface. */
        public ListBox grow(int weight) {
            grow = weight;
            return this;
        }

        /** Text shown when there are no items. */
        public ListBox empty(String text) {
            empty = text;
            return this;
        }

        public ListBox onSelect(BiFunction<PanelAction, Object, Result> handler) {
            onSelect = handler;
            return this;
        }

        public ListBox item(ListItem item) {
            items.add(item);
            return this;
        }

        @Override
        void print(List<String> out, String indent, UnaryOperator<String> text) {
            out.add(indent + "list " + id + (selected == null ? "" : " selected " + selected));
            for (ListItem item : items) {
                out.add(indent + "  - " + item.id + " " + quote(text.apply(item.label))
                        + (item.subtitle == null ? "" : " | " + text.apply(item.subtitle)));
            }
            if (items.isEmpty() && empty != null) {
                out.add(indent + "  (" + text.apply(empty) + ")");
            }
        }
    }

    /** A column or row of widgets. */
    public static final class Group extends Element {
        final String kind;
        final List<Element> children = new ArrayList<>();
        int grow;
        boolean wrap;

        Group(String kind) {
            this.kind = kind;
        }

        /** Layout weight on a graphical surface. */
        public Group grow(int weight) {
            grow = weight;
            return this;
        }

        /** Lets a row wrap on a graphical surface. */
        public Group wrap() {
            wrap = true;
            return this;
        }

        public Group children(Element... elements) {
            children.addAll(List.of(elements));
            return this;
        }

        public Group child(Element element) {
            children.add(element);
            return this;
        }

        @Override
        void print(List<String> out, String indent, UnaryOperator<String> text) {
            out.add(indent + kind);
            children.forEach(child -> child.print(out, indent + "  ", text));
        }

        @Override
        Element find(String wanted) {
            return first(children, wanted);
        }
    }

    static Element first(List<? extends Element> elements, String wanted) {
        for (Element element : elements) {
            Element found = element.find(wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A table of labels and values. */
    public static final class KeyValues extends Element {
        final Map<String, Object> rows = new LinkedHashMap<>();

        public KeyValues row(String label, Object value) {
            rows.put(label, value);
            return this;
        }

        @Override
        void print(List<String> out, String indent, UnaryOperator<String> text) {
            rows.forEach((label, value) -> out.add(indent + "kv " + quote(text.apply(label)) + " = "
                    + text.apply(String.valueOf(value))));
        }
    }

    /** A number field; its handler gets a Double within the range. */
    public static final class NumberField extends Element {
        final String label;
        double min = -Double.MAX_VALUE;
        double max = Double.MAX_VALUE;
        double step = 1;
        double value;
        int decimals = -1;
        BiFunction<PanelAction, Object, Result> onChange;

        NumberField(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public NumberField range(double from, double to, double by) {
            min = from;
            max = to;
            step = by;
            return this;
        }

        public NumberField value(double number) {
            value = number;
            return this;
        }

        public NumberField decimals(int places) {
            decimals = places;
            return this;
        }

        public NumberField onChange(BiFunction<PanelAction, Object, Result> handler) {
            onChange = handler;
            return this;
        }

        String format(double number) {
            if (decimals < 0) {
                return number == Math.rint(number) ? Long.toString((long) number) : Double.toString(number);
            }
            return String.format(Locale.ROOT, "%." + decimals + "f", number);
        }

        @Override
        void print(List<String> out, String indent, UnaryOperator<String> text) {
            out.add(indent + "number " + id + " " + quote(text.apply(label)) + " = " + format(value) + " range "
                    + format(min) + ".." + format(max) + " step " + format(step) + disabledFlag());
        }
    }

    /** A text input; its handler gets the String. */
    public static final class Input extends Element {
        final String label;
        String value = "";
        int maxLength = 256;
        boolean submitOnEnter;
        BiFunction<PanelAction, Object, Result> onChange;

        Input(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public Input value(String text) {
            value = text == null ? "" : text;
            return this;
        }

        public Input maxLength(int length) {
            maxLength = length;
            return this;
        }

        /** Sends the value on Enter on a graphical surface; here each change is sent. */
        public Input submitOnEnter() {
            submitOnEnter = true;
            return this;
        }

        public Input disabled(boolean off) {
            disabled = off;
            return this;
        }

        public Input onChange(BiFunction<PanelAction, Object, Result> handler) {
            onChange = handler;
            return this;
        }

        @Override
        void print(List<String> out, String indent, UnaryOperator<String> text) {
            out.add(indent + "input " + id + " " + quote(text.apply(label)) + " = " + quote(value) + " max "
                    + maxLength + disabledFlag());
        }
    }

    public static final class Button extends Element {
        String label = "";
        Icon icon;
        Function<PanelAction, Result> onClick;
        String style = "";
        String confirmTitle;
        String confirmQuestion;

        Button(String id) {
            this.id = id;
        }

        public Button label(String text) {
            label = text;
            return this;
        }

        public Button icon(Icon item) {
            icon = item;
            return this;
        }

        public Button onClick(Function<PanelAction, Result> handler) {
            onClick = handler;
            return this;
        }

        public Button primary() {
            style = " primary";
            return this;
        }

        public Button danger() {
            style = " danger";
            return this;
        }

        public Button ghost() {
            style = " ghost";
            return this;
        }

        public Button disabled(boolean off) {
            disabled = off;
            return this;
        }

        /** Asks the question before onClick runs. */
        public Button confirm(String title, String question) {
            confirmTitle = title;
            confirmQuestion = question;
            return this;
        }

        @Override
        void print(List<String> out, String indent, UnaryOperator<String> text) {
            out.add(indent + "button " + id + " " + quote(text.apply(label)) + style + disabledFlag()
                    + (confirmQuestion == null ? "" : " confirm"));
        }
    }

    /** Tabs; only the selected tab's content is shown. */
    public static final class Tabs extends Element {
        record Tab(String label, Element content) {
        }

        final Map<String, Tab> tabs = new LinkedHashMap<>();
        String selected;
        BiFunction<PanelAction, Object, Result> onTab;

        Tabs(String id) {
            this.id = id;
        }

        public Tabs select(String tabId) {
            selected = tabId;
            return this;
        }

        public Tabs tab(String tabId, String label, Element content) {
            tabs.put(tabId, new Tab(label, content));
            return this;
        }

        public Tabs onTab(BiFunction<PanelAction, Object, Result> handler) {
            onTab = handler;
            return this;
        }

        String shown() {
            return selected != null && tabs.containsKey(selected) ? selected
                    : tabs.keySet().stream().findFirst().orElse(null);
        }

        @Override
        void print(List<String> out, String indent, UnaryOperator<String> text) {
            String shown = shown();
            List<String> names = new ArrayList<>();
            tabs.forEach((tabId, tab) -> names.add(tabId + (tabId.equals(shown) ? "*" : "") + " "
                    + quote(text.apply(tab.label()))));
            out.add(indent + "tabs " + id + ": " + String.join(", ", names));
            if (shown != null) {
                tabs.get(shown).content().print(out, indent + "  ", text);
            }
        }

        @Override
        Element find(String wanted) {
            String shown = shown();
            return wanted.equals(id) ? this : shown == null ? null : tabs.get(shown).content().find(wanted);
        }
    }
}
