/*
 * Lists the deployment features, each tied to the dotted config key that switches it, and derives
 * message keys from the constant's name. Switches keeps the set of features turned off: read fills
 * it from a configuration section, without builds one directly, and on answers queries, so
 * anything not in the set counts as on. Two switchboards are equal exactly when they switch off
 * the same features, so equal configs produce equal switches.
 */
package at.pelnolin.vystormboards;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Deployment feature switches. The config maps each feature to a flag.
 */
enum Feature {
    BOARDS("boards.enabled"),
    FRAME_PROTECTION("frame-protection.enabled"),
    IMAGES("images.enabled"),
    ANIMATIONS("animated-images.enabled"),
    TEXT("text.enabled"),
    RECTANGLES("rectangles.enabled"),
    HEADS("player-heads.enabled"),
    PROGRESS("progress-bars.enabled"),
    PLACEHOLDERS("placeholders.enabled"),
    COUNTDOWNS("countdowns.enabled"),
    PLACEHOLDERAPI("placeholderapi"),
    PER_PLAYER("per-player.enabled"),
    PAGES("pages.enabled"),
    CLICKS("click-areas.enabled"),
    PACKETS("packet-mode.enabled"),
    RANKINGS("leaderboards.enabled"),
    RANKINGS_MENU("leaderboards.player-menu"),
    OFFLINE_STATS("leaderboards.seed-offline-stats"),
    POLLS("polls.enabled"),
    VOTE_CHANGE("polls.allow-change"),
    POLL_DEADLINES("polls.deadlines.enabled"),
    GUESTBOOKS("guestbooks.enabled"),
    PHOTOS("snapshot-photos.enabled"),
    CLOCK("world-clock.enabled"),
    NAVIGATION("page-navigation.enabled"),
    EDITOR("page-editor.enabled"),
    RENDER_INFO("render-diagnostics.enabled"),
    TUTORIAL("tutorial.enabled"),
    GLOW("defaults.glow");

    /** The dotted config path. */
    final String path;

    /**
     * The path is relative to the section handed to Switches.read.
     */
    Feature(String path) { this.path = path; }

    /** The message key holding this feature's blocked-reason line. */
    String description() { return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-'); }

    /** The message key holding this feature's menu label. */
    String label() { return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-'); }

    /** The deployment switches — every feature, on unless named off. */
    static final class Switches {

        /**
         * An EnumSet of the features switched off; an empty set means everything is on.
         */
        private final Set<Feature> off = EnumSet.noneOf(Feature.class);

        static Switches read(ConfigurationSection config) {
            Switches switches = new Switches();
            // A missing section leaves every feature on.
            if (config != null) {
                for (Feature feature : Feature.values()) {
                    // Missing keys read as ON, so configs that predate a feature
                    // keep behaving as before.
                    if (!config.getBoolean(feature.path, true)) switches.off.add(feature);
                }
            }
            return switches;
        }

        /** A test/default switchboard with the named features off and the rest on. */
        static Switches without(Feature... off) {
            Switches switches = new Switches();
            // List.of throws on a null argument, so every named feature must be non-null.
            switches.off.addAll(List.of(off));
            return switches;
        }

        boolean on(Feature feature) { return !off.contains(feature); }

        /** A copy of the switched-off features. */
        Set<Feature> off() {
            // A fresh set is returned, so changes by the caller never reach these switches.
            return off.isEmpty() ? EnumSet.noneOf(Feature.class) : EnumSet.copyOf(off);
        }

        @Override public boolean equals(Object other) {
            // Equality and hashCode both depend only on the off set.
            return other instanceof Switches s && s.off.equals(off);
        }

        @Override public int hashCode() { return off.hashCode(); }
    }
}
