/*
 * Registers three player area flags with the core area registry and answers board permission
 * checks through them, or through NONE, which allows everything, when area flags aren't supported.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;

import java.util.EnumMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Board-owned area flags. NONE allows everything when area flags aren't supported. */
interface BoardFlags {
    /**
     * Each id names the registered flag and forms its label keys area-flag.<id> and
     * area-flag.<id>-desc.
     */
    enum Key { CLICK("click-boards"), FRAME("board-frame-protection"), CREATE("create-boards");
        final String id; Key(String id){this.id=id;} }

    BoardFlags NONE = (key,player,location,tell)->true;
    boolean allowed(Key key,Player player,Location location,boolean tell);

    static BoardFlags load(boolean supported, API core, Plugin plugin, Lang lang){
        return supported?new Registered(core,plugin,lang):NONE;
    }

    final class Registered implements BoardFlags {
        private final EnumMap<Key,AreaFlag> flags=new EnumMap<>(Key.class);
        Registered(API core,Plugin plugin,Lang lang){
            AreaFlags registry=core.area().flags();
            for(Key key:Key.values()){
                String label="area-flag."+key.id;
                flags.put(key,registry.register(plugin,key.id,AreaFlag.Kind.PLAYER,
                        lang.ref(label),lang.ref(label+"-desc")));
            }
        }
        /**
         * allowedOrTell is used only when tell is set and a player is present; otherwise,
         * including for a null player, the plain allowed check runs.
         */
        @Override public boolean allowed(Key key,Player player,Location location,boolean tell){
            AreaFlag flag=flags.get(key);
            return tell&&player!=null?flag.allowedOrTell(player,location):flag.allowed(player,location);
        }
    }
}
