// Stand-in for the Paper API: org.bukkit.profile.PlayerTextures, implemented by the stand-in server.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    /** The skin's URL, or null. */
    URL getSkin();
}
