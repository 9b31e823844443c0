package com.dortarel.aidungeon.dungeon;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.util.Vector;

/**
 * Picks a natural block to fill a position, based on the biome there and the position's height
 * relative to the terrain.
 */
public class DungeonCollapser {
    
    /**
     * With a highest block Y of 70: Y 70 is surface, Y 65 is underground, Y 75 is air. A Y below
     * 60 is always underground. A fractional Y such as 70.5 never equals the integer height, so it
     * falls through to air.
     */
    public static Material getReplacementMaterial(World world, Vector pos) {
        // Get biome at this location
        Biome biome = world.getBiome(
            pos.getBlockX(), 
            pos.getBlockY(), 
            pos.getBlockZ()
        );
        
        // Determine if it's near surface, underground, or atmosphere
        if (pos.getY() == world.getHighestBlockYAt(pos.getBlockX(), pos.getBlockZ())) {
            // Surface level
            return getSurfaceMaterial(biome);
        } else if (pos.getY() < 60 || pos.getY() < world.getHighestBlockYAt(pos.getBlockX(), pos.getBlockZ())) {
            // Underground (below 60 or under the terrain's surface)
            return getUndergroundMaterial(biome);
        } else {
            // Above ground but not surface - use air
            return Material.AIR;
        }
    }
    
    /**
     * Biome names are matched by substring, and the first match wins. A name containing both
     * "SNOWY" and "HILLS" gets snow, so the order of these checks decides the result.
     */
    private static Material getSurfaceMaterial(Biome biome) {
        // Convert biome to a simple name for easier matching
        String biomeName = biome.toString();
        
        // Surface materials based on biome
        if (biomeName.contains("DESERT") || biomeName.contains("BADLANDS")) {
            return Material.SAND;
        } else if (biomeName.contains("SNOWY") || biomeName.contains("ICE") || biomeName.contains("FROZEN")) {
            return Material.SNOW_BLOCK;
        } else if (biomeName.contains("NETHER")) {
            return Material.NETHERRACK;
        } else if (biomeName.contains("END")) {
            return Material.END_STONE;
        } else if (biomeName.contains("MOUNTAINS") || biomeName.contains("PEAKS") || biomeName.contains("HILLS")) {
            // Varied stone surface
            double random = Math.random();
            // Gives 70% stone, 20% andesite and 10% gravel.
            if (random < 0.7) {
                return Material.STONE;
            } else if (random < 0.9) {
                return Material.ANDESITE;
            } else {
                return Material.GRAVEL;
            }
        } else if (biomeName.contains("BEACH")) {
            return Material.SAND;
        } else if (biomeName.contains("SWAMP")) {
            double random = Math.random();
            // Gives 70% grass and 30% dirt.
            if (random < 0.7) {
                return Material.GRASS_BLOCK;
            } else {
                return Material.DIRT;
            }
        } else {
            // Default outdoor surface
            return Material.GRASS_BLOCK;
        }
    }
    
    /**
     * Each call rolls independently, so the same position can give a different block on every
     * call.
     */
    private static Material getUndergroundMaterial(Biome biome) {
        // Convert biome to a simple name for easier matching
        String biomeName = biome.toString();
        
        // Underground materials based on biome
        if (biomeName.contains("NETHER")) {
            // Nether underground with variation
            double random = Math.random();
            // Gives 70% netherrack, 20% soul sand and 10% magma.
            if (random < 0.7) {
                return Material.NETHERRACK;
            } else if (random < 0.9) {
                return Material.SOUL_SAND;
            } else {
                return Material.MAGMA_BLOCK;
            }
        } else if (biomeName.contains("END")) {
            return Material.END_STONE;
        } else if (biomeName.contains("DEEP") || biomeName.contains("LUSH_CAVES") || biomeName.contains("DRIPSTONE")) {
            // Deep cave with variation
            double random = Math.random();
            // Gives 50% deepslate, 30% tuff and 20% copper ore.
            if (random < 0.5) {
                return Material.DEEPSLATE;
            } else if (random < 0.8) {
                return Material.TUFF;
            } else {
                return Material.DEEPSLATE_COPPER_ORE; // Random ore for variation
            }
        } else {
            // Standard underground stone
            double random = Math.random();
            // Gives 60% stone, 15% andesite, 15% granite and 10% diorite.
            if (random < 0.6) {
                return Material.STONE;
            } else if (random < 0.75) {
                return Material.ANDESITE;
            } else if (random < 0.9) {
                return Material.GRANITE;
            } else {
                return Material.DIORITE;
            }
        }
    }
}
