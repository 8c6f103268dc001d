// The stand-in server's player profiles: id, name and a skin from <folder>/skins/<name>.png.
package standin.paper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

final class Profile implements PlayerProfile {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private PlayerTextures textures = new Textures(null, null);

    Profile(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    /** The profile as the skin server knows it: the id of a known player and the skin file, if there is one. */
    static Profile complete(StandInServer server, UUID id, String name) {
        Profile profile = new Profile(server, id, name);
        File skin = name == null ? null : server.skin(name);
        if (skin != null && skin.isFile()) {
            try {
                profile.textures = new Textures(skin.toURI().toURL(), null);
            } catch (MalformedURLException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return profile;
    }

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    /**
     * Unlike Paper, which completes a profile from Mojang's servers, this stub only matches the
     * name, ignoring case, against the server's offline players and then looks for a skin file; if
     * several names match, the last one wins.
     */
    @Override
    public CompletableFuture<PlayerProfile> update() {
        return CompletableFuture.supplyAsync(() -> {
            UUID found = id;
            if (found == null && name != null) {
                for (OfflinePlayer player : server.getOfflinePlayers()) {
                    if (name.equalsIgnoreCase(player.getName())) {
                        found = player.getUniqueId();
                    }
                }
            }
            return complete(server, found, name);
        });
    }

    private static final class Textures implements PlayerTextures {
        private URL skin;
        private URL cape;

        Textures(URL skin, URL cape) {
            this.skin = skin;
            this.cape = cape;
        }

        @Override
        public URL getSkin() {
            return skin;
        }
    }
}
