/*
 * Turns the client's three key mappings into display text for HUD lines and ability descriptions,
 * and prefixes prestige 3 and prestige 9 ability descriptions with their key.
 */
package com.talvanor.client;

import com.talvanor.SkillsData;

import net.minecraft.client.KeyMapping;

/** Reads configured key names for HUD labels and ability descriptions. */
public final class SkillKeybindLabels {
  private SkillKeybindLabels() {
  }

  private static String current(KeyMapping key) {
    // A mapping that does not exist yet is shown as "Unbound" instead of failing.
    return key == null ? "Unbound" : key.getTranslatedKeyMessage().getString();
  }

  public static String combatMode() {
    return current(TalvaNorClient.combatToggle);
  }

  public static String prestigeThree() {
    return current(TalvaNorClient.activeI);
  }

  public static String prestigeNine() {
    return current(TalvaNorClient.activeIII);
  }

  public static String abilityDescription(int slot, SkillsData.Settings settings) {
    String base = SkillsData.abilityDescription(slot, settings);
    // Out-of-range slots get the base description without any key prefix.
    if (slot < 0 || slot >= SkillsData.ABILITY_DESCRIPTIONS.length)
      return base;
    // Within each skill's four slots, slot 0 is the prestige 3 ability and slot 2 the prestige 9
    // ability, matching the indexes SkillAbilityHud uses.
    return switch (slot % 4) {
      case 0 -> prestigeThree() + ": " + base;
      case 2 -> prestigeNine() + ": " + base;
      default -> base;
    };
  }
}
