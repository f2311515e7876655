// Stand-in for Minecraft's world clock: the game time, one tick at a time.
package net.minecraft.world.clock;

public final class ServerClockManager {
    private long gameTime;

    public long getGameTime() { return gameTime; }

    public void tick() { gameTime++; }
}
