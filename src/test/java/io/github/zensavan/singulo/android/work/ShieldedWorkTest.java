/*
 * Checks that an android can still work inside a running shield tower when the order's owner has
 * signed the permit that sits in the tower. The test builds a workshop with an empty chest, so the
 * cobblestone can only come from a procedure card that mines one stone block. It then starts the
 * tower with a creative energy source, a creative catalyst and the signed permit. An order for one
 * cobblestone goes to a guard android that has a mining upgrade. The test passes once that stone
 * block turns to air within the tick budget.
 */
package io.github.zensavan.singulo.android.work;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A running shield holds off the androids of the players it does not trust; its permit lets its holder's in. */
class ShieldedWorkTest {
    @Test
    void permitHoldersAndroidMinesInsideTheShield() {
        ServerLevel level = Workshops.level();
        BlockPos origin = Workshops.origin();
        ServerPlayer owner = Workshops.player(level, "shielded-owner", origin.offset(2, 1, 6));
        WorkConsoleBlockEntity console = Workshops.build(level, origin, 0, owner);
        BlockPos stone = origin.offset(0, 1, 5);
        Workshops.set(level, stone, Blocks.STONE.defaultBlockState());
        ItemStack card = new ItemStack(Workshops.item("procedure_card"));
        // The card holds a single MINE step whose start and end are both the stone block, and its
        // result is one cobblestone; `recordedIn(level)` is applied before the step is written to
        // the card.
        RecipeData.procedure(List.of(new ProcedureStep(ProcedureStep.MINE, stone, stone, ItemStack.EMPTY).recordedIn(level)),
                new ItemStack(Items.COBBLESTONE)).write(card, level.registryAccess());
        ((RecipeRackBlockEntity) level.getBlockEntity(origin.offset(Workshops.RACK))).items().setStackInSlot(19, card);

        // A tower nobody owns, running over the workshop, with the permit its holder signed by using it.
        BlockPos tower = origin.offset(6, 1, 6);
        Workshops.set(level, tower, SinguloBlocks.SHIELD_TOWER_CORE.get().defaultBlockState());
        Workshops.set(level, tower.east(), SinguloBlocks.CREATIVE_ENERGY_SOURCE.get().defaultBlockState());
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SinguloItems.SHIELD_PERMIT.get()));
        owner.getMainHandItem().getItem().use(level, owner, InteractionHand.MAIN_HAND);
        // The catalyst slot and the extra slot belong to one handler, and both are filled from
        // here: the creative catalyst goes in one, and the permit the owner just used goes in the
        // other.
        var slots = ((CatalystDeviceBlockEntity) level.getBlockEntity(tower)).catalystSlot();
        slots.setStackInSlot(CatalystDeviceBlockEntity.CATALYST_SLOT, new ItemStack(SinguloItems.CREATIVE_CATALYST.get()));
        slots.setStackInSlot(CatalystDeviceBlockEntity.EXTRA_SLOT, owner.getMainHandItem());
        // A few ticks let the tower take its energy and catalyst and start running before any
        // android moves.
        Workshops.tick(level, 5);

        BladeAndroid android = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        android.makeGuard(null, origin.offset(2, 1, 4), 0, 30);
        android.snapTo(Vec3.atBottomCenterOf(origin.offset(2, 1, 2)));
        // Inventory slot 4 takes the mining upgrade; the shown code shows no other mining source
        // for this android.
        android.inventory().setItem(4, new ItemStack(Workshops.item("android_mining_upgrade")));
        level.addFreshEntity(android);
        // A null result means the order was accepted; a non-null Component carries the reason it
        // was refused.
        Component error = console.start(owner, new ItemStack(Items.COBBLESTONE), 1, List.of(android.getUUID()),
                origin.offset(Workshops.DELIVERY));
        // The message supplier runs only when the assertion fails, so `error.getString()` is never
        // called on null.
        assertNull(error, () -> "order refused: " + error.getString());

        // The loop steps 20 ticks at a time for at most 2400 ticks (120 rounds) and stops early
        // once the stone block is air.
        for (int t = 0; t < 2400 && !level.getBlockState(stone).isAir(); t += 20) {
            Workshops.tick(level, 20);
        }
        assertTrue(level.getBlockState(stone).isAir(), "the permit holder's android mined nothing inside the shield");
        // The android is removed so it does not keep acting in the shared overworld used by later
        // tests.
        android.discard();
    }
}
