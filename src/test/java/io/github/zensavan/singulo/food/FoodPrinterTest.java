package io.github.zensavan.singulo.food;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

class FoodPrinterTest {
    /** Beef is pasted into a protein cartridge, and the paste and 20 FE a tick print a steak. */
    @Test
    void printsSelectedFoodFromPasteAndEnergy() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(4100, 1, 4000);
        level.setBlockAndUpdate(pos, SinguloBlocks.FOOD_PRINTER.get().defaultBlockState());
        FoodPrinterBlockEntity printer = (FoodPrinterBlockEntity) level.getBlockEntity(pos);
        printer.items().setStackInSlot(FoodPrinterBlockEntity.INGREDIENT, new ItemStack(Items.BEEF, 16));
        printer.items().setStackInSlot(FoodPrinterBlockEntity.CARTRIDGE, new ItemStack(SinguloItems.FOOD_CARTRIDGE.get()));
        printer.energy().setEnergy(FoodPrinterBlockEntity.ENERGY_CAPACITY);
        printer.select(PrintedFood.PRINTED_STEAK.ordinal());

        tick(level, 400);

        ItemStack out = printer.items().getStackInSlot(FoodPrinterBlockEntity.OUTPUT);
        assertTrue(out.is(PrintedFood.PRINTED_STEAK.item()), "printed " + out);
        // The steak took its print time at 20 FE a tick.
        assertTrue(printer.energy().getEnergyStored()
                <= FoodPrinterBlockEntity.ENERGY_CAPACITY - 20 * PrintedFood.PRINTED_STEAK.ticks());
    }

    static void tick(ServerLevel level, int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }
}
