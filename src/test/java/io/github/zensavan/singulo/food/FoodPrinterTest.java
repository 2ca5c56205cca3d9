/*
 * Tests the food printer in a started server level. The first test loads beef, a cartridge and
 * full energy, selects the printed steak and runs 400 ticks, then checks the output and the energy
 * spent. The second test loads an old 13-slot inventory holding 128 beef into a new printer and
 * checks that no beef is lost, whether it stays in the slot or is dropped nearby. The tick helper
 * is package-private.
 */
package io.github.zensavan.singulo.food;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

class FoodPrinterTest {
    /** Beef is pasted into a protein cartridge, and the paste and 20 FE a tick print a steak. */
    @Test
    void printsSelectedFoodFromPasteAndEnergy() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(4100, 1, 4000);
        level.setBlockAndUpdate(pos, SinguloBlocks.FOOD_PRINTER.get().defaultBlockState());
        FoodPrinterBlockEntity printer = (FoodPrinterBlockEntity) level.getBlockEntity(pos);
        // 16 beef go in the ingredient slot and a food cartridge in its slot; the printer gets its
        // full energy capacity.
        printer.items().setStackInSlot(FoodPrinterBlockEntity.INGREDIENT, new ItemStack(Items.BEEF, 16));
        printer.items().setStackInSlot(FoodPrinterBlockEntity.CARTRIDGE, new ItemStack(SinguloItems.FOOD_CARTRIDGE.get()));
        printer.energy().setEnergy(FoodPrinterBlockEntity.ENERGY_CAPACITY);
        // The food to print is chosen by the ordinal of the PrintedFood constant.
        printer.select(PrintedFood.PRINTED_STEAK.ordinal());

        // 400 ticks must cover both turning beef into paste and the steak's print time.
        tick(level, 400);

        ItemStack out = printer.items().getStackInSlot(FoodPrinterBlockEntity.OUTPUT);
        assertTrue(out.is(PrintedFood.PRINTED_STEAK.item()), "printed " + out);
        // The steak took its print time at 20 FE a tick.
        assertTrue(printer.energy().getEnergyStored()
                <= FoodPrinterBlockEntity.ENERGY_CAPACITY - 20 * PrintedFood.PRINTED_STEAK.ticks());
    }

    /** An old 13-slot save with two full beef stacks keeps the beef that its one protein slot cannot hold. */
    @Test
    void migratingTwoFullInputStacksDropsWhatDoesNotFit() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(4102, 1, 4000);
        level.setBlockAndUpdate(pos, SinguloBlocks.FOOD_PRINTER.get().defaultBlockState());
        FoodPrinterBlockEntity printer = (FoodPrinterBlockEntity) level.getBlockEntity(pos);
        // A 13-slot handler stands in for the older inventory layout, with a full stack of beef in
        // each of slots 0 and 1, 128 in all.
        ItemStackHandler old = new ItemStackHandler(13);
        old.setStackInSlot(0, new ItemStack(Items.BEEF, 64));
        old.setStackInSlot(1, new ItemStack(Items.BEEF, 64));
        CompoundTag tag = new CompoundTag();
        // The old handler is serialized under the "items" key and handed to loadAdditional as if
        // read from a save.
        tag.put("items", NbtCompat.serialize(old, level.registryAccess()));
        printer.loadAdditional(tag, level.registryAccess());

        // The migration result is read after one server tick.
        tick(level, 1);

        // Adds up the stack counts of every item entity within 2 blocks of the printer's block
        // box.
        int dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).stream()
                .mapToInt(item -> item.getItem().getCount()).sum();
        // No beef may be lost: whatever the one ingredient slot kept plus everything dropped must
        // come to 128.
        assertEquals(128, printer.items().getStackInSlot(FoodPrinterBlockEntity.INGREDIENT).getCount() + dropped);
    }

    /**
     * Package-private, unlike the private tick helpers in the other tests.
     */
    static void tick(ServerLevel level, int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }
}
