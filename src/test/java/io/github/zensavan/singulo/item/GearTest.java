/*
 * Checks worn and held gear through the game's own paths: a zombie fall for armour, player tick
 * events for the manipulator, and login events for the handbook. The floor helper hands each test
 * a fresh stone block along a row of its own by advancing a shared counter, so tests in the same
 * level do not land on each other's blocks. The fall helper returns the health lost, so each
 * damage test compares it against zero.
 */
package io.github.zensavan.singulo.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.energy.SinguloItemEnergy;
import io.github.zensavan.singulo.registry.SinguloItems;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.junit.jupiter.api.Test;

/** The worn and held gear acts through the listeners the mod registers on the game bus. */
class GearTest {
    /**
     * Shared by every call to floor; each call advances it, moving the next floor 20 blocks
     * further west.
     */
    private static int next;

    /** A fresh stone floor, far from the other tests', and the block above it. */
    private static synchronized BlockPos floor(ServerLevel level) {
        // The first call gives x = -420 and the second x = -440; synchronized keeps two parallel
        // tests from getting the same spot.
        BlockPos pos = new BlockPos(-400 - 20 * ++next, 60, -400);
        level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        // The returned position is the air block on top of the stone, where entities stand.
        return pos.above();
    }

    /** Health a zombie wearing {@code stack} in {@code slot} loses landing from a 30-block fall. */
    private static float fallLoss(ServerLevel level, EquipmentSlot slot, ItemStack stack) {
        BlockPos at = floor(level);
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        // The zombie starts five blocks above the floor, and the move of eight blocks down is more
        // than enough for it to land.
        zombie.setPos(at.getX() + 0.5, at.getY() + 5, at.getZ() + 0.5);
        level.addFreshEntity(zombie);
        // The item is put on after the zombie is added to the level, and health is read just
        // before the fall.
        zombie.setItemSlot(slot, stack);
        float health = zombie.getHealth();
        // Setting the fall distance to 30 makes the landing count as a 30-block fall although the
        // zombie moves only about five blocks.
        zombie.fallDistance = 30;
        zombie.move(MoverType.SELF, new Vec3(0, -8, 0));
        assertTrue(zombie.onGround(), "the zombie did not land");
        float lost = health - zombie.getHealth();
        zombie.discard();
        return lost;
    }

    @Test
    void wingsStopFallDamage() {
        ServerLevel level = Launcher.startForTests();
        assertEquals(0f, fallLoss(level, EquipmentSlot.CHEST, new ItemStack(SinguloItems.AFTERGLOW_WINGS.get())));
        // The same fall with an empty chest slot must hurt, which shows the zero above comes from
        // the wings and not from the setup.
        assertTrue(fallLoss(level, EquipmentSlot.CHEST, ItemStack.EMPTY) > 0f, "an unprotected fall must hurt");
    }

    @Test
    void bootsStopFallDamage() {
        ServerLevel level = Launcher.startForTests();
        assertEquals(0f, fallLoss(level, EquipmentSlot.FEET, new ItemStack(SinguloItems.GRAVITY_BOOTS.get())));
    }

    @Test
    void chargedManipulatorPushesTheEntityAhead() {
        ServerLevel level = Launcher.startForTests();
        BlockPos at = floor(level);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "pusher"));
        // Facing south (+z), with a zombie three blocks ahead.
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(player);
        ItemStack manipulator = new ItemStack(SinguloItems.GRAVITON_MANIPULATOR.get());
        GravityGauntletItem tool = (GravityGauntletItem) manipulator.getItem();
        // The stack's energy is filled to capacity before it is put in the player's hand.
        new SinguloItemEnergy(manipulator, tool.capacity()).receiveEnergy(tool.capacity(), false);
        player.setItemInHand(InteractionHand.MAIN_HAND, manipulator);
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 3.5);
        level.addFreshEntity(zombie);

        // The input is held on through 40 post player tick events posted straight to the bus, then
        // set off again.
        GravitonManipulatorItem.setInput(player, true, false);
        for (int i = 0; i < 40; i++) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        GravitonManipulatorItem.setInput(player, false, false);

        // The zombie stands three blocks south, so a push shows as movement toward positive z of
        // more than one block per tick.
        assertTrue(zombie.getDeltaMovement().z > 1.0, "the pulse did not push: " + zombie.getDeltaMovement());
        zombie.discard();
        player.discard();
    }

    @Test
    void handbookIsGivenOnceAtFirstLogin() {
        ServerLevel level = Launcher.startForTests();
        BlockPos at = floor(level);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "reader"));
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(player);

        // The login event is posted twice for the same player; a count of one proves the handbook
        // is not given again.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        assertEquals(1, player.getInventory().countItem(SinguloItems.HANDBOOK.get()));
        player.discard();
    }
}
