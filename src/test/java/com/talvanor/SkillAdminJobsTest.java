/*
 * Drives the /adminsskills screens through the inherited test host as a player would: join, type
 * into a numbered field, click a button by label or position, and advance ticks. Results are
 * checked in chat, screen and HUD text, the in-memory skills and economy data, and the saved JSON.
 * The tests cover settings edits and refusals, two-click full and timed season resets,
 * single-player and all-player level changes that wait for a matching confirmation, reload after
 * restart, refusal of unreadable saves, and the day-count helpers.
 */
package com.talvanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.GameHost;

class SkillAdminJobsTest extends JobTest {
    /**
     * Reads the record straight from the players map, keyed by uuid()'s string for the name, so it
     * works for players who have left; a name with no record makes get return null and this throw
     * NullPointerException.
     */
    private SkillsData.Skill skill(String name, int skill) {
        return skills().players.get(uuid(name).toString()).skills[skill];
    }

    private void openAllPlayerSkills() {
        host.chat("/adminsskills");
        host.click("Player Skills");
        host.click("All Player Skills");
    }

    @Test
    void settingsAreSavedShownAndOutOfRangeValuesRefused() throws Exception {
        ServerPlayer alice = host.join("Alice", false, true);
        host.chat("/adminsskills");
        // Field 1 on the opening screen is the first activity-XP entry, and the second Save button
        // on that screen stores it.
        host.type(1, "7");
        clickNth("Save", 1);
        assertTrue(said(alice, "Skills setting saved: activitySkillXp"));
        assertEquals(7, skills().settings.activitySkillXp[0]);
        // Whitespace is stripped so the match holds however the JSON is indented; the untouched
        // second entry still reads its default 5.
        assertTrue(saved("survival_economy_skills.json").replaceAll("\\s", "").contains("\"activitySkillXp\":[7,5,"));
        assertTrue(screen().contains("Activity XP = \"7\""));

        host.click("Global Progression");
        // Field 0 here is the first-level XP; 0 is outside the allowed range, so the stored 100
        // stays and the field shows 100 again.
        host.type(0, "0");
        clickNth("Save", 0);
        assertTrue(said(alice, "Skills setting not saved: Value outside permitted range."));
        assertEquals(100, skills().settings.firstLevelXp);
        assertTrue(screen().contains("First level XP required = \"100\""));

        host.click("Reset Settings");
        // The label names the current state, so clicking the ON button turns the setting off and
        // relabels it.
        host.click("Seasonal Resets: ON");
        assertFalse(skills().settings.seasonalResets);
        assertTrue(screen().contains("[Seasonal Resets: OFF]"));
    }

    @Test
    void fullResetAndSeasonEndResetEveryoneAndReturningPlayersLoseVanillaXp() throws Exception {
        ServerPlayer alice = host.join("Alice", false, true);
        ServerPlayer bob = host.join("Bob", false, true);
        alice.giveExperiencePoints(500);
        bob.giveExperiencePoints(500);
        economy().account(alice).balance = 5_000;
        economy().usage(alice, "minecraft:dirt", TalvaNor.day(host.server)).bought = 3;
        skills().player(alice).skills[0].prestige = 4;
        skills().player(bob).skills[3].level = 9;
        // Bob is offline for the reset, which must still bring his skill 3 from level 9 back to 1.
        host.leave("Bob");

        host.chat("/adminsskills");
        host.click("Reset Settings");
        // The first click only warns; the balance of 5,000 and season 1 are untouched until the
        // same button is clicked again.
        host.click("FULL RESET (2-click)");
        assertTrue(said(alice, "WARNING: Full economy, skills, prestige, and vanilla XP reset"));
        assertEquals(5_000, economy().account(alice).balance);
        assertEquals(1, skills().seasonNumber);
        host.click("FULL RESET (2-click)");
        assertEquals(0, economy().account(alice).balance);
        assertTrue(economy().account(alice).usage.isEmpty());
        assertEquals(0, skills().player(alice).skills[0].prestige);
        assertEquals(1, skill("Bob", 3).level);
        assertEquals(0, alice.experienceLevel);
        assertEquals(2, skills().seasonNumber);
        assertTrue(host.hud().contains("NEW SEASON"));
        assertTrue(host.hud().contains("Season #2"));

        // Field 0 on Reset Settings is the season length in ticks; 20 is the smallest accepted,
        // and a changed length restarts the countdown at 0.
        host.type(0, "20");
        clickNth("Save", 0);
        economy().account(alice).balance = 300;
        // Nineteen ticks leave season 2 running; the twentieth reaches the 20-tick length, starts
        // season 3 and zeroes the 300 balance set above.
        host.tick(19);
        assertEquals(2, skills().seasonNumber);
        host.tick(1);
        assertEquals(3, skills().seasonNumber);
        assertEquals(0, economy().account(alice).balance);
        assertTrue(host.hud().contains("Season #3"));
        assertTrue(saved("survival_economy_skills.json").contains("\"seasonNumber\": 3"));

        // Bob missed both resets while offline and still has the experience given at the start;
        // rejoining is what clears it.
        assertTrue(bob.experienceLevel > 0);
        host.join("Bob", false, true);
        assertEquals(0, bob.experienceLevel);
        assertEquals(0, bob.totalExperience);
    }

    @Test
    void onePlayersSkillLevelIsSetAddedSubtractedResetAndViewed() {
        ServerPlayer alice = host.join("Alice", false, true);
        // Adds 45 records, Miner10 to Miner54, straight into the map; with Alice that makes the 46
        // counted on screen.
        for (int i = 10; i < 55; i++) {
            SkillsData.Player miner = new SkillsData.Player();
            miner.name = "Miner" + i;
            skills().players.put(uuid(miner.name).toString(), miner);
        }
        host.chat("/adminsskills");
        host.click("Player Skills");
        assertTrue(screen().contains("Players: 46"));
        // Only the first page of 40 rows is shown at first, so Miner54 is not yet listed.
        assertFalse(screen().contains("Miner54"));
        host.click(317, 266); // bottom of the scroll bar: the rows after the first page of 40 load
        assertTrue(screen().contains("39-46"));
        assertTrue(screen().contains("Miner54"));

        // Field 0 filters by name regardless of case: "miner5" matches Miner50 to Miner54, giving
        // 5.
        host.type(0, "miner5");
        assertTrue(screen().contains("Players: 5"));
        host.click("Miner54");
        // Field 1 holds the amount; players start at level 1, so Set Level 5 reports 1 -> 5, then
        // Add 3 gives 8 and Subtract 2 gives 6.
        host.type(1, "5");
        host.click("Set Level");
        assertTrue(said(alice, "Miner54 Mining: level 1 -> 5"));
        assertTrue(screen().contains("Prestige 0  Level 5"));
        host.type(1, "3");
        host.click("Add Levels");
        assertEquals(8, skill("Miner54", 0).level);
        host.type(1, "2");
        host.click("Subtract Levels");
        assertTrue(said(alice, "Miner54 Mining: level 8 -> 6"));

        skill("Miner54", 0).xp = 40;
        // Reset Skill only arms; level 6 and the XP of 40 stay until Confirm Reset returns them to
        // 1 and 0.
        host.click("Reset Skill");
        assertEquals(6, skill("Miner54", 0).level);
        host.click("Confirm Reset");
        assertEquals(1, skill("Miner54", 0).level);
        assertEquals(0, skill("Miner54", 0).xp);
        host.click("View");
        assertTrue(said(alice, "Miner54 Mining: prestige 0, level 1, skill XP 0."));
    }

    @Test
    void allPlayersSkillsChangeOnTheSecondClickOnly() {
        ServerPlayer alice = host.join("Alice", false, true);
        // Bob joins once so a record exists, then leaves, so every all-player change is also
        // checked on an offline player.
        host.join("Bob", false, true);
        host.leave("Bob");
        SkillsData.Skill woodcutting = skills().player(alice).skills[1];
        woodcutting.level = 10;
        woodcutting.xp = 40;
        woodcutting.prestige = 2;
        openAllPlayerSkills();

        host.type(0, "4");
        // Each all-player action warns on its first click and applies only on its confirm button:
        // 10 + 4 = 14 for Alice, and Bob's skill 6 goes from 1 to 5.
        host.click("Add to All");
        assertTrue(said(alice, "WARNING: This will ADD 4 skill level(s)"));
        assertEquals(10, woodcutting.level);
        host.click("CONFIRM ADD TO ALL");
        assertEquals(14, woodcutting.level);
        assertEquals(5, skill("Bob", 6).level);

        host.type(0, "2");
        host.click("Subtract from All");
        assertEquals(14, woodcutting.level);
        host.click("CONFIRM SUBTRACT");
        assertEquals(12, woodcutting.level);
        assertEquals(3, skill("Bob", 6).level);

        host.click("Reset All Player Levels");
        assertEquals(12, woodcutting.level);
        // The reset returns levels to 1 and XP to 0 but keeps prestige at 2; its message counts
        // both known players, online and offline.
        host.click("CONFIRM RESET ALL PLAYER LEVELS");
        assertEquals(1, woodcutting.level);
        assertEquals(0, woodcutting.xp);
        assertEquals(2, woodcutting.prestige);
        assertEquals(1, skill("Bob", 6).level);
        assertTrue(said(alice, "All Player Skills: reset applied to 2 known player(s)"));
    }

    @Test
    void rulesBalancesListingsSkillsAndSettingsAreReadBackAfterARestart() throws Exception {
        host.join("Alice", false, true);
        // The stone broken below earns one cent on top of the 12.34 set here, so after the restart
        // the HUD reads $12.35.
        host.chat("/adminshop balance set Alice 12.34");
        host.give("diamond_pickaxe", 1);
        host.set(0, 64, 2, "stone");
        host.breakBlock(0, 64, 2);
        host.chat("/adminsskills");
        host.click("Global Progression");
        host.type(0, "150");
        clickNth("Save", 0);
        // These edits go straight into the data objects; the save() call below writes them before
        // the restart.
        economy().rules.get("minecraft:dirt").buyPrice = 777;
        EconomyData.PlayerStore store = new EconomyData.PlayerStore();
        store.ownerName = "Alice";
        EconomyData.MarketListing listing = new EconomyData.MarketListing();
        listing.slot = 3;
        listing.quantity = 5;
        listing.unitPrice = 250;
        listing.itemName = "Oak Log";
        listing.stackJson = PlayerMarkets.encodeStack(GameHost.stack("oak_log", 1), host.server);
        store.listings.put(3, listing);
        economy().playerStores.put(uuid("Alice").toString(), store);
        economy().save();

        restart();
        ServerPlayer alice = host.join("Alice", false, true);
        assertTrue(host.hud().contains("Balance: $12.35"));
        assertEquals(777, economy().rules.get("minecraft:dirt").buyPrice);
        assertEquals(250, economy().playerStores.get(uuid("Alice").toString()).listings.get(3).unitPrice);
        // The one stone break gave 5 mining XP, the default first activity-XP entry, and that XP
        // survives the restart.
        assertEquals(5, skills().player(alice).skills[0].xp);
        host.chat("/adminsskills");
        host.click("Global Progression");
        assertTrue(screen().contains("First level XP required = \"150\""));
    }

    @Test
    void unreadableSavesAreRefusedAndNotOverwritten() throws Exception {
        Path data = Files.createDirectories(dir.resolve("world/data"));
        Files.writeString(data.resolve("survival_economy_item_shop.json"), "{ not json");
        ServerPlayer alice = host.join("Alice", false, true);
        assertFalse(alice.connection.isConnected());
        assertTrue(alice.connection.getDisconnectReason().startsWith("Internal Exception: Economy save is unreadable"));
        // Ticking and restarting with the broken file present must leave its text exactly as
        // written.
        host.tick(200);
        restart();
        assertEquals("{ not json", saved("survival_economy_item_shop.json"));

        Files.delete(data.resolve("survival_economy_item_shop.json"));
        // With the item shop file gone, a broken skills file is checked the same way: the join is
        // refused and the file is left untouched.
        Files.writeString(data.resolve("survival_economy_skills.json"), "[1,");
        alice = host.join("Alice", false, true);
        assertFalse(alice.connection.isConnected());
        assertTrue(alice.connection.getDisconnectReason().startsWith("Internal Exception: Cannot read saved skills data"));
        assertEquals("[1,", saved("survival_economy_skills.json"));
        Files.delete(data.resolve("survival_economy_skills.json")); // the server cannot tick or stop with it
    }

    @Test
    void settingsRefuseNonAdminsAndBadValuesWithAReasonAndRenameEveryAbility() {
        ServerPlayer alice = host.join("Alice", false, true);
        ServerPlayer bob = host.join("Bob", false, true);
        // host.as switches the acting player; Bob gets the unknown-command reply and no screen
        // opens.
        host.as("Bob");
        host.chat("/adminsskills");
        assertTrue(said(bob, "Unknown or incomplete command"));
        assertNull(host.screen());
        host.as("Alice");

        host.chat("/adminsskills");
        // "abc" is refused and the entry keeps its default 5; a blank skill name and then 101 make
        // the three refusals counted below.
        host.type(1, "abc");
        clickNth("Save", 1);
        assertTrue(said(alice, "Skills setting not saved"));
        assertEquals(5, skills().settings.activitySkillXp[0]);
        host.type(0, " ");
        clickNth("Save", 0);
        assertEquals("Mining", skills().settings.skillNames[0]);

        host.click("Prestige Abilities");
        // One Skill > click and three Slot > clicks reach the ability stored at name index 7, as
        // asserted below.
        host.click("Skill >");
        for (int i = 0; i < 3; i++) host.click("Slot >");
        // Field 1 on this page is the tree regrowth chance; 101 is refused and 25 stays.
        host.type(1, "101");
        clickNth("Save", 1);
        assertEquals(25, skills().settings.treeRegrowthChance);
        assertEquals(3, count(alice, "Skills setting not saved"));
        host.type(0, "Regrow");
        clickNth("Save", 0);
        assertEquals("Regrow", skills().settings.abilityNames[7]);
        assertTrue(said(alice, "Skills setting saved: abilityName"));
    }

    @Test
    void seasonLengthTakesGroupedDigitsAndRefusesBadInput() {
        ServerPlayer alice = host.join("Alice", false, true);
        // Thirty ticks pass first, so the test can show that failed saves keep the countdown while
        // a changed length resets it.
        host.tick(30);

        host.chat("/adminsskills");
        host.click("Reset Settings");
        // The misplaced comma in "12,96,000" gets it refused, and the preview shows "--" for text
        // that does not parse.
        host.type(0, "12,96,000");
        assertTrue(screen().contains("MC days remaining: --"));
        clickNth("Save", 0);
        assertTrue(said(alice, "Season ticks must be a whole number (e.g. 12096000 or 12,096,000)."));
        host.type(0, "19");
        clickNth("Save", 0);
        assertTrue(said(alice, "Season ticks must be between 20 and 10,000,000,000."));
        // A twenty-digit value gets its own message, apart from the range message given for 19.
        host.type(0, "99999999999999999999");
        clickNth("Save", 0);
        assertTrue(said(alice, "Season ticks exceeds the maximum value."));
        assertEquals(SkillsData.DEFAULT_SEASON_TICKS, skills().settings.seasonLengthTicks);
        assertEquals(30, skills().seasonTicks);

        // "24,001" is read as 24001 and restarts the countdown: 24001 / 24000 rounds up to 2 MC
        // days, and 24001 / 1,728,000 ≈ 0.0139 shows as 0.014 real days.
        host.type(0, "24,001");
        clickNth("Save", 0);
        assertTrue(said(alice, "Season duration saved. Season countdown restarted"));
        assertEquals(24_001, skills().settings.seasonLengthTicks);
        assertEquals(0, skills().seasonTicks);
        assertTrue(screen().contains("MC days remaining: 2"));
        assertTrue(screen().contains("Real days remaining: 0.014"));
        host.tick(5);
        // Saving the same length again after 5 ticks gives the general message and leaves the
        // countdown at 5, so only a change restarts it.
        clickNth("Save", 0);
        assertTrue(said(alice, "Skills setting saved: seasonLengthTicks"));
        assertEquals(5, skills().seasonTicks);
    }

    @Test
    void playerSkillsScreenRefusesBadAmountsFloorsCapsAndDisarmsReset() {
        ServerPlayer alice = host.join("Alice", false, true);
        host.chat("/adminsskills");
        host.click("Player Skills");
        host.click("Alice");
        host.type(1, "0");
        host.click("Set Level");
        assertTrue(screen().contains("Enter whole skill levels"));
        host.type(1, "5");
        host.click("Subtract Levels");
        assertTrue(said(alice, "Alice Mining: level 1 -> 1"));
        // 1 + 1,000,000 would be 1,000,001; the level is capped at 1,000,000.
        host.type(1, "1000000");
        host.click("Add Levels");
        assertEquals(1_000_000, skills().player(alice).skills[0].level);
        // Typing between the two Reset Skill clicks disarms the first, so the second only arms
        // again and the level stays.
        host.click("Reset Skill");
        host.type(1, "2");
        host.click("Reset Skill");
        assertEquals(1_000_000, skills().player(alice).skills[0].level);

        assertEquals(0, SkillLevelManager.parseLevels("0", true));
        assertEquals(1_000_000, SkillLevelManager.parseLevels("1000000", false));
        // A decimal and the eight-digit 12345678 get the XP hint, while the seven-digit 1000001
        // gets the range message instead.
        for (String bad : new String[] {"2.5", "12345678"}) {
            assertEquals("Enter whole skill levels, not Minecraft XP.",
                    assertThrows(IllegalArgumentException.class, () -> SkillLevelManager.parseLevels(bad, true)).getMessage());
        }
        assertEquals("Skill level amount must be 1 to 1000000.",
                assertThrows(IllegalArgumentException.class, () -> SkillLevelManager.parseLevels("0", false)).getMessage());
        assertEquals("Skill level amount must be 0 to 1000000.",
                assertThrows(IllegalArgumentException.class, () -> SkillLevelManager.parseLevels("1000001", true)).getMessage());
    }

    @Test
    void allPlayersChangeNeedsTheSameRequestTwice() {
        ServerPlayer alice = host.join("Alice", false, true);
        openAllPlayerSkills();
        // Add 4, Subtract 4, Add 4 and Add 5 each differ from the request before, so all four
        // clicks only warn with "No changes yet." and the level stays 1; confirming then applies
        // 5, giving 6.
        host.type(0, "4");
        host.click("Add to All");
        host.click("Subtract from All");
        host.click("Add to All");
        host.type(0, "5");
        host.click("Add to All");
        assertEquals(1, skills().player(alice).skills[0].level);
        assertEquals(4, count(alice, "No changes yet."));
        host.click("CONFIRM ADD TO ALL");
        assertEquals(6, skills().player(alice).skills[0].level);
        // An amount that does not parse shows its error on screen and arms nothing, so the warning
        // count stays at 4.
        host.type(0, "x");
        host.click("Subtract from All");
        assertTrue(screen().contains("Enter 0 to 1,000,000 whole levels."));
        assertEquals(4, count(alice, "No changes yet."));
    }

    @Test
    void seasonTimeIsShownInDaysRoundedUp() {
        // MC days are ticks / 24,000 rounded up, with negatives as 0: 24,000 gives 1, 24,001 gives
        // 2, and the 12,096,000-tick default gives 504.
        assertEquals(0, SkillsData.minecraftDaysRemaining(-5));
        assertEquals(1, SkillsData.minecraftDaysRemaining(24_000));
        assertEquals(2, SkillsData.minecraftDaysRemaining(24_001));
        assertEquals(504, SkillsData.minecraftDaysRemaining(SkillsData.DEFAULT_SEASON_TICKS));
        // Real days are ticks / 1,728,000 rounded up to three decimals with trailing zeros
        // dropped: 20 ticks ≈ 0.0000116 shows 0.001, and 1,728,001 shows 1.001.
        assertEquals("0", SkillsData.realDaysRemaining(-5));
        assertEquals("7", SkillsData.realDaysRemaining(SkillsData.DEFAULT_SEASON_TICKS));
        assertEquals("0.5", SkillsData.realDaysRemaining(864_000));
        assertEquals("0.001", SkillsData.realDaysRemaining(20));
        assertEquals("1.001", SkillsData.realDaysRemaining(1_728_001));
    }
}
