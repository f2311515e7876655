/*
 * Registers the Fabric client receivers for the skills packets and holds the latest View snapshot
 * that the HUDs and screens read. Packet handlers pass their work to the client thread through
 * execute. The snapshot's screen field decides which screen opens or is refreshed. Disconnect
 * clears the snapshot and both HUDs, and the send helpers wrap requests in Action packets.
 */
package com.talvanor.client;

import com.talvanor.EconomyData;
import com.talvanor.SkillsData;
import com.talvanor.SkillsPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

public final class SkillsClient {
  /**
   * This is null until the first snapshot arrives and again after disconnect, which is why every
   * reader checks it.
   */
  public static SkillsData.View view;

  private SkillsClient() {
  }

  public static void register() {
    ClientPlayNetworking.registerGlobalReceiver(SkillsPackets.SeasonStarted.TYPE, (payload, context) ->
        context.client().execute(() -> {
          SkillProgressHud.clear();
          SeasonResetHud.show(payload.seasonNumber());
        }));
    ClientPlayNetworking.registerGlobalReceiver(SkillsPackets.ProgressGain.TYPE, (payload, context) ->
        context.client().execute(() -> SkillProgressHud.onExperience(payload)));
    ClientPlayNetworking.registerGlobalReceiver(SkillsPackets.Snapshot.TYPE, (payload, context) -> {
      // The JSON is parsed on the networking thread, and only the parsed object is passed to the
      // client thread.
      SkillsData.View incoming = EconomyData.JSON.fromJson(payload.json(), SkillsData.View.class);
      context.client().execute(() -> {
        // A snapshot from a new season drops the XP popup, so a burst cannot span two seasons.
        if (view != null && incoming.seasonNumber != view.seasonNumber)
          SkillProgressHud.clear();
        Minecraft mc = context.client();
        // Board refreshes only update an open leaderboard and return before view is replaced.
        if ("board_refresh".equals(incoming.screen)) {
          if (mc.gui.screen() instanceof SkillsLeaderboardScreen board)
            board.acceptBoard(incoming, true);
          return;
        }
        // A "none" snapshot is ignored while these screens are open, so the view they are showing
        // is not replaced underneath them.
        if ("none".equals(incoming.screen)
            && (mc.gui.screen() instanceof SkillsLeaderboardScreen
                || mc.gui.screen() instanceof PlayerSkillsScreen
                || mc.gui.screen() instanceof AllPlayerSkillsScreen))
          return;
        // The view is assigned before any screen is created or refreshed, because those screens
        // read SkillsClient.view.
        view = incoming;
        if ("skills".equals(incoming.screen))
          mc.gui.setScreen(new SkillsScreen());
        else if ("adminskills".equals(incoming.screen) && incoming.admin) {
          if (mc.gui.screen() instanceof AdminSkillsScreen admin)
            admin.refresh();
          else
            mc.gui.setScreen(new AdminSkillsScreen());
        } else if ("playerskills".equals(incoming.screen) && incoming.admin) {
          if (mc.gui.screen() instanceof PlayerSkillsScreen skills)
            skills.acceptList(incoming);
          else if (mc.gui.screen() instanceof AllPlayerSkillsScreen all)
            all.refresh();
          else {
            // The new player list returns to the admin screen that is already open, or to a fresh
            // admin screen.
            PlayerSkillsScreen skills = new PlayerSkillsScreen(
                mc.gui.screen() instanceof AdminSkillsScreen previous
                    ? previous : new AdminSkillsScreen());
            mc.gui.setScreen(skills);
            skills.acceptList(incoming);
          }
        } else if ("leaderboard".equals(incoming.screen)) {
          if (!(mc.gui.screen() instanceof SkillsLeaderboardScreen)) {
            SkillsLeaderboardScreen board = new SkillsLeaderboardScreen();
            mc.gui.setScreen(board);
            board.openFromSnapshot(incoming);
          } else if (mc.gui.screen() instanceof SkillsLeaderboardScreen board)
            board.acceptBoard(incoming, false);
        }
      });
    });
    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
      view = null;
      SkillProgressHud.clear();
      SeasonResetHud.clear();
    });
  }

  public static void send(String command, String payload) {
    // The action is silently dropped when the server cannot receive this packet type.
    if (ClientPlayNetworking.canSend(SkillsPackets.Action.TYPE))
      ClientPlayNetworking.send(new SkillsPackets.Action(command, payload));
  }

  public static void requestBoard(String board, String filter, int page) {
    // The payload is pipe-separated, and pipes are stripped from the filter so it cannot add
    // fields; board "xp", page 2 and filter "a|b" give "xp|2|ab".
    send("leaderboard", board + "|" + page + "|" + filter.replace("|", ""));
  }

  public static void openPlayer() {
    send("open", "");
  }
}
