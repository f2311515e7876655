/*
 * Pure XP arithmetic: per-level requirements, per-activity rewards, and advance, which spends XP
 * level by level and rolls level 30 into the next prestige.
 */
package com.talvanor;

public final class SkillMath {
    public static final int LEVELS_PER_PRESTIGE = 30;
    public static final int MAX_PRESTIGE = 12;

    public record Progress(int prestige, int level, long xp, int abilityUnlocks) {}

    private SkillMath() {}

    public static long required(long first, long increase, int level) {
        if (first < 1 || increase < 0 || level < 1) throw new IllegalArgumentException("Invalid XP configuration");
        // Growth is linear and capped at two billion; first 100 and increase 50 give 200 at level
        // 3.
        return Math.min(2_000_000_000L, first + (level - 1L) * increase);
    }

    public static long earned(long base, long progressive, int level, boolean doubleXp) {
        if (base < 0 || progressive < 0 || level < 1) throw new IllegalArgumentException("Invalid activity reward");
        long value = Math.min(1_000_000_000L, base + (level - 1L) * progressive);
        // The base value is capped at one billion before doubling, so double XP can reach exactly
        // the two-billion cap.
        return doubleXp ? Math.min(2_000_000_000L, value * 2L) : value;
    }

    public static Progress advance(
        int prestige,
        int level,
        long xp,
        long amount,
        long first,
        long increase
    ) {
        if (prestige < 0 || prestige > MAX_PRESTIGE || level < 1 || xp < 0 || amount < 0) {
            throw new IllegalArgumentException("Invalid progression state");
        }

        int unlocks = 0;
        xp = Math.min(Long.MAX_VALUE / 2L, xp + amount);
        // Each pass subtracts at least 1, because required never returns less than first, so the
        // loop always ends.
        while (level < SkillLevelManager.MAX_LEVEL && xp >= required(first, increase, level)) {
            xp -= required(first, increase, level);
            // At MAX_PRESTIGE the roll-over stops and levels climb past 30 toward MAX_LEVEL; for
            // example, prestige 2 at level 30 becomes prestige 3 at level 1 and counts one unlock.
            if (level == LEVELS_PER_PRESTIGE && prestige < MAX_PRESTIGE) {
                level = 1;
                prestige++;
                // Every third prestige unlocks an ability.
                if (prestige % 3 == 0) unlocks++;
            } else {
                level++;
            }
        }
        return new Progress(prestige, level, xp, unlocks);
    }
}
