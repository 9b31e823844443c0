// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private double health, maxHealth;
    private Player killer;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final EntityEquipment equipment = new EntityEquipment(this);
    private boolean removeWhenFarAway = true, ai = true;
    private Entity leashHolder;

    protected LivingEntity(EntityType type, Location loc) { this(type, loc, UUID.randomUUID()); }
    protected LivingEntity(EntityType type, Location loc, UUID uuid) {
        super(type, loc, uuid);
        maxHealth = health = type.defaultMaxHealth() > 0 ? type.defaultMaxHealth() : 20;
    }

    public double getHealth() { return health; }
    public void setHealth(double h) {
        if (h < 0 || h > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + "(" + h + ")");
        health = h;
        if (h == 0 && !dead) die();
    }
    public double getMaxHealth() { return maxHealth; }
    public void setMaxHealth(double h) {
        if (h <= 0) throw new IllegalArgumentException("Must be greater than 0");
        maxHealth = h;
        if (health > h) health = h;
    }
    public void resetMaxHealth() { setMaxHealth(getType().defaultMaxHealth() > 0 ? getType().defaultMaxHealth() : 20); }

    /** Damage with no damager: fires EntityDamageEvent, then lowers health; at 0 the entity dies. */
    public void damage(double amount) { damage(amount, null); }
    public void damage(double amount, Entity source) {
        if (dead) return;
        EntityDamageEvent ev = source == null
                ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new org.bukkit.event.entity.EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        if (source instanceof Player p) killer = p;
        // Health drops by the full final damage, with no armour or no-damage-ticks reduction, and
        // the invulnerable flag is not checked, unlike damage on a server.
        applyDamage(ev.getFinalDamage());
    }
    /** Stand-in: lowers health without an event; at 0 the entity dies. */
    public void applyDamage(double amount) {
        if (dead) return;
        health = Math.max(0, health - amount);
        if (health == 0) die();
    }

    /** Stand-in: fires EntityDeathEvent (drops, exp) and removes the entity. */
    protected void die() {
        List<ItemStack> drops = new ArrayList<>(defaultDrops());
        for (ItemStack it : equipment.getArmorContents()) if (it != null && !it.getType().isAir()) drops.add(it.clone());
        ItemStack hand = equipment.getItemInMainHand();
        if (hand != null && !hand.getType().isAir()) drops.add(hand.clone());
        // Players get this plain EntityDeathEvent too, where a server fires PlayerDeathEvent.
        EntityDeathEvent ev = new EntityDeathEvent(this, drops, this instanceof Player ? 0 : 5);
        Bukkit.getPluginManager().callEvent(ev);
        // The event's drops and experience are never put into the world; only the listeners see
        // them.
        remove();
    }
    protected List<ItemStack> defaultDrops() {
        return switch (getType()) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN -> List.of(new ItemStack(Material.ROTTEN_FLESH, 1));
            case SKELETON, STRAY, WITHER_SKELETON -> List.of(new ItemStack(Material.BONE, 1), new ItemStack(Material.ARROW, 1));
            default -> List.of();
        };
    }

    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }

    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public boolean addPotionEffect(PotionEffect effect, boolean force) { return addPotionEffect(effect); }
    public boolean addPotionEffects(Collection<PotionEffect> list) { list.forEach(this::addPotionEffect); return true; }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public EntityEquipment getEquipment() { return equipment; }
    /**
     * Eye height is a fixed 1.62 for every type here, where a server uses each entity's own eye
     * height.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }
    public void setRemoveWhenFarAway(boolean b) { removeWhenFarAway = b; }
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    public boolean isLeashed() { return leashHolder != null; }
    public Entity getLeashHolder() { return leashHolder; }
    public boolean setLeashHolder(Entity holder) { leashHolder = holder; return true; }
}
