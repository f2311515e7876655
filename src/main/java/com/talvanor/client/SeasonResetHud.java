/*
 * Shows a centered season announcement banner near the top of the HUD. show records the season and
 * the time, and render draws the banner fully opaque for 15 seconds, then fades it out over 0.75
 * seconds. clear hides it at once. The state is static, so only one banner exists and each show
 * restarts the timer.
 */
package com.talvanor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Client-only fifteen second season announcement with a short fade-out. */
public final class SeasonResetHud {
    private static final long HOLD_NANOS = 15_000_000_000L;
    private static final long FADE_NANOS = 750_000_000L;
    private static final int WIDTH = 290, HEIGHT = 66;

    /**
     * -1 means there is no banner to show, and opacity returns 0 for it.
     */
    private static long seasonNumber = -1L;
    private static long announcedAtNanos;

    private SeasonResetHud() {
    }

    public static void show(long season) {
        // Seasons below 1 are shown as 1, which keeps the value apart from the hidden marker -1.
        seasonNumber = Math.max(1, season);
        announcedAtNanos = System.nanoTime();
    }

    public static void clear() {
        seasonNumber = -1;
        announcedAtNanos = 0;
    }

    private static int opacity(long now) {
        if (seasonNumber < 0) return 0;
        long elapsed = Math.max(0, now - announcedAtNanos);
        if (elapsed < HOLD_NANOS) return 255;
        if (elapsed >= HOLD_NANOS + FADE_NANOS) return 0;
        // Alpha falls linearly across the fade, so 375 ms into it gives 255 * 0.5 = 127.
        return (int) Math.max(0, 255 * (1.0 - ((elapsed - HOLD_NANOS) / (double) FADE_NANOS)));
    }

    private static int color(int rgb, int alpha) { return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF; }

    private static int layer(int rgb, int baseAlpha, int alpha) {
        // Scales a layer's own alpha by the fade alpha, so base 240 at fade 127 gives 119.
        return color(rgb, baseAlpha * alpha / 255);
    }

    private static void centered(GuiGraphicsExtractor g, Minecraft mc, String message, int cx, int y, int rgb, int alpha) {
        // Trims the text to the GUI width less 24, leaving 12 pixels on each side.
        String visible = mc.font.plainSubstrByWidth(message, Math.max(0, g.guiWidth() - 24));
        g.text(mc.font, visible, cx - mc.font.width(visible) / 2, y, color(rgb, alpha), true);
    }

    public static void render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        int alpha = opacity(System.nanoTime());
        if (alpha <= 0) return;
        int width = Math.min(WIDTH, g.guiWidth() - 8);
        // Nothing is drawn when the GUI is under 148 pixels wide or under 86 tall, since the panel
        // would not fit.
        if (width < 140 || g.guiHeight() < HEIGHT + 20) return;
        int x = (g.guiWidth() - width) / 2, y = 12, cx = g.guiWidth() / 2;
        g.fill(x, y, x + width, y + HEIGHT, layer(0x101720, 240, alpha));
        g.fill(x + 1, y + 1, x + width - 1, y + HEIGHT - 1, layer(0x313845, 240, alpha));
        g.fill(x + 2, y + 2, x + width - 2, y + 21, layer(0x252D39, 245, alpha));
        g.fill(x + 2, y + 21, x + width - 2, y + 22, layer(0x414957, 240, alpha));
        centered(g, mc, "NEW SEASON", cx, y + 7, 0xFFD76A, alpha);
        centered(g, mc, "Season #" + seasonNumber, cx, y + 28, 0xFFFFFF, alpha);
        centered(g, mc, "Balance, Skills, Prestige & Vanilla XP reset", cx, y + 46, 0x83E5A9, alpha);
    }
}
