package com.talvanor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.GameHost;

/** Runs each test in a fresh game folder on the stand-in host, with the mod loaded from fabric.mod.json. */
abstract class JobTest {
    @TempDir Path dir;
    GameHost host;

    @BeforeEach
    void start() { host = new GameHost(dir, line -> {}); }

    @AfterEach
    void stop() { host.stop(); }

    /** Stops the server and starts it again on the same world. */
    void restart() {
        host.stop();
        // This reuses the same folder, so the new server loads whatever the stopped one wrote
        // under world/data.
        host = new GameHost(dir, line -> {});
    }

    static UUID uuid(String name) {
        // This builds the same name-based UUID the game gives offline players, so its string
        // matches the keys of economy().playerStores.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static boolean said(ServerPlayer player, String text) {
        // This is a substring match, so a message counts if it holds the text anywhere in the
        // line.
        return player.chat.stream().anyMatch(line -> line.contains(text));
    }

    static long count(ServerPlayer player, String text) {
        return player.chat.stream().filter(line -> line.contains(text)).count();
    }

    String saved(String file) throws IOException {
        return Files.readString(dir.resolve("world/data/" + file), StandardCharsets.UTF_8);
    }

    EconomyData economy() { return EconomyData.get(host.server); }

    SkillsData skills() { return SkillsData.get(host.server); }

    /** Clicks the n-th (from 0) widget with this label, for screens with several of the same name. */
    void clickNth(String label, int n) {
        for (AbstractWidget widget : host.widgets()) {
            // n goes down only on labels that match. With n = 1, the first match is skipped and
            // the second is clicked.
            if (widget.getMessage().getString().equals(label) && n-- == 0) {
                // The click lands at the centre of the widget.
                host.click(widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
                return;
            }
        }
        throw new IllegalArgumentException("No widget " + label);
    }

    /** The text drawn on the open screen and its widgets, as the launcher prints it. */
    String screen() { return host.screenText(); }
}
