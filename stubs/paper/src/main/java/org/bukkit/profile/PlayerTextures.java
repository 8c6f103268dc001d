// Stand-in for the Paper API: org.bukkit.profile.PlayerTextures, implemented by the stand-in server.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    /** The skin's URL, or null. */
    URL getSkin();

    void setSkin(URL skinUrl);

    /** The cape's URL, or null. */
    URL getCape();

    void setCape(URL capeUrl);

    default boolean isEmpty() {
        return getSkin() == null && getCape() == null;
    }

    default void clear() {
        setSkin(null);
        setCape(null);
    }
}
