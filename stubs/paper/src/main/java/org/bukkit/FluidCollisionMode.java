// Stand-in for the Paper API: org.bukkit.FluidCollisionMode, how ray traces treat fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
