/*
 * Checks the mod's network registrations under the test launcher. One test sends a glasses-height
 * payload from a fake player holding survey glasses in the off hand, and expects the height to be
 * stored on that stack. The other reads the registry entries. The ending and galaxy client-bound
 * payloads must be marked optional, and the side config server-bound payload must not.
 */
package io.github.zensavan.singulo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.android.work.SurveyGlassesItem;
import io.github.zensavan.singulo.registry.SinguloItems;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The payloads SinguloNetwork registers while the mod loads reach their handlers. */
class SinguloNetworkTest {
    @Test
    void serverBoundPayloadIsDecodedAndHandled() {
        ServerLevel level = Launcher.startForTests();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "surveyor"));
        ItemStack glasses = new ItemStack(SinguloItems.SURVEY_GLASSES.get());
        // The glasses go in the off hand, which is the hand the check below reads back from.
        player.setItemInHand(InteractionHand.OFF_HAND, glasses);

        // The height is read straight after sending, with no tick in between, so the payload must
        // be decoded and handled within this call.
        NetworkRegistry.sendToServer(player, new GlassesHeightPayload(true, 3));

        assertEquals(3, SurveyGlassesItem.height(player.getItemInHand(InteractionHand.OFF_HAND)));
    }

    @Test
    void endingAndGalaxyPayloadsAreOptional() {
        // Only the registrations are needed here, so the returned level is not kept.
        Launcher.startForTests();
        assertTrue(NetworkRegistry.entry(NetworkRegistry.Direction.TO_CLIENT, EndingPayload.TYPE.id()).optional());
        assertTrue(NetworkRegistry.entry(NetworkRegistry.Direction.TO_CLIENT, GalaxyPayload.TYPE.id()).optional());
        assertFalse(NetworkRegistry.entry(NetworkRegistry.Direction.TO_SERVER, SideConfigPayload.TYPE.id()).optional());
    }
}
