package io.github.zensavan.singulo.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.android.work.AndroidEscrowData;
import io.github.zensavan.singulo.registry.SinguloEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** An android on an escrowed order hands its cargo back to the escrow record when its work ends. */
class EscrowRecoveryTest {
    @Test
    void endingEscrowedWorkReturnsTheCargoToTheRecord() {
        ServerLevel level = Androids.level();
        BladeAndroid android = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        UUID request = UUID.randomUUID();
        UUID owner = UUID.randomUUID();
        AndroidEscrowData data = AndroidEscrowData.get(level);
        AndroidEscrowData.Entry entry = data.create(request, owner, BlockPos.ZERO, UUID.randomUUID(),
                new ItemStack(Items.STICK), 4, List.of(new ItemStack(Items.OAK_LOG, 2)));
        data.bind(entry, 1, android.getUUID());
        android.bindEscrow(request, owner);
        android.addToCarry(new ItemStack(Items.OAK_LOG, 2));

        android.clearWork();

        assertNull(android.escrowRequest());
        assertTrue(android.carryEmpty());
        assertNull(entry.worker);
        // The offer's two logs plus the two carried back.
        assertEquals(4, data.inputs(entry).stream().filter(s -> s.is(Items.OAK_LOG)).mapToInt(ItemStack::getCount).sum());
        // The order still runs; the record survives a save and load with its worker back.
        AndroidEscrowData loaded = AndroidEscrowData.load(data.save(new CompoundTag(), level.registryAccess()), level.registryAccess());
        assertFalse(loaded.quarantined(request));
        assertEquals(AndroidEscrowData.State.RUNNING, loaded.find(request).state);
    }
}
