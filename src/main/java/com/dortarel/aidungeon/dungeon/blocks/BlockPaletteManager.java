/*
 * Builds a fixed, two-level lookup of block materials, keyed first by biome group ("DESERT",
 * "FOREST", "DEFAULT") and then by theme name, and fills it once in the constructor.
 * getBlockPalette walks that map from the most specific match down to a generic stone-brick
 * palette, so it returns a non-null list for any biome and theme strings, including null.
 */
package com.dortarel.aidungeon.dungeon.blocks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

public class BlockPaletteManager {
    /**
     * The outer key is the biome group and the inner key is the theme; values are List.of lists,
     * so callers cannot add or remove entries.
     */
    private final Map<String, Map<String, List<Material>>> blockPalettes;

    public BlockPaletteManager() {
        this.blockPalettes = new HashMap<>();
        // This must run in the constructor because getBlockPalette assumes the "DEFAULT"/"default"
        // entry already exists.
        initializeBlockPalettes();
    }

    private void initializeBlockPalettes() {
        // Define palettes for different biomes and themes
        
        // Desert Theme Palettes
        Map<String, List<Material>> desertPalettes = new HashMap<>();
        
        // Ancient Temple / Pyramid
        List<Material> desertTemple = List.of(
            Material.SANDSTONE,
            Material.CHISELED_SANDSTONE,
            Material.CUT_SANDSTONE,
            Material.SMOOTH_SANDSTONE,
            Material.ORANGE_TERRACOTTA,
            Material.YELLOW_TERRACOTTA,
            Material.SAND,
            Material.GOLD_BLOCK
        );
        desertPalettes.put("ancient_temple", desertTemple);
        
        // Abandoned Mine
        List<Material> desertMine = List.of(
            Material.SANDSTONE,
            Material.TERRACOTTA,
            Material.ORANGE_TERRACOTTA,
            Material.RED_SANDSTONE,
            Material.SMOOTH_RED_SANDSTONE,
            Material.STRIPPED_ACACIA_LOG,
            Material.ACACIA_PLANKS
        );
        desertPalettes.put("abandoned_mine", desertMine);
        
        // Biome keys are uppercase and matched exactly, so "desert" would not find this entry.
        blockPalettes.put("DESERT", desertPalettes);

        // Forest Theme Palettes
        Map<String, List<Material>> forestPalettes = new HashMap<>();
        
        // Ancient Temple / Shrine
        List<Material> forestTemple = List.of(
            Material.MOSSY_COBBLESTONE,
            Material.COBBLESTONE,
            Material.STONE_BRICKS,
            Material.MOSSY_STONE_BRICKS,
            Material.CRACKED_STONE_BRICKS,
            Material.OAK_LOG,
            Material.OAK_PLANKS,
            Material.SPRUCE_PLANKS
        );
        forestPalettes.put("ancient_temple", forestTemple);
        
        // Haunted Mansion
        List<Material> hauntedMansion = List.of(
            Material.DARK_OAK_PLANKS,
            Material.DARK_OAK_LOG,
            Material.COBWEB,
            Material.STONE_BRICKS,
            Material.CRACKED_STONE_BRICKS,
            Material.BLACK_WOOL
        );
        forestPalettes.put("haunted_mansion", hauntedMansion);
        
        blockPalettes.put("FOREST", forestPalettes);

        // Default/Generic Palettes
        Map<String, List<Material>> defaultPalettes = new HashMap<>();
        List<Material> defaultPalette = List.of(
            Material.STONE_BRICKS,
            Material.CRACKED_STONE_BRICKS,
            Material.MOSSY_STONE_BRICKS,
            Material.COBBLESTONE,
            Material.MOSSY_COBBLESTONE,
            Material.ANDESITE
        );
        defaultPalettes.put("default", defaultPalette);
        // This entry backs the final fallback in getBlockPalette; removing or renaming it makes
        // that lookup throw a NullPointerException.
        blockPalettes.put("DEFAULT", defaultPalettes);
    }

    public List<Material> getBlockPalette(String biomeType, String theme) {
        // Try to get specific palette for biome and theme
        if (blockPalettes.containsKey(biomeType)) {
            Map<String, List<Material>> themePalettes = blockPalettes.get(biomeType);
            // Theme matching is exact and case-sensitive; for example, ("FOREST",
            // "haunted_mansion") returns the six-block list.
            if (themePalettes.containsKey(theme)) {
                return themePalettes.get(theme);
            }
            // Fallback to default palette for this biome
            if (themePalettes.containsKey("default")) {
                return themePalettes.get("default");
            }
        }
        
        // Ultimate fallback
        return blockPalettes.get("DEFAULT").get("default");
    }
}
