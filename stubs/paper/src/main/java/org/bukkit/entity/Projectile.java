// Stand-in for the Paper API: org.bukkit.entity.Projectile.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    /** Who shot it, or null. */
    ProjectileSource getShooter();
}
