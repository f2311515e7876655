/*
 * Classifies a held stack by item tags and specific items into a skill index, used to decide which
 * skill a tool or weapon belongs to. Checks run in a fixed order and the first match wins.
 */
package com.talvanor;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SkillEquipment {
    private SkillEquipment() {}

    public static boolean isCombatWeapon(ItemStack held) {
        return held.is(Items.BOW) || held.is(ItemTags.SPEARS) || held.is(Items.CROSSBOW)
                || held.is(Items.TRIDENT) || held.is(ItemTags.SWORDS)
                || held.is(Items.MACE);
    }

    /**
     * Returns 0 pickaxe, 1 axe, 2 hoe, 3 shovel, 4 fishing rod, 5 or 6 for combat weapons
     * depending on hunterMode, and -1 for anything else.
     */
    public static int equippedSkill(ItemStack held, boolean hunterMode) {
        if (held.is(ItemTags.PICKAXES)) return 0;
        if (held.is(ItemTags.AXES)) return 1;
        if (held.is(ItemTags.HOES)) return 2;
        if (held.is(ItemTags.SHOVELS)) return 3;
        if (held.is(Items.FISHING_ROD)) return 4;
        if (isCombatWeapon(held)) return hunterMode ? 5 : 6;
        return -1;
    }
}
