// Stand-in for Minecraft's Inventory: a player's 36 slots and selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    private int selected;
    private int changes;

    public Inventory() { Arrays.fill(items, ItemStack.EMPTY); }

    /**
     * Counts only the 36 main slots; Minecraft's player inventory also counts armor and offhand
     * slots, 41 in all.
     */
    public int getContainerSize() { return INVENTORY_SIZE; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slot must be 0-8");
        selected = slot;
    }

    public ItemStack getSelectedItem() { return items[selected]; }

    public void setChanged() { changes++; }

    /** Fills matching stacks, then empty slots; the given stack shrinks by what went in. True if anything went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack slot = items[i];
            if (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, stack)) continue;
            int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
            if (moved <= 0) continue;
            slot.grow(moved);
            stack.shrink(moved);
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (!items[i].isEmpty()) continue;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            items[i] = stack.copyWithCount(moved);
            stack.shrink(moved);
        }
        if (stack.getCount() != before) setChanged();
        return stack.getCount() < before;
    }
}
