// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Shares EntityDamageEvent's handler list (as in Bukkit). */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) { super(damagee, cause, damage); this.damager = damager; }

    public Entity getDamager() { return damager; }
}
