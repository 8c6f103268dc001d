// Stand-in for the Paper API: org.bukkit.event.entity.EntityDamageByEntityEvent, a hit or a projectile.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    /** The attacker, or the projectile. */
    public Entity getDamager() {
        return damager;
    }
}
