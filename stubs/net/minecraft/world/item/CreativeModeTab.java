// Stand-in for Minecraft's CreativeModeTab: the stacks a Creative inventory tab shows.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CreativeModeTab {
    final List<ItemStack> displayItems = new ArrayList<>();
    final List<ItemStack> searchTabDisplayItems = new ArrayList<>();

    public Collection<ItemStack> getDisplayItems() { return displayItems; }

    public Collection<ItemStack> getSearchTabDisplayItems() { return searchTabDisplayItems; }
}
