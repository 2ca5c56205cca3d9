/*
 * Tests the android station, which turns a memory core and one kit into a guard using stored
 * energy. Each test places a station on a fresh floor, fills the memory and kit slots, sets the
 * energy and ticks 40 times. One test gives enough energy and expects exactly one guard homed at
 * the station. The other gives one FE short of a print and expects nothing to be made or used.
 */
package io.github.zensavan.singulo.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The station prints a guard from a memory core, a kit and its energy. */
class AndroidStationTest {
    @Test
    void stationPrintsAGuardFromItsInputsAndEnergy() {
        ServerLevel level = Androids.level();
        BlockPos pos = Androids.floor(level).above();
        level.setBlockAndUpdate(pos, SinguloBlocks.ANDROID_STATION.get().defaultBlockState());
        AndroidStationBlockEntity station = (AndroidStationBlockEntity) level.getBlockEntity(pos);
        // 400,000 FE is enough for one print. The energy assertion below expects exactly PRINT_FE
        // to be spent, so the station may draw nothing else during the 40 ticks.
        station.energy().setEnergy(400_000);
        station.items().setStackInSlot(AndroidStationBlockEntity.SLOT_MEMORY,
                new ItemStack(Androids.item(AndroidKind.BLADE.memoryId())));
        // Three kits show that one print uses exactly one, leaving 2.
        station.items().setStackInSlot(AndroidStationBlockEntity.SLOT_KIT, new ItemStack(Androids.item("android_kit"), 3));

        Androids.tick(level, 40);

        // Only androids whose home is the station's own position count, which excludes anything
        // else inside the 16-block search box.
        List<RuinAndroid> printed = Androids.near(level, pos).stream().filter(a -> pos.equals(a.home())).toList();
        assertEquals(1, printed.size());
        RuinAndroid guard = printed.get(0);
        assertInstanceOf(BladeAndroid.class, guard);
        assertTrue(guard.isGuard());
        assertEquals(2, station.items().getStackInSlot(AndroidStationBlockEntity.SLOT_KIT).getCount());
        assertEquals(400_000 - AndroidStationBlockEntity.PRINT_FE, station.energy().getEnergyStored());
        guard.discard();
    }

    @Test
    void stationWithoutEnergyPrintsNothing() {
        ServerLevel level = Androids.level();
        BlockPos pos = Androids.floor(level).above();
        level.setBlockAndUpdate(pos, SinguloBlocks.ANDROID_STATION.get().defaultBlockState());
        AndroidStationBlockEntity station = (AndroidStationBlockEntity) level.getBlockEntity(pos);
        // PRINT_FE - 1 is the largest amount that must still block a print.
        station.energy().setEnergy(AndroidStationBlockEntity.PRINT_FE - 1);
        station.items().setStackInSlot(AndroidStationBlockEntity.SLOT_MEMORY,
                new ItemStack(Androids.item(AndroidKind.BLADE.memoryId())));
        station.items().setStackInSlot(AndroidStationBlockEntity.SLOT_KIT, new ItemStack(Androids.item("android_kit")));

        Androids.tick(level, 40);

        assertTrue(Androids.near(level, pos).stream().noneMatch(a -> pos.equals(a.home())));
        // The single kit is still there, so no print was started.
        assertEquals(1, station.items().getStackInSlot(AndroidStationBlockEntity.SLOT_KIT).getCount());
    }
}
