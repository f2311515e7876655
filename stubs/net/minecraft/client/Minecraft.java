// Stand-in for Minecraft's client: the current player and level, the GUI, the font and the client task runner.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public Player player;
    public Level level;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    private final int guiWidth = 640, guiHeight = 360;

    public static Minecraft getInstance() { return INSTANCE; }

    public int getGuiWidth() { return guiWidth; }

    public int getGuiHeight() { return guiHeight; }

    /** Runs a task on the client; the stand-in delivers packets on the client already. */
    public void execute(Runnable task) { task.run(); }
}
