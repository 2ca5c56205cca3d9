/*
 * Screen for a delivery port's menu that draws its frame, its 27 buffer slots and the port's
 * title, and lets the player rename the port inline. Clicking the title opens a box from the
 * shared NameEditor; a click outside the box, or a key the editor reports as a commit, sends the
 * name using the menu's container id. While the port has a name and no edit is open, an 11-pixel
 * reset button sits in the header and 13 pixels of header are reserved for it. The name is read
 * again from the client's block entity each time it is needed.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.android.work.DeliveryPortBlockEntity;
import io.github.zensavan.singulo.android.work.DeliveryPortMenu;
import io.github.zensavan.singulo.machine.GuiFrame;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class DeliveryPortScreen extends FramedScreen<DeliveryPortMenu> {
    /// Inline editor for renaming the port from its title.
    private final NameEditor names = new NameEditor();

    public DeliveryPortScreen(final DeliveryPortMenu menu, final Inventory inventory, final Component title) {
        // The image is a fixed 176 by 184 pixels.
        super(menu, inventory, title, 176, 184);
    }

    private String portName() {
        // This gives an empty string when there is no client, no level, or no delivery port at the
        // menu's position, and every caller treats empty as unnamed.
        return minecraft != null
                        && minecraft.level != null
                        && minecraft.level.getBlockEntity(menu.pos()) instanceof final DeliveryPortBlockEntity port
                ? port.name()
                : "";
    }

    private Component displayName() {
        final var name = portName();
        // An unnamed port shows a translated label filled with its x, y and z coordinates.
        return name.isEmpty()
                ? Component.translatable("gui.singulo.work_console.delivery.port", menu.pos().getX(), menu.pos().getY(), menu.pos().getZ())
                : Component.literal(name);
    }

    private boolean named() {
        // This gates the reset button, its tooltip and the reserved header space, so none of them
        // appear while the name box is open.
        return !names.editing() && !portName().isEmpty();
    }

    private int[] resetRect() {
        // The rectangle is {x, y, width, height} in screen space: an 11 by 11 square 4 pixels
        // below the top, at the x that GuiFrame.powerX gives for this image width.
        return new int[] {leftPos + GuiFrame.powerX(imageWidth), topPos + 4, 11, 11};
    }

    @Override
    protected int headerReserved() {
        return named() ? 13 : 0;
    }

    private boolean overName(final double mouseX, final double mouseY) {
        // The hit area starts 2 pixels above the title label and is as wide as the title space and
        // 11 pixels high.
        return Panel.inside(
                mouseX,
                mouseY,
                leftPos + titleLabelX,
                topPos + titleLabelY - 2,
                titleWidth(),
                11);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        extractTooltip(graphics, mouseX, mouseY);
        final var reset = resetRect();
        // The reset tooltip is checked first, so it wins wherever the two areas overlap.
        if (named() && Panel.inside(mouseX, mouseY, reset[0], reset[1], reset[2], reset[3]))
            graphics.setTooltipForNextFrame(font, Component.translatable("gui.singulo.android.rename.reset"), mouseX, mouseY);
        else if (!names.editing() && overName(mouseX, mouseY))
            graphics.setTooltipForNextFrame(font, Component.translatable("gui.singulo.android.rename"), mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // A result of 1 commits and removes the box, 2 cancels and removes it, and 3 consumes the
        // key; any other result falls through to default key handling.
        switch (names.key(event.key(), event.scancode(), event.modifiers())) {
            case 1 -> {
                removeWidget(names.commit(menu.containerId));
                return true;
            }
            case 2 -> {
                removeWidget(names.cancel());
                return true;
            }
            case 3 -> {
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final var mouseX = event.x();
        final var mouseY = event.y();
        final var button = event.button();
        if (names.editing()) {
            final var box = names.box();
            // While editing, a click outside the box commits the name and is consumed; a click
            // inside goes to default handling so the box receives it.
            if (box != null && !box.isMouseOver(mouseX, mouseY)) {
                removeWidget(names.commit(menu.containerId));
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }

        final var reset = resetRect();
        if (named() && Panel.inside(mouseX, mouseY, reset[0], reset[1], reset[2], reset[3])) {
            NameEditor.reset(menu.containerId);
            return true;
        }
        if (overName(mouseX, mouseY)) {
            // The box sits 2 pixels left of and 3 above the title, is 4 pixels wider than it, and
            // starts with the current name.
            final var box = names.open(
                    font,
                    leftPos + titleLabelX - 2,
                    topPos + titleLabelY - 3,
                    titleWidth() + 4,
                    portName());
            addRenderableWidget(box);
            // Focusing the box sends typed keys to it.
            setFocused(box);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        drawFrame(graphics, mouseX, mouseY);

        // The port's 27 buffer slots.
        for (var i = 0; i < 27; i++) {
            final var slot = menu.getSlot(i);
            Panel.slot(graphics, skin, leftPos + slot.x, topPos + slot.y);
        }

        if (named()) {
            final var reset = resetRect();
            final var hovered = Panel.inside(mouseX, mouseY, reset[0], reset[1], reset[2], reset[3]);
            // The returned offset moves the reset icon down with the button's pressed look.
            final var offset = Panel.button(graphics, skin, reset[0], reset[1], reset[2], reset[3],
                    hovered ? Panel.Press.HOVER : Panel.Press.NORMAL);
            NameEditor.drawReset(graphics, reset[0], reset[1] + offset, false, 0, skin.text());
        }
    }

    @Override
    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        // The title is hidden while editing so it does not show under the name box.
        if (!names.editing())
            AndroidStationScreen.fit(graphics, font, displayName(), titleLabelX, titleLabelY, titleWidth(), skin.text());
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, skin.text(), false);
    }
}
