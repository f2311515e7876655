/*
 * Checks that the mod loads, that a player with the client mod joins and receives the shop view,
 * admin flag and balance HUD, and that a player without it is disconnected with a reason while the
 * first stays online. After a restart, the world's economy data file holds the first player's
 * name.
 */
package com.talvanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvanor.client.TalvaNorClient;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ModLoadTest extends JobTest {
    @Test
    void loadsJoinsSyncsAndDisconnectsClientsWithoutTheMod() throws Exception {
        assertTrue(host.log.contains("Loaded Survival Economy & Skills Progression 1.0.0"));
        ServerPlayer owner = host.join("Alice", false, true);
        assertNotNull(TalvaNorClient.view);
        assertTrue(TalvaNorClient.view.admin);
        assertTrue(TalvaNorClient.view.rules.containsKey("minecraft:cobblestone"));
        assertTrue(host.hud().contains("Balance: $0.00"));
        host.chat("/survivalshophelp");
        assertTrue(said(owner, "/itemshop - Open the server Item Shop"));

        // The last join flag is false here, so Bob joins without the client mod and the server
        // drops him, leaving one player listed.
        ServerPlayer plain = host.join("Bob", false, false);
        assertFalse(plain.connection.isConnected());
        assertTrue(plain.connection.getDisconnectReason().contains("requires the matching Minecraft 26.3 Fabric client mod"));
        assertEquals(1, host.server.getPlayerList().getPlayers().size());

        restart();
        assertTrue(saved("survival_economy_skills.json").contains("\"name\": \"Alice\""));
    }
}
