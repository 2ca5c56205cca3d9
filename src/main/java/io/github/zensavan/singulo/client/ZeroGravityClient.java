/*
 * Runs after each client tick and rewrites only the local player's vertical velocity, leaving
 * horizontal motion untouched. It does nothing while the game is paused, while the player is
 * flying, or when the player is not weightless.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.gravity.ZeroGravity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * 無重力中のローカルプレイヤーの垂直速度を毎 tick 減衰させ、
 * ジャンプキーで上昇、スニークキーで下降させる。
 */
@EventBusSubscriber(modid = "singulo", value = Dist.CLIENT)
public final class ZeroGravityClient {
    private static final double PUSH = 0.04D;
    private static final double DAMPING = 0.9D;

    private ZeroGravityClient() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.isPaused() || player.getAbilities().flying
            || !ZeroGravity.weightless(player)) {
            return;
        }

        Vec3 movement = player.getDeltaMovement();
        // Each tick keeps 90% of the vertical speed and adds or subtracts PUSH for each held key,
        // so holding both keys cancels out. Holding jump alone converges to y = 0.04 / (1 − 0.9) =
        // 0.4 per tick.
        double y = movement.y * DAMPING;
        if (minecraft.options.keyJump.isDown()) y += PUSH;
        if (minecraft.options.keyShift.isDown()) y -= PUSH;
        player.setDeltaMovement(movement.x, y, movement.z);
    }
}
