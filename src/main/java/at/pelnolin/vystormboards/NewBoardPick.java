/*
 * Builds the world pick for a new board. The picker aims at side faces within REACH blocks, checks
 * on each candidate that the board has room, outlines the whole board, and creates it when the
 * player picks. fromPanel starts it from a panel action and fromChest starts it from the chest,
 * choosing where the player returns afterwards. contextFallback makes the chest core's context
 * fallback and tells core when the chest has shown a result itself. On a successful creation the
 * session's name is cleared, while the width and height stay.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.panel.FallbackContext;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.picker.PickCandidate;
import Vystorm.vystorm_core.picker.PickFaces;
import Vystorm.vystorm_core.picker.PickKind;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.PickVerdict;
import Vystorm.vystorm_core.picker.Picked;
import Vystorm.vystorm_core.picker.WorldPick;
import Vystorm.vystorm_core.visual.BlockPosition;
import Vystorm.vystorm_core.visual.Point3;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * The world-pick step of the new-board panel, kept out of {@link NewBoardPanel}
 * so that class never names a picker or context-fallback class itself; these
 * bodies are only reached when core offers the matching capability.
 */
final class NewBoardPick {

    /** How far ahead of the player the pick reaches. */
    static final int REACH = 10;

    /**
     * Only static helpers; never instantiated.
     */
    private NewBoardPick() {
    }

    static void contextFallback(PanelSpec.Builder spec, NewBoardPanel panel) {
        spec.contextFallback((player, ctx) -> {
            // Core may carry a result from the last action into the fallback; with none the chest
            // opens without a status.
            Result status = (Result) ctx.result().orElse(null);
            // The result is marked as shown only when the chest really opened and had a message to
            // display.
            if (panel.openChest(player, ctx.session(), ctx, status)
                    && status != null
                    && !status.message().isEmpty()) {
                // The chest displayed the result, so core need not.
                ctx.resultShown();
            }
        });
    }

    /**
     * "Pick on the wall": outlines the board where the player aims, checking the
     * room for it, and creates it on the picked face.
     */
    static Result fromPanel(BoardsPlugin plugin, API core, PanelAction action, NewBoardPanel.Form form) {
        return core.gui().pickers().world(action, pick(plugin, action.player(), form));
    }

    static void fromChest(BoardsPlugin plugin, API core, Player player, NewBoardPanel.Form form,
                          PanelSession session, Object context, NewBoardPanel panel) {
        // A chest opened as core's context fallback returns through core's panel return. A plain
        // chest fallback reopens the chest with the same session and no status or context.
        PickReturn back = context instanceof FallbackContext ctx
                ? PickReturn.panel(ctx)
                : PickReturn.to(next -> panel.openChest(next, session, null, null));
        core.gui().pickers().world(plugin.owner(), player, pick(plugin, player, form), back);
    }

    static WorldPick pick(BoardsPlugin plugin, Player viewer, NewBoardPanel.Form form) {
        // The title names the size the outline shows.
        String size = form.width() + "x" + form.height();
        return WorldPick.builder(plugin.lang().plain(viewer, "new-board.pick-title",
                        "name", form.id(), "size", size))
                .subtitle(plugin.lang().plain(viewer, "new-board.pick-subtitle"))
                .target(PickKind.FACE)
                .faces(PickFaces.SIDES)
                .reach(REACH)
                .check((player, c) -> {
                    // The check runs for each aimed candidate, and a deny carries the localized
                    // reason shown to the player.
                    BoardsPlugin.Outcome problem = room(plugin, c, form);
                    return problem == null
                            ? PickVerdict.ok()
                            : PickVerdict.deny(plugin.lang().plain(player, problem.key(), problem.values()));
                })
                .outline((player, c) -> {
                    Picked target = c.target();
                    // Only face targets get an outline; any other target draws nothing.
                    return target instanceof Picked.Face face
                            ? List.of(outline(face, form.width(), form.height()))
                            : List.of();
                })
                .onPick((player, c) -> {
                    // The permission may have been lost while picking.
                    if (!player.hasPermission(NewBoardPanel.PERMISSION)) {
                        // A lost permission is refused before anything is created.
                        return Result.error(plugin.lang().plain(player, "new-board.denied"));
                    }
                    // The target is cast to a face because the picker targets only FACE.
                    Picked.Face face = (Picked.Face) c.target();
                    World world = Bukkit.getWorld(face.world());
                    // The world may be unloaded by the time the pick lands.
                    if (world == null) {
                        return Result.error(plugin.lang().plain(player, "look-at-wall"));
                    }
                    Block wall = world.getBlockAt(face.block().x(), face.block().y(), face.block().z());
                    // createBoard returns the outcome of creating the board on the picked face.
                    BoardsPlugin.Outcome outcome = plugin.createBoard(player, form.id(), form.width(), form.height(),
                            wall, face.face());
                    if (outcome == null) {
                        // No outcome to report: fail without a message.
                        return Result.error("");
                    }
                    String text = plugin.lang().plain(player, outcome.key(), outcome.values());
                    if (!outcome.created()) {
                        return Result.error(text);
                    }
                    // After a successful creation the name is cleared in the session, so the next
                    // form starts without it; the width and height are kept.
                    if (c.session() != null) {
                        c.session().put(NewBoardPanel.KEY_NAME, "");
                    }
                    return Result.ok(text);
                })
                .build();
    }

    /** The problem with placing the board at the aimed face, or {@code null} when it fits. */
    private static BoardsPlugin.Outcome room(BoardsPlugin plugin, PickCandidate candidate, NewBoardPanel.Form form) {
        Picked target = candidate.target();
        if (target instanceof Picked.Face face) {
            // A missing world gives the same look-at-wall problem as a non-face target.
            World world = Bukkit.getWorld(face.world());
            if (world == null) {
                return new BoardsPlugin.Outcome("look-at-wall");
            }
            // plugin.room returns null when the board fits on that face.
            return plugin.room(world.getBlockAt(face.block().x(), face.block().y(), face.block().z()),
                    face.face(), form.width(), form.height());
        }
        return new BoardsPlugin.Outcome("look-at-wall");
    }

    /**
     * The box covering the whole board in front of the aimed face, from the front
     * block to the board's last tile.
     */
    static WorldPick.Box outline(Picked.Face face, int width, int height) {
        // These are the face direction's x and z offsets. Geometry.tile turns them, with the front
        // block, into the coordinates of the tile at column width-1 and row height-1.
        int fx = face.face().getModX();
        int fz = face.face().getModZ();
        BlockPosition front = face.front();
        int[] last = Geometry.tile(front.x(), front.y(), front.z(), fx, fz, width - 1, height - 1);
        // min and max are needed because the last tile may lie in a negative direction from the
        // front block. Adding 1 covers the whole block, so a 1x1 board at front (5, 64, 5) gives
        // the box (5, 64, 5) to (6, 65, 6).
        double minX = Math.min(front.x(), last[0]);
        double minY = Math.min(front.y(), last[1]);
        double minZ = Math.min(front.z(), last[2]);
        double maxX = Math.max(front.x(), last[0]) + 1;
        double maxY = Math.max(front.y(), last[1]) + 1;
        double maxZ = Math.max(front.z(), last[2]) + 1;
        return new WorldPick.Box(new Point3(minX, minY, minZ), new Point3(maxX, maxY, maxZ));
    }
}
