// Stand-in for the Paper API: org.bukkit.profile.PlayerProfile, implemented by the stand-in server.
package org.bukkit.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PlayerProfile {
    /** The id, or null. */
    UUID getUniqueId();

    /** The id, or null. */
    default UUID getId() {
        return getUniqueId();
    }

    /** The name, or null. */
    String getName();

    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);

    /** Has both an id and a name. */
    default boolean isComplete() {
        return getUniqueId() != null && getName() != null;
    }

    /** Looks the profile up off the main thread; completes with an updated copy. */
    CompletableFuture<PlayerProfile> update();
}
