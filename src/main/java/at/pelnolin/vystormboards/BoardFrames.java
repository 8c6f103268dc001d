/*
 * Locates the item frames showing a board's map tiles and repairs them. frames maps each tile
 * index to the tagged frames on that block; restore uses that map to keep one correct frame per
 * tile, remove extras, refresh map items and hang a new frame where none is left. Only tiles whose
 * chunk and entities are loaded are touched, optionally limited to one chunk.
 */
package at.pelnolin.vystormboards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;

/** Finds and restores the item frames that show a board's maps. */
final class BoardFrames {
    /**
     * Tile index i is row-major: column i % width, row i / width. Tiles in unloaded chunks get no
     * entry, unlike an empty list, which means the block was checked and held no matching frame.
     */
    static Map<Integer,List<ItemFrame>> frames(Board board, Chunk only, NamespacedKey boardKey) {
        Map<Integer,List<ItemFrame>> found=new HashMap<>();
        World world=Bukkit.getWorld(board.world); if(world==null) return found;
        for(int i=0;i<board.width*board.height;i++){
            int[] tile=Geometry.tile(board.x,board.y,board.z,board.facingX,board.facingZ,
                    i%board.width,i/board.width);
            // >>4 turns block into chunk coordinates, flooring for negatives: block -1 lies in
            // chunk -1.
            if(only!=null&&(only.getX()!=tile[0]>>4||only.getZ()!=tile[2]>>4)) continue;
            if(!world.isChunkLoaded(tile[0]>>4,tile[2]>>4)
                    || !world.getChunkAt(tile[0]>>4,tile[2]>>4).isEntitiesLoaded()) continue;
            List<ItemFrame> here=new ArrayList<>();
            // The block box is widened slightly to catch frames on its faces; exact block position
            // and the board-name tag, compared ignoring case, then filter them.
            for(Entity e:world.getNearbyEntities(BoundingBox
                            .of(world.getBlockAt(tile[0],tile[1],tile[2])).expand(0.05),
                    x->x instanceof ItemFrame)){
                var loc=e.getLocation();
                if(!e.isValid()||loc.getBlockX()!=tile[0]||loc.getBlockY()!=tile[1]
                        ||loc.getBlockZ()!=tile[2]) continue;
                if(board.name.equalsIgnoreCase(e.getPersistentDataContainer()
                        .get(boardKey,PersistentDataType.STRING))) here.add((ItemFrame)e);
            }
            found.put(i,here);
        }
        return found;
    }
    static void restore(Board board, Chunk only, NamespacedKey boardKey, Logger logger, boolean protect) {
        // Maps are indexed by tile, so a count mismatch leaves everything untouched.
        if(board.maps.size()!=board.width*board.height) return;
        World world=Bukkit.getWorld(board.world); if(world==null) return;
        BlockFace face=BlockFace.valueOf(Board.facingName(board.facingX,board.facingZ));
        int restored=0;
        for(var entry:frames(board,only,boardKey).entrySet()){
            int i=entry.getKey(); int[] tile=Geometry.tile(board.x,board.y,board.z,
                    board.facingX,board.facingZ,i%board.width,i/board.width);
            var view=Bukkit.getMap(board.maps.get(i)); if(view==null) continue;
            boolean present=false;
            for(ItemFrame frame:entry.getValue()){
                // The first frame with the board's facing and glow type is kept; later or
                // mismatched frames on the tile are removed.
                if(present||frame.getFacing()!=face||(frame instanceof GlowItemFrame)!=board.glow){
                    frame.remove(); continue;
                }
                present=true; frame.setFixed(protect); frame.setInvulnerable(protect);
                // The item is replaced only when it doesn't already show this tile's map; false
                // suppresses the placement sound.
                if(frame.getItem().getItemMeta() instanceof MapMeta meta
                        &&meta.hasMapView()&&view.equals(meta.getMapView())) continue;
                frame.setItem(mapItem(view),false);
            }
            if(present) continue;
            hang(world,tile,face,view,board.glow,board.name,boardKey,protect); restored++;
        }
        if(restored>0) logger.info("Board '"+board.name
                +"': hung "+restored+" item frames again (render mode: entities).");
    }
    private static ItemStack mapItem(MapView view){
        ItemStack map=new ItemStack(Material.FILLED_MAP); MapMeta meta=(MapMeta)map.getItemMeta();
        meta.setMapView(view); map.setItemMeta(meta); return map;
    }
    private static void hang(World world,int[] tile,BlockFace face,MapView view,
                             boolean glow,String name,NamespacedKey boardKey,boolean protect){
        ItemStack map=mapItem(view);
        @SuppressWarnings("unchecked") Class<? extends ItemFrame> type=
                (Class<? extends ItemFrame>)(glow?GlowItemFrame.class:ItemFrame.class);
        // The consumer configures the frame before it joins the world; its board-name tag is what
        // frames matches later.
        world.spawn(new Location(world,tile[0],tile[1],tile[2]),type,frame->{
            frame.setFacingDirection(face,true); frame.setItem(map,false); frame.setFixed(protect);
            frame.setVisible(false); frame.setInvulnerable(protect); frame.setSilent(true);
            frame.getPersistentDataContainer().set(boardKey,PersistentDataType.STRING,name);
        });
    }
}
