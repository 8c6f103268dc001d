// Stand-in for the Paper API: the MapMeta of a filled map (the common parts plus the map id).
package standin.paper.data;

import java.util.Objects;
import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class MapMetaImpl extends ItemMetaImpl implements MapMeta {
    private Integer mapId;
    private MapView view;

    public MapMetaImpl() {
    }

    public MapMetaImpl(ItemMetaImpl other) {
        super(other);
        if (other instanceof MapMetaImpl map) {
            mapId = map.mapId;
            view = map.view;
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && mapId == null;
    }

    @Override
    public boolean hasMapView() {
        return mapId != null;
    }

    /** The server's map with the id (the one set when the server does not know it), or null. */
    @Override
    public MapView getMapView() {
        if (mapId == null) {
            return null;
        }
        MapView found = Bukkit.getServer() == null ? null : Bukkit.getMap(mapId);
        return found != null ? found : view;
    }

    @Override
    public void setMapView(MapView map) {
        view = map;
        mapId = map == null ? null : map.getId();
    }

    @Override
    public MapMetaImpl clone() {
        return (MapMetaImpl) super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(mapId, ((MapMetaImpl) obj).mapId);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(mapId);
    }

    @Override
    public String toString() {
        return "{map=" + mapId + ", " + super.toString().substring(1);
    }
}
