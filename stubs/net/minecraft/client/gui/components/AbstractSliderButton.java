// Stand-in for Minecraft's AbstractSliderButton: a slider whose value (0 to 1) follows the click position.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        double fraction = (event.x() - (getX() + 4)) / (double) (width - 8);
        value = Math.max(0.0, Math.min(1.0, fraction));
        // Always applies and never calls updateMessage; Minecraft applies only a changed value,
        // then updates the message.
        applyValue();
    }
}
