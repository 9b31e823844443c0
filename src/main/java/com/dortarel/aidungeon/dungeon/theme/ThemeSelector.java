package com.dortarel.aidungeon.dungeon.theme;

import com.dortarel.aidungeon.AIDungeon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ThemeSelector {
    private final AIDungeon plugin;
    private final Random random = new Random();
    
    // Biome to possible theme mappings
    private final Map<String, List<String>> biomeThemes = new HashMap<>();
    
    public ThemeSelector(AIDungeon plugin) {
        this.plugin = plugin;
        initializeBiomeThemes();
    }
    
    /**
     * Every list here has at least one theme, as randomChoice requires.
     */
    private void initializeBiomeThemes() {
        // Desert biomes
        biomeThemes.put("DESERT", List.of("ancient_temple", "abandoned_mine", "forgotten_tomb"));
        
        // Forest biomes
        biomeThemes.put("FOREST", List.of("ancient_temple", "haunted_mansion", "wizard_tower", "bandit_hideout"));
        
        // Mountain/high elevation
        biomeThemes.put("MOUNTAINS", List.of("abandoned_mine", "monster_den", "dwarven_halls"));
        
        // Swamp biomes
        biomeThemes.put("SWAMP", List.of("cursed_crypt", "wizard_tower", "forgotten_laboratory"));
        
        // Snow/cold biomes
        biomeThemes.put("SNOWY", List.of("frozen_temple", "ice_dungeon", "frost_giant_lair"));
        
        // Jungle biomes
        biomeThemes.put("JUNGLE", List.of("ancient_temple", "lost_city", "tribal_ruins"));
        
        // Mushroom biomes
        biomeThemes.put("MUSHROOM", List.of("fungal_cavern", "alien_structure", "spore_colony"));
        
        // Nether biomes
        biomeThemes.put("NETHER", List.of("demon_fortress", "infernal_bastion", "corrupted_shrine"));
        
        // The End biomes
        biomeThemes.put("END", List.of("void_stronghold", "alien_structure", "astral_temple"));
        
        // Ocean biomes
        biomeThemes.put("OCEAN", List.of("sunken_city", "atlantis_ruins", "kraken_lair"));
    }
    
    /**
     * Select an appropriate theme for the given biome type
     */
    public String selectThemeForBiome(String biomeType) {
        // If biome-specific themes are disabled, use general themes
        boolean useBiomeThemes = plugin.getConfigManager().getConfig().getBoolean("themes.useBiomeThemes", true);
        
        if (useBiomeThemes) {
            // Find biome-specific themes
            for (String biomePrefix : biomeThemes.keySet()) {
                // This is a substring match, so any biome name containing a key uses that key's
                // list. If a name holds two keys, the key met first in HashMap iteration order
                // wins, which is not the order of the put calls.
                if (biomeType.contains(biomePrefix)) {
                    List<String> themes = biomeThemes.get(biomePrefix);
                    return randomChoice(themes);
                }
            }
        }
        
        // If no biome-specific theme found or if biome-specific themes are disabled,
        // use general themes from config
        List<String> themeOptions = plugin.getConfigManager().getConfig().getStringList("themes.options");
        // An absent or empty themes.options list falls back to the built-in five, so randomChoice
        // never gets an empty list.
        if (themeOptions == null || themeOptions.isEmpty()) {
            // Fallback defaults if config is missing
            return randomChoice(List.of(
                "ancient_temple", 
                "abandoned_mine", 
                "haunted_mansion", 
                "forgotten_laboratory",
                "cursed_crypt"
            ));
        }
        
        return randomChoice(themeOptions);
    }
    
    /**
     * nextInt(0) throws IllegalArgumentException, so options must not be empty, and every caller
     * passes a non-empty list.
     */
    private <T> T randomChoice(List<T> options) {
        return options.get(random.nextInt(options.size()));
    }
}
