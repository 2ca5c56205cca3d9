/*
 * Exercises the generic menu screen against live blocks on the test server: a fluid pump, a kiln,
 * an assembler, a drone station and a Penrose reactor. Each test places the block, opens its menu
 * for the client's player and builds the screen from that menu. It then reads the text one frame
 * draws or clicks a widget at its centre. Widgets are addressed by their index among the screen's
 * children, so the tests depend on the order in which the screen adds its buttons. Server state is
 * read straight from the block entities after each click.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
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
        // The intake is set to north in the block state, and the text check below expects the
        // screen to report that face.
        level.setBlockAndUpdate(pos, SinguloBlocks.FLUID_PUMP.get().defaultBlockState()
                .setValue(FluidPumpBlock.INTAKE, Direction.NORTH));
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        FluidPumpBlockEntity pump = (FluidPumpBlockEntity) level.getBlockEntity(pos);
        // The pump opens its menu for the player itself here, not through a use of the block.
        pump.open(player);

        PlainMenuScreen<?> screen = assertInstanceOf(PlainMenuScreen.class, ClientScreens.open(player));
        // Value 0 is the intake's face (north = 2), value 1 the closed faces (none).
        assertTrue(text(screen).contains("intake north, closed none, active false"), text(screen));
        // East starts open, so the click below has something to close.
        assertTrue(pump.open(Direction.EAST));

        // One button per face in data-value order.
        click(screen, Direction.EAST.get3DDataValue());
        assertFalse(pump.open(Direction.EAST));
    }

    /** A machine's screen has a button per selectable recipe that pins it, after an "auto" button that clears the pin. */
    @Test
    void recipeButtonPinsTheRecipeAndAutoClearsIt() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 5100);
        level.setBlockAndUpdate(pos, SinguloBlocks.MACHINES.get(MachineType.KILN).get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        MachineBlockEntity machine = (MachineBlockEntity) level.getBlockEntity(pos);
        // The selectable kiln recipes as the server lists them; the test expects the first of them
        // to sit on button 1.
        var recipes = RecipeSelection.selectable(level, MachineType.KILN);
        assertFalse(recipes.isEmpty());

        PlainMenuScreen<?> screen = assertInstanceOf(PlainMenuScreen.class, ClientScreens.open(player));
        // The button is named without the machine's folder: "nihonium_frame" for kiln/nihonium_frame.
        assertEquals("nihonium_frame", screen.children().get(1).getMessage().getString());
        click(screen, 1);
        assertEquals(recipes.get(0).id().identifier(), machine.selectedRecipe());
        assertTrue(text(screen).contains("recipe nihonium_frame"), text(screen));
        // Auto clears the pin to null, and pinning again afterwards shows that clearing leaves the
        // buttons usable.
        click(screen, 0);
        assertNull(machine.selectedRecipe());
        assertTrue(text(screen).contains("recipe auto"), text(screen));
        click(screen, 1);
        assertEquals(recipes.get(0).id().identifier(), machine.selectedRecipe());
    }

    /** A left click on the middle of the screen's widget. */
    private static void click(PlainMenuScreen<?> screen, int widget) {
        // The widget is read from the screen as init laid it out at 427 x 240.
        var button = screen.children().get(widget);
        // Half the width is taken as a double, so a button at x 10 and 15 wide is clicked at 17.5.
        screen.mouseClicked(new MouseButtonEvent(button.getX() + button.getWidth() / 2.0,
                button.getY() + button.getHeight() / 2.0, 0), false);
    }

    /** What one frame of the screen draws, wrapped lines joined again by spaces. */
    private static String text(PlainMenuScreen<?> screen) {
        // A fresh frame is drawn on each call, so text read after a click shows the screen's
        // values at that moment.
        return String.join(" ", ClientScreens.frame(screen).drawnText());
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
        // Two nihonium in the input and a full energy buffer let the kiln run, so after 7 ticks
        // the screen should read 7 of the recipe's 40.
        kiln.items().setStackInSlot(0, new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("nihonium")), 2));
        kiln.energy().setEnergy(kiln.energy().getMaxEnergyStored());
        for (int i = 0; i < 7; i++) level.getServer().tickServer();
        // The menu is opened only after the ticks, so the screen is built with that progress
        // already made.
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));

        PlainMenuScreen<?> screen = assertInstanceOf(PlainMenuScreen.class, ClientScreens.open(player));
        assertTrue(text(screen).contains("progress 7 / 40 ticks"), text(screen));
        // Buttons: auto, the recipe, then front, back, left, right, top, bottom, eject, each labelled with its mode.
        click(screen, 5);
        assertEquals(0, kiln.itemSides().mode(SideConfig.Face.RIGHT), "right face not cycled from in+out to closed");
        // Child 8 is the eject switch, and the labels checked next are drawn from the updated side
        // settings.
        click(screen, 8);
        assertTrue(kiln.itemSides().ejectEnabled());
        assertTrue(text(screen).contains("right closed") && text(screen).contains("eject on"), text(screen));
    }

    /**
     * On the game's 427 x 240 screen, the kiln's, the assembler's and the drone station's buttons lie on the
     * screen, off the image and off each other, and no other text lies off the screen or over a slot, a
     * button or other text.
     */
    @Test
    void layoutKeepsButtonsAndLinesOnTheScreenAndClear() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 5700);
        // One position is reused for all three blocks: each replaces the last, and its menu is
        // opened afresh.
        for (Block block : List.of(SinguloBlocks.MACHINES.get(MachineType.KILN).get(),
                SinguloBlocks.MACHINES.get(MachineType.PRECISION_ASSEMBLER).get(), SinguloBlocks.DRONE_STATION.get())) {
            level.setBlockAndUpdate(pos, block.defaultBlockState());
            player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
            level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            // The cast to a container screen gives access to the image bounds and the menu's
            // slots.
            AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) ClientScreens.open(player);
            ScreenRectangle onScreen = new ScreenRectangle(0, 0, ClientScreens.WIDTH, ClientScreens.HEIGHT);
            ScreenRectangle image = new ScreenRectangle(screen.getGuiLeft(), screen.getGuiTop(), screen.getXSize(),
                    screen.getYSize());
            List<ScreenRectangle> buttons = screen.children().stream()
                    .map(b -> new ScreenRectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight())).toList();
            List<ScreenRectangle> taken = new ArrayList<>();
            for (Slot slot : screen.getMenu().slots) {
                // A slot's 16-pixel item area plus a 1-pixel border on each side gives 18 x 18,
                // starting one pixel up and left of the slot's x and y; only active slots count.
                if (slot.isActive()) taken.add(new ScreenRectangle(image.left() + slot.x - 1, image.top() + slot.y - 1, 18, 18));
            }
            for (ScreenRectangle button : buttons) {
                // A rectangle lies inside another exactly when their intersection equals it, and a
                // null intersection means no overlap.
                assertEquals(button, onScreen.intersection(button), block + ": button off the screen");
                assertNull(image.intersection(button), block + ": button over the image");
                // Each button is tested against the slots and the buttons before it and then
                // added, so every pair is checked once.
                assertTrue(taken.stream().allMatch(other -> other.intersection(button) == null), block + ": buttons overlap");
                taken.add(button);
            }
            GuiGraphicsExtractor frame = ClientScreens.frame(screen);
            for (int i = 0; i < frame.drawnText().size(); i++) {
                ScreenRectangle line = frame.drawnTextBoxes().get(i);
                // Text that lies wholly inside a button is that button's label and is exempt from
                // the overlap checks.
                if (buttons.stream().anyMatch(button -> line.equals(button.intersection(line)))) continue;
                String what = block + ": " + frame.drawnText().get(i) + " at " + line;
                assertEquals(line, onScreen.intersection(line), what + " off the screen");
                assertTrue(taken.stream().allMatch(other -> other.intersection(line) == null), what + " over a slot, button or text");
                // Accepted lines join the taken list, so later text may not overlap earlier text
                // either.
                taken.add(line);
            }
            // Closing the menu before the next block is placed means the player's open menu is the
            // next block's.
            player.closeContainer();
        }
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
        // The single tooltip line is expected to be the item's translation key itself.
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
        // The screen is built and drawn in one step, and its text lines are joined with spaces
        // before the search.
        String text = String.join(" ", ClientScreens.frame(ClientScreens.open(player)).drawnText());
        assertTrue(text.contains("efficiency 5.72%"), text);
    }
}
