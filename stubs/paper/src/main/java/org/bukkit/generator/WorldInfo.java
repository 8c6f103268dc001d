// Stand-in for the Paper API: org.bukkit.generator.WorldInfo.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();

    UUID getUID();

    default int getMinHeight() {
        return -64;
    }

    default int getMaxHeight() {
        return 320;
    }
}
