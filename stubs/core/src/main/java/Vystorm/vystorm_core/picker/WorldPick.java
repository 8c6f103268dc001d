// Stand-in for Vystorm Core: WorldPick, a world pick's title, target, checks and outcome.
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.visual.Point3;

import java.util.List;
import java.util.function.BiFunction;

import org.bukkit.entity.Player;

public final class WorldPick {
    /** A world-space box to outline. */
    public record Box(Point3 min, Point3 max) {
    }

    final String title;
    final String subtitle;
    final PickKind target;
    final PickFaces faces;
    final int reach;
    final BiFunction<Player, PickCandidate, PickVerdict> check;
    final BiFunction<Player, PickCandidate, List<Box>> outline;
    final BiFunction<Player, PickCandidate, Result> onPick;

    private WorldPick(Builder b) {
        title = b.title;
        subtitle = b.subtitle;
        target = b.target;
        faces = b.faces;
        reach = b.reach;
        check = b.check;
        outline = b.outline;
        onPick = b.onPick;
    }

    public static Builder builder(String title) {
        return new Builder(title);
    }

    public static final class Builder {
        private final String title;
        private String subtitle = "";
        private PickKind target = PickKind.FACE;
        private PickFaces faces = PickFaces.ALL;
        private int reach = 5;
        private BiFunction<Player, PickCandidate, PickVerdict> check = (player, candidate) -> PickVerdict.ok();
        private BiFunction<Player, PickCandidate, List<Box>> outline = (player, candidate) -> List.of();
        private BiFunction<Player, PickCandidate, Result> onPick = (player, candidate) -> Result.ok();

        private Builder(String title) {
            this.title = title;
        }

        public Builder subtitle(String text) {
            subtitle = text;
            return this;
        }

        public Builder target(PickKind kind) {
            target = kind;
            return this;
        }

        public Builder faces(PickFaces which) {
            faces = which;
            return this;
        }

        /** How far ahead, in blocks. */
        public Builder reach(int blocks) {
            reach = blocks;
            return this;
        }

        public Builder check(BiFunction<Player, PickCandidate, PickVerdict> test) {
            check = test;
            return this;
        }

        public Builder outline(BiFunction<Player, PickCandidate, List<Box>> boxes) {
            outline = boxes;
            return this;
        }

        public Builder onPick(BiFunction<Player, PickCandidate, Result> handler) {
            onPick = handler;
            return this;
        }

        public WorldPick build() {
            return new WorldPick(this);
        }
    }
}
