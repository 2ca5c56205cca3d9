/*
 * Opens a delivery port's screen and clicks its title to start editing. It types a name one
 * character at a time and presses Enter, then reads the name back from the port's block entity on
 * the server.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.zensavan.singulo.android.work.DeliveryPortBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DeliveryPortScreenTest {
    /** Clicking the title opens the name box; Enter sends the typed name and the port takes it. */
    @Test
    void titleRenamesThePort() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 5000);
        level.setBlockAndUpdate(pos, SinguloBlocks.ANDROID_DELIVERY_PORT.get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        DeliveryPortBlockEntity port = (DeliveryPortBlockEntity) level.getBlockEntity(pos);

        Screen screen = assertInstanceOf(DeliveryPortScreen.class, ClientScreens.open(player));
        ClientScreens.frame(screen);
        // The title sits at (8, 6) in the centred 176 x 184 window.
        int left = (ClientScreens.WIDTH - 176) / 2;
        int top = (ClientScreens.HEIGHT - 184) / 2;
        // Here left = (427 - 176) / 2 = 125 and top = (240 - 184) / 2 = 28, so the click lands at
        // (135, 34), 2 pixels into the title.
        screen.mouseClicked(new MouseButtonEvent(left + 10, top + 6, 0), false);
        // Each character goes through charTyped, the way typed keys reach a screen, rather than
        // through setting the box's text.
        for (char c : "Dock".toCharArray()) screen.charTyped(c);
        // Enter arrives as a key press with scancode and modifiers 0, and the port's name is
        // checked only after it.
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        assertEquals("Dock", port.name());
    }
}
