package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.network.RenameAndroidPayload;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Inline edit box for renaming an android. */
final class NameEditor {
    private @Nullable EditBox box;

    boolean editing() {
        return box != null;
    }

    /**
     * Makes a 14-pixel-tall field holding the current name, capped at 32 characters, and makes it
     * the open box. Any box already open is dropped without sending its text.
     */
    EditBox open(final Font font, final int x, final int y, final int width, final String current) {
        final EditBox field = new EditBox(font, x, y, width, 14,
            Component.translatable("gui.singulo.android.rename"));
        field.setMaxLength(32);
        field.setValue(current);
        field.setFocused(true);
        field.setCanLoseFocus(false); // keep keyboard focus while clicking elsewhere in the panel
        field.setBordered(true);
        this.box = field;
        return field;
    }

    /** @return the edit box while a name is being edited, else null */
    @Nullable EditBox box() {
        return this.box;
    }

    /**
     * Sends the field's text as the new name, then closes. It returns the field so the caller can
     * remove the widget. When nothing is open, nothing is sent and null is returned.
     */
    @Nullable EditBox commit(final int containerId) {
        final EditBox field = this.box;
        if (field != null) {
            ClientPacketDistributor.sendToServer(new RenameAndroidPayload(containerId, field.getValue()));
        }
        this.box = null;
        return field;
    }

    /**
     * Closes without sending anything; the name stays as it was.
     */
    @Nullable EditBox cancel() {
        final EditBox field = this.box;
        this.box = null;
        return field;
    }

    /**
     * Sends the same rename packet as a commit, but with an empty name, and needs no open box.
     */
    static void reset(final int containerId) {
        ClientPacketDistributor.sendToServer(new RenameAndroidPayload(containerId, ""));
    }

    /** Reset button icon, drawn inside the row. */
    static void drawReset(final GuiGraphicsExtractor graphics, final int x, final int y, final boolean hover,
                          final int light, final int dark) {
        // The two overlapping fills form a 10x10 plate with its corner pixels left out.
        graphics.fill(x, y + 1, x + 10, y + 9, light);
        graphics.fill(x + 1, y, x + 9, y + 10, light);
        final int ink = hover ? 0xFFFFFFFF : dark;
        graphics.fill(x + 3, y + 2, x + 6, y + 3, ink);  // arc, top
        graphics.fill(x + 2, y + 3, x + 3, y + 7, ink);  // arc, left
        graphics.fill(x + 3, y + 7, x + 7, y + 8, ink);  // arc, bottom
        graphics.fill(x + 7, y + 5, x + 8, y + 7, ink);  // arc, right
        graphics.fill(x + 6, y + 1, x + 7, y + 4, ink);  // arrow head, vertical
        graphics.fill(x + 5, y + 3, x + 8, y + 4, ink);  // arrow head, horizontal
    }

    /** @return what the event means to the name field: 0 not editing, 1 confirm, 2 cancel,
     * 3 forwarded to the field */
    int key(final int keyCode, final int scanCode, final int modifiers) {
        final EditBox field = this.box;
        if (field == null) {
            return 0;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            return 1;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            return 2;
        }
        // Every other key goes to the field, and 3 is returned even if the field ignored it.
        field.keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
        return 3;
    }
}
