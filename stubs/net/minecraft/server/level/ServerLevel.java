// Stand-in for Minecraft's ServerLevel: the overworld of the server, with its clock and entity ticking.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerClockManager clock = new ServerClockManager();
    /** Counts fishing rolls so the stand-in catch table turns over fish, junk and treasure in a fixed order. */
    public int fishingRolls;

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public ServerClockManager clockManager() { return clock; }

    public void tick() {
        clock.tick();
        for (Entity entity : getEntities()) if (entity.isAlive()) entity.tick();
    }
}
