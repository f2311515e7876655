// Stand-in for Fabric Loader's FabricLoader: the game folder's config directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of(".");

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    /** Set by the host when it starts a game folder. */
    public void setGameDir(Path gameDir) { this.gameDir = gameDir; }

    /**
     * Does not create it, unlike Fabric.
     */
    public Path getConfigDir() { return gameDir.resolve("config"); }
}
