// Stand-in for Minecraft's FishingHook: the bobber, implementing the mod's FishingHookAccessor as the woven mixin does; a biting bobber reels in a FISHING roll.
package net.minecraft.world.entity.projectile;

import com.talvanor.mixin.FishingHookAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class FishingHook extends Entity implements FishingHookAccessor {
    private final Player owner;
    private int nibble;
    private Entity hookedIn;

    public FishingHook(Player owner, ServerLevel level) {
        super(EntityTypes.FISHING_BOBBER, level);
        this.owner = owner;
    }

    public Player getPlayerOwner() { return owner; }

    public Entity getHookedIn() { return hookedIn; }

    @Override public void talvaNor$setNibble(int nibble) { this.nibble = nibble; }

    /** Reels in: a biting hook gives its catch to the owner and 1 experience. Returns 1 for a catch, else 0. */
    public int retrieve(ItemStack rod) {
        int caught = 0;
        if (nibble > 0 && level instanceof ServerLevel server) {
            Map<ContextKey<?>, Object> params = new HashMap<>();
            params.put(LootContextParams.THIS_ENTITY, this);
            params.put(LootContextParams.ORIGIN, position());
            params.put(LootContextParams.TOOL, rod);
            params.put(LootContextParams.ATTACKING_ENTITY, owner);
            List<ItemStack> loot = new ArrayList<>();
            LootTable.get(BuiltInLootTables.FISHING).value().getRandomItems(new LootContext(server, params), loot::add);
            for (ItemStack stack : loot) {
                // The catch goes straight into the inventory, with any remainder dropped at the
                // owner's feet; Minecraft flings it toward the player.
                owner.getInventory().add(stack);
                if (!stack.isEmpty()) level.addFreshEntity(new ItemEntity(level, owner.getX(), owner.getY(), owner.getZ(), stack));
            }
            // A fixed point given directly; Minecraft spawns an orb worth 1 to 6.
            owner.giveExperiencePoints(1);
            caught = 1;
        }
        discard();
        owner.fishing = null;
        return caught;
    }
}
