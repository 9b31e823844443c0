// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Villager extends Mob {
    public enum Profession { NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH }

    private Profession profession = Profession.NONE;

    protected Villager(Location loc) { super(EntityType.VILLAGER, loc); }
    public Profession getProfession() { return profession; }
    public void setProfession(Profession p) { profession = p; }
}
