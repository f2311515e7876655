// Stand-in for Minecraft's Timeline: a repeating period of game time, such as the overworld day.
package net.minecraft.world.timeline;

import net.minecraft.world.clock.ServerClockManager;

public final class Timeline {
    private final long periodTicks;

    public Timeline(long periodTicks) { this.periodTicks = periodTicks; }

    /** Whole periods completed by the clock's game time. */
    public int getPeriodCount(ServerClockManager clock) { return (int) (clock.getGameTime() / periodTicks); }
}
