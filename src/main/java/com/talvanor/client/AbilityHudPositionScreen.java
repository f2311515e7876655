/*
 * Lets the player drag the ability HUD panel to a new spot while a preview is drawn in place.
 * Dragging, Reset and screen resizes write straight into the shared HudPlacement coordinates, and
 * each change is clamped to the screen. Save & Return persists the current spot and goes back to
 * the parent screen. Closing any other way puts back the position captured when the screen opened.
 */
package com.talvanor.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class AbilityHudPositionScreen extends Screen {
  private static final int LEFT_MOUSE_BUTTON = 0;

  private final Screen parent;
  /**
   * Position at open time, put back by onClose so that leaving without saving discards the drag.
   */
  private final int originalX;
  private final int originalY;
  private boolean dragging;
  /**
   * Distance from the panel's top-left corner to the grab point, so the panel keeps its grip
   * instead of jumping to the cursor.
   */
  private int dragOffsetX;
  private int dragOffsetY;

  public AbilityHudPositionScreen(Screen parent) {
    super(Component.literal("Ability HUD Position"));
    this.parent = parent;
    originalX = HudPlacement.abilityX;
    originalY = HudPlacement.abilityY;
  }

  private int panelHeight() {
    return SkillAbilityHud.panelHeight(true);
  }

  /**
   * Keeps a 3-pixel margin on every side. The inner Math.max(3, ...) stops the upper bound from
   * falling below 3 on a screen narrower than the panel. For example, with width 200 and a
   * 100-wide panel, x is held in 3..97.
   */
  private void clampToScreen() {
    HudPlacement.abilityX = Math.max(
        3,
        Math.min(Math.max(3, width - SkillAbilityHud.PANEL_WIDTH - 3),
            HudPlacement.abilityX));
    HudPlacement.abilityY = Math.max(
        3,
        Math.min(Math.max(3, height - panelHeight() - 3),
            HudPlacement.abilityY));
  }

  @Override
  protected void init() {
    // Runs on each init, including resizes, so a position saved for a larger window is pulled back
    // on screen.
    clampToScreen();
    addRenderableWidget(Button.builder(Component.literal("Save & Return"), button -> {
      clampToScreen();
      // Save moves to the parent screen directly and skips onClose, so the coordinates it has just
      // stored are not reverted.
      HudPlacement.save();
      minecraft.gui.setScreen(parent);
    }).bounds(width / 2 - 80, height - 30, 105, 20).build());
    addRenderableWidget(Button.builder(Component.literal("Reset"), button -> {
      HudPlacement.abilityX = HudPlacement.DEFAULT_ABILITY_X;
      HudPlacement.abilityY = HudPlacement.DEFAULT_ABILITY_Y;
      // The defaults are clamped as well, since they may not fit a small window.
      clampToScreen();
    }).bounds(width / 2 + 30, height - 30, 50, 20).build());
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                 float partialTick) {
    graphics.fill(0, 0, width, height, 0xE0111926);
    graphics.centeredText(font, "Drag ability HUD, then Save & Return", width / 2, 9, -1);
    // The backdrop extends 3 pixels past the panel, and mouseClicked uses the same bounds as its
    // grab area.
    graphics.fill(HudPlacement.abilityX - 3,
        HudPlacement.abilityY - 3,
        HudPlacement.abilityX + SkillAbilityHud.PANEL_WIDTH + 3,
        HudPlacement.abilityY + panelHeight() + 3, 0xCC152B40);
    SkillAbilityHud.renderPreview(graphics);
    // Widgets are drawn last so the buttons sit above the backdrop and the preview.
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean nested) {
    // A left click anywhere on the backdrop starts a drag. Other clicks go to the buttons through
    // super.
    if (event.button() == LEFT_MOUSE_BUTTON
        && event.x() >= HudPlacement.abilityX - 3
        && event.x() < HudPlacement.abilityX + SkillAbilityHud.PANEL_WIDTH + 3
        && event.y() >= HudPlacement.abilityY - 3
        && event.y() < HudPlacement.abilityY + panelHeight() + 3) {
      dragging = true;
      // Also sets the base Screen's drag state, which is reset in mouseReleased.
      setDragging(true);
      dragOffsetX = (int) event.x() - HudPlacement.abilityX;
      dragOffsetY = (int) event.y() - HudPlacement.abilityY;
      return true;
    }
    return super.mouseClicked(event, nested);
  }

  @Override
  public boolean mouseDragged(MouseButtonEvent event, double previousX, double previousY) {
    if (dragging) {
      HudPlacement.abilityX = (int) event.x() - dragOffsetX;
      HudPlacement.abilityY = (int) event.y() - dragOffsetY;
      clampToScreen();
      return true;
    }
    return super.mouseDragged(event, previousX, previousY);
  }

  @Override
  public boolean mouseReleased(MouseButtonEvent event) {
    // Only a left-button release ends a drag that this screen started.
    if (dragging && event.button() == LEFT_MOUSE_BUTTON) {
      dragging = false;
      setDragging(false);
      return true;
    }
    return super.mouseReleased(event);
  }

  @Override
  public void onClose() {
    HudPlacement.abilityX = originalX;
    HudPlacement.abilityY = originalY;
    minecraft.gui.setScreen(parent);
  }
}
