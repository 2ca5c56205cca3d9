/*
 * Drives the RGB dye station directly, without the server loop. The first test lets one serverTick
 * turn a red dye into red ink, then applies pure red to a leather chestplate and checks both the
 * dyed colour and the ink left. The second test asks for a colour the station has no ink for and
 * expects a refusal that leaves the chestplate undyed.
 */
package io.github.zensavan.singulo.dye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class RgbDyeStationTest {
    /** A red dye becomes red ink, and Apply spends the mix and dyes the leather red. */
    @Test
    void dyesTargetWithMixedInk() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(4200, 1, 4000);
        level.setBlockAndUpdate(pos, SinguloBlocks.RGB_DYE_STATION.get().defaultBlockState());
        RgbDyeStationBlockEntity station = (RgbDyeStationBlockEntity) level.getBlockEntity(pos);
        station.items().setItem(RgbDyeStationBlockEntity.RED, new ItemStack(Items.RED_DYE));
        // A single direct serverTick call is enough to turn the dye into PER_DYE units of red ink.
        RgbDyeStationBlockEntity.serverTick(level, pos, level.getBlockState(pos), station);
        assertEquals(RgbDyeStationBlockEntity.PER_DYE, station.ink(RgbDyeStationBlockEntity.RED));

        station.items().setItem(RgbDyeStationBlockEntity.TARGET, new ItemStack(Items.LEATHER_CHESTPLATE));
        // 0xFF0000 is pure red: full red and no green or blue.
        station.setColor(0xFF0000);
        // apply returns true when the ink covers the colour, writes DYED_COLOR onto the target
        // item and takes the ink.
        assertTrue(station.apply());
        assertEquals(0xFF0000, station.items().getItem(RgbDyeStationBlockEntity.TARGET).get(DataComponents.DYED_COLOR).rgb());
        // Pure red costs the full 4 of red ink.
        assertEquals(RgbDyeStationBlockEntity.PER_DYE - RgbDyeStationBlockEntity.MAX_COST, station.ink(RgbDyeStationBlockEntity.RED));
    }

    /** A colour the inks cannot mix is refused and leaves the target undyed. */
    @Test
    void refusesColourWithoutInk() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(4200, 1, 4010);
        level.setBlockAndUpdate(pos, SinguloBlocks.RGB_DYE_STATION.get().defaultBlockState());
        RgbDyeStationBlockEntity station = (RgbDyeStationBlockEntity) level.getBlockEntity(pos);
        station.items().setItem(RgbDyeStationBlockEntity.TARGET, new ItemStack(Items.LEATHER_CHESTPLATE));
        // 0x0000FF is pure blue, and this station was never given any dye, so it holds no ink for
        // it.
        station.setColor(0x0000FF);
        assertFalse(station.apply());
        // A refused apply must not add DYED_COLOR to the target.
        assertFalse(station.items().getItem(RgbDyeStationBlockEntity.TARGET).has(DataComponents.DYED_COLOR));
    }
}
