/*
 * Shows a centered popup with skill XP progress after experience gains. onExperience stores the
 * latest state in static fields and adds to a running burst total, and render reads those fields
 * each frame. The popup is fully opaque for 4 s after the last gain, then fades linearly over 0.45
 * s. clear hides it and resets the burst, and SkillsClient calls it on season change and
 * disconnect.
 */
package com.talvanor.client;

import com.talvanor.SkillsData;
import com.talvanor.SkillsPackets;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class SkillProgressHud {
  /**
   * Timings are in System.nanoTime units: 4 s fully shown, then 0.45 s of fading.
   */
  private static final long IDLE_NANOS = 4_000_000_000L;
  private static final long FADE_NANOS = 450_000_000L;
  private static final int WIDTH = 248;
  private static final int HEIGHT = 56;

  private SkillProgressHud() {
  }

  /**
   * A skillId of -1 means there is nothing to show, and opacity returns 0 for it.
   */
  private static int skillId = -1;
  private static String skillName = "";
  private static int prestige;
  private static int level;
  private static long xp;
  private static long required;
  private static long burstXp;
  private static long lastGainNanos;

  public static void onExperience(SkillsPackets.ProgressGain update) {
    if (update.skillId() < 0 || update.skillId() >= SkillsData.SKILL_COUNT
        || update.amount() <= 0L)
      return;
    long now = System.nanoTime();
    // The burst restarts when a different skill gains XP or the previous popup has fully faded,
    // which is 4.45 s after the last gain.
    if (skillId != update.skillId() || now - lastGainNanos >= IDLE_NANOS + FADE_NANOS)
      burstXp = 0L;
    // The burst is capped at Long.MAX_VALUE / 2 so repeated additions cannot overflow into
    // negative values.
    burstXp = Math.min(Long.MAX_VALUE / 2L, burstXp + update.amount());
    skillId = update.skillId();
    skillName = update.skillName();
    prestige = update.prestige();
    level = update.level();
    xp = Math.max(0L, update.xp());
    // Required is kept at least 1 so that the progress-bar division below never divides by zero.
    required = Math.max(1L, update.required());
    lastGainNanos = now;
  }

  public static void clear() {
    skillId = -1;
    burstXp = 0L;
    lastGainNanos = 0L;
  }

  private static int opacity(long now) {
    if (skillId < 0)
      return 0;
    // A negative elapsed time is treated as 0 and shows as fully opaque.
    long visible = Math.max(0L, now - lastGainNanos);
    if (visible < IDLE_NANOS)
      return 255;
    if (visible >= IDLE_NANOS + FADE_NANOS)
      return 0;
    // The fade is linear: 4.225 s after the last gain is halfway through the fade, giving alpha
    // 127.
    return (int) Math.max(0.0,
        255.0 * (1.0 - (visible - IDLE_NANOS) / (double) FADE_NANOS));
  }

  private static int color(int rgb, int alpha) {
    return ((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF);
  }

  /**
   * Scales a layer's own alpha by the popup's alpha, so a layer keeps its translucency while
   * fading; for example 235 * 128 / 255 = 117.
   */
  private static int faded(int rgb, int layerAlpha, int popupAlpha) {
    return color(rgb, layerAlpha * popupAlpha / 255);
  }

  public static void render(GuiGraphicsExtractor g) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.gui.screen() != null)
      return;
    int alpha = opacity(System.nanoTime());
    if (alpha <= 0)
      return;
    int x = (g.guiWidth() - WIDTH) / 2;
    int y = g.guiHeight() - HEIGHT - 55;
    // Nothing is drawn when the GUI is too small to fit the popup with a 4 px margin.
    if (x < 4 || y < 4)
      return;

    g.fill(x, y, x + WIDTH, y + HEIGHT, faded(0x101720, 235, alpha));
    g.fill(x + 1, y + 1, x + WIDTH - 1, y + HEIGHT - 1,
        faded(0x313845, 238, alpha));
    g.fill(x + 2, y + 2, x + WIDTH - 2, y + 20, faded(0x252D39, 244, alpha));
    g.fill(x + 2, y + 20, x + WIDTH - 2, y + 21, faded(0x414957, 240, alpha));

    String rightText = "Prestige " + prestige + "   Level " + level;
    int rightWidth = mc.font.width(rightText);
    // The skill name is clipped to the width left of the right-aligned prestige/level text, minus
    // 24 px of padding.
    String title = mc.font.plainSubstrByWidth(skillName, Math.max(0, WIDTH - rightWidth - 24));
    g.text(mc.font, title, x + 8, y + 7, color(0xFFD76A, alpha), true);
    g.text(mc.font, rightText, x + WIDTH - 8 - rightWidth, y + 7,
        color(0xFFFFFF, alpha), false);

    String gain = "+" + String.format(Locale.US, "%,d", burstXp) + " XP";
    int gainX = x + WIDTH - 8 - mc.font.width(gain);
    g.text(mc.font, gain, gainX, y + 26, color(0x83E5A9, alpha), true);
    String current = "XP: " + String.format(Locale.US, "%,d / %,d", xp, required);
    // The XP text is clipped so that it stops 8 px before the right-aligned gain text.
    current = mc.font.plainSubstrByWidth(current, Math.max(0, gainX - (x + 8) - 8));
    g.text(mc.font, current, x + 8, y + 26, color(0xDCE3EE, alpha), false);

    int barX = x + 8;
    int barY = y + 43;
    int barWidth = 232;
    g.fill(barX, barY, barX + barWidth, barY + 7, faded(0x101720, 245, alpha));
    // The bar fills in proportion to xp / required: 500 / 1000 gives 116 of 232 px, and xp above
    // required is capped at the full width.
    int fill = (int) Math.min(barWidth,
        Math.max(0.0, (double) barWidth * xp / required));
    if (fill > 0)
      g.fill(barX, barY, barX + fill, barY + 7, color(0x49A37A, alpha));
  }
}
