/*
 * Draws a compact panel with the two active abilities (prestige 3 and prestige 9) of the skill
 * that the held item selects, using the latest skills snapshot from SkillsClient. renderPreview
 * draws at the stored HudPlacement position with no screen check or clamping, and shows generic
 * labels whenever player, snapshot or skill data is missing. render draws only in-game with no
 * screen open, skips entirely on missing data, and clamps the panel inside the GUI. Both paths
 * share panelHeight, drawPanelBackground and abilityLine, which reads ability names at skillId * 4
 * and skillId * 4 + 2 and cooldown slots 0 and 1.
 */
package com.talvanor.client;

import com.talvanor.SkillEquipment;
import com.talvanor.SkillsData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Compact active-ability HUD for the prestige 3 and prestige 9 abilities. The
 * held item chooses which skill's abilities are shown.
 */
public final class SkillAbilityHud {
  /**
   * Text inside the panel is clipped to PANEL_WIDTH - 10, which leaves a 5 px margin on each side.
   */
  public static final int PANEL_WIDTH = 190;

  private SkillAbilityHud() {
  }

  /**
   * A combat weapon adds a 10 px row for the Hunter/Slayer mode line, so the height is 45 instead
   * of 35.
   */
  public static int panelHeight(boolean combat) {
    return combat ? 45 : 35;
  }

  /**
   * The three fills are layered: an outer border, an inner body 1 px inside it, and a header strip
   * from y + 2 to y + 13 behind the title text.
   */
  private static void drawPanelBackground(GuiGraphicsExtractor g, int x, int y, int h) {
    g.fill(x, y, x + PANEL_WIDTH, y + h, 0xE8101720);
    g.fill(x + 1, y + 1, x + PANEL_WIDTH - 1, y + h - 1, 0xE8313845);
    g.fill(x + 2, y + 2, x + PANEL_WIDTH - 2, y + 13, 0xED252D39);
  }

  public static void renderPreview(GuiGraphicsExtractor g) {
    Minecraft mc = Minecraft.getInstance();
    SkillsData.View view = SkillsClient.view;
    boolean combat = mc.player != null
        && SkillEquipment.isCombatWeapon(mc.player.getMainHandItem());
    int height = panelHeight(combat);
    int x = HudPlacement.abilityX;
    int y = HudPlacement.abilityY;
    drawPanelBackground(g, x, y, height);
    // A skill id of -1 stands for missing player or snapshot data, and it sends the code into the
    // generic-label branch below.
    int skillId = mc.player == null || view == null || view.self == null ? -1
        : SkillEquipment.equippedSkill(mc.player.getMainHandItem(),
            view.self.hunterAbilityMode);
    // Unlike render, this guard also checks skillNames, because the title below indexes into that
    // array.
    if (skillId < 0 || view.self.skills == null || skillId >= view.self.skills.length
        || view.self.skills[skillId] == null || view.settings == null
        || view.settings.abilityNames == null
        || view.settings.skillNames == null) {
      g.text(mc.font, "Skill Abilities", x + 5, y + 3, 0xFFFFD76A, false);
      if (combat)
        g.text(mc.font, SkillKeybindLabels.combatMode() + ": Hunter / Slayer",
            x + 5, y + 15, 0xFF83E5A9, false);
      int top = combat ? y + 25 : y + 15;
      g.text(mc.font, SkillKeybindLabels.prestigeThree() + "  Prestige 3 (Ready)",
          x + 5, top, 0xFFE2E8F1, false);
      g.text(mc.font, SkillKeybindLabels.prestigeNine() + "  Prestige 9 (Ready)",
          x + 5, top + 10, 0xFFE2E8F1, false);
      return;
    }
    SkillsData.Skill skill = view.self.skills[skillId];
    g.text(mc.font, view.settings.skillNames[skillId], x + 5, y + 3, 0xFFFFD76A,
        false);
    if (combat) {
      String mode = SkillKeybindLabels.combatMode() + ": "
          + (view.self.hunterAbilityMode ? "Hunter" : "Slayer") + " mode (switch)";
      g.text(mc.font, mc.font.plainSubstrByWidth(mode, PANEL_WIDTH - 10), x + 5,
          y + 15, 0xFF83E5A9, false);
    }
    int top = combat ? y + 25 : y + 15;
    // Each skill owns four ability-name slots: for skill 2, the prestige 3 line uses name index 8
    // and cooldown slot 0, and the prestige 9 line uses index 10 and slot 1.
    g.text(mc.font, abilityLine(SkillKeybindLabels.prestigeThree(), skillId * 4, 3,
        skill, 0, view, PANEL_WIDTH - 10), x + 5, top, 0xFFE2E8F1, false);
    g.text(mc.font, abilityLine(SkillKeybindLabels.prestigeNine(), skillId * 4 + 2,
        9, skill, 1, view, PANEL_WIDTH - 10), x + 5, top + 10, 0xFFE2E8F1, false);
  }

  public static void render(GuiGraphicsExtractor g) {
    Minecraft mc = Minecraft.getInstance();
    SkillsData.View view = SkillsClient.view;
    // The HUD is hidden while any screen is open, and also before the first snapshot has arrived.
    if (mc.player == null || mc.gui.screen() != null || view == null
        || view.self == null)
      return;
    boolean combat = SkillEquipment.isCombatWeapon(mc.player.getMainHandItem());
    int skillId = SkillEquipment.equippedSkill(mc.player.getMainHandItem(),
        view.self.hunterAbilityMode);
    if (skillId < 0 || view.self.skills == null || skillId >= view.self.skills.length)
      return;
    SkillsData.Skill skill = view.self.skills[skillId];
    if (skill == null || view.settings == null || view.settings.abilityNames == null)
      return;
    int width = PANEL_WIDTH;
    int height = panelHeight(combat);
    // The panel is skipped when the GUI cannot fit it plus a 3 px margin on each side.
    if (g.guiHeight() < height + 6 || g.guiWidth() < width + 6)
      return;
    // The stored position is clamped so the panel stays 3 px inside the edges; with guiWidth 400
    // and abilityX 300, x becomes min(400 - 190 - 3, 300) = 207.
    int x = Math.max(3, Math.min(g.guiWidth() - width - 3, HudPlacement.abilityX));
    int y = Math.max(3, Math.min(g.guiHeight() - height - 3, HudPlacement.abilityY));
    drawPanelBackground(g, x, y, height);
    g.text(mc.font, view.settings.skillNames[skillId], x + 5, y + 3, 0xFFFFD76A,
        false);
    if (combat) {
      String mode = SkillKeybindLabels.combatMode() + ": "
          + (view.self.hunterAbilityMode ? "Hunter" : "Slayer") + " mode (switch)";
      g.text(mc.font, mc.font.plainSubstrByWidth(mode, width - 10), x + 5, y + 15,
          0xFF83E5A9, false);
    }
    int top = combat ? y + 25 : y + 15;
    g.text(mc.font, abilityLine(SkillKeybindLabels.prestigeThree(), skillId * 4, 3,
        skill, 0, view, width - 10), x + 5, top, 0xFFE2E8F1, false);
    g.text(mc.font, abilityLine(SkillKeybindLabels.prestigeNine(), skillId * 4 + 2,
        9, skill, 1, view, width - 10), x + 5, top + 10, 0xFFE2E8F1, false);
  }

  /**
   * Builds "key name (state)" and clips it to maxWidth. The state is "P<required> locked" below
   * the required prestige, otherwise "Ready" or the remaining cooldown in seconds.
   */
  private static String abilityLine(String key, int abilityIndex, int required,
      SkillsData.Skill skill, int cooldownSlot,
      SkillsData.View v, int maxWidth) {
    String name = v.settings.abilityNames[abilityIndex];
    String state;
    if (skill.prestige < required)
      state = "P" + required + " locked";
    else {
      // A cooldown entry is a season-tick deadline compared against seasonTicks, and a past
      // deadline gives 0. A missing array or slot counts as ready.
      long remaining = skill.cooldown != null && skill.cooldown.length > cooldownSlot
          ? Math.max(0L, skill.cooldown[cooldownSlot] - v.seasonTicks)
          : 0L;
      // Ticks are converted to whole seconds at 20 per second, rounding up: 21 ticks remaining
      // gives (21 + 19) / 20 = 2, shown as "2s".
      state = remaining == 0L ? "Ready" : (remaining + 19L) / 20L + "s";
    }
    Font font = Minecraft.getInstance().font;
    String prefix = key + " ";
    String suffix = " (" + state + ")";
    // The name gets whatever width the key prefix and state suffix leave, floored at 0.
    int nameWidth = Math.max(0, maxWidth - font.width(prefix) - font.width(suffix));
    String clipped = font.plainSubstrByWidth(name, nameWidth);
    // An ellipsis replaces the tail only when the name was actually cut and the ellipsis itself
    // fits.
    if (clipped.length() < name.length() && nameWidth > font.width("…"))
      clipped = font.plainSubstrByWidth(name, nameWidth - font.width("…")) + "…";
    String line = prefix + clipped + suffix;
    // The final clip also covers a prefix and suffix that are wider than maxWidth on their own.
    return font.plainSubstrByWidth(line, maxWidth);
  }
}
