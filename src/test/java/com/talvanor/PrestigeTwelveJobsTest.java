/*
 * Checks that gathering and combat passives of the skills act only when the skills are at prestige
 * 12. Each test sets the passive chances to 100 so outcomes are certain. It runs the same actions
 * at prestige 11 and 12 at different x positions and compares block states, dropped item counts
 * and whether mobs survive. Helpers break a block and count its drops, read a block state as text,
 * and find live mobs of a type near a spot.
 */
package com.talvanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class PrestigeTwelveJobsTest extends JobTest {
    @Test
    void blockPassivesActAtPrestigeTwelveOnly() {
        ServerPlayer p = host.join("Alice", false, true);
        // A chance of 100 makes a passive trigger every time, so prestige alone decides the
        // result.
        skills().settings.treeRegrowthChance = 100;
        skills().settings.miracleHarvestChance = 100;
        host.give("diamond_pickaxe[silk_touch=1]", 1);
        host.give("iron_shovel", 1);
        host.give("iron_shovel[silk_touch=1]", 1);
        host.give("iron_hoe", 1);
        // Prestige 11 runs first as the off case, and cooldowns are cleared each round so the
        // active ability can be used again.
        for (int prestige = 11; prestige <= 12; prestige++) {
            boolean on = prestige == 12;
            for (int i = 0; i < 4; i++) {
                skills().player(p).skills[i].prestige = prestige;
                skills().player(p).skills[i].cooldown = null;
            }
            // The prestige-12 round works 30 blocks over, so blocks and drops left by the first
            // round do not interfere.
            int x = on ? 30 : 0;
            host.tp(x + 0.5, 64, 0.5);
            // Legendary Miner: Fortune III instead of Silk Touch (1 + 3), then Lucky Miner doubles.
            host.hold(0);
            assertEquals(on ? 8 : 0, dig(x, "diamond_ore", "diamond"));
            // Legendary Excavator: Fortune III before Lucky Dig; with Silk Touch the block stays, with a bonus.
            host.hold(1);
            assertEquals(on ? 8 : 2, dig(x, "gravel", "flint"));
            host.hold(2);
            int kept = 0;
            // Each silk-touch dig keeps one gravel, so sixteen digs give exactly 16 without the
            // passive, and the bonus pushes the total above that.
            for (int i = 0; i < 16; i++) kept += dig(x, "gravel", "gravel");
            assertTrue(on ? kept > 16 : kept == 16, "gravel kept: " + kept);

            // Tree Regrowth: only the last connected log regrows the tree at its foot.
            host.set(x, 63, 6, "dirt");
            host.set(x, 64, 6, "oak_log");
            host.set(x, 65, 6, "oak_log");
            // The upper log is still standing, so nothing regrows yet and the broken spot stays
            // air.
            host.breakBlock(x, 64, 6);
            assertEquals("minecraft:air", at(x, 64, 6));
            host.breakBlock(x, 65, 6);
            host.tick(1);
            // The check looks for a log at y 68, above both broken logs, one tick after the last
            // break.
            assertEquals(on ? "minecraft:oak_log" : "minecraft:air", at(x, 68, 6));

            // Miracle Harvest: a broken crop, a Harvest & Replant crop and a picked bush stand mature again.
            host.set(x, 63, 9, "farmland");
            host.set(x, 64, 9, "wheat[age=7]");
            host.breakBlock(x, 64, 9);
            assertEquals(on ? "minecraft:wheat[age=7]" : "minecraft:air", at(x, 64, 9));
            host.set(x + 1, 63, 2, "farmland");
            host.set(x + 1, 64, 2, "carrots[age=7]");
            host.hold(3);
            // Using active_one with the hoe harvests the carrots: they are left at age 0 without
            // the passive and at age 7 with it.
            host.key("active_one");
            assertEquals("minecraft:carrots[age=" + (on ? 7 : 0) + "]", at(x + 1, 64, 2));
            host.set(x, 63, 12, "dirt");
            host.set(x, 64, 12, "sweet_berry_bush[age=3]");
            // Picking the ripe berries drops the bush to age 1 normally; with the passive it stays
            // at age 3.
            host.use(x, 64, 12);
            host.tick(1);
            assertEquals("minecraft:sweet_berry_bush[age=" + (on ? 3 : 1) + "]", at(x, 64, 12));
        }
    }

    @Test
    void autoCatchBeastMasterAndMobGrinderActAtPrestigeTwelveOnly() {
        ServerPlayer p = host.join("Alice", false, true);
        SkillsData.Settings settings = skills().settings;
        settings.autoCatchChance = settings.beastMasterChance = settings.mobGrinderChance = 100;
        host.give("fishing_rod", 1);
        host.give("diamond_sword", 1);
        // Here prestige 12 runs first at x 40, and prestige 11 runs at x 0.
        for (int prestige = 12; prestige >= 11; prestige--) {
            boolean on = prestige == 12;
            for (int i = 4; i < 7; i++) skills().player(p).skills[i].prestige = prestige;
            int x = on ? 40 : 0;
            host.tp(x + 0.5, 64, 0.5);
            // Auto Catch: the cast reels itself in at the end of the tick the bobber lands in water.
            host.set(x, 63, 4, "water");
            host.look(x, 63, 4);
            host.hold(0);
            host.fish();
            host.tick(1);
            // fishing becomes null once the line is reeled in, which within this tick happens only
            // with the passive.
            assertEquals(on, p.fishing == null);
            assertTrue(!on || host.inventory().contains("Cod"));

            // Beast Master: a killed cow comes back, and killing that one again brings another.
            host.hold(1);
            Entity cow = host.spawn("cow", x + 3, 64, 3);
            // Two sword hits kill each cow; with the passive a new cow stands in the area and
            // becomes the next target.
            for (int kill = 0; kill < 2; kill++) {
                host.attack(cow.getId());
                host.attack(cow.getId());
                List<LivingEntity> cows = near("cow", x + 3);
                assertEquals(on ? 1 : 0, cows.size());
                if (!on) break;
                cow = cows.get(0);
            }

            // Mob Grinder: killing A strikes B within 8 blocks; B's lightning death chains on to C.
            Entity a = host.spawn("zombie", x + 8, 64, 6);
            Entity b = host.spawn("zombie", x + 8, 64, 12);
            Entity c = host.spawn("zombie", x + 8, 64, 18);
            // 18 fall damage leaves b and c close to death, so one lightning strike kills each.
            host.damage(b.getId(), "fall", 18);
            host.damage(c.getId(), "fall", 18);
            for (int hit = 0; hit < 3; hit++) host.attack(a.getId());
            host.tick(2);
            assertEquals(!on, b.isAlive());
            assertEquals(!on, c.isAlive());
        }
    }

    @Test
    void forestClearingRegrowsEachTreeOnce() {
        ServerPlayer p = host.join("Alice", false, true);
        skills().settings.treeRegrowthChance = 100;
        for (int i = 0; i < 4; i++) skills().player(p).skills[i].prestige = 12;
        host.give("iron_axe", 1);
        host.set(2, 63, 2, "dirt");
        for (int y = 64; y <= 66; y++) host.set(2, y, 2, "oak_log");
        host.set(3, 66, 2, "oak_leaves");
        host.key("active_three");
        assertTrue(said(p, "1 tree felled (3 logs chopped)."), p.chat.toString());
        host.tick(1);
        assertEquals("minecraft:oak_log", at(2, 68, 2));
    }

    // Breaks the block at (x, 64, 3) and takes up the dropped items with this id, returning their count.
    private int dig(int x, String block, String item) {
        // Every drop in the box is discarded, whether or not it is counted, so the next dig at
        // this spot starts with none.
        host.set(x, 64, 3, block);
        host.breakBlock(x, 64, 3);
        int count = 0;
        for (ItemEntity drop : host.level().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(x, 64, 3)).inflate(1))) {
            if (BuiltInRegistries.ITEM.getKey(drop.getItem().getItem()).getPath().equals(item)) count += drop.getItem().getCount();
            drop.discard();
        }
        return count;
    }

    private String at(int x, int y, int z) {
        return host.level().getBlockState(new BlockPos(x, y, z)).toString();
    }

    private List<LivingEntity> near(String type, int x) {
        // Searches within 2 blocks of (x, 64, 3) and counts only live mobs, so a killed cow is not
        // counted.
        return host.level().getEntitiesOfClass(LivingEntity.class, new AABB(new BlockPos(x, 64, 3)).inflate(2),
                e -> e.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals(type));
    }
}
