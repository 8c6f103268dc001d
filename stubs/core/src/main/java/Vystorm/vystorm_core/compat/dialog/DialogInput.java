// Stand-in for Vystorm Core: DialogInput, a single-line text field of a dialog, read back by id.
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

public final class DialogInput {
    final String id;
    final Component label;
    final String initial;
    final int maxLength;

    private DialogInput(Builder b) {
        id = b.id;
        label = b.label;
        initial = b.initial;
        maxLength = b.maxLength;
    }

    public static Builder text(String id, Component label) {
        return new Builder(id, label);
    }

    public static final class Builder {
        private final String id;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;

        private Builder(String id, Component label) {
            this.id = id;
            this.label = label;
        }

        public Builder initial(String value) {
            initial = value == null ? "" : value;
            return this;
        }

        public Builder maxLength(int length) {
            maxLength = length;
            return this;
        }

        public DialogInput build() {
            return new DialogInput(this);
        }
    }
}
