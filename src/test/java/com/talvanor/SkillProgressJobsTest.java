/*
 * Plays through skill progress with the inherited test host, breaking blocks with the matching
 * tool, harvesting, fishing, hitting mobs and pressing ability keys. It then checks skill XP,
 * levels and prestige, the seven per-skill activity counters in the leaderboard statistics,
 * vanilla experience, and balance in cents. It also reads the /sskills screens and leaderboards,
 * and calls SkillMath directly for its results and refusals.
 */
package com.talvanor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class SkillProgressJobsTest extends JobTest {
    /**
     * Reads the counters from the leaderboard entry keyed by the player's UUID string; a player
     * with no entry makes this throw NullPointerException.
     */
    long[] activities(ServerPlayer p) { return skills().leaderboard.get(p.getUUID().toString()).activities; }

    @Test
    void miningChoppingFarmingAndDiggingEarnXpMoneyLevelsAndPrestige() {
        ServerPlayer p = host.join("Alice", false, true);
        SkillsData.Skill mining = skills().player(p).skills[0];
        // 936 XP plus the 34 the stone earns makes 970, the amount that completes level 30, so the
        // break prestiges to 3 at level 1 with 0 XP.
        mining.prestige = 2;
        mining.level = 30;
        mining.xp = 936;
        // At 95 XP, the one dirt break below is enough to lift skill 3 to level 2.
        skills().player(p).skills[3].xp = 95;
        // The tools array below holds 1 for the axe, 2 for the hoe and 3 for the shovel, matching
        // this order.
        for (String tool : new String[] {"diamond_pickaxe", "diamond_axe", "diamond_hoe", "diamond_shovel"}) host.give(tool, 1);
        host.set(0, 64, 2, "stone");
        host.breakBlock(0, 64, 2);
        assertTrue(said(p, "[Skills] Mining Prestige 3 reached! Unlocked: Ore Attracter"));
        host.tick(4);
        String hud = host.hud();
        assertTrue(hud.contains("Prestige 3   Level 1") && hud.contains("XP: 0 / 100") && hud.contains("+34 XP"), hud);

        String[] blocks = {"oak_log", "oak_leaves", "dead_bush", "wheat[age=7]", "short_grass", "dirt"};
        int[] tools = {1, 1, 1, 2, 2, 3};
        for (int i = 0; i < blocks.length; i++) {
            host.set(i + 1, 64, 2, blocks[i]);
            host.hold(tools[i]);
            host.breakBlock(i + 1, 64, 2);
        }
        host.set(0, 64, 3, "sweet_berry_bush[age=3]");
        host.use(0, 64, 3);
        host.tick(1);

        // Per skill: 1 stone; 3 for log, leaves and dead bush; 3 for wheat, grass and the berry
        // harvest; 1 for dirt.
        assertArrayEquals(new long[] {1, 3, 3, 1, 0, 0, 0}, activities(p));
        assertEquals(2, skills().player(p).skills[3].level);
        // Both 8s equal the 1 + 3 + 3 + 1 counted activities.
        assertEquals(8, p.totalExperience);
        assertEquals(8, economy().account(p).balance);
        host.tick(40);
        assertTrue(host.hud().contains("Balance: $0.08"), host.hud());
    }

    @Test
    void catchesAndKillsEarnFishingHunterAndSlayerProgress() {
        ServerPlayer p = host.join("Alice", false, true);
        // Prestige 9 in Slayer, so both ability keys pressed below activate.
        skills().player(p).skills[6].prestige = 9;
        host.give("diamond_sword", 1);
        host.give("diamond_axe", 1);
        host.give("fishing_rod", 1);
        host.hold(2);
        host.set(0, 63, 4, "water");
        host.look(0, 63, 4);
        for (int i = 0; i < 10; i++) host.fish();

        host.hold(0);
        int cow = host.spawn("cow", 0, 64, 3).getId();
        host.attack(cow);
        host.attack(cow);
        int zombie = host.spawn("zombie", 0, 64, 3).getId();
        for (int i = 0; i < 3; i++) host.attack(zombie);
        int launched = host.spawn("zombie", 0, 64, 3).getId();
        // The launched zombie dies of fall damage and still counts for Slayer.
        host.key("active_one");
        host.damage(launched, "fall", 100);
        int struck = host.spawn("zombie", 0, 64, 3).getId();
        host.hold(1);
        host.attack(struck);
        host.attack(struck);
        host.hold(0);
        host.key("active_three");
        host.tick(1);

        assertTrue(said(p, "Mob Launcher activated!") && said(p, "Lightning Strike activated!"));
        assertEquals(5, skills().player(p).skills[4].activities);
        // Slayer's 3 is the three zombies and Hunter's 1 the cow; fishing shows 3 here while skill
        // 4's own activities field reads 5.
        assertArrayEquals(new long[] {0, 0, 0, 0, 3, 1, 3}, activities(p));
        SkillsData.Statistics stats = skills().leaderboard.get(p.getUUID().toString());
        assertEquals(1, stats.fishingJunkCaught);
        assertEquals(1, stats.fishingTreasureCaught);
        assertEquals(9, economy().account(p).balance);
    }

    @Test
    void skillsScreenShowsLevelsSeasonAndAbilitiesWithKeys() {
        ServerPlayer p = host.join("Alice", false, true);
        skills().player(p).skills[0].prestige = 3;
        skills().player(p).skills[0].level = 7;
        skills().player(p).skills[6].prestige = 12;
        skills().player(p).skills[6].level = 30;
        skills().seasonNumber = 4;
        // Leaves 48,000 ticks: 2 MC days, and 48,000 / 1,728,000 ≈ 0.0278, shown as 0.028 real
        // days.
        skills().seasonTicks = SkillsData.DEFAULT_SEASON_TICKS - 48_000;
        host.chat("/sskills");
        String text = screen();
        for (String line : new String[] {"P3 L7", "P12 L30", "#4", "Ticks remaining: 48000", "MC days remaining: 2", "Real days remaining: 0.028"}) {
            assertTrue(text.contains(line), line + "\n" + text);
        }
        host.click("Mining");
        text = screen();
        assertTrue(text.contains("Prestige 3 / 12   Level 7") && text.contains("XP: 0 / 280") && text.contains("Unlocked (ready)"), text);
        assertTrue(text.contains("A: Generates 4-9 random ores"), text);
        host.click("P9  Seismic Strike");
        text = screen();
        assertTrue(text.contains("Ability 3 - Active - B (120s)") && text.contains("Locked until Prestige 9") && text.contains("B: Mines a 4x4x12"), text);
        host.click("Back to Skills");
        assertTrue(screen().contains("[Slayer]"));
    }

    @Test
    void leaderboardsPageSearchScrollAndRefresh() {
        ServerPlayer alice = host.join("Alice", false, true);
        ServerPlayer bob = host.join("Bob", false, true);
        skills().player(alice).skills[0].prestige = 2;
        skills().player(bob).skills[0].level = 5;
        economy().account(bob).balance = 12_345;
        // 45 extra entries plus Alice and Bob make the 47 recorded players.
        for (int i = 10; i < 55; i++) {
            SkillsData.Statistics extra = new SkillsData.Statistics();
            extra.name = "Extra" + i;
            skills().leaderboard.put(uuid(extra.name).toString(), extra);
        }
        host.chat("/sskills");
        host.click("Leaderboards");
        String text = screen();
        assertTrue(text.contains("Recorded players: 47") && text.contains("Online") && text.contains("Offline"), text);
        // The first board is Mining, where Alice's prestige 2 outranks Bob's level 5 at prestige
        // 0.
        assertTrue(text.indexOf("Alice") < text.indexOf("Bob"), text);

        skills().player(bob).skills[0].prestige = 5;
        skills().seasonTicks = 0;
        // The open screen refreshes within these ticks, so Bob's new prestige 5 puts him first.
        host.tick(200);
        text = screen();
        assertTrue(text.indexOf("Bob") < text.indexOf("Alice"), text);
        host.scroll(300, 200, -30);
        assertTrue(screen().contains("Showing 40-47") && screen().contains("Extra54"), screen());
        host.type(0, "ali");
        host.click("Go");
        text = screen();
        // The filtered list keeps Alice's overall rank, #2 behind Bob.
        assertTrue(text.contains("Recorded players: 1") && text.contains("#2") && !text.contains("Bob"), text);

        host.type(0, "");
        host.click("Go");
        // < from Mining goes to Items Sold; eight > clicks then step through the skill boards to
        // Balance, where Bob's 12,345 cents show as $123.45.
        host.click("<");
        assertTrue(screen().contains("Items Sold"));
        String[] boards = {"Mining", "Woodcutting", "Farming", "Excavation", "Fishing", "Hunter", "Slayer", "Balance"};
        for (String board : boards) {
            host.click(">");
            assertTrue(screen().contains("  " + board + "   ("), board);
        }
        assertTrue(screen().contains("$123.45"), screen());
    }

    @Test
    void skillMathPrestigesEveryThirtyLevelsUpToTwelveAndRefusesBadInput() {
        assertEquals(970, SkillMath.required(100, 30, 30));
        assertEquals(28, SkillMath.earned(5, 1, 10, true));
        // 965 + 5 = 970 completes level 30, so prestige 0 becomes prestige 1 at level 1 with 0 XP.
        assertEquals(new SkillMath.Progress(1, 1, 0, 0), SkillMath.advance(0, 30, 965, 5, 100, 30));
        // 6 × 16,050 XP from prestige 0 level 1 lands exactly on prestige 6 level 1.
        assertEquals(new SkillMath.Progress(6, 1, 0, 2), SkillMath.advance(0, 1, 0, 6 * 16_050, 100, 30));
        // At prestige 12 the same gain moves to level 31 instead of prestiging.
        assertEquals(new SkillMath.Progress(12, 31, 0, 0), SkillMath.advance(12, 30, 965, 5, 100, 30));
        assertThrows(IllegalArgumentException.class, () -> SkillMath.required(0, 30, 1));
        assertThrows(IllegalArgumentException.class, () -> SkillMath.earned(-1, 1, 1, false));
        assertThrows(IllegalArgumentException.class, () -> SkillMath.advance(13, 1, 0, 5, 100, 30));
        assertThrows(IllegalArgumentException.class, () -> SkillMath.advance(0, 1, 0, -5, 100, 30));
    }

    @Test
    void noProgressInCreativeOrWithoutTheRightTool() {
        ServerPlayer p = host.join("Alice", false, true);
        host.set(0, 64, 2, "stone");
        // The bare-handed break succeeds yet earns nothing, and the creative-mode break with a
        // pickaxe earns nothing either.
        assertTrue(host.breakBlock(0, 64, 2));
        host.give("diamond_pickaxe", 1);
        host.mode("creative");
        host.set(0, 64, 2, "stone");
        host.breakBlock(0, 64, 2);
        assertEquals(0, skills().player(p).skills[0].xp);
        assertEquals(0, activities(p)[0]);
        assertEquals(0, economy().account(p).balance);
    }

    @Test
    void dailyMoneyCapStopsMoneyUntilTheNextDay() {
        ServerPlayer p = host.join("Alice", false, true);
        // With a 2-cent daily limit, three stones pay only 2 cents, while XP still accrues: 3 × 5
        // = 15.
        skills().settings.dailyMoneyLimitCents[0] = 2;
        host.give("diamond_pickaxe", 1);
        for (int i = 0; i < 3; i++) {
            host.set(0, 64, 2, "stone");
            host.breakBlock(0, 64, 2);
        }
        assertEquals(2, economy().account(p).balance);
        assertEquals(15, skills().player(p).skills[0].xp);
        // 24,000 ticks move on to the next day, so the next stone pays again.
        host.tick(24_000);
        host.set(0, 64, 2, "stone");
        host.breakBlock(0, 64, 2);
        assertEquals(3, economy().account(p).balance);
    }
}
