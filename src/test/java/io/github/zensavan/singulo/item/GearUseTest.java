/*
 * Uses the held tools directly through their item methods and checks what they do to a zombie
 * placed ahead of the player, to the stack's stored energy, or to the menu that opens. The player
 * helper gives each test a fresh floor in a row of its own by advancing a shared counter, and
 * faces the player south, so the zombie helper's offset along positive z puts the zombie straight
 * ahead. Energy is read back by wrapping the stack in SinguloItemEnergy again with the tool's
 * capacity, after the use, to see what was spent.
 */
package io.github.zensavan.singulo.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.energy.SinguloItemEnergy;
import io.github.zensavan.singulo.registry.SinguloItems;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.junit.jupiter.api.Test;

/** The held tools act when used: the gauntlet grabs what the player looks at, the manipulator charges and fires, the pocket opens, the permit takes its user. */
class GearUseTest {
    /**
     * Shared by every call to player; each call moves the new floor 20 blocks further west, on a
     * row at z = -600.
     */
    private static int next;

    /** A player on a fresh stone floor, far from the other tests', facing south (+z). */
    private static synchronized ServerPlayer player(ServerLevel level) {
        BlockPos pos = new BlockPos(-400 - 20 * ++next, 60, -600);
        level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "user"));
        // The player stands on top of the stone, and a yaw of 0 faces south, toward positive z.
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(player);
        return player;
    }

    /** A zombie standing {@code ahead} blocks south of the player. */
    private static Zombie zombieAhead(ServerLevel level, ServerPlayer player, double ahead) {
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        // The zombie keeps the player's x and y, so it sits on the line the player looks along.
        zombie.setPos(player.getX(), player.getY(), player.getZ() + ahead);
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void gauntletPullsTheEntityLookedAtAndPays() {
        ServerLevel level = Launcher.startForTests();
        ServerPlayer player = player(level);
        ItemStack gauntlet = new ItemStack(SinguloItems.INERTIAL_CONTROL_GAUNTLET.get());
        GravityGauntletItem tool = (GravityGauntletItem) gauntlet.getItem();
        var energy = new SinguloItemEnergy(gauntlet, tool.capacity());
        energy.receiveEnergy(tool.capacity(), false);
        player.setItemInHand(InteractionHand.MAIN_HAND, gauntlet);
        Zombie zombie = zombieAhead(level, player, 8);
        // The zombie starts moving away at 0.5 along z, so a z below -1.0 afterwards means the
        // gauntlet reversed it toward the player.
        zombie.setDeltaMovement(new Vec3(0, 0, 0.5));

        tool.use(level, player, InteractionHand.MAIN_HAND);

        assertTrue(zombie.getDeltaMovement().z < -1.0, "the zombie was not pulled in: " + zombie.getDeltaMovement());
        // The charge drops by exactly one use's cost; the main-hand stack is read again after the
        // use.
        assertEquals(tool.capacity() - GravityGauntletItem.ENERGY_PER_USE,
                new SinguloItemEnergy(player.getMainHandItem(), tool.capacity()).getEnergyStored());
        zombie.discard();
        player.discard();
    }

    @Test
    void emptyGauntletLeavesTheEntityAlone() {
        ServerLevel level = Launcher.startForTests();
        ServerPlayer player = player(level);
        // The gauntlet is given no energy, so its use is expected to fail and leave the zombie's
        // motion at zero.
        ItemStack gauntlet = new ItemStack(SinguloItems.INERTIAL_CONTROL_GAUNTLET.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, gauntlet);
        Zombie zombie = zombieAhead(level, player, 4);

        InteractionResult result = gauntlet.getItem().use(level, player, InteractionHand.MAIN_HAND);

        assertEquals(InteractionResult.FAIL, result);
        assertEquals(0.0, zombie.getDeltaMovement().z);
        zombie.discard();
        player.discard();
    }

    @Test
    void gauntletDoesNotReachThroughAWall() {
        ServerLevel level = Launcher.startForTests();
        ServerPlayer player = player(level);
        ItemStack gauntlet = new ItemStack(SinguloItems.INERTIAL_CONTROL_GAUNTLET.get());
        GravityGauntletItem tool = (GravityGauntletItem) gauntlet.getItem();
        new SinguloItemEnergy(gauntlet, tool.capacity()).receiveEnergy(tool.capacity(), false);
        player.setItemInHand(InteractionHand.MAIN_HAND, gauntlet);
        Zombie zombie = zombieAhead(level, player, 6);
        // Stone is placed three blocks south of the block holding the player's eyes, between the
        // player and the zombie six blocks ahead.
        level.setBlockAndUpdate(BlockPos.containing(player.getEyePosition()).south(3), Blocks.STONE.defaultBlockState());

        assertEquals(InteractionResult.FAIL, tool.use(level, player, InteractionHand.MAIN_HAND));
        assertEquals(0.0, zombie.getDeltaMovement().z);
        zombie.discard();
        player.discard();
    }

    @Test
    void pocketKeepsWhatIsPutInItAcrossOpenings() {
        ServerLevel level = Launcher.startForTests();
        ServerPlayer player = player(level);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SinguloItems.DIMENSIONAL_POCKET.get()));
        DimensionalPocketItem pocket = (DimensionalPocketItem) player.getMainHandItem().getItem();

        pocket.use(level, player, InteractionHand.MAIN_HAND);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, player.containerMenu);
        // Diamonds go into slot 4, then the menu is closed.
        menu.getSlot(4).set(new ItemStack(Items.DIAMOND, 5));
        player.closeContainer();
        // Another pocket opens the same store.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SinguloItems.DIMENSIONAL_POCKET.get()));
        // The same item instance is used again, but the hand now holds a new pocket stack.
        pocket.use(level, player, InteractionHand.MAIN_HAND);

        ChestMenu again = assertInstanceOf(ChestMenu.class, player.containerMenu);
        // The diamonds put in slot 4 are expected back in slot 0 of the new menu.
        ItemStack kept = again.getSlot(0).getItem();
        assertEquals(Items.DIAMOND, kept.getItem());
        assertEquals(5, kept.getCount());
        player.discard();
    }

    @Test
    void manipulatorChargesWhileUsedAndPullsOnRelease() {
        ServerLevel level = Launcher.startForTests();
        ServerPlayer player = player(level);
        ItemStack manipulator = new ItemStack(SinguloItems.GRAVITON_MANIPULATOR.get());
        GravityGauntletItem tool = (GravityGauntletItem) manipulator.getItem();
        new SinguloItemEnergy(manipulator, tool.capacity()).receiveEnergy(tool.capacity(), false);
        player.setItemInHand(InteractionHand.MAIN_HAND, manipulator);
        Zombie zombie = zombieAhead(level, player, 3);

        // The use starts the charge; the 40 post player tick events below stand in for holding the
        // key.
        tool.use(level, player, InteractionHand.MAIN_HAND);
        for (int i = 0; i < 40; i++) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        // No pulse may fire while the key is held, so the zombie's z motion must still be exactly
        // zero.
        assertEquals(0.0, zombie.getDeltaMovement().z, "the pulse fired before the key was let go");
        // Letting go is what fires the pulse, which pulls the zombie toward the player, shown by z
        // motion below -1.0.
        player.releaseUsingItem();

        assertTrue(zombie.getDeltaMovement().z < -1.0, "the pulse did not pull: " + zombie.getDeltaMovement());
        // Charging costs energy every tick held, so 40 ticks at an assumed 10 a tick would leave
        // the stack 400 below capacity.
        assertEquals(tool.capacity() - 40 * GravitonManipulatorItem.ENERGY_PER_TICK,
                new SinguloItemEnergy(manipulator, tool.capacity()).getEnergyStored());
        zombie.discard();
        player.discard();
    }

    @Test
    void permitAddsItsUserOnce() {
        ServerLevel level = Launcher.startForTests();
        ServerPlayer player = player(level);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SinguloItems.SHIELD_PERMIT.get()));
        ItemStack permit = player.getMainHandItem();

        permit.getItem().use(level, player, InteractionHand.MAIN_HAND);
        // A second use by the same player must not add a second entry.
        permit.getItem().use(level, player, InteractionHand.MAIN_HAND);

        // The member keeps the player's UUID and the name "user" from the player helper's profile.
        assertEquals(List.of(new ShieldPermitItem.Member(player.getUUID(), "user")), ShieldPermitItem.members(permit));
        player.discard();
    }
}
