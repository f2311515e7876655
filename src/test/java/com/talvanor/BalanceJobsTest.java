/*
 * Exercises admin balance management through the adminshop commands and the Balances screen,
 * checking chat replies, stored balances and the saved file. Balances are stored as whole cents,
 * so $12.50 reads back as 1250. A bulk change to every known account, offline ones included,
 * applies only when the same request arrives twice in a row. Further tests cover input validation,
 * the allowed range, loss of operator rights, and dragging and saving the balance HUD position.
 */
package com.talvanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvanor.client.HudPlacement;
import com.talvanor.client.TalvaNorClient;

import java.nio.file.Files;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class BalanceJobsTest extends JobTest {
    /**
     * Reads the stored account by UUID string, so it also works for players who have left.
     */
    long balance(String name) { return economy().players.get(uuid(name).toString()).balance; }

    void openBalances() {
        host.chat("/adminshop");
        host.click("Balances");
    }

    @Test
    void adminManagesOnePlayersBalanceByCommandAndScreen() throws Exception {
        ServerPlayer alice = host.join("Alice", false, true);
        host.join("Bob", false, true);
        // 12.50 dollars is stored as 1250 cents in the saved file.
        host.chat("/adminshop balance set Bob 12.50");
        assertTrue(said(alice, "Bob balance: $0.00 -> $12.50 (set)."));
        assertTrue(saved("survival_economy_item_shop.json").contains("\"balance\": 1250"));
        // Player names match regardless of case, so bob finds the same account.
        host.chat("/adminshop balance add bob 0.5");
        host.chat("/adminshop balance subtract Bob 3");
        host.chat("/adminshop balance Bob");
        assertTrue(said(alice, "Bob balance: $13.00 -> $10.00 (subtract)."));
        assertTrue(said(alice, "Bob balance: $10.00."));

        openBalances();
        host.join("Carol", false, true);
        // The list is a snapshot, so a player who joins after it opened shows only after Refresh.
        assertTrue(screen().contains("Players: 2"));
        host.click("Refresh");
        assertTrue(screen().contains("Players: 3"));
        host.type(0, "bo");
        assertTrue(screen().contains("Players: 1"));
        host.click("Bob");
        assertTrue(screen().contains("Balance: $10.00"));
        // Field 1 holds the amount; Set, Add and Subtract all use 2.25, taking the balance from
        // 10.00 to 2.25, then 4.50 and back to 2.25.
        host.type(1, "2.25");
        host.click("Set");
        host.click("Add");
        host.click("Subtract");
        assertTrue(said(alice, "Bob balance: $2.25 -> $4.50 (add)."));
        assertTrue(said(alice, "Bob balance: $4.50 -> $2.25 (subtract)."));
        assertTrue(screen().contains("Balance: $2.25"));
        host.click("Reset to $0");
        // Reset needs a confirm click, and the first click changes nothing.
        assertEquals(225, balance("Bob"));
        host.click("Confirm Reset");
        host.click("View");
        assertTrue(said(alice, "Bob balance: $2.25 -> $0.00 (reset)."));
        assertTrue(said(alice, "Bob balance: $0.00."));
        // After the restart the reset balance still reads 0, which shows it was saved.
        restart();
        assertEquals(0, balance("Bob"));
    }

    @Test
    void adminChangesEveryKnownBalanceOnTheSecondRequest() throws Exception {
        ServerPlayer alice = host.join("Alice", false, true);
        host.join("Bob", false, true);
        host.leave("Bob");
        economy().account(alice).balance = 500;
        economy().players.get(uuid("Bob").toString()).balance = 100;
        // The first request only warns; the second identical request applies to both accounts,
        // taking 500 to 300 and stopping 100 at 0.
        host.chat("/adminshop balance all subtract 2");
        assertTrue(said(alice, "WARNING: This will SUBTRACT up to $2.00 from ALL known player balances"));
        assertEquals(100, balance("Bob"));
        host.chat("/adminshop balance all subtract 2");
        assertTrue(said(alice, "All-player balance subtract applied to 2 known player account(s)."));
        assertEquals(300, balance("Alice"));
        assertEquals(0, balance("Bob"));

        openBalances();
        host.click("All Players");
        host.type(0, "1.50");
        host.click("Add to All");
        assertEquals(0, balance("Bob"));
        host.click("CONFIRM ADD TO ALL");
        // The confirmed 1.50 adds 150 cents to each account, 300 to 450 and 0 to 150.
        assertEquals(450, balance("Alice"));
        assertEquals(150, balance("Bob"));
        assertTrue(saved("survival_economy_item_shop.json").contains("\"balance\": 450"));
        host.click("Reset All Balances to $0.00");
        host.click("CONFIRM RESET ALL BALANCES");
        assertEquals(0, balance("Alice"));
        assertEquals(0, balance("Bob"));
        // There is one warning each for the chat subtract, Add to All and Reset All.
        assertEquals(3, count(alice, "WARNING"));
    }

    @Test
    void balanceHudIsDrawnWhereThePlayerDraggedAndSavedIt() throws Exception {
        host.join("Alice", false, true);
        host.chat("/adminshop balance set Alice 12.34");
        host.chat("/itemshop");
        assertFalse(host.hud().contains("Balance:"));
        host.click("Move Balance HUD");
        // Grabbed 2 pixels inside the box and dropped at 202, 152, the HUD lands at 200, 150.
        host.drag(HudPlacement.x + 2, HudPlacement.y + 2, 202, 152);
        host.click("Save & Return");
        host.close();
        assertTrue(host.hud().contains("Balance: $12.34   (200,150)"));
        String config = Files.readString(dir.resolve("config/survival_economy_item_shop-client.json"));
        assertTrue(config.contains("\"x\":200,\"y\":150"), config);

        host.chat("/itemshop");
        host.click("Move Balance HUD");
        host.click("Reset");
        // Reset puts the preview back at 8, 8 before saving.
        assertTrue(screen().contains("Balance: $12.34   (8,8)"));
        host.click("Save & Return");
        assertTrue(Files.readString(dir.resolve("config/survival_economy_item_shop-client.json")).contains("\"x\":8,\"y\":8"));
    }

    @Test
    void leavingTheHudScreenWithoutSavingKeepsTheSavedPlace() {
        host.join("Alice", false, true);
        HudPlacement.x = 8;
        HudPlacement.y = 8;
        host.chat("/itemshop");
        host.click("Move Balance HUD");
        host.drag(10, 10, 202, 152);
        host.click("Save & Return");
        host.click("Move Balance HUD");
        host.drag(202, 152, 302, 202);
        // The two closes leave the unsaved move screen and then the shop, and the HUD keeps the
        // saved 200, 150.
        host.close();
        host.close();
        assertTrue(host.hud().contains("Balance: $0.00   (200,150)"), host.hud());
    }

    @Test
    void amountsPlayersAndRangesAreChecked() {
        ServerPlayer alice = host.join("Alice", false, true);
        host.join("Bob", false, true);
        host.leave("Bob");
        // Three decimals, a negative sign, exponent form and an oversized number are each rejected
        // as invalid.
        for (String bad : new String[] {"1.230", "-5", "1e3", "99999999999999999999"}) {
            host.chat("/adminshop balance set Bob " + bad);
        }
        assertEquals(4, count(alice, "Invalid amount. Use dollars with up to two decimal places"));
        host.chat("/adminshop balance set Nobody 5");
        assertTrue(said(alice, "Unknown player."));
        // A UUID string works in place of a name.
        host.chat("/adminshop balance set " + uuid("Bob") + " 1");
        assertTrue(said(alice, "Bob balance: $0.00 -> $1.00 (set)."));
        host.chat("/adminshop balance subtract Bob 1.01");
        host.chat("/adminshop balance set Bob 1000000000000");
        host.chat("/adminshop balance add Bob 0.01");
        assertEquals(2, count(alice, "Balance must remain between $0.00 and $1000000000000.00."));
        // Setting the upper bound of 1000000000000 dollars succeeded and is stored as
        // 100_000_000_000_000 cents, while going below zero or above that bound was refused.
        assertEquals(100_000_000_000_000L, balance("Bob"));

        openBalances();
        host.click("Bob");
        host.type(1, "2.505");
        host.click("Set");
        // The screen also rejects three decimals and leaves the balance alone.
        assertTrue(screen().contains("Enter a valid dollar"));
        assertEquals(100_000_000_000_000L, balance("Bob"));
    }

    @Test
    void bulkRequestsConfirmOnlyTheSameRequestAndStayInRange() {
        ServerPlayer alice = host.join("Alice", false, true);
        economy().account(alice).balance = 1000;
        // Each of the next five requests differs from the one before it, so all five only warn;
        // the sixth repeats add 1 and applies, taking 1000 to 1100.
        host.chat("/adminshop balance all add 1.001");
        assertTrue(said(alice, "Invalid amount."));
        host.chat("/adminshop balance all add 1");
        host.chat("/adminshop balance all subtract 1");
        host.chat("/adminshop balance all add 1");
        host.chat("/adminshop balance all add 2");
        host.chat("/adminshop balance all add 1");
        assertEquals(5, count(alice, "WARNING"));
        assertEquals(1000, balance("Alice"));
        host.chat("/adminshop balance all add 1");
        assertEquals(1100, balance("Alice"));

        economy().account(alice).balance = 100_000_000_000_000L;
        host.chat("/adminshop balance all add 0.01");
        host.chat("/adminshop balance all add 0.01");
        // At the upper bound, the confirmed add of 0.01 changes no account.
        assertTrue(said(alice, "No accounts changed."));
        assertEquals(100_000_000_000_000L, balance("Alice"));

        economy().account(alice).balance = 1000;
        openBalances();
        host.click("All Players");
        host.type(0, "1");
        host.click("Add to All");
        host.click("Subtract from All");
        host.click("Add to All");
        // Alternating buttons never confirm anything, so the balance stays 1000.
        assertEquals(1000, balance("Alice"));
    }

    @Test
    void playersWhoAreNotAdminsCannotChangeBalances() {
        ServerPlayer alice = host.join("Alice", false, true);
        // The second player still holds operator rights here, so it can set its own balance to
        // $5.00, stored as 500 cents.
        ServerPlayer bob = host.join("Bob", true, true);
        host.as("Bob");
        host.chat("/adminshop balance set Bob 5");
        assertTrue(said(bob, "Bob balance: $0.00 -> $5.00 (set)."));
        openBalances();
        host.click("All Players");
        host.type(0, "1");
        // Operator rights are lost while the screen is open, so Add to All, its confirm and Set
        // are each refused, giving three refusals.
        bob.setOperator(false);
        host.click("Add to All");
        host.click("CONFIRM ADD TO ALL");
        host.close();
        host.click("Alice");
        host.type(1, "7");
        host.click("Set");
        assertEquals(3, count(bob, "You are not permitted to manage player balances."));
        host.chat("/adminshop balance set Bob 9");
        // Without operator rights the command is not available at all.
        assertTrue(said(bob, "Unknown or incomplete command"));
        assertEquals(0, balance("Alice"));
        assertEquals(500, balance("Bob"));
        host.chat("/itemshop");
        // The shop view gets no balance list for a player without operator rights.
        assertNull(TalvaNorClient.view.playerBalances);
    }
}
