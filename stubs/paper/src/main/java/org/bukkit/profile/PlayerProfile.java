// Stand-in for the Paper API: org.bukkit.profile.PlayerProfile, implemented by the stand-in server.
package org.bukkit.profile;

import java.util.concurrent.CompletableFuture;

public interface PlayerProfile {
    PlayerTextures getTextures();

    /** Looks the profile up off the main thread; completes with an updated copy. */
    CompletableFuture<PlayerProfile> update();
}
