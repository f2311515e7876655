/*
 * Applies one balance change to every known account: a reset to zero, or adding or subtracting a
 * dollar amount typed into a box. Each action needs two matching clicks. The first click records
 * the operation, the amount and a 15-second deadline, and repeating the same operation with the
 * same amount confirms it; editing the amount clears any pending action. The reset control is a
 * painted red area handled in mouseClicked instead of a Button. Requests go out through
 * TalvaNorClient.send as "bulk_balance", and Back returns to the parent screen.
 */
package com.talvanor.client;

import com.talvanor.BalanceManager;
import com.talvanor.EconomyData;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class AllPlayerBalancesScreen extends Screen {
    private static final int WIDTH = 400;
    private static final int HEIGHT = 232;
    private static final int LEFT_MOUSE_BUTTON = 0;
    /**
     * 15 seconds expressed in nanoseconds, compared against System.nanoTime.
     */
    private static final long CONFIRM_WINDOW_NANOS = 15_000_000_000L;

    private final Screen parent;
    private int left;
    private int top;
    private boolean tooSmall;
    private EditBox amount;
    private Button addButton;
    private Button subtractButton;
    /**
     * Null means nothing is pending; pendingAmount is "" for a pending reset.
     */
    private String pendingOperation;
    private String pendingAmount;
    private long pendingUntil;
    private String status = "";

    public AllPlayerBalancesScreen(final Screen parent) {
        super(Component.literal("All Player Balances"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        tooSmall = width < WIDTH || height < HEIGHT;
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;
        if (tooSmall) {
            addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                    .bounds(width / 2 - 40, height / 2 + 25, 80, 20).build());
            return;
        }

        amount = addRenderableWidget(new EditBox(
                font, left + 110, top + 112, 175, 18, Component.literal("Amount in dollars")));
        amount.setHint(Component.literal("e.g. 25.00"));
        amount.setMaxLength(24);
        // Any edit that makes the text differ from the pending amount clears the pending action,
        // so a changed amount needs its own first click.
        amount.setResponder(value -> {
            if (!Objects.equals(value, pendingAmount)) {
                clearPending();
            }
        });

        addButton = addRenderableWidget(Button.builder(Component.literal("Add to All"),
                button -> change("add")).bounds(left + 44, top + 140, 145, 20).build());
        subtractButton = addRenderableWidget(Button.builder(Component.literal("Subtract from All"),
                button -> change("subtract")).bounds(left + 204, top + 140, 154, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back to Player Balances"),
                button -> onClose()).bounds(left + 91, top + 204, 218, 20).build());
    }

    /**
     * The null checks cover the too-small layout, where the buttons are never created.
     */
    private void clearPending() {
        pendingOperation = null;
        pendingAmount = null;
        pendingUntil = 0L;
        if (addButton != null) {
            addButton.setMessage(Component.literal("Add to All"));
        }
        if (subtractButton != null) {
            subtractButton.setMessage(Component.literal("Subtract from All"));
        }
    }

    private void change(final String operation) {
        // Reset carries no amount, so validation is skipped for it.
        final String value = "reset".equals(operation) ? "" : amount.getValue().trim();
        if (!"reset".equals(operation)) {
            try {
                final long cents = BalanceManager.parseAmount(value);
                // Values parsing above 100,000,000,000,000 are rejected through the same path as
                // unparsable text, which shows a hint and clears the pending action.
                if (cents > 100_000_000_000_000L) {
                    throw new NumberFormatException();
                }
            } catch (final NumberFormatException exception) {
                status = "Enter a valid dollar amount (e.g. 12.50).";
                clearPending();
                return;
            }
        }

        // The same operation and amount repeated within the confirm window counts as confirmation.
        final long now = System.nanoTime();
        // Confirmation needs the same operation, the same trimmed amount string and a time not
        // past the deadline. For example, add "25" followed by add "25.00" is treated as a new
        // first click.
        final boolean confirming = pendingOperation != null
                && pendingOperation.equals(operation)
                && Objects.equals(pendingAmount, value)
                && now <= pendingUntil;
        if (!confirming) {
            clearPending();
            pendingOperation = operation;
            pendingAmount = value;
            pendingUntil = now + CONFIRM_WINDOW_NANOS;
            status = "Repeat the same action within 15 seconds to confirm.";
            // Only add and subtract have buttons to relabel; the armed reset label is drawn by
            // extractRenderState.
            if ("add".equals(operation)) {
                addButton.setMessage(Component.literal("CONFIRM ADD TO ALL"));
            }
            if ("subtract".equals(operation)) {
                subtractButton.setMessage(Component.literal("CONFIRM SUBTRACT"));
            }
        } else {
            clearPending();
            status = "Request sent. Check chat for result.";
        }

        // The request is sent on both the arming and the confirming click, e.g. "add 25.00", or
        // plain "reset".
        TalvaNorClient.send("bulk_balance", "",
                operation + (value.isEmpty() ? "" : " " + value));
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX,
            final int mouseY, final float delta) {
        graphics.fill(0, 0, width, height, 0xD0101520);
        if (tooSmall) {
            graphics.centeredText(font,
                    "Balance administration requires 400 x 232 GUI pixels",
                    width / 2, height / 2 - 16, 0xFFFFFFFF);
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            return;
        }

        graphics.fill(left + 1, top + 1, left + WIDTH - 1, top + HEIGHT - 1, 0xFF313845);
        graphics.fill(left + 12, top + 28, left + WIDTH - 12, top + HEIGHT - 38, 0xFF252B35);
        graphics.centeredText(font, "ALL PLAYER BALANCES", left + 200, top + 10, 0xFFFFFFFF);

        final EconomyData.View view = TalvaNorClient.view;
        // Shows 0 until a view with player balances has arrived.
        final int known = view != null && view.playerBalances != null ? view.playerBalances.size() : 0;
        graphics.centeredText(font, "Known accounts: " + known + " (online + offline)",
                left + 200, top + 34, 0xFFDCE3EE);

        // The clock is checked on every frame, so the reset control shows its normal label again
        // once the deadline passes, even without a click.
        final boolean armed = "reset".equals(pendingOperation) && System.nanoTime() <= pendingUntil;
        redControl(graphics, left + 44, top + 58, left + WIDTH - 42, top + 83,
                armed ? "CONFIRM RESET ALL BALANCES" : "Reset All Balances to $0.00", armed);

        graphics.centeredText(font, "Amount ($) for Add / Subtract:", left + 200, top + 97, 0xFFDCE3EE);
        graphics.centeredText(font, "Subtract never reduces a balance below $0.00.", left + 200, top + 170, 0xFFCED6E0);
        if (!status.isEmpty()) {
            graphics.centeredText(font, status, left + 200, top + 185, 0xFFFFD76A);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * Draws a bevel with light top and left edges and dark bottom and right edges, with the label
     * centred 8 pixels below the top.
     */
    private void redControl(final GuiGraphicsExtractor graphics, final int x1, final int y1,
            final int x2, final int y2, final String label, final boolean armed) {
        graphics.fill(x1, y1, x2, y2, armed ? 0xFFB92127 : 0xFF7B2026);
        graphics.fill(x1, y1, x2, y1 + 1, 0xFFFF8686);
        graphics.fill(x1, y2 - 1, x2, y2, 0xFF35070A);
        graphics.fill(x1, y1, x1 + 1, y2, 0xFFFF8686);
        graphics.fill(x2 - 1, y1, x2, y2, 0xFF35070A);
        graphics.centeredText(font, label, (x1 + x2) / 2, y1 + 8, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // This hit box matches the painted reset rectangle: x from left+44 up to left+358 and y
        // from top+58 up to top+83, left button only.
        if (!tooSmall && event.button() == LEFT_MOUSE_BUTTON
                && event.x() >= left + 44 && event.x() < left + WIDTH - 42
                && event.y() >= top + 58 && event.y() < top + 83) {
            change("reset");
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        minecraft.gui.setScreen(parent);
    }
}
