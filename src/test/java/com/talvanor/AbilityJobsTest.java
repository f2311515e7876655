/*
 * Drives a game host through joins, key presses, block placements and ticks, then checks block
 * states, chat lines, item counts and HUD text. The tests cover the two prestige abilities bound
 * to each tool, the rules that gate them, combat mode, dragging the ability HUD, and the prestige
 * 6 passives. Helpers read the world back: at gives a block state without its namespace, n totals
 * one item on the ground and in the main inventory, and mobs counts non-player creatures near the
 * origin.
 */
package com.talvanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvanor.client.HudPlacement;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import standin.GameHost;

class AbilityJobsTest extends JobTest {
    /**
     * Sets every skill to the same prestige and hands out the tools in order; a later hold(n)
     * picks the n-th of them counting from zero, so after a pickaxe, axe, shovel join, hold(1)
     * selects the axe for Timber.
     */
    ServerPlayer join(int prestige, String... tools) {
        ServerPlayer player = host.join("Alice", false, true);
        for (SkillsData.Skill skill : skills().player(player).skills) skill.prestige = prestige;
        for (String tool : tools) host.give(tool, 1);
        return player;
    }

    /**
     * The namespace is stripped so that expectations read like oak_sapling[stage=0].
     */
    String at(int x, int y, int z) { return host.level().getBlockState(new BlockPos(x, y, z)).toString().replace("minecraft:", ""); }

    /** Items of this kind lying in the world and in the player's inventory. */
    int n(String id) {
        Item item = GameHost.stack(id, 1).getItem();
        int sum = 0;
        for (Entity entity : host.level().getEntities()) if (entity instanceof ItemEntity drop && drop.getItem().is(item)) sum += drop.getItem().getCount();
        // Slots 0 to 35 cover the main inventory and hotbar, so armour and the offhand are not
        // counted.
        for (int slot = 0; slot < 36; slot++) if (host.current().getInventory().getItem(slot).is(item)) sum += host.current().getInventory().getItem(slot).getCount();
        return sum;
    }

    /**
     * Counts living non-players in a box 60 blocks wide around the origin, from y 0 to 100.
     */
    int mobs() { return host.level().getEntitiesOfClass(LivingEntity.class, new AABB(-30, 0, -30, 30, 100, 30), e -> !(e instanceof ServerPlayer)).size(); }

    /**
     * Places length blocks from the start, stepping by the direction each time; line(0, 65, 3, 0,
     * 0, 1, 18, stone) fills z 3 to 20.
     */
    void line(int x, int y, int z, int dx, int dy, int dz, int length, String block) {
        for (int i = 0; i < length; i++) host.set(x + dx * i, y + dy * i, z + dz * i, block);
    }

    @Test
    void miningWoodcuttingAndExcavationAbilitiesReshapeTheWorld() {
        ServerPlayer p = join(9, "diamond_pickaxe", "diamond_axe", "diamond_shovel");
        // An 18-block stone line gives Ore Attracter its targets and has a far end beyond Seismic
        // Strike's reach.
        line(0, 65, 3, 0, 0, 1, 18, "stone");
        host.look(0, 65, 3);
        host.key("active_one");
        int ores = 0, offLine = 0;
        // Scans the 3 by 3 by 2 box around the target; offLine counts the ores away from the stone
        // line, which Seismic Strike mines on top of the line itself.
        for (int x = -1; x <= 1; x++) for (int y = 64; y <= 66; y++) for (int z = 3; z <= 4; z++) {
            if (at(x, y, z).endsWith("_ore")) { ores++; if (x != 0 || y != 65) offLine++; }
        }
        assertTrue(ores >= 4 && ores <= 9);
        assertTrue(said(p, "[Skills] Ore Attracter activated! " + ores + " ores generated."));
        host.key("active_three");
        // The count is 12 line blocks, z 3 through 14, plus each off-line ore, so two off-line
        // ores make the message read 14 blocks; z 15 staying stone pins where the strike ends.
        assertTrue(said(p, "Seismic Strike activated! " + (12 + offLine) + " blocks mined."));
        assertEquals("air", at(0, 65, 14));
        assertEquals("stone", at(0, 65, 15));

        host.hold(1);
        host.set(4, 64, 2, "dirt");
        // Three logs on dirt with leaves above form a tree for Timber, which leaves a fresh
        // sapling where the trunk stood.
        line(4, 65, 2, 0, 1, 0, 3, "oak_log");
        host.set(4, 68, 2, "oak_leaves");
        host.look(4, 65, 2);
        host.key("active_one");
        assertTrue(said(p, "[Skills] Timber activated! 3 logs chopped."));
        assertEquals("oak_sapling[stage=0]", at(4, 65, 2));
        assertEquals("air", at(4, 67, 2));
        line(-5, 64, -5, 0, 1, 0, 3, "oak_log");
        host.set(-5, 67, -5, "oak_leaves");
        line(6, 64, -6, 0, 1, 0, 4, "birch_log");
        host.set(7, 67, -6, "birch_leaves");
        // The two stacks with leaves count as trees and are felled for 3 plus 4 logs; the bare
        // two-log stack has no leaves and must remain.
        line(-3, 64, 3, 0, 1, 0, 2, "oak_log");
        host.key("active_three");
        assertTrue(said(p, "Forest Clearing activated! 2 trees felled (7 logs chopped)."));
        // 3 logs come from Timber and 7 from Forest Clearing.
        assertEquals(10, n("oak_log") + n("birch_log"));
        assertEquals("oak_log", at(-3, 64, 3));

        host.hold(2);
        // Seven dirt blocks run west from x -3 to -9, and the stone beside the line must survive
        // both shovel abilities.
        line(-3, 65, 0, -1, 0, 0, 7, "dirt");
        host.set(-4, 67, 2, "gravel");
        host.set(-4, 65, 1, "stone");
        host.look(-3, 65, 0);
        host.key("active_one");
        assertTrue(said(p, "[Skills] Quick Dig activated! 3 blocks excavated."));
        assertEquals("stone", at(-4, 65, 1));
        host.set(-6, 62, 3, "sand");
        host.look(-5, 65, 0);
        host.key("active_three");
        assertTrue(said(p, "Groundbreaker activated! 5 blocks excavated."));
        // Groundbreaker reaches the sand below but stops short of the last dirt block at x -9.
        assertEquals("air", at(-6, 62, 3));
        assertEquals("dirt", at(-9, 65, 0));
    }

    @Test
    void farmingFishingAndCombatAbilitiesActOnCropsCatchesAndMobs() {
        ServerPlayer p = join(9, "diamond_hoe", "fishing_rod", "iron_sword");
        host.set(1, 64, 1, "wheat[age=7]");
        host.set(2, 64, 1, "carrots[age=7]");
        host.set(3, 64, 1, "wheat[age=3]");
        host.set(0, 64, 12, "potatoes[age=1]");
        host.key("active_one");
        // Only the two mature crops are harvested and restarted at age 0, while the age 3 wheat is
        // left alone.
        assertTrue(said(p, "[Skills] Harvest & Replant activated! 2 crops harvested and replanted."));
        assertEquals("wheat[age=0]", at(1, 64, 1));
        assertEquals("wheat[age=3]", at(3, 64, 1));
        assertTrue(n("wheat") > 0 && n("carrot") > 0);
        host.key("active_three");
        // The age 3 wheat, the two replanted crops and the potatoes 12 blocks away make 4.
        assertTrue(said(p, "Instant Growth activated! 4 crops grown."));
        assertEquals("carrots[age=7]", at(2, 64, 1));
        assertEquals("potatoes[age=7]", at(0, 64, 12));

        host.hold(1);
        host.set(0, 63, 3, "water");
        host.look(0, 63, 3);
        host.fish();
        host.key("active_one");
        assertTrue(said(p, "[Skills] Instant Catch activated! 1 catch hooked."));
        // The catch reels the bobber in, and prestige 9 includes the prestige 6 doubling, so one
        // cod becomes two.
        assertNull(p.fishing);
        assertEquals(2, n("cod"));
        host.fish();
        host.key("active_three");
        assertTrue(said(p, "Fishing Frenzy activated! 5 catches hooked."));
        // Five catches (fish, junk, fish, treasure, fish), each doubled by the prestige 6 passive.
        assertEquals(10, n("salmon") + n("bowl") + n("name_tag"));

        host.hold(2);
        Entity launched = host.spawn("zombie", 2, 64, 2);
        Entity roofed = host.spawn("zombie", -2, 64, -2);
        // Stone two blocks above the second zombie roofs it, so the launcher skips it.
        host.set(-2, 66, -2, "stone");
        host.key("active_one");
        assertTrue(said(p, "[Skills] Mob Launcher activated! 1 hostile mob launched."));
        assertEquals(1.8, launched.getDeltaMovement().y, 1e-9);
        assertEquals(0, roofed.getDeltaMovement().y);
        // Fall damage from the launch counts as a combat kill for the player who launched it,
        // raising skill 6 activity to 1.
        host.damage(launched.getId(), "fall", 50);
        assertEquals(1, skills().player(p).skills[6].activities);
        LivingEntity struck = (LivingEntity) host.spawn("zombie", 0, 64, 6);
        host.key("active_three");
        assertTrue(said(p, "Lightning Strike activated! 1 hostile mob targeted by lightning."));
        host.tick(1);
        // One tick later, the lightning target has lost 5 of its 20 health while the roofed zombie
        // is untouched.
        assertEquals(15, struck.getHealth());
        assertEquals(20, ((LivingEntity) roofed).getHealth());

        // One press switches combat abilities to hunter mode, so active_three targets animals.
        host.key("combat_mode");
        Entity cow = host.spawn("cow", 1, 64, 8);
        host.spawn("pig", -1, 64, 9);
        Entity behind = host.spawn("cow", 0, 64, -6);
        host.key("active_three");
        // The cow and pig ahead are hunted, while the cow behind the player is outside the
        // barrage.
        assertTrue(said(p, "Hunting Barrage activated! 2 animals hunted."));
        assertFalse(cow.isAlive());
        assertTrue(behind.isAlive());
        // A stone floor around the player gives summoned animals ground to appear on.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) host.set(x, 63, z, "stone");
        int before = mobs();
        host.key("active_one");
        int called = mobs() - before;
        assertTrue(called >= 4 && called <= 9);
        assertTrue(said(p, "[Skills] Animal Call activated! " + called + " animals summoned."));
    }

    @Test
    void abilitiesNeedSurvivalTheToolPrestigeATargetAndTheCooldown() {
        // Prestige 2 is below every ability gate, and the stone in the first slot is not a skill
        // tool.
        ServerPlayer p = join(2, "stone", "diamond_pickaxe");
        host.key("active_one");
        assertTrue(said(p, "[action bar] [Skills] Hold the tool or weapon assigned to a skill first."));
        host.hold(1);
        host.key("active_one");
        assertTrue(said(p, "[Skills] Requires Mining Prestige 3."));
        skills().player(p).skills[0].prestige = 3;
        host.key("active_three");
        assertTrue(said(p, "[Skills] Requires Mining Prestige 9."));
        host.key("active_one");
        // With prestige 3 but no block in sight, the ability reports no target and the cooldown
        // stays 0.
        assertTrue(said(p, "[Skills] No eligible target found. Ability not consumed."));
        assertEquals(0, skills().player(p).skills[0].cooldown[0]);

        host.set(0, 65, 3, "stone");
        host.look(0, 65, 3);
        host.key("active_one");
        // The second press hits the 120 second cooldown that the first press set.
        host.key("active_one");
        assertTrue(said(p, "[Skills] Ability cooldown: 120s remaining."));
        // 2399 ticks leave one tick, which still shows as 1s; one more tick frees the ability and
        // gives the second ores message.
        host.tick(2399);
        host.key("active_one");
        assertTrue(said(p, "[Skills] Ability cooldown: 1s remaining."));
        host.tick(1);
        host.key("active_one");
        assertEquals(2, count(p, "ores generated."));
        host.mode("creative");
        host.key("active_one");
        assertTrue(said(p, "[Skills] Prestige abilities are for Survival gameplay."));
    }

    @Test
    void combatModeSwitchesAndTheAbilityHudShowsStatesWhereItWasDragged() throws Exception {
        ServerPlayer p = join(0, "iron_sword", "diamond_pickaxe");
        host.key("combat_mode");
        // The first press switches to hunter mode, and a second press switches back to slayer.
        assertTrue(said(p, "[action bar] [Skills] Combat abilities: Hunter ("));
        String hud = host.hud();
        assertTrue(hud.contains(": Hunter mode (switch)"));
        assertTrue(hud.contains(" Animal Call (P3 locked)") && hud.contains(" Hunting Barrage (P9 locked)"));
        host.key("combat_mode");
        assertTrue(said(p, "Combat abilities: Slayer ("));
        assertTrue(host.hud().contains(" Mob Launcher (P3 locked)"));

        host.hold(1);
        skills().player(p).skills[0].prestige = 3;
        // 40 ticks let the HUD refresh after the prestige change; another 40 ticks, 2 seconds,
        // take 120s down to 118s.
        host.tick(40);
        assertTrue(host.hud().contains(" Ore Attracter (Ready)"));
        assertTrue(host.hud().contains(" Seismic Strike (P9 locked)"));
        host.set(0, 65, 3, "stone");
        host.look(0, 65, 3);
        host.key("active_one");
        assertTrue(host.hud().contains(" Ore Attracter (120s)"));
        host.tick(40);
        assertTrue(host.hud().contains(" Ore Attracter (118s)"));

        HudPlacement.abilityX = 6;
        HudPlacement.abilityY = 24;
        host.chat("/itemshop");
        host.click("Move Ability HUD");
        // The drag moves the HUD 200 right and 100 down, from 6, 24 to 206, 124, which is what the
        // client config saves.
        host.drag(16, 34, 216, 134);
        host.click("Save & Return");
        String saved = Files.readString(dir.resolve("config/survival_economy_item_shop-client.json"));
        assertTrue(saved.contains("\"abilityX\":206") && saved.contains("\"abilityY\":124"));
        host.close();
        assertTrue(host.hud().contains("Mining   (211,127)"));
    }

    @Test
    void closingTheMoveScreenWithoutSavingKeepsTheOldPlace() {
        join(0);
        host.chat("/itemshop");
        host.click("Move Ability HUD");
        int x = HudPlacement.abilityX, y = HudPlacement.abilityY;
        // Grabbing 5 pixels inside the box and dropping at 300 keeps that offset, so the unsaved
        // position is 295.
        host.drag(x + 5, y + 5, 300, 150);
        assertEquals(295, HudPlacement.abilityX);
        host.close();
        assertEquals(x, HudPlacement.abilityX);
        assertEquals(y, HudPlacement.abilityY);
        // Closing without saving puts back the old position and writes no config file.
        assertFalse(Files.exists(dir.resolve("config/survival_economy_item_shop-client.json")));
    }

    @Test
    void prestigeSixDoublesLootAndSkillXpAndDecaysLeavesOfCutLogs() {
        ServerPlayer p = join(6, "diamond_pickaxe", "diamond_axe", "diamond_hoe", "diamond_shovel", "fishing_rod", "iron_sword");
        // Coal ore drops doubled coal, while plain stone still drops one cobblestone.
        host.set(2, 64, 2, "coal_ore");
        host.set(3, 64, 2, "stone");
        host.breakBlock(2, 64, 2);
        host.breakBlock(3, 64, 2);
        assertEquals(2, n("coal"));
        assertEquals(1, n("cobblestone"));
        assertEquals(20, skills().player(p).skills[0].xp);

        host.hold(1);
        host.set(2, 64, 4, "oak_leaves");
        host.breakBlock(2, 64, 4);
        assertEquals(2, n("oak_sapling"));
        assertEquals(2, n("stick"));
        host.set(6, 64, 6, "oak_log");
        host.set(6, 65, 6, "oak_leaves");
        host.set(7, 64, 6, "oak_leaves");
        // Breaking the only log leaves its leaves unsupported; they are still there right after
        // the break and gone one tick later.
        host.breakBlock(6, 64, 6);
        assertTrue(at(6, 65, 6).startsWith("oak_leaves"));
        host.tick(1);
        assertEquals("air", at(6, 65, 6));
        assertEquals("air", at(7, 64, 6));
        // 2 saplings from the first leaves plus 2 from each of the two decayed leaf blocks make 6.
        assertEquals(6, n("oak_sapling"));

        host.hold(2);
        host.set(2, 64, 8, "wheat[age=7]");
        host.breakBlock(2, 64, 8);
        assertEquals(2, n("wheat"));
        // Wheat is doubled but the seed drop is not.
        assertEquals(1, n("wheat_seeds"));

        host.hold(3);
        host.set(2, 64, 10, "gravel");
        host.set(3, 64, 10, "dirt");
        host.breakBlock(2, 64, 10);
        host.breakBlock(3, 64, 10);
        assertEquals(2, n("flint"));
        assertEquals(1, n("dirt"));

        host.hold(4);
        host.set(0, 63, 3, "water");
        host.look(0, 63, 3);
        host.fish();
        host.fish();
        assertEquals(2, n("cod"));

        host.hold(5);
        Entity cow = host.spawn("cow", -4, 64, -4);
        for (int i = 0; i < 2; i++) host.attack(cow.getId());
        Entity zombie = host.spawn("zombie", -6, 64, -6);
        for (int i = 0; i < 3; i++) host.attack(zombie.getId());
        // Two attacks kill the cow and three kill the zombie, and each drop comes out doubled.
        assertEquals(2, n("beef"));
        assertEquals(2, n("leather"));
        assertEquals(2, n("rotten_flesh"));
    }

    @Test
    void belowPrestigeSixNothingDoublesAndSupportedOrPlacedLeavesStay() {
        ServerPlayer p = join(6, "diamond_pickaxe", "diamond_axe");
        // Mining drops to 5 while woodcutting stays at 6, so coal comes out single but leaf decay
        // still applies.
        skills().player(p).skills[0].prestige = 5;
        host.set(2, 64, 2, "coal_ore");
        host.breakBlock(2, 64, 2);
        assertEquals(1, n("coal"));
        assertEquals(5, skills().player(p).skills[0].xp);

        host.hold(1);
        line(6, 64, 6, 0, 1, 0, 2, "oak_log");
        host.set(7, 65, 6, "oak_leaves");
        host.set(5, 64, 6, "oak_leaves[persistent=true]");
        host.set(6, 63, 7, "oak_leaves");
        host.breakBlock(6, 64, 6);
        host.tick(1);
        // Only leaves touching no remaining log decay; leaves beside the upper log and persistent
        // leaves stay.
        assertEquals("air", at(6, 63, 7));
        assertTrue(at(7, 65, 6).startsWith("oak_leaves"));
        assertEquals("oak_leaves[persistent=true]", at(5, 64, 6));
    }
}
