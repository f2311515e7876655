// Stand-in for Minecraft's Enchantment: a registered enchantment with its name and highest level.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public class Enchantment {
    private static final String[] NUMERALS = {"", "I", "II", "III", "IV", "V"};
    private final String name;
    private final int maxLevel;

    public Enchantment(String name, int maxLevel) {
        this.name = name;
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() { return maxLevel; }

    /** "Sharpness III", or just the name for a one-level enchantment at level 1. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Enchantment value = enchantment.value();
        if (level == 1 && value.maxLevel == 1) return Component.literal(value.name);
        // Unstyled here; the game colours names grey, curses red.
        return Component.literal(value.name + " " + (level > 0 && level < NUMERALS.length ? NUMERALS[level] : String.valueOf(level)));
    }
}
