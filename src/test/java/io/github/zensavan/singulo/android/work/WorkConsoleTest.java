/*
 * Checks the work console's order handling. The console plans a crafting chain from the rack's
 * recipe cards and hands it to an android. It refuses products that have no card. A standing order
 * starts on a redstone rising edge, and comparators read a signal while orders are listed. Each
 * test builds its own workshop and adds one guard android near the console. It then either ticks
 * the server until delivery or calls the console's methods directly. The last test sets up two
 * orders by hand and checks which one `requestJob` removes while it looks for work.
 */
package io.github.zensavan.singulo.android.work;

import static io.github.zensavan.singulo.android.work.Workshops.CHEST;
import static io.github.zensavan.singulo.android.work.Workshops.CONSOLE;
import static io.github.zensavan.singulo.android.work.Workshops.DELIVERY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.registry.SinguloEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The work console takes orders, hands them to androids and answers redstone. */
class WorkConsoleTest {
    /**
     * Creates a guard android inside the workshop area, near the console, and adds it to the
     * level; the caller has to discard it at the end of the test.
     */
    private static BladeAndroid worker(ServerLevel level, BlockPos origin) {
        BladeAndroid android = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        android.makeGuard(null, origin.offset(2, 1, 4), 0, 30);
        android.snapTo(Vec3.atBottomCenterOf(origin.offset(2, 1, 2)));
        level.addFreshEntity(android);
        return android;
    }

    @Test
    void androidFetchesCraftsAndDeliversAnOrder() {
        ServerLevel level = Workshops.level();
        BlockPos origin = Workshops.origin();
        ServerPlayer owner = Workshops.player(level, "work-owner", origin.offset(2, 1, 6));
        // The chest starts with 2 logs, and the order below needs only one.
        WorkConsoleBlockEntity console = Workshops.build(level, origin, 2, owner);
        BladeAndroid android = worker(level, origin);

        // 8 sticks need one log made into planks at the table, then the planks into sticks.
        Component error = console.start(owner, new ItemStack(Items.STICK), 8, List.of(android.getUUID()),
                origin.offset(DELIVERY));
        assertNull(error, () -> "order refused: " + error.getString());
        assertTrue(android.isWorking());

        // The loop ticks in steps of 20 until 8 sticks lie in the delivery port, for at most 2400
        // ticks.
        for (int t = 0; t < 2400 && Workshops.delivered(level, origin, Items.STICK) < 8; t += 20) {
            Workshops.tick(level, 20);
        }
        // Extra ticks give the console time to close the finished order and release the android
        // before the checks below.
        Workshops.tick(level, 40);
        assertEquals(8, Workshops.delivered(level, origin, Items.STICK));
        assertTrue(console.orders().isEmpty());
        assertFalse(android.isWorking());
        // One log was fetched from the chest behind the supply port; the other stays there.
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(origin.offset(CHEST));
        // The logs are summed over every chest slot, because the remaining log may not be in slot
        // 0.
        int logs = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (chest.getItem(i).is(Items.OAK_LOG)) logs += chest.getItem(i).getCount();
        }
        // 1 log makes 4 planks, and 4 planks make two stick crafts of 4 each, so 8 sticks use 1 of
        // the 2 logs.
        assertEquals(1, logs);
        android.discard();
    }

    @Test
    void orderForAnItemWithoutACardIsRefused() {
        ServerLevel level = Workshops.level();
        BlockPos origin = Workshops.origin();
        ServerPlayer owner = Workshops.player(level, "work-owner-2", origin.offset(2, 1, 6));
        WorkConsoleBlockEntity console = Workshops.build(level, origin, 2, owner);
        BladeAndroid android = worker(level, origin);

        // The rack has no card that makes diamonds, so `start` returns a refusal message.
        assertNotNull(console.start(owner, new ItemStack(Items.DIAMOND), 1, List.of(android.getUUID()),
                origin.offset(DELIVERY)));
        // A refused order leaves no entry in the list and does not mark the android as working.
        assertTrue(console.orders().isEmpty());
        assertFalse(android.isWorking());
        android.discard();
    }

    @Test
    void leverPulseStartsTheStandingOrderAndComparatorsSeeIt() {
        ServerLevel level = Workshops.level();
        BlockPos origin = Workshops.origin();
        ServerPlayer owner = Workshops.player(level, "work-owner-3", origin.offset(2, 1, 6));
        WorkConsoleBlockEntity console = Workshops.build(level, origin, 2, owner);
        BladeAndroid android = worker(level, origin);
        BlockPos consolePos = origin.offset(CONSOLE);

        // Registering a standing order returns null on success, but it does not start any work
        // yet.
        assertNull(console.register(owner, new ItemStack(Items.STICK), 4, 1, origin.offset(DELIVERY),
                List.of(android.getUUID())));
        Workshops.tick(level, 40);
        // Without a redstone signal, ticking does not turn the standing order into a listed order.
        assertTrue(console.orders().isEmpty());
        // While no orders are listed, the comparator output is 0.
        assertEquals(0, level.getBlockState(consolePos).getAnalogOutputSignal(level, consolePos, Direction.NORTH));

        // A lever beside the console: the block passes the rising edge to onSignal.
        Workshops.set(level, consolePos.west(), Blocks.LEVER.defaultBlockState().setValue(LeverBlock.POWERED, true));
        // The console sees the power as soon as the lever is placed, before any tick.
        assertTrue(console.powered());
        Workshops.tick(level, 40);
        assertFalse(console.orders().isEmpty());
        // Once an order is listed, the comparator output rises to full strength, 15.
        assertEquals(15, level.getBlockState(consolePos).getAnalogOutputSignal(level, consolePos, Direction.NORTH));
        android.discard();
    }

    @Test
    void stockOrderSettledWhileLookingForOtherWorkLeavesTheRestListed() {
        ServerLevel level = Workshops.level();
        BlockPos origin = Workshops.origin();
        ServerPlayer owner = Workshops.player(level, "work-owner-4", origin.offset(2, 1, 6));
        WorkConsoleBlockEntity console = Workshops.build(level, origin, 0, owner);
        BladeAndroid android = worker(level, origin);
        WorkOrder waiting = new WorkOrder(1, new ItemStack(Items.STICK), 1, null);
        // Status 1 with a retry time of Long.MAX_VALUE keeps this order waiting, and it never
        // comes up for another try.
        waiting.status = 1;
        waiting.retryAt = Long.MAX_VALUE;
        WorkOrder stock = new WorkOrder(2, new ItemStack(Items.STICK), 1, null);
        // The second order is a stock order, and `hold` gives it a stick held at the workshop
        // origin.
        stock.toStock = true;
        stock.hold(origin, new ItemStack(Items.STICK), 1);
        for (WorkOrder o : List.of(waiting, stock)) {
            o.workers.add(android.getUUID());
            console.orders().add(o);
        }

        // With nothing to do for the waiting order, the android is told to wait. During that
        // search the stock order is settled and taken off the list.
        assertEquals(WorkJob.Type.WAIT, console.requestJob(android).type());
        // Only the waiting order is left, in its original place.
        assertEquals(List.of(waiting), console.orders());
        android.discard();
    }
}
