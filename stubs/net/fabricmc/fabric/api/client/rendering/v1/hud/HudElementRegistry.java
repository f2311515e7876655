// Stand-in for Fabric API's HudElementRegistry: the HUD layers in drawing order; the game's own layers draw nothing here.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private record Layer(Identifier id, HudElement element) {}
    private static final List<Layer> LAYERS = new ArrayList<>(List.of(new Layer(VanillaHudElements.CHAT, null)));

    private HudElementRegistry() {}

    public static void attachElementBefore(Identifier beforeThis, Identifier identifier, HudElement element) {
        int index = 0;
        while (index < LAYERS.size() && !LAYERS.get(index).id().equals(beforeThis)) index++;
        LAYERS.add(index, new Layer(identifier, element));
    }

    /** Draws every mod layer, as the game does each frame. */
    public static void render(GuiGraphicsExtractor graphics) {
        for (Layer layer : LAYERS) if (layer.element() != null) layer.element().render(graphics, DeltaTracker.ONE);
    }
}
