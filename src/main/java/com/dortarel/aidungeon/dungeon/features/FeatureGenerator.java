/*
 * Turns a named feature request into blocks placed in a world at one coordinate. addFeature
 * normalizes the requested name through the lowercase alias map built in the constructor and
 * branches on the resulting uppercase type. Some branches first read an optional field from the
 * JSON data. Each branch hands off to a private create method that sets the block type and, for
 * levers and doors, also sets block data or neighbouring blocks. Unrecognized types log a warning
 * and fall back to a torch, and the alias map is filled once at construction and only read
 * afterwards.
 */
package com.dortarel.aidungeon.dungeon.features;

import com.dortarel.aidungeon.AIDungeon;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.entity.EntityType;

public class FeatureGenerator {

    private final AIDungeon plugin;
    /**
     * Taken from the plugin once, so warnings about unknown features and entity names go to the
     * plugin's log.
     */
    private final Logger logger;
    /**
     * Keys are lowercase aliases and values are uppercase canonical types; lookups lowercase their
     * input first, so a key containing capitals could never be reached.
     */
    private final Map<String, String> featureAliases;

    public FeatureGenerator(AIDungeon plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.featureAliases = new HashMap<>();
        
        // Initialiser les alias de fonctionnalités
        initializeFeatureAliases();
    }

    /**
     * Initialise les alias de fonctionnalités pour mapper différentes dénominations à des types standardisés
     */
    private void initializeFeatureAliases() {
        // Spawners
        featureAliases.put("spawner", "SPAWNER");
        // Several aliases may share one canonical type; the switch in addFeature only ever sees
        // the canonical value.
        featureAliases.put("mob_spawner", "SPAWNER");
        featureAliases.put("monster_spawner", "SPAWNER");
        
        // Coffres
        featureAliases.put("chest", "CHEST");
        featureAliases.put("treasure_chest", "CHEST");
        featureAliases.put("loot_chest", "CHEST");
        
        // Pièges
        featureAliases.put("pressure_plate", "PRESSURE_PLATE");
        // A puzzle plate resolves to the same plain stone plate as a regular one.
        featureAliases.put("pressure_plate_puzzle", "PRESSURE_PLATE");
        featureAliases.put("trap", "TRAP");
        // trap_door resolves to TRAP, so it goes through createTrap and, with no trapType, becomes
        // an arrow dispenser rather than a door block.
        featureAliases.put("trap_door", "TRAP");
        
        // Mécanismes
        featureAliases.put("lever", "LEVER");
        featureAliases.put("button", "BUTTON");
        featureAliases.put("redstone", "REDSTONE");
        featureAliases.put("redstone_door", "REDSTONE_DOOR");
        featureAliases.put("door", "DOOR");
        
        // Lumières et décoration
        featureAliases.put("torch", "TORCH");
        featureAliases.put("lantern", "LANTERN");
        featureAliases.put("light", "LIGHT");
        featureAliases.put("decoration", "DECORATION");
        featureAliases.put("skull", "SKULL");
        featureAliases.put("banner", "BANNER");
        
        // Éléments naturels et autres
        featureAliases.put("painting", "PAINTING");
        // VINES and COBWEB each have a dedicated case in addFeature that forwards the same name to
        // createDecoration.
        featureAliases.put("vines", "VINES");
        featureAliases.put("cobweb", "COBWEB");
    }

    /**
     * Normalise le type de fonctionnalité pour utiliser un format standardisé
     * @param featureType Type de fonctionnalité à normaliser
     * @return Type de fonctionnalité normalisé
     */
    private String normalizeFeatureType(String featureType) {
        // Lowercasing makes the alias lookup case-insensitive, e.g. "Mob_Spawner" becomes
        // "mob_spawner" and resolves to SPAWNER; featureType must not be null.
        String lowerCase = featureType.toLowerCase();
        // Names without an alias come back uppercased, so "fountain" becomes "FOUNTAIN", matches
        // no case in addFeature and takes the default branch.
        return featureAliases.getOrDefault(lowerCase, featureType.toUpperCase());
    }

    /**
     * Add a feature to the dungeon at the specified location
     */
    public void addFeature(World world, String featureType, int x, int y, int z, JsonObject featureData) {
        // Normaliser le type de fonctionnalité
        String normalizedType = normalizeFeatureType(featureType);
        
        // featureData is only touched by the SPAWNER, CHEST, TRAP and DECORATION cases, which call
        // has() on it, so it must be non-null for those. PAINTING, although aliased, has no case
        // here and falls to default.
        switch (normalizedType) {
            case "SPAWNER":
                // A missing entityType defaults to ZOMBIE, and the name is resolved by
                // getEntityType before the spawner is placed.
                String entityType = featureData.has("entityType") ? 
                        featureData.get("entityType").getAsString() : "ZOMBIE";
                createSpawner(world, x, y, z, getEntityType(entityType));
                break;
                
            case "CHEST":
                // Without a lootTable field the vanilla simple_dungeon loot table key is used.
                String lootTable = featureData.has("lootTable") ? 
                        featureData.get("lootTable").getAsString() : "minecraft:chests/simple_dungeon";
                createChest(world, x, y, z, lootTable);
                break;
                
            case "TRAP":
                // A missing trapType gives ARROW, which createTrap turns into a dispenser.
                String trapType = featureData.has("trapType") ? 
                        featureData.get("trapType").getAsString() : "ARROW";
                createTrap(world, x, y, z, trapType);
                break;
                
            case "PRESSURE_PLATE":
                createPressurePlate(world, x, y, z);
                break;
                
            case "LEVER":
                createLever(world, x, y, z);
                break;
                
            case "BUTTON":
                createButton(world, x, y, z);
                break;
                
            case "REDSTONE":
            // All three share one method, which itself tells the generic wire apart from the two
            // door types by the name passed in.
            case "REDSTONE_DOOR":
            case "DOOR":
                createRedstoneMechanism(world, x, y, z, normalizedType);
                break;
                
            case "DECORATION":
                // An unmatched decorationType reaches createDecoration's default and becomes a
                // standing TORCH, whereas the explicit TORCH case below yields a WALL_TORCH.
                String decorationType = featureData.has("decorationType") ? 
                        featureData.get("decorationType").getAsString() : "TORCH";
                createDecoration(world, x, y, z, decorationType);
                break;
                
            case "TORCH":
                createDecoration(world, x, y, z, "TORCH");
                break;
                
            case "LANTERN":
                createDecoration(world, x, y, z, "LANTERN");
                break;
                
            case "SKULL":
                createDecoration(world, x, y, z, "SKULL");
                break;
                
            case "BANNER":
                createDecoration(world, x, y, z, "BANNER");
                break;
                
            case "COBWEB":
                createDecoration(world, x, y, z, "COBWEB");
                break;
                
            case "VINES":
                createDecoration(world, x, y, z, "VINES");
                break;
                
            case "LIGHT":
                createLight(world, x, y, z);
                break;
                
            default:
                // Log un avertissement et utiliser une fonctionnalité de base
                logger.warning("Unknown feature type: " + featureType);
                
                // Utiliser la décoration comme fallback
                createDecoration(world, x, y, z, "TORCH");
                break;
        }
    }
    
    /**
     * Convert string entity type to EntityType enum
     */
    private EntityType getEntityType(String entityTypeName) {
        try {
            // valueOf needs an exact enum constant name, so "zombie" works after uppercasing, but
            // "zombie_king" throws and goes on to the special cases.
            return EntityType.valueOf(entityTypeName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Gérer les cas spéciaux
            if (entityTypeName.equalsIgnoreCase("skeleton_king") || 
                entityTypeName.equalsIgnoreCase("wither_skeleton_king")) {
                // The named aliases in this chain are matched case-insensitively and return
                // without logging anything.
                return EntityType.WITHER_SKELETON;
            } else if (entityTypeName.equalsIgnoreCase("zombie_king") || 
                       entityTypeName.equalsIgnoreCase("zombie_lord")) {
                return EntityType.ZOMBIE;
            } else if (entityTypeName.equalsIgnoreCase("spider_queen")) {
                return EntityType.SPIDER;
            } else if (entityTypeName.contains("slime")) {
                return EntityType.SLIME;
            } else if (entityTypeName.contains("creeper")) {
                return EntityType.CREEPER;
            }
            
            // Only names that match none of the cases above get this warning.
            logger.warning("Invalid entity type: " + entityTypeName + ", using ZOMBIE");
            return EntityType.ZOMBIE; // Default fallback
        }
    }
    
    private void createSpawner(World world, int x, int y, int z, EntityType entityType) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.SPAWNER);
        
        // Only the spawner block is placed; the entity type is not applied
    }
    
    private void createChest(World world, int x, int y, int z, String lootTable) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.CHEST);
        
        // Only an empty chest is placed; the loot table is not applied
    }
    
    private void createTrap(World world, int x, int y, int z, String trapType) {
        Block block = world.getBlockAt(x, y, z);
        
        // Matching is case-insensitive; ARROW gives a dispenser, and every other value, including
        // FALL and LAVA, gives a stone pressure plate.
        switch(trapType.toUpperCase()) {
            case "ARROW":
                block.setType(Material.DISPENSER);
                break;
            case "FALL":
                block.setType(Material.STONE_PRESSURE_PLATE);
                break;
            case "LAVA":
                block.setType(Material.STONE_PRESSURE_PLATE);
                break;
            default:
                block.setType(Material.STONE_PRESSURE_PLATE);
        }
    }
    
    private void createPressurePlate(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.STONE_PRESSURE_PLATE);
    }
    
    private void createLever(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        
        // Vérifier s'il y a un bloc adjacent pour attacher le levier
        Block attached = null;
        // DOWN is the starting value so that, when no solid neighbour is found, the lever is still
        // set up as floor-mounted on the stone placed below.
        BlockFace attachedFace = BlockFace.DOWN;
        // DOWN is checked first, so a solid block underneath wins over walls; the walls are tried
        // north, east, south, then west, and UP is never considered.
        for (BlockFace face : new BlockFace[]{BlockFace.DOWN, BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
            Block adjacentBlock = block.getRelative(face);
            if (adjacentBlock.getType().isSolid()) {
                attached = adjacentBlock;
                attachedFace = face;
                break;
            }
        }
        
        if (attached == null) {
            // Si aucun bloc solide n'est trouvé, placer un bloc de support en dessous
            Block below = block.getRelative(BlockFace.DOWN);
            // Overwrites the non-solid block below so the lever has a floor to sit on.
            below.setType(Material.STONE);
            attached = below;
        }
        
        // The type is set before reading the block data so that the data is a lever's and passes
        // the interface checks below.
        block.setType(Material.LEVER);
        
        // Orienter le levier vers son support
        BlockData lever = block.getBlockData();
        if (lever instanceof FaceAttachable attachable) {
            // A support found DOWN means FLOOR; any horizontal support means WALL.
            attachable.setAttachedFace(attachedFace == BlockFace.DOWN ? FaceAttachable.AttachedFace.FLOOR : FaceAttachable.AttachedFace.WALL);
        }
        if (lever instanceof Directional directional && attachedFace != BlockFace.DOWN) {
            // A wall lever faces away from its support, so a support to the NORTH gives facing
            // SOUTH.
            directional.setFacing(attachedFace.getOppositeFace());
        }
        // Writes the adjusted face and facing into the world.
        block.setBlockData(lever);
    }
    
    private void createButton(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.STONE_BUTTON);
    }
    
    private void createRedstoneMechanism(World world, int x, int y, int z, String type) {
        Block block = world.getBlockAt(x, y, z);
        
        if (type.equals("REDSTONE_DOOR") || type.equals("DOOR")) {
            // Créer une porte en fer
            block.setType(Material.IRON_DOOR);
            
            // Et sa moitié haute
            Bisected upperHalf = (Bisected) Material.IRON_DOOR.createBlockData();
            // Fresh data from the material, set to the top half, so the block above forms the
            // door's upper part; both halves keep the material's default facing and hinge.
            upperHalf.setHalf(Bisected.Half.TOP);
            // This replaces whatever block was at y + 1.
            block.getRelative(BlockFace.UP).setBlockData(upperHalf);
            
            // Ajouter une plaque de pression comme contrôle
            Block pressurePlate = block.getRelative(BlockFace.SOUTH);
            // The plate goes one block south of the door's lower half, at z + 1.
            pressurePlate.setType(Material.STONE_PRESSURE_PLATE);
        } else {
            // Pour les mécanismes REDSTONE génériques
            block.setType(Material.REDSTONE_WIRE);
        }
    }
    
    private void createLight(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        
        // Sélectionner un type de lumière aléatoire
        Material[] lightSources = {
            Material.TORCH,
            Material.LANTERN,
            Material.GLOWSTONE,
            Material.SEA_LANTERN,
            Material.SHROOMLIGHT
        };
        
        // Math.random() is in [0, 1), so scaling by 5 and truncating gives an index from 0 to 4
        // with equal chance; e.g. 0.73 gives 3.65, index 3, which is SEA_LANTERN.
        Material lightMaterial = lightSources[(int)(Math.random() * lightSources.length)];
        block.setType(lightMaterial);
    }
    
    private void createDecoration(World world, int x, int y, int z, String decorationType) {
        Block block = world.getBlockAt(x, y, z);
        
        // Names are uppercased first, so "lantern" and "LANTERN" match alike.
        switch(decorationType.toUpperCase()) {
            case "TORCH":
                // Explicit TORCH requests get a wall torch, while the default below places a
                // standing torch.
                block.setType(Material.WALL_TORCH);
                break;
            case "LANTERN":
                block.setType(Material.LANTERN);
                break;
            case "SKULL":
                block.setType(Material.SKELETON_SKULL);
                break;
            case "VINES":
                block.setType(Material.VINE);
                break;
            case "COBWEB":
                block.setType(Material.COBWEB);
                break;
            case "BANNER":
                // Banners always come out black; no colour is taken from the feature data.
                block.setType(Material.BLACK_BANNER);
                break;
            case "BOOKSHELF":
                block.setType(Material.BOOKSHELF);
                break;
            case "CAULDRON":
                block.setType(Material.CAULDRON);
                break;
            case "BREWING_STAND":
                block.setType(Material.BREWING_STAND);
                break;
            default:
                // Any unlisted name, such as an unknown decorationType passed from a DECORATION
                // feature, ends up as a standing torch.
                block.setType(Material.TORCH);
        }
    }
}
