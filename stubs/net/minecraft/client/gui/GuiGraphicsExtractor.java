// Stand-in for Minecraft's GuiGraphicsExtractor: records the text, items, fills and widgets drawn, so the host can print a screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    public record Text(int x, int y, String text, int color) {}
    public record DrawnItem(int x, int y, ItemStack stack) {}
    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    private final int width, height;
    public final List<Text> texts = new ArrayList<>();
    public final List<DrawnItem> items = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<AbstractWidget> widgets = new ArrayList<>();
    public final List<String> tooltips = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public void fill(int x1, int y1, int x2, int y2, int color) { fills.add(new Fill(x1, y1, x2, y2, color)); }

    /**
     * Keeps only position, text and colour, dropping the font and the shadow flag, whereas the
     * game draws the text in that font, shadowed when the flag is true.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { texts.add(new Text(x, y, text, color)); }

    public void centeredText(Font font, String text, int centerX, int y, int color) {
        texts.add(new Text(centerX - font.width(text) / 2, y, text, color));
    }

    public void item(ItemStack stack, int x, int y) { items.add(new DrawnItem(x, y, stack)); }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        tooltips.add(stack.getItem().getName(stack).getString());
    }

    public void widget(AbstractWidget widget) { widgets.add(widget); }
}
