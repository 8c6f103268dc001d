// Stand-in for Vystorm Core: world picks; the console's "pick NAME" picks the face the player aims at.
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelHost;
import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.visual.BlockPosition;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Pickers implements API.PickerService {
    /** A running pick: the spec, the session it writes to, and where the player goes afterwards. */
    private record Running(WorldPick pick, PanelSession session, PanelHost.Back panel, Consumer<Player> then) {
    }

    private record Candidate(Picked target, PanelSession session) implements PickCandidate {
    }

    private final Map<UUID, Running> running = new ConcurrentHashMap<>();
    private final PanelHost panels;
    private final Lang core;

    public Pickers(PanelHost panels, Lang core) {
        this.panels = panels;
        this.core = core;
    }

    /** Closes the action's panel and starts the pick; the panel reopens when it ends. */
    @Override
    public Result world(PanelAction action, WorldPick pick) {
        PanelHost.Back back = panels.leave(action);
        start(action.player(), new Running(pick, back.session(), back, null));
        return Result.ok();
    }

    @Override
    public void world(Plugin plugin, Player player, WorldPick pick, PickReturn back) {
        PanelHost.Back panel = back.panel == null ? null : panels.back(back.panel);
        start(player, new Running(pick, panel == null ? null : panel.session(), panel, back.then));
    }

    private void start(Player player, Running pick) {
        running.put(player.getUniqueId(), pick);
        core.send(player, "pick-start", "title", pick.pick().title, "subtitle", pick.pick().subtitle,
                "player", player.getName());
    }

    /** "pick NAME": checks the aimed face, outlines it and picks it. A refused aim keeps the pick running. */
    public void pick(Player player) {
        Running pick = running.get(player.getUniqueId());
        if (pick == null) {
            core.send(player, "pick-none");
            return;
        }
        WorldPick spec = pick.pick();
        BlockFace face = player.getTargetBlockFace(spec.reach);
        Block block = player.getTargetBlockExact(spec.reach);
        if (face == null || block == null) {
            core.send(player, "pick-nothing", "reach", spec.reach);
            return;
        }
        boolean side = face.getModY() == 0 && Math.abs(face.getModX()) + Math.abs(face.getModZ()) == 1;
        if (spec.faces == PickFaces.SIDES && !side) {
            core.send(player, "pick-sides");
            return;
        }
        Block front = block.getRelative(face);
        Candidate candidate = new Candidate(new Picked.Face(block.getWorld().getName(), position(block), face,
                position(front)), pick.session());
        PickVerdict verdict = spec.check.apply(player, candidate);
        if (!verdict.allowed()) {
            core.send(player, "pick-denied", "reason", verdict.reason());
            return;
        }
        List<WorldPick.Box> boxes = spec.outline.apply(player, candidate);
        if (!boxes.isEmpty()) {
            core.send(player, "pick-outline", "boxes", boxes.size());
        }
        running.remove(player.getUniqueId(), pick);
        Result result = spec.onPick.apply(player, candidate);
        if (pick.panel() != null) {
            panels.reopen(player, pick.panel(), result);
        } else {
            panels.show(player, result);
            if (pick.then() != null) {
                pick.then().accept(player);
            }
        }
    }

    /** The player left: the pick ends without returning. */
    public void forget(UUID player) {
        running.remove(player);
    }

    private static BlockPosition position(Block block) {
        return new BlockPosition(block.getX(), block.getY(), block.getZ());
    }
}
