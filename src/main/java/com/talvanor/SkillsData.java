/*
 * Keeps per-world skill progress, leaderboard statistics and skill settings, loaded once per world
 * path and stored as JSON under the world's data folder. Activity events update this state in
 * memory and set dirty flags. tick counts season time and either resets the season or calls flush
 * every 200 ticks, which writes this data and, when needed, the economy data. Earned skill XP is
 * buffered per player until drainProgressHud takes it, and balance changes queue a flag that
 * consumePendingBalanceSync clears. view builds leaderboard or admin listings, 40 rows per page,
 * and save works only on an instance returned by get, which sets its path.
 */
package com.talvanor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class SkillsData {
    /**
     * The index in this array is the skill id used by every per-skill array, by Skill slots and by
     * leaderboard statistics; index 4 (Fishing) gets special handling in activity and view.
     */
    public static final String[] SKILLS = {"Mining", "Woodcutting", "Farming", "Excavation", "Fishing", "Hunter", "Slayer"};
    public static final String[] ACTIVITY_LABELS = {"Blocks mined", "Blocks chopped", "Crops harvested", "Blocks dug", "Fish caught", "Animals hunted", "Mobs slayed"};
    /**
     * Four abilities per skill, in skill order, so an ability's slot is skill * 4 + k with k from
     * 0 to 3.
     */
    public static final String[] ABILITIES = {
        "Ore Attracter", "Lucky Miner", "Seismic Strike", "Legendary Miner",
        "Timber", "Lucky Leaves", "Forest Clearing", "Tree Regrowth",
        "Harvest & Replant", "Double Harvest", "Instant Growth", "Miracle Harvest",
        "Quick Dig", "Lucky Dig", "Groundbreaker", "Legendary Excavator",
        "Instant Catch", "Double Catch", "Fishing Frenzy", "Auto Catch",
        "Animal Call", "Lucky Hunter", "Hunting Barrage", "Beast Master",
        "Mob Launcher", "Lucky Slayer", "Lightning Strike", "Mob Grinder"
    };
    /**
     * Parallel to ABILITIES: the description for a slot sits at the same index.
     */
    public static final String[] ABILITY_DESCRIPTIONS = {
        "Generates 4-9 random ores in a 3x3x2 area at the aimed block, replacing eligible stone or air. Cooldown: 120s.",
        "Passive: Doubles eligible ore drops and all Mining skill XP. Does not double ordinary stone.",
        "Mines a 4x4x12 tunnel through eligible pickaxe blocks along your crosshair direction. Cooldown: 120s.",
        "Passive: Applies Fortune III to eligible ores, even with Silk Touch, before Lucky Miner doubles the resulting drops.",
        "Chops the connected logs of a targeted tree and replants matching saplings at its base. Cooldown: 120s.",
        "Passive: Quickly decays disconnected leaves and doubles their loot (saplings, sticks, apples), plus Woodcutting skill XP. Not logs.",
        "Fells all eligible trees within 13 blocks of you, with no fixed tree limit, and collects their drops. Cooldown: 120s.",
        "Passive: Configurable chance for each fully chopped tree to regrow instantly, including trees felled by Timber or Forest Clearing.",
        "Harvests and replants mature standard crops in a 9x9 area centered on you, on one crop layer. Cooldown: 120s.",
        "Passive: Doubles mature crop produce (not extra seeds) and all Farming skill XP.",
        "Instantly matures eligible crops within 13 blocks of your position. Cooldown: 120s.",
        "Passive: Configurable chance for each mature crop to regrow instantly after harvest, including Harvest & Replant.",
        "Digs a 5x5 area, 2 blocks deep into the aimed block face, breaking eligible shovel blocks. Cooldown: 120s.",
        "Passive: Doubles non-block resources from shovel drops (flint, clay balls, etc.), not dug blocks; doubles Excavation skill XP.",
        "Digs a 7x7 area, 4 blocks deep into the aimed block face, like Quick Dig but bigger. Cooldown: 120s.",
        "Passive: Applies Fortune III to eligible shovel loot before Lucky Dig doubles resource items; also boosts preserved Silk Touch blocks.",
        "Instantly hooks and reels in one normal fishing catch when your bobber is in water. Cooldown: 120s.",
        "Passive: Doubles eligible fishing loot (fish, treasure and junk) and all Fishing skill XP.",
        "Instantly hooks and reels in 5 independently rolled vanilla catches from a bobber in water. Cooldown: 120s.",
        "Passive: Configurable chance per cast to instantly hook and reel in a catch when the bobber enters water.",
        "Attempts to summon 4-9 huntable animals within 8 blocks, using land or water species. Cooldown: 120s.",
        "Passive: Doubles eligible animal loot from your kills and all Hunter skill XP.",
        "Instantly kills up to 4-9 eligible animals within 13 blocks ahead of your crosshair. Cooldown: 120s.",
        "Passive: Configurable chance per eligible animal you kill to spawn one of the same kind. Each new kill can trigger again.",
        "Launches up to 4-9 hostile mobs within 8 blocks, as high as 15 blocks if unobstructed. Cooldown: 120s.",
        "Passive: Doubles eligible hostile-mob loot from your kills and all Slayer skill XP.",
        "Summons lightning onto up to 4-9 hostile mobs within 13 blocks in your aim direction. Cooldown: 120s.",
        "Passive: Configurable chance per hostile-mob kill credited to you to strike up to 4-9 other mobs within 8 blocks. Can chain."
    };

    /**
     * Returns an empty string for an out-of-range slot and the stored text when cfg is null;
     * otherwise, for the five configurable passives, it puts the live percentage in place of the
     * placeholder phrase.
     */
    public static String abilityDescription(int slot, Settings cfg) {
        if (slot < 0 || slot >= ABILITY_DESCRIPTIONS.length) return "";
        String d = ABILITY_DESCRIPTIONS[slot];
        if (cfg == null) return d;
        // Slots 7, 11, 19, 23 and 27 are skill * 4 + 3 for Woodcutting, Farming, Fishing, Hunter
        // and Slayer; for example slot 7 with treeRegrowthChance 25 reads "25% chance for each
        // fully chopped tree...". Every other slot gets -1 and keeps its text unchanged.
        int v = slot == 7 ? cfg.treeRegrowthChance
               : slot == 11 ? cfg.miracleHarvestChance
               : slot == 19 ? cfg.autoCatchChance
               : slot == 23 ? cfg.beastMasterChance
               : slot == 27 ? cfg.mobGrinderChance
               : -1;
        return v < 0 ? d : d.replace("Configurable chance", v + "% chance");
    }
    public static final int SKILL_COUNT = SKILLS.length;
    /**
     * 12,096,000 ticks is 504 in-game days of 24,000 ticks, or 604,800 seconds (seven real days)
     * at 20 ticks per second.
     */
    public static final long DEFAULT_SEASON_TICKS = 12_096_000L;

    /** Whole in-game days (24,000 ticks each) remaining, rounded up. */
    public static long minecraftDaysRemaining(long ticks) {
        // Negative input counts as zero; for example 24,001 ticks gives 1 + 1 = 2 days, while
        // 48,000 gives exactly 2.
        long t = Math.max(0, ticks);
        return t / 24_000L + (t % 24_000L == 0 ? 0 : 1);
    }

    /** Real-time season remainder in days, rounded up to three decimal places. */
    public static String realDaysRemaining(long ticks) {
        // 1,728 ticks is one thousandth of a real day at 20 ticks per second, and any remainder
        // rounds up. For example 2,592,000 ticks gives 1,500 thousandths, so whole is 1 and rem is
        // 500, which becomes "500", then "5" after the zero trimming, so the result is "1.5".
        long thousandths = Math.max(0, ticks) / 1_728L + (Math.max(0, ticks) % 1_728L == 0 ? 0 : 1);
        long whole = thousandths / 1_000L;
        long rem = thousandths % 1_000L;
        if (rem == 0) return Long.toString(whole);
        String frac = String.format(Locale.ROOT, "%03d", rem);
        while (frac.endsWith("0")) frac = frac.substring(0, frac.length() - 1);
        return whole + "." + frac;
    }
    /**
     * These values match the multiples of three at which activity announces an unlocked ability.
     */
    public static final int[] UNLOCK = {3, 6, 9, 12};

    /**
     * The single loaded instance; get returns it while the world path matches, and unload clears
     * it.
     */
    private static SkillsData cached;
    /**
     * These transient fields hold runtime state only; get sets savePath and replaces any of the
     * collections that come back null after loading.
     */
    private transient Path savePath;
    /**
     * Set by activity and the statistics methods, and cleared by flush after it saves.
     */
    private transient boolean dirtyEconomy = false, dirtySkills = false;
    /**
     * UUIDs of players whose balance changed through skill activity; consumePendingBalanceSync
     * removes each one.
     */
    private transient Set<UUID> balancesPendingSync = new HashSet<>();
    /**
     * Player UUID to a map of skill id to summed skill XP awarded since the last drain, with each
     * sum capped at Long.MAX_VALUE / 2.
     */
    private transient Map<UUID, Map<Integer, Long>> pendingXpHud = new HashMap<>();

    public Settings settings = new Settings();
    /**
     * Ticks elapsed in the current season; tick increments it and resetSeason sets it back to
     * zero.
     */
    public long seasonTicks = 0;
    /**
     * Seasons start at 1; a new profile records the current number as already cleared, so a first
     * join does not wipe vanilla XP.
     */
    public long seasonNumber = 1;
    /**
     * Keyed by the player's UUID string.
     */
    public Map<String, Player> players = new HashMap<>();
    /**
     * Keyed by UUID string; resetSeason clears it only when resetLeaderboardStatistics is on.
     */
    public Map<String, Statistics> leaderboard = new HashMap<>();

    /**
     * Server-wide tuning; the per-skill arrays are indexed by skill id, and the money amounts are
     * in cents.
     */
    public static final class Settings {
        public long firstLevelXp = 100;
        public long xpIncreasePerLevel = 30;
        public long progressiveXpRate = 1;
        public int treeRegrowthChance = 25;
        public int miracleHarvestChance = 25;
        public int autoCatchChance = 50;
        public int beastMasterChance = 50;
        public int mobGrinderChance = 50;
        public boolean seasonalResets = true;
        public long seasonLengthTicks = DEFAULT_SEASON_TICKS;
        public boolean resetLeaderboardStatistics = false;
        /**
         * Each per-skill array must have SKILL_COUNT entries, which repair enforces.
         */
        public long[] activitySkillXp = {5, 5, 5, 5, 5, 5, 5};
        public int[] activityVanillaXp = {1, 1, 1, 1, 1, 1, 1};
        public long[] activityMoneyCents = {1, 1, 1, 1, 1, 1, 1};
        public long[] dailyMoneyLimitCents = {500, 500, 500, 500, 500, 500, 500};
        public String[] skillNames = SKILLS.clone();
        public String[] abilityNames = ABILITIES.clone();

        /**
         * Replaces any null or wrong-length array with its defaults as a whole, so a saved array
         * with six entries loses all six values. It does not check the values themselves.
         */
        void repair() {
            if (activitySkillXp == null || activitySkillXp.length != SKILL_COUNT) activitySkillXp = new long[]{5,5,5,5,5,5,5};
            if (activityVanillaXp == null || activityVanillaXp.length != SKILL_COUNT) activityVanillaXp = new int[]{1,1,1,1,1,1,1};
            if (activityMoneyCents == null || activityMoneyCents.length != SKILL_COUNT) activityMoneyCents = new long[]{1,1,1,1,1,1,1};
            if (dailyMoneyLimitCents == null || dailyMoneyLimitCents.length != SKILL_COUNT) dailyMoneyLimitCents = new long[]{500,500,500,500,500,500,500};
            if (skillNames == null || skillNames.length != SKILL_COUNT) skillNames = SKILLS.clone();
            if (abilityNames == null || abilityNames.length != ABILITIES.length) abilityNames = ABILITIES.clone();
        }

        /**
         * Calls repair first so the indexed loop below cannot go out of bounds, which means this
         * check can change the arrays. It returns false at the first value out of range and never
         * clamps.
         */
        public boolean valid() {
            repair();
            if (autoCatchChance < 0 || autoCatchChance > 100
                    || beastMasterChance < 0 || beastMasterChance > 100
                    || mobGrinderChance < 0 || mobGrinderChance > 100
                    || treeRegrowthChance < 0 || treeRegrowthChance > 100
                    || miracleHarvestChance < 0 || miracleHarvestChance > 100
                    || firstLevelXp < 1 || firstLevelXp > 1_000_000_000L
                    || xpIncreasePerLevel < 0 || xpIncreasePerLevel > 1_000_000
                    || progressiveXpRate < 0 || progressiveXpRate > 1_000_000
                    || seasonLengthTicks < 20 || seasonLengthTicks > 10_000_000_000L) return false;
            // Per skill, every rate and limit must fall in range and the display name must pass
            // validName.
            for (int i = 0; i < SKILL_COUNT; i++) {
                if (activitySkillXp[i] < 0 || activitySkillXp[i] > 1_000_000
                        || activityVanillaXp[i] < 0 || activityVanillaXp[i] > 10_000
                        || activityMoneyCents[i] < 0 || activityMoneyCents[i] > 1_000_000
                        || dailyMoneyLimitCents[i] < 0 || dailyMoneyLimitCents[i] > 100_000_000_000_000L
                        || !validName(skillNames[i])) return false;
            }
            // Every ability name must be non-null, non-blank and at most 48 characters.
            for (String name : abilityNames) if (!validName(name)) return false;
            return true;
        }

        private static boolean validName(String name) {
            return name != null && !name.isBlank() && name.length() <= 48;
        }
    }

    public static final class Skill {
        /**
         * A fresh or reset skill starts at level 1 with prestige 0.
         */
        public int level = 1, prestige = 0;
        public long xp = 0, activities = 0;
        /**
         * moneyDay holds the day that moneyEarnedToday belongs to; activity resets the counter
         * whenever the stored day differs from TalvaNor.day.
         */
        public long moneyDay = Long.MIN_VALUE, moneyEarnedToday = 0;
        // Cooldowns of the two active abilities
        public long[] cooldown = new long[2];
    }

    /**
     * One stored profile per UUID; player() repairs a missing or wrong-sized skills array before
     * use.
     */
    public static final class Player {
        public String name = "";
        public Skill[] skills = blankSkills();
        public boolean hunterAbilityMode = false;
        // The most recent season whose one-time vanilla XP clearing was applied.
        public long vanillaXpClearedSeason = 0;
    }

    /**
     * activities is indexed by skill id; for Fishing it counts fish caught, not calls to activity.
     */
    public static final class Statistics {
        public String name = "";
        public long[] activities = new long[SKILL_COUNT];
        public long fishingTreasureCaught = 0;
        public long fishingJunkCaught = 0;
        public long itemsBought = 0;
        public long itemsSold = 0;
    }

    /**
     * One leaderboard line; what value means depends on the board, and rank is set after sorting
     * but before the name filter.
     */
    public static final class Row {
        public String name, uuid;
        public boolean online;
        public long value;
        public long fishingTreasureCaught, fishingJunkCaught;
        public int prestige, level;
        public long xp;
        public int rank;

        public Row(String name, String uuid, boolean online, long value, int prestige, int level, long xp) {
            this.name = name; this.uuid = uuid; this.online = online; this.value = value;
            this.prestige = prestige; this.level = level; this.xp = xp;
        }
    }
    /**
     * Reply data for one screen; self and settings refer to the live objects, not to copies.
     */
    public static final class View {
        public Player self;
        public Settings settings;
        public boolean admin;
        public String screen, board, query;
        public int page, total, knownPlayerCount;
        public long seasonTicks, seasonNumber;
        public List<Row> rows = new ArrayList<>();
        public Map<String, AdminPlayerSkills> adminPlayerSkills;
    }
    /**
     * One row of the admin skills listing, with arrays indexed by skill id.
     */
    public static final class AdminPlayerSkills {
        public String name;
        public int[] levels = new int[SKILL_COUNT];
        public int[] prestiges = new int[SKILL_COUNT];
        public long[] xp = new long[SKILL_COUNT];
    }

    /**
     * Drops buffered HUD XP for one player or for everyone, so it is never reported.
     */
    public void discardPendingSkillXp(UUID id) { pendingXpHud.remove(id); }
    public void discardAllPendingSkillXp() { pendingXpHud.clear(); }

    private static Skill[] blankSkills() { Skill[] a = new Skill[SKILL_COUNT]; for (int i = 0; i < a.length; i++) a[i] = new Skill(); return a; }

    /**
     * Reads the world's data/survival_economy_skills.json once and caches it. If the file exists
     * but cannot be read or parsed, it throws instead of starting empty, so a later save cannot
     * overwrite the stored data. A null parse result falls back to a fresh instance.
     */
    public static SkillsData get(MinecraftServer server) {
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("data/survival_economy_skills.json");
        if (cached != null && path.equals(cached.savePath)) return cached;
        SkillsData loaded = null;
        if (Files.exists(path)) {
            try { loaded = EconomyData.JSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), SkillsData.class); }
            catch (Exception e) { throw new IllegalStateException("Cannot read saved skills data. Refusing overwrite: " + path, e); }
        }
        if (loaded == null) loaded = new SkillsData();
        // Loaded data may lack any of these fields, so each null is replaced before use; repair
        // fixes the settings arrays.
        if (loaded.settings == null) loaded.settings = new Settings();
        loaded.settings.repair();
        if (loaded.players == null) loaded.players = new HashMap<>();
        if (loaded.leaderboard == null) loaded.leaderboard = new HashMap<>();
        if (loaded.balancesPendingSync == null) loaded.balancesPendingSync = new HashSet<>();
        if (loaded.pendingXpHud == null) loaded.pendingXpHud = new HashMap<>();
        loaded.savePath = path;
        cached = loaded;
        return loaded;
    }

    /**
     * Only drops the cache so the next get reads the disk again; it does not save pending changes.
     */
    public static void unload() { cached = null; }
    /**
     * Writes to a sibling .tmp file and then moves it over the target, atomically where the file
     * system allows and with a plain replace otherwise. Any IO failure becomes an
     * IllegalStateException.
     */
    public void save() {
        try {
            Files.createDirectories(savePath.getParent());
            Path tmp = savePath.resolveSibling(savePath.getFileName() + ".tmp");
            Files.writeString(tmp, EconomyData.JSON.toJson(this), StandardCharsets.UTF_8);
            try { Files.move(tmp, savePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(tmp, savePath, StandardCopyOption.REPLACE_EXISTING); }
        } catch (IOException e) { throw new IllegalStateException("Could not save skills data: " + savePath, e); }
    }

    /**
     * Creates a profile the first time a UUID is seen, refreshes its name, and makes sure a full
     * skills array and a leaderboard entry exist. Callers rely on this so that leaderboard.get for
     * the same id is not null afterwards.
     */
    public Player player(ServerPlayer p) {
        String id = p.getUUID().toString();
        Player data = players.computeIfAbsent(id, k -> {
            Player created = new Player();
            created.vanillaXpClearedSeason = seasonNumber;
            return created;
        });
        data.name = p.getGameProfile().name();
        if (data.skills == null || data.skills.length != SKILL_COUNT) data.skills = blankSkills();
        for (int i = 0; i < SKILL_COUNT; i++) if (data.skills[i] == null) data.skills[i] = new Skill();
        leaderboard.computeIfAbsent(id, k -> new Statistics()).name = data.name;
        return data;
    }

    /**
     * Players who were offline when a season reset lose their vanilla XP here once per season; the
     * data is saved on every join.
     */
    public void onJoin(ServerPlayer p) { Player data = player(p); if (data.vanillaXpClearedSeason < seasonNumber) { clearVanillaXp(p); data.vanillaXpClearedSeason = seasonNumber; } save(); }
    /**
     * Sets the raw fields and calls the setters so that both the stored values and the player's XP
     * state read zero.
     */
    public static void clearVanillaXp(ServerPlayer p) {
        p.experienceLevel = 0; p.experienceProgress = 0; p.totalExperience = 0;
        p.setExperienceLevels(0); p.setExperiencePoints(0);
    }

    /**
     * Both helpers pass the settings to SkillMath; earned also tells it whether prestige has
     * reached 6.
     */
    public static long required(Settings cfg, int level) { return SkillMath.required(cfg.firstLevelXp, cfg.xpIncreasePerLevel, level); }

    public static long earned(Settings cfg, int skill, Skill data) {
        return SkillMath.earned(cfg.activitySkillXp[skill], cfg.progressiveXpRate, data.level, data.prestige >= 6);
    }

    /**
     * Each call is one skill activity for XP and money, while the leaderboard counts fish, which
     * may be zero.
     */
    public void fishingCatch(ServerPlayer p, int fish) {
        if (p.isCreative() || p.isSpectator()) return;
        activity(p, 4, 1, Math.max(0, fish));
    }

    /**
     * Counts treasure or junk on the leaderboard only, stopping at Long.MAX_VALUE.
     */
    public void fishingNonFishCatch(ServerPlayer p, boolean treasure) {
        if (p.isCreative() || p.isSpectator()) return;
        player(p);
        Statistics stats = leaderboard.get(p.getUUID().toString());
        if (treasure) { if (stats.fishingTreasureCaught < Long.MAX_VALUE) stats.fishingTreasureCaught++; }
        else if (stats.fishingJunkCaught < Long.MAX_VALUE) stats.fishingJunkCaught++;
        dirtySkills = true;
    }

    /**
     * For every skill except Fishing, the leaderboard count equals the activity count.
     */
    public void activity(ServerPlayer p, int skill, int count) { activity(p, skill, count, count); }
    /**
     * Awards skill XP, level-ups, prestige, daily-capped money and vanilla XP for count
     * activities, then records HUD and sync work.
     */
    private void activity(ServerPlayer p, int skill, int count, int leaderboardCount) {
        // Unknown skills, counts of zero or less, and creative or spectator players earn nothing.
        if (skill < 0 || skill >= SKILL_COUNT || count <= 0 || p.isCreative() || p.isSpectator()) return;
        Player data = player(p);
        Skill state = data.skills[skill];
        Statistics stats = leaderboard.get(p.getUUID().toString());
        // At most 1,024 activities are processed per call; leaderboardCount is not reduced by this
        // cap.
        count = Math.min(count, 1024);
        long day = TalvaNor.day(p.level().getServer());
        // The daily money counter resets when the day value changes.
        if (state.moneyDay != day) { state.moneyDay = day; state.moneyEarnedToday = 0; }
        long moneyAwarded = 0;
        long xpAwarded = 0;
        // Each activity runs separately, because earned depends on the current level and prestige,
        // which can change partway through.
        for (int i = 0; i < count; i++) {
            state.activities++;
            // Fishing is skipped here and added once after the loop from leaderboardCount.
            if (skill != 4) stats.activities[skill]++;
            long gained = earned(settings, skill, state);
            xpAwarded = Math.min(Long.MAX_VALUE / 2, xpAwarded + gained);
            state.xp = Math.min(Long.MAX_VALUE / 2, state.xp + gained);
            // A single gain can pass several levels: with xp 250 and required 100 then 130, the
            // loop subtracts 100 (150 left) and then 130 (20 left), gaining two levels. At
            // MAX_LEVEL the loop stops and xp keeps growing.
            while (state.level < SkillLevelManager.MAX_LEVEL && state.xp >= required(settings, state.level)) {
                state.xp -= required(settings, state.level);
                // At the last level of a prestige tier, while prestige can still rise, the level
                // goes back to 1 and prestige goes up instead.
                if (state.level == SkillMath.LEVELS_PER_PRESTIGE && state.prestige < SkillMath.MAX_PRESTIGE) {
                    state.level = 1; state.prestige++;
                    // An ability unlocks every third prestige at slot skill * 4 + prestige / 3 -
                    // 1; for example Mining (0) at prestige 9 gives slot 2, Seismic Strike.
                    p.sendSystemMessage(Component.literal("[Skills] " + settings.skillNames[skill] + " Prestige " + state.prestige + " reached!" + (state.prestige % 3 == 0 ? " Unlocked: " + settings.abilityNames[skill * 4 + state.prestige / 3 - 1] : "")), false);
                } else state.level++;
            }
            // Money is limited to what remains of the daily cap, and the max with zero keeps a cap
            // lowered below today's earnings from paying a negative amount. For example, with cap
            // 500, 499 earned and 5 per activity, the payout is 1.
            long cap = settings.dailyMoneyLimitCents[skill];
            long money = Math.min(settings.activityMoneyCents[skill], Math.max(0, cap - state.moneyEarnedToday));
            // Balance is intentionally capped below Java's signed 64-bit maximum.
            var account = EconomyData.get(p.level().getServer()).account(p);
            // Money is also limited to the room left under EconomyData.MAX_BALANCE.
            money = Math.min(money, EconomyData.MAX_BALANCE - account.balance);
            account.balance += money; state.moneyEarnedToday += money; moneyAwarded += money;
        }
        // The fish count goes on the leaderboard once, capped at Long.MAX_VALUE / 2.
        if (skill == 4 && leaderboardCount > 0)
            stats.activities[4] = Math.min(Long.MAX_VALUE / 2, stats.activities[4] + leaderboardCount);
        int vanilla = settings.activityVanillaXp[skill];
        // Vanilla XP is paid once per call for all activities; the largest valid product, 10,000 *
        // 1,024 = 10,240,000, fits in an int and is capped to 1,000,000.
        if (vanilla > 0) p.giveExperiencePoints(Math.min(1_000_000, vanilla * count));
        dirtySkills = true;
        // XP is merged into the HUD buffer by skill and shown later by drainProgressHud.
        if (xpAwarded > 0) {
            Map<Integer, Long> pending = pendingXpHud.computeIfAbsent(p.getUUID(), ignored -> new HashMap<>());
            pending.merge(skill, xpAwarded, (a, b) -> Math.min(Long.MAX_VALUE / 2, a + b));
        }
        // Any money paid marks the economy for saving and queues a balance sync for this player.
        if (moneyAwarded != 0) {
            dirtyEconomy = true;
            balancesPendingSync.add(p.getUUID());
        }
    }

    /** Compact per-player progress update for the client skills HUD. */
    public record HudUpdate(int skillId, String skillName, long earned, int prestige, int level, long xp, long required) {}

    /** Removes and returns all buffered progress for one player. */
    public List<HudUpdate> drainProgressHud(UUID id) {
        // The buffer is removed first, so it is cleared even when no profile exists to report.
        Map<Integer, Long> pending = pendingXpHud.remove(id);
        if (pending == null || pending.isEmpty()) return List.of();
        Player data = players.get(id.toString());
        if (data == null || data.skills == null) return List.of();
        List<HudUpdate> updates = new ArrayList<>();
        for (var entry : pending.entrySet()) {
            int skill = entry.getKey();
            if (skill < 0 || skill >= SKILL_COUNT || entry.getValue() <= 0) continue;
            Skill state = data.skills[skill];
            if (state == null) continue;
            // Each update carries the total buffered gain with the skill's current level and XP
            // after all gains, not one entry per activity.
            updates.add(new HudUpdate(skill, settings.skillNames[skill], entry.getValue(),
                    state.prestige, state.level, state.xp, required(settings, state.level)));
        }
        return updates;
    }

    /**
     * Returns true once for each queued change, then false until activity queues another.
     */
    public boolean consumePendingBalanceSync(UUID id) { return balancesPendingSync.remove(id); }

    /**
     * Adds bought or sold item counts to the player's statistics; counts of zero or less are
     * ignored.
     */
    public void traded(ServerPlayer p, boolean bought, int items) {
        if (items <= 0) return; player(p); Statistics stat = leaderboard.get(p.getUUID().toString());
        if (bought) stat.itemsBought += items; else stat.itemsSold += items; dirtySkills = true;
    }

    /**
     * Each call advances the season by one tick. When resets are on and the length is reached, the
     * season resets; otherwise every 200th tick flushes.
     */
    public void tick(MinecraftServer server) {
        seasonTicks++;
        if (settings.seasonalResets && seasonTicks >= settings.seasonLengthTicks) resetSeason(server);
        else if (seasonTicks % 200 == 0) flush(server);
    }
    /**
     * Skills are saved when dirty or on a 200-tick boundary, so calls from tick always write;
     * other callers write only dirty data.
     */
    public void flush(MinecraftServer server) {
        if (dirtySkills || seasonTicks % 200 == 0) { save(); dirtySkills = false; }
        if (dirtyEconomy) { EconomyData.get(server).save(); dirtyEconomy = false; }
    }

    /**
     * Clears buffered HUD XP and temporary ability state, zeroes every balance and usage record,
     * and gives every profile blank skills. Names and leaderboard entries stay unless configured
     * otherwise.
     */
    public void resetSeason(MinecraftServer server) {
        pendingXpHud.clear();
        SkillsAbilities.clearTemporaryState();
        // seasonNumber goes up before the player loop so online players are marked with the new
        // season; offline players are handled by onJoin.
        seasonTicks = 0; seasonNumber++;
        EconomyData economy = EconomyData.get(server);
        for (var account : economy.players.values()) {
            if (account == null) continue;
            account.balance = 0;
            if (account.usage != null) account.usage.clear();
        }
        // Replacing the skills array also resets levels, XP, daily money and ability cooldowns.
        for (Player player : players.values()) if (player != null) player.skills = blankSkills();
        if (settings.resetLeaderboardStatistics) leaderboard.clear();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            clearVanillaXp(p); player(p).vanillaXpClearedSeason = seasonNumber;
            // The season packet goes only to clients that can receive it; every online player gets
            // the chat message.
            if (ServerPlayNetworking.canSend(p, SkillsPackets.SeasonStarted.TYPE))
                ServerPlayNetworking.send(p, new SkillsPackets.SeasonStarted(seasonNumber));
            p.sendSystemMessage(Component.literal("[Skills] A new season has started. Balance, skills, prestige and vanilla XP reset."), false);
        }
        economy.save(); save(); TalvaNor.syncAll(server);
    }

    /**
     * A negative page is treated as page 0; screens other than playerskills and leaderboard get
     * only the shared fields.
     */
    public View view(ServerPlayer p, boolean admin, String screen, String board, String query, int page) {
        View v = new View(); v.self = player(p); v.admin = admin; v.settings = settings; v.screen = screen; v.seasonTicks = seasonTicks; v.seasonNumber = seasonNumber; v.board = board; v.query = query; v.page = Math.max(0, page);
        // The admin listing covers everyone with a skill profile or an economy account.
        if (admin && "playerskills".equals(screen)) {
            v.adminPlayerSkills = new LinkedHashMap<>();
            // Includes players known only from economy accounts.
            Set<String> allIds = new HashSet<>(players.keySet());
            allIds.addAll(EconomyData.get(p.level().getServer()).players.keySet());
            v.knownPlayerCount = allIds.size();
            List<String> ids = new ArrayList<>(allIds);
            var accounts = EconomyData.get(p.level().getServer()).players;
            // Uses the skill profile name if it is non-blank, then the economy account's last
            // known name, and finally the raw id.
            Function<String, String> displayName = id -> {
                Player skillProfile = players.get(id);
                var economyProfile = accounts.get(id);
                if (skillProfile != null && skillProfile.name != null && !skillProfile.name.isBlank()) return skillProfile.name;
                if (economyProfile != null && economyProfile.lastKnownName != null) return economyProfile.lastKnownName;
                return id;
            };
            String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
            // The filter keeps ids whose display name or id contains the query, ignoring case.
            if (!needle.isEmpty()) ids.removeIf(id -> !displayName.apply(id).toLowerCase(Locale.ROOT).contains(needle)
                    && !id.toLowerCase(Locale.ROOT).contains(needle));
            ids.sort(Comparator.comparing(displayName, String.CASE_INSENSITIVE_ORDER));
            v.total = ids.size(); // 40 profiles are sent per page.
            // The page offset is computed in long and clamped, so a page past the end yields an
            // empty list. For example, page 2 of 95 ids starts at 80 and returns 15 rows.
            int from = (int) Math.min(ids.size(), v.page * 40L);
            for (String id : ids.subList(from, Math.min(ids.size(), from + 40))) {
                Player player = players.get(id);
                AdminPlayerSkills row = new AdminPlayerSkills(); row.name = displayName.apply(id);
                for (int i = 0; i < SKILL_COUNT; i++) {
                    // Players without a skill profile show level 1, prestige 0 and 0 XP.
                    Skill skill = player != null && player.skills != null && player.skills.length > i ? player.skills[i] : null;
                    row.levels[i] = skill == null ? 1 : skill.level; row.prestiges[i] = skill == null ? 0 : skill.prestige; row.xp[i] = skill == null ? 0 : skill.xp;
                }
                v.adminPlayerSkills.put(id, row);
            }
            return v;
        }
        if (!"leaderboard".equals(screen)) return v;
        // The board matches the fixed SKILLS names, ignoring case, not the configured skillNames;
        // skill stays -1 for other boards.
        int skill = -1; for (int i = 0; i < SKILL_COUNT; i++) if (SKILLS[i].equalsIgnoreCase(board)) skill = i;
        List<Row> rows = new ArrayList<>();
        // Only players with leaderboard statistics appear; an unknown board name gives every row
        // the value 0.
        for (var e : leaderboard.entrySet()) {
            String uuid = e.getKey(); Statistics st = e.getValue(); if (st == null) continue;
            Player profile = players.get(uuid); String name = st.name == null ? uuid : st.name;
            long value = 0; int prestige = 0, level = 1; long xp = 0;
            // On a skill board, value is the activity count while prestige, level and XP decide
            // the order.
            if (skill >= 0) { value = st.activities == null || st.activities.length <= skill ? 0 : st.activities[skill]; if (profile != null && profile.skills != null && profile.skills.length > skill && profile.skills[skill] !=null) { Skill sk = profile.skills[skill]; prestige = sk.prestige; level = sk.level; xp = sk.xp; } }
            else if ("Balance".equalsIgnoreCase(board)) { var account = EconomyData.get(p.level().getServer()).players.get(uuid); value = account == null ? 0 : account.balance; }            else if ("Items Purchased".equalsIgnoreCase(board)) value = st.itemsBought;
            else if ("Items Sold".equalsIgnoreCase(board)) value = st.itemsSold;

            // Every leaderboard key must parse as a UUID, because UUID.fromString throws
            // otherwise.
            boolean online = p.level().getServer().getPlayerList().getPlayer(UUID.fromString(uuid)) != null;
            Row row = new Row(name, uuid, online, value, prestige, level, xp);
            // Only the Fishing board carries the treasure and junk counts.
            if (skill == 4) {
                row.fishingTreasureCaught = st.fishingTreasureCaught;
                row.fishingJunkCaught = st.fishingJunkCaught;
            }
            rows.add(row);
        }
        // Skill boards sort by prestige, then level, then XP, each descending, with the name as a
        // case-insensitive tiebreaker; other boards sort by value, descending.
        if (skill >= 0) rows.sort(Comparator.comparingInt((Row r) -> r.prestige).reversed().thenComparing(Comparator.comparingInt((Row r) -> r.level).reversed()).thenComparing(Comparator.comparingLong((Row r) -> r.xp).reversed()).thenComparing(r -> r.name, String.CASE_INSENSITIVE_ORDER));
        else rows.sort(Comparator.comparingLong((Row r) -> r.value).reversed().thenComparing(r -> r.name, String.CASE_INSENSITIVE_ORDER));
        // Ranks are set before the name filter, so a search shows each player's overall rank.
        for (int i = 0; i < rows.size(); i++) rows.get(i).rank = i + 1; String q = query == null ? "" : query.strip().toLowerCase(Locale.ROOT); if (!q.isEmpty()) rows.removeIf(r -> !r.name.toLowerCase(Locale.ROOT).contains(q));
        // Paging works as in the admin listing, with 40 rows per page.
        v.total = rows.size(); int from = (int) Math.min(rows.size(), v.page * 40L); v.rows = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + 40))); return v;
    }
}
