/*
 * Spawns and configures a dungeon's boss. It places a mob at the centre of the boss room, using a
 * custom mob when that integration is switched on and otherwise a vanilla type taken from the boss
 * JSON and normalised against a fixed allow-list. It then names the mob, clamps and sets its
 * health, gives zombies, skeletons and piglins themed enchanted gear, and tags the mob with the
 * dungeon id. Abilities come from the JSON "abilities" array when that key is present, and
 * otherwise from theme keywords. Each ability name is reduced to one of eight canonical abilities,
 * which either add permanent potion effects or start repeating scheduler tasks that cancel
 * themselves once the boss is dead.
 */
package com.dortarel.aidungeon.dungeon.boss;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.integration.CustomMobResolver;
import com.dortarel.aidungeon.model.Dungeon;
import com.dortarel.aidungeon.model.Room;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Piglin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Keeps no per-boss fields; a spawned boss lives only in its own entity and in the timer tasks
 * that close over it.
 */
public class BossManager {

    private final AIDungeon plugin;
    /**
     * Shared source for the minion count and minion type in the summon task; positional offsets
     * use Math.random instead.
     */
    private final Random random = new Random();
    /**
     * Uppercase vanilla type names accepted by the default branch of validateEntityType; filled
     * once by the constructor and not changed elsewhere in this class.
     */
    private final Set<String> validEntityTypes = new HashSet<>();
    /**
     * Built once per manager and consulted only when custom_mobs.enabled is true.
     */
    private final CustomMobResolver customMobResolver;
    
    public BossManager(AIDungeon plugin) {
        this.plugin = plugin;
        this.customMobResolver = new CustomMobResolver(plugin);
        // Must run before any spawnBoss call, because an empty set would turn every name that is
        // not remapped into ZOMBIE.
        initializeValidEntityTypes();
    }
    
    private void initializeValidEntityTypes() {
        validEntityTypes.add("ZOMBIE");
        validEntityTypes.add("SKELETON");
        validEntityTypes.add("SPIDER");
        validEntityTypes.add("CAVE_SPIDER");
        validEntityTypes.add("CREEPER");
        validEntityTypes.add("ENDERMAN");
        validEntityTypes.add("WITCH");
        validEntityTypes.add("BLAZE");
        validEntityTypes.add("WITHER_SKELETON");
        validEntityTypes.add("VINDICATOR");
        validEntityTypes.add("EVOKER");
        validEntityTypes.add("PILLAGER");
        validEntityTypes.add("RAVAGER");
        validEntityTypes.add("ELDER_GUARDIAN");
        validEntityTypes.add("WARDEN");
        validEntityTypes.add("ILLUSIONER");
    }
    
    /**
     * Spawns a boss entity in the given room
     */
    public LivingEntity spawnBoss(World world, Room bossRoom, JsonObject bossJson, int dungeonId, Dungeon dungeon) {
        // Calculate boss location - center of the room
        Location bossLocation = new Location(
                world,
                bossRoom.getXCoord() + (bossRoom.getWidth() / 2.0),
                bossRoom.getYCoord() + 1, // Just above floor
                bossRoom.getZCoord() + (bossRoom.getLength() / 2.0)
        );
        
        // Try to spawn custom mob if integration is enabled
        LivingEntity bossEntity = null;
        // The location computed above is the room's horizontal centre, one block above its Y: a
        // room at x 10 with width 7 gives x 13.5. The flag defaults to false, and a null result
        // from the resolver also falls through to the vanilla branch below.
        if (plugin.getConfigManager().getConfig().getBoolean("custom_mobs.enabled", false)) {
            bossEntity = customMobResolver.resolveAndSpawnCustomMob(world, dungeon, bossLocation);
            if (bossEntity != null) {
                plugin.getLogger().info("Spawned custom mob as boss in dungeon #" + dungeonId);
            }
        }
        
        // If no custom mob, spawn vanilla mob from the JSON base entity
        if (bossEntity == null) {
            // A missing baseEntity becomes ZOMBIE; the value is then normalised so that only
            // allow-listed or remapped names reach EntityType.valueOf.
            String baseEntityType = bossJson.has("baseEntity") 
                    ? bossJson.get("baseEntity").getAsString() 
                    : "ZOMBIE";
            
            // Validate entity type
            baseEntityType = validateEntityType(baseEntityType);
            
            try {
                EntityType entityType = EntityType.valueOf(baseEntityType);
                bossEntity = (LivingEntity) world.spawnEntity(bossLocation, entityType);
            } catch (IllegalArgumentException e) {
                // If valueOf still rejects the normalised name, a plain zombie is spawned, so this
                // branch never leaves the boss null.
                plugin.getLogger().warning("Invalid entity type: " + baseEntityType + ", using ZOMBIE");
                bossEntity = (LivingEntity) world.spawnEntity(bossLocation, EntityType.ZOMBIE);
            }
        }
        
        if (bossEntity != null) {
            // Set boss name
            String bossName = bossJson.has("name") 
                    ? bossJson.get("name").getAsString() 
                    : "Dungeon Boss";
            
            // The § prefix is the legacy colour code, and "c" renders the name in red.
            bossEntity.setCustomName("§c" + bossName);
            bossEntity.setCustomNameVisible(true);
            
            // Set health
            double bossHealth = bossJson.has("health") 
                    ? bossJson.get("health").getAsDouble() 
                    : 100;
            
            // Cap health between 10 and 1000
            bossHealth = Math.min(1000, Math.max(10, bossHealth));
            
            // Health has already been clamped to 10..1000, so 1500 becomes 1000 and 5 becomes 10.
            // The base maximum is raised before setHealth because the API rejects a health value
            // above the current maximum.
            if (bossEntity.getAttribute(Attribute.MAX_HEALTH) != null) {
                bossEntity.getAttribute(Attribute.MAX_HEALTH).setBaseValue(bossHealth);
                bossEntity.setHealth(bossHealth);
            }
            
            // Equip boss
            equipBossEntity(bossEntity, dungeonId, bossJson, dungeon.getTheme());
            
            // Tag entity as boss
            bossEntity.getPersistentDataContainer().set(
                    new org.bukkit.NamespacedKey(plugin, "dungeon_boss"), 
                    org.bukkit.persistence.PersistentDataType.INTEGER, 
                    dungeonId
            );
            
            // Apply boss abilities if defined
            if (bossJson.has("abilities")) {
                // Only the presence of the key selects this path, so an empty array gives the boss
                // no abilities and also skips the theme defaults.
                applyBossAbilities(bossEntity, bossJson);
            } else {
                // Apply default abilities based on theme
                applyDefaultAbilities(bossEntity, dungeon.getTheme());
            }
        }
        
        // The returned entity carries the dungeon id in its persistent data under the plugin's
        // dungeon_boss key.
        return bossEntity;
    }
    
    /**
     * Validates if an entity type exists and returns a safe alternative if not
     */
    private String validateEntityType(String entityType) {
        // Remove "minecraft:" prefix if present
        if (entityType.startsWith("minecraft:")) {
            // "minecraft:" is ten characters long, so substring(10) keeps the bare id:
            // "minecraft:husk" becomes HUSK, which maps to ZOMBIE below.
            entityType = entityType.substring(10).toUpperCase();
        } else {
            entityType = entityType.toUpperCase();
        }
        
        // Check for common remapped types
        switch (entityType) {
            // Remapped names return before the allow-list check, so their targets are used even
            // when the set lacks them: SNOW_GOLEM yields IRON_GOLEM, which the set does not list.
            case "ZOMBIE_VILLAGER":
            case "HUSK":
            case "DROWNED":
                return "ZOMBIE";
            
            case "STRAY":
            case "SKELETON_HORSE":
                return "SKELETON";
            
            case "GIANT":
                return "ZOMBIE";
            
            case "ILLAGER":
            // ILLUSIONER is caught here and becomes EVOKER, so its entry in validEntityTypes is
            // never reached.
            case "ILLUSIONER":
                return "EVOKER";
            
            case "ICE_GOLEM":
            case "SNOW_GOLEM":
                return "IRON_GOLEM";
            
            case "ENDER_DRAGON":
            case "WITHER":
                return "WITHER_SKELETON";
            
            default:
                // If entity type doesn't exist in our list, use a safe default
                if (validEntityTypes.contains(entityType)) {
                    return entityType;
                } else {
                    // Any other unknown name, such as PHANTOM or a misspelling, becomes ZOMBIE, so
                    // every branch returns a fixed constant or a member of the set.
                    return "ZOMBIE";
                }
        }
    }
    
    /**
     * Equips the boss with themed items
     */
    private void equipBossEntity(LivingEntity boss, int dungeonId, JsonObject bossJson, String theme) {
        // Entities that are not a Mob get no gear and no despawn setting.
        if (!(boss instanceof Mob mobBoss)) {
            return;
        }
        
        // Stops the boss from despawning when no player is nearby.
        mobBoss.setRemoveWhenFarAway(false);
        
        // Equip zombie-type mobs, skeleton-type mobs, and piglins (zombified piglins are handled as zombies)
        if (boss instanceof Zombie || boss instanceof Skeleton || boss instanceof Piglin) {
            // Create a weapon based on dungeon theme
            Material weaponType = getMaterialForTheme(theme, true);
            // Weapon and armour come from the same ordered keyword tests, so their tiers match.
            // For example, "Frozen Mine" hits "mine" first and gets a diamond pickaxe with diamond
            // armour.
            Material armorType = getMaterialForTheme(theme, false);
            
            ItemStack weapon = new ItemStack(weaponType);
            ItemMeta weaponMeta = weapon.getItemMeta();
            // Level 3 with the true flag bypasses the enchantment's level cap and item
            // restrictions, and unbreakable stops the weapon wearing out during the fight.
            if (weaponMeta != null) {
                // Add enchantments
                weaponMeta.addEnchant(Enchantment.SHARPNESS, 3, true);
                weaponMeta.setUnbreakable(true);
                weapon.setItemMeta(weaponMeta);
            }
            
            // Create armor based on dungeon theme
            ItemStack helmet = new ItemStack(Material.valueOf(armorType.name().replace("CHESTPLATE", "HELMET")));
            // The other pieces are derived by swapping CHESTPLATE in the material name, so
            // GOLDEN_CHESTPLATE gives GOLDEN_HELMET. This relies on getMaterialForTheme returning
            // a *_CHESTPLATE material for armour.
            ItemStack chestplate = new ItemStack(armorType);
            ItemStack leggings = new ItemStack(Material.valueOf(armorType.name().replace("CHESTPLATE", "LEGGINGS")));
            ItemStack boots = new ItemStack(Material.valueOf(armorType.name().replace("CHESTPLATE", "BOOTS")));
            
            // Add enchantments to armor
            for (ItemStack armor : new ItemStack[]{helmet, chestplate, leggings, boots}) {
                ItemMeta meta = armor.getItemMeta();
                if (meta != null) {
                    // Protection III, with the same restriction override and unbreakable flag as
                    // the weapon.
                    meta.addEnchant(Enchantment.PROTECTION, 3, true);
                    meta.setUnbreakable(true);
                    armor.setItemMeta(meta);
                }
            }
            
            // Equip the mob
            mobBoss.getEquipment().setItemInMainHand(weapon);
            mobBoss.getEquipment().setHelmet(helmet);
            mobBoss.getEquipment().setChestplate(chestplate);
            mobBoss.getEquipment().setLeggings(leggings);
            mobBoss.getEquipment().setBoots(boots);
            
            // Set drop chances
            mobBoss.getEquipment().setItemInMainHandDropChance(0.10f);
            // Drop chances are probabilities per death: 10% for the weapon and 5% for each armour
            // piece.
            mobBoss.getEquipment().setHelmetDropChance(0.05f);
            mobBoss.getEquipment().setChestplateDropChance(0.05f);
            mobBoss.getEquipment().setLeggingsDropChance(0.05f);
            mobBoss.getEquipment().setBootsDropChance(0.05f);
        }
    }
    
    /**
     * Gets appropriate material for weapons or armor based on theme
     */
    private Material getMaterialForTheme(String theme, boolean isWeapon) {
        // The theme must be non-null. Matching is a case-insensitive substring search in a fixed
        // order, so a theme containing both "temple" and "ice" gets gold gear.
        theme = theme.toLowerCase();
        
        if (isWeapon) {
            if (theme.contains("temple") || theme.contains("ancient")) {
                return Material.GOLDEN_SWORD;
            } else if (theme.contains("mine") || theme.contains("dwarven")) {
                return Material.DIAMOND_PICKAXE;
            } else if (theme.contains("haunted") || theme.contains("cursed")) {
                return Material.NETHERITE_SWORD;
            } else if (theme.contains("ice") || theme.contains("frost")) {
                return Material.DIAMOND_AXE;
            } else {
                return Material.IRON_SWORD;
            }
        } else {
            if (theme.contains("temple") || theme.contains("ancient")) {
                return Material.GOLDEN_CHESTPLATE;
            } else if (theme.contains("mine") || theme.contains("dwarven")) {
                return Material.DIAMOND_CHESTPLATE;
            } else if (theme.contains("haunted") || theme.contains("cursed")) {
                return Material.NETHERITE_CHESTPLATE;
            } else if (theme.contains("ice") || theme.contains("frost")) {
                // Ice and frost armour shares the diamond tier with mine themes; only the weapon
                // differs, an axe instead of a pickaxe.
                return Material.DIAMOND_CHESTPLATE;
            } else {
                return Material.IRON_CHESTPLATE;
            }
        }
    }
    
    /**
     * Applies default abilities based on dungeon theme
     */
    private void applyDefaultAbilities(LivingEntity bossEntity, String theme) {
        List<String> abilities = new ArrayList<>();
        // Keyword groups are tested in order, only the first match counts, and each group adds two
        // canonical names. For example, "Lava Temple" matches the fire group and gets fire_aura
        // and speed_boost, not the temple pair.
        theme = theme.toLowerCase();
        
        if (theme.contains("fire") || theme.contains("infernal") || theme.contains("lava")) {
            abilities.add("fire_aura");
            abilities.add("speed_boost");
        } else if (theme.contains("ice") || theme.contains("frost") || theme.contains("frozen")) {
            abilities.add("slow_aura");
            abilities.add("resistance");
        } else if (theme.contains("cursed") || theme.contains("haunted") || theme.contains("undead")) {
            abilities.add("teleport");
            abilities.add("regeneration");
        } else if (theme.contains("temple") || theme.contains("ancient") || theme.contains("ruins")) {
            abilities.add("summon_minions");
            abilities.add("resistance");
        } else {
            // Default abilities
            abilities.add("speed_boost");
            abilities.add("regeneration");
        }
        
        // Apply the abilities
        for (String ability : abilities) {
            // These names are already canonical, and each passes through the keyword step in
            // applyAbility unchanged.
            applyAbility(bossEntity, ability);
        }
    }
    
    /**
     * Applies abilities to the boss based on JSON data
     */
    private void applyBossAbilities(LivingEntity bossEntity, JsonObject bossJson) {
        // The abilities member is cast to an array outside the per-item try, so it must be a JSON
        // array.
        if (!bossJson.has("abilities")) {
            return;
        }
        
        JsonArray abilities = bossJson.getAsJsonArray("abilities");
        
        for (JsonElement abilityElement : abilities) {
            try {
                // Each entry is lowercased before matching. An entry that fails, such as a nested
                // object, is logged and skipped so the remaining abilities still apply.
                String ability = abilityElement.getAsString().toLowerCase();
                applyAbility(bossEntity, ability);
            } catch (Exception e) {
                plugin.getLogger().warning("Error applying boss ability: " + e.getMessage());
            }
        }
    }
    
    /**
     * Applies a specific ability to the boss entity
     */
    private void applyAbility(LivingEntity bossEntity, String ability) {
        // Check for partial matches in ability name
        if (ability.contains("fire") && ability.contains("aura")) {
            // Keyword tests run top to bottom and the first hit wins. Matching is case-sensitive
            // here, so callers lowercase first. For example, "summon ice golem" hits the summon
            // branch before the ice branch.
            ability = "fire_aura";
        } else if (ability.contains("slow") && ability.contains("aura")) {
            ability = "slow_aura";
        } else if (ability.contains("summon") && 
                  (ability.contains("minion") || ability.contains("zombie") || 
                   ability.contains("creeper") || ability.contains("skeleton") || 
                   ability.contains("wolf") || ability.contains("golem"))) {
            ability = "summon_minions";
        } else if (ability.contains("ice") || ability.contains("frost")) {
            // Choose between ice/frost abilities based on additional keywords
            if (ability.contains("nova") || ability.contains("blast") || ability.contains("beam")) {
                // "frost nova" or "ice beam" becomes frost_attack. "frozen ice armor" becomes
                // slow_aura, because the ice test comes before the armor test.
                ability = "frost_attack";
            } else {
                ability = "slow_aura";
            }
        } else if (ability.contains("teleport")) {
            ability = "teleport";
        } else if (ability.contains("regen")) {
            ability = "regeneration";
        } else if (ability.contains("speed")) {
            ability = "speed_boost";
        } else if (ability.contains("resist") || ability.contains("armor") || 
                  ability.contains("shield")) {
            ability = "resistance";
        }
        
        // Apply the ability
        switch (ability) {
            // A name matching no case, such as "lightning", does nothing. An ability listed twice
            // starts two independent timers or applies the same effect again.
            case "teleport" -> applyTeleportAbility(bossEntity);
            case "summon_minions" -> applySummonMinionsAbility(bossEntity);
            case "fire_aura" -> applyFireAuraAbility(bossEntity);
            case "frost_attack" -> applyFrostAttackAbility(bossEntity);
            case "slow_aura" -> applySlowAuraAbility(bossEntity);
            case "speed_boost" -> applySpeedBoostAbility(bossEntity);
            case "resistance" -> applyResistanceAbility(bossEntity);
            case "regeneration" -> applyRegenerationAbility(bossEntity);
        }
    }

    
    /**
     * Starts a main-thread timer whose first run is after 100 ticks (5 s at 20 ticks per second),
     * then every 200 ticks. The task holds the entity and cancels itself once the boss is dead.
     */
    private void applyTeleportAbility(LivingEntity bossEntity) {
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            if (bossEntity == null || bossEntity.isDead()) {
                task.cancel();
                return;
            }
            
            World world = bossEntity.getWorld();
            Location currentLoc = bossEntity.getLocation();
            
            // Only teleport to safe locations
            double dx = (Math.random() - 0.5) * 10;
            // Offsets span -5..5 blocks horizontally and -2.5..2.5 vertically. A candidate is used
            // only if its block is passable and the block below is solid; otherwise that run is
            // skipped without retrying.
            double dy = (Math.random() - 0.5) * 5;
            double dz = (Math.random() - 0.5) * 10;
            
            Location teleportLoc = currentLoc.clone().add(dx, dy, dz);
            
            // Check if teleport destination is safe
            if (teleportLoc.getBlock().isPassable() && teleportLoc.getBlock().getRelative(BlockFace.DOWN).getType().isSolid()) {
                bossEntity.teleport(teleportLoc);
                
                // Effects
                world.spawnParticle(Particle.PORTAL, currentLoc, 50, 0.5, 0.5, 0.5);
                // Particles and sound play at the departure point, read before the teleport.
                world.playSound(currentLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
            }
        }, 100L, 200L); // Every 10 seconds
    }
    
    /**
     * Same self-cancelling pattern: the first wave comes after 300 ticks (15 s), then a wave every
     * 600 ticks (30 s).
     */
    private void applySummonMinionsAbility(LivingEntity bossEntity) {
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            if (bossEntity == null || bossEntity.isDead()) {
                task.cancel();
                return;
            }
            
            World world = bossEntity.getWorld();
            Location bossLoc = bossEntity.getLocation();
            
            // Summon 2-4 minions
            int minionCount = 2 + random.nextInt(3);
            
            // nextInt(3) yields 0..2, so each wave has 2 to 4 minions, spread up to 2.5 blocks
            // each way and one block above the boss.
            for (int i = 0; i < minionCount; i++) {
                // Position around boss
                double dx = (Math.random() - 0.5) * 5;
                double dz = (Math.random() - 0.5) * 5;
                Location spawnLoc = bossLoc.clone().add(dx, 1, dz);
                
                // Random minion type with low health
                if (random.nextDouble() < 0.25) {
                    // About one minion in four is a skeleton and the rest are zombies, each at 10
                    // maximum health. Minions are not tracked, so this code never removes them.
                    Skeleton minion = (Skeleton) world.spawnEntity(spawnLoc, EntityType.SKELETON);
                    minion.setMaxHealth(10);
                    minion.setHealth(10);
                } else {
                    Zombie minion = (Zombie) world.spawnEntity(spawnLoc, EntityType.ZOMBIE);
                    minion.setMaxHealth(10);
                    minion.setHealth(10);
                }
            }
            
            // Summon effects
            world.spawnParticle(Particle.LARGE_SMOKE, bossLoc, 20, 1, 1, 1);
            world.playSound(bossLoc, Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.0f);
        }, 300L, 600L); // Every 30 seconds
    }
    
    /**
     * Runs every 100 ticks after a 100-tick delay. Each player within 5 blocks on every axis takes
     * 4 damage credited to the boss and burns for 60 ticks (3 s).
     */
    private void applyFireAuraAbility(LivingEntity bossEntity) {
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            if (bossEntity == null || bossEntity.isDead()) {
                task.cancel();
                return;
            }
            
            World world = bossEntity.getWorld();
            Location bossLoc = bossEntity.getLocation();
            
            // Damage nearby players
            for (Entity nearby : bossEntity.getNearbyEntities(5, 5, 5)) {
                if (nearby instanceof Player player) {
                    player.damage(4.0, bossEntity);
                    player.setFireTicks(60); // 3 seconds of fire
                }
            }
            
            // Visual effect
            world.spawnParticle(Particle.FLAME, bossLoc, 50, 2, 2, 2);
            world.playSound(bossLoc, Sound.BLOCK_FIRE_AMBIENT, 0.5f, 1.0f);
        }, 100L, 100L); // Every 5 seconds
    }
    
    /**
     * Pulses are 200 ticks apart, starting after 200 ticks. Players within 7 blocks per axis take
     * 3 damage and get Slowness II for 60 ticks, since amplifier 1 means level II.
     */
    private void applyFrostAttackAbility(LivingEntity bossEntity) {
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            if (bossEntity == null || bossEntity.isDead()) {
                task.cancel();
                return;
            }
            
            World world = bossEntity.getWorld();
            Location bossLoc = bossEntity.getLocation();
            
            // Damage and slow nearby players
            for (Entity nearby : bossEntity.getNearbyEntities(7, 7, 7)) {
                if (nearby instanceof Player player) {
                    player.damage(3.0, bossEntity);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1)); // 3 seconds
                }
            }
            
            // Visual effect
            world.spawnParticle(Particle.SNOWFLAKE, bossLoc, 50, 3, 3, 3);
            world.playSound(bossLoc, Sound.ENTITY_PLAYER_HURT_FREEZE, 1.0f, 1.0f);
        }, 200L, 200L); // Every 10 seconds
    }
    
    /**
     * Pulses every 100 ticks and applies Slowness II for 100 ticks, so a player staying inside the
     * 6-block box is kept slowed without gaps. It deals no damage.
     */
    private void applySlowAuraAbility(LivingEntity bossEntity) {
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            if (bossEntity == null || bossEntity.isDead()) {
                task.cancel();
                return;
            }
            
            Location bossLoc = bossEntity.getLocation();
            
            // Slow nearby players
            for (Entity nearby : bossEntity.getNearbyEntities(6, 6, 6)) {
                if (nearby instanceof Player player) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1)); // 5 seconds
                }
            }
            
            bossEntity.getWorld().spawnParticle(Particle.SNOWFLAKE, bossLoc, 30, 2, 2, 2);
        }, 100L, 100L); // Every 5 seconds
    }
    
    /**
     * An Integer.MAX_VALUE duration makes the effect effectively permanent. Amplifier 1 gives
     * Speed II, and the flags make it non-ambient with particles and icon shown.
     */
    private void applySpeedBoostAbility(LivingEntity bossEntity) {
        // Constant speed boost
        bossEntity.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 1, false, true, true));
    }
    
    /**
     * Grants Absorption II, extra hearts layered over health, with the same permanent duration and
     * flags as the speed effect.
     */
    private void applyResistanceAbility(LivingEntity bossEntity) {
        // Constant absorption
        bossEntity.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, Integer.MAX_VALUE, 1, false, true, true));
    }
    
    /**
     * Regeneration II with the same permanent duration, so the boss keeps recovering toward the
     * clamped maximum health set earlier.
     */
    private void applyRegenerationAbility(LivingEntity bossEntity) {
        // Constant regeneration
        bossEntity.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, Integer.MAX_VALUE, 1, false, true, true));
    }
}
