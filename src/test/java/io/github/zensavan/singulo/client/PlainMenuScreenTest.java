package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.machine.RecipeSelection;
import io.github.zensavan.singulo.machine.SideConfig;
import io.github.zensavan.singulo.pipe.FluidPumpBlock;
import io.github.zensavan.singulo.pipe.FluidPumpBlockEntity;
import io.github.zensavan.singulo.reactor.PenroseReactorBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PlainMenuScreenTest {
    /** The pump's screen shows its synced values, and its "east" button closes the east outlet. */
    @Test
    void pumpFaceButtonClosesTheFace() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 4000);
        level.setBlockAndUpdate(pos, SinguloBlocks.FLUID_PUMP.get().defaultBlockState()
                .setValue(FluidPumpBlock.INTAKE, Direction.NORTH));
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        FluidPumpBlockEntity pump = (FluidPumpBlockEntity) level.getBlockEntity(pos);
        pump.open(player);

        PlainMenuScreen<?> screen = assertInstanceOf(PlainMenuScreen.class, ClientScreens.open(player));
        // Value 0 is the intake's face (north = 2), value 1 the closed faces (none).
        assertTrue(ClientScreens.frame(screen).drawnText().contains("intake north, closed none, active false"));
        assertTrue(pump.open(Direction.EAST));

        // One button per face in data-value order, in rows above the centred 176 x 166 window,
        // each row 16 pixels above the last once the window's width is used up.
        int left = (ClientScreens.WIDTH - 176) / 2;
        int x = left;
        int y = (ClientScreens.HEIGHT - 166) / 2 - 16;
        for (Direction face : Direction.values()) {
            int w = Minecraft.getInstance().font.width(face.getSerializedName()) + 8;
            if (x > left && x + w > left + 176) {
                x = left;
                y -= 16;
            }
            if (face == Direction.EAST) break;
            x += w + 2;
        }
        screen.mouseClicked(new MouseButtonEvent(x + 1, y + 1, 0), false);
        assertFalse(pump.open(Direction.EAST));
    }

    /** A machine's screen has a button per selectable recipe; the first pins recipe 0 on the machine. */
    @Test
    void recipeButtonPinsTheRecipe() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 5100);
        level.setBlockAndUpdate(pos, SinguloBlocks.MACHINES.get(MachineType.KILN).get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        MachineBlockEntity machine = (MachineBlockEntity) level.getBlockEntity(pos);
        var recipes = RecipeSelection.selectable(level, MachineType.KILN);
        assertFalse(recipes.isEmpty());

        PlainMenuScreen<?> screen = assertInstanceOf(PlainMenuScreen.class, ClientScreens.open(player));
        assertTrue(ClientScreens.frame(screen).drawnText().contains(recipes.get(0).id().identifier().getPath()));
        // The first button sits right above the centred 176 x 166 window's left edge.
        screen.mouseClicked(new MouseButtonEvent((ClientScreens.WIDTH - 176) / 2 + 1, (ClientScreens.HEIGHT - 166) / 2 - 15, 0), false);
        assertEquals(recipes.get(0).id().identifier(), machine.selectedRecipe());
    }

    /** The click point of the button with this label, among buttons laid out as the plain screen lays them. */
    private static int[] button(List<String> labels, String label) {
        int left = (ClientScreens.WIDTH - 176) / 2;
        int x = left;
        int y = (ClientScreens.HEIGHT - 166) / 2 - 16;
        for (String each : labels) {
            int w = Minecraft.getInstance().font.width(each) + 8;
            if (x > left && x + w > left + 176) {
                x = left;
                y -= 16;
            }
            if (each.equals(label)) return new int[] {x + 1, y + 1};
            x += w + 2;
        }
        throw new AssertionError("no button " + label);
    }

    /** A baking kiln's screen labels its progress and energy; its face buttons and eject switch change its sides. */
    @Test
    void machineScreenShowsProgressAndSetsSides() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 5300);
        level.setBlockAndUpdate(pos, SinguloBlocks.MACHINES.get(MachineType.KILN).get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        MachineBlockEntity kiln = (MachineBlockEntity) level.getBlockEntity(pos);
        kiln.items().setStackInSlot(0, new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("nihonium")), 2));
        kiln.energy().setEnergy(kiln.energy().getMaxEnergyStored());
        for (int i = 0; i < 7; i++) level.getServer().tickServer();
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));

        PlainMenuScreen<?> screen = assertInstanceOf(PlainMenuScreen.class, ClientScreens.open(player));
        List<String> text = ClientScreens.frame(screen).drawnText();
        assertTrue(text.contains("progress 7 / 40 ticks"), "drawn: " + text);
        List<String> labels = List.of("kiln/nihonium_frame", "front", "back", "left", "right", "top", "bottom", "eject");
        int[] right = button(labels, "right");
        screen.mouseClicked(new MouseButtonEvent(right[0], right[1], 0), false);
        assertEquals(0, kiln.itemSides().mode(SideConfig.Face.RIGHT), "right face not cycled from in+out to closed");
        int[] eject = button(labels, "eject");
        screen.mouseClicked(new MouseButtonEvent(eject[0], eject[1], 0), false);
        assertTrue(kiln.itemSides().ejectEnabled());
    }

    /** Over the kiln's input holding nihonium, the screen shows the item's tooltip. */
    @Test
    void slotUnderThePointerShowsItsTooltip() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 5500);
        level.setBlockAndUpdate(pos, SinguloBlocks.MACHINES.get(MachineType.KILN).get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        ((MachineBlockEntity) level.getBlockEntity(pos)).items().setStackInSlot(0,
                new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("nihonium"))));
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));

        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(ClientScreens.WIDTH, ClientScreens.HEIGHT);
        // The input slot sits at 8, 18 in the centred 176 x 166 window.
        ClientScreens.open(player).extractRenderState(graphics, (ClientScreens.WIDTH - 176) / 2 + 12,
                (ClientScreens.HEIGHT - 166) / 2 + 22, 0.0F);
        assertEquals(List.of("item.singulo.nihonium"), graphics.tooltip());
    }

    /** The Penrose reactor's screen reads its doubles from their word pairs: a still hole's efficiency is 5.72%. */
    @Test
    void penroseScreenDecodesItsDoubles() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 5400);
        level.setBlockAndUpdate(pos, SinguloBlocks.PENROSE_REACTOR.get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        ((PenroseReactorBlockEntity) level.getBlockEntity(pos)).openMenu(player);
        List<String> text = ClientScreens.frame(ClientScreens.open(player)).drawnText();
        assertTrue(text.stream().anyMatch(line -> line.contains("efficiency 5.72%")), "drawn: " + text);
    }
}
