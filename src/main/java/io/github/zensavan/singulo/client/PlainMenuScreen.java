package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.drone.DroneStationBlockEntity;
import io.github.zensavan.singulo.drone.DroneStationMenu;
import io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity;
import io.github.zensavan.singulo.machine.CatalystDeviceMenu;
import io.github.zensavan.singulo.machine.DeviceMenu;
import io.github.zensavan.singulo.machine.MachineMenu;
import io.github.zensavan.singulo.machine.RecipeSelection;
import io.github.zensavan.singulo.machine.SmesMenu;
import io.github.zensavan.singulo.machine.ThermoelectricGeneratorMenu;
import io.github.zensavan.singulo.reactor.PenroseReactorMenu;
import io.github.zensavan.singulo.wormhole.WormholeStabilizerMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * The plainest working screen for the menus that have no screen of their own (machines, the
 * drone station, the devices, the Penrose reactor and the wormhole stabilizer): the menu's
 * slots, its synced values as text, and one button for each id the menu's
 * {@code clickMenuButton} answers, sending that id to the server.
 */
public class PlainMenuScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /** A button of the screen: the menu button id it sends and its label. */
    public record Press(int id, Component label) {}

    private static final int BUTTON_H = 14;
    private static final int TEXT = 0xFF404040;

    private final IntUnaryOperator values;
    private final int valueCount;
    private final List<Press> presses;

    public PlainMenuScreen(M menu, Inventory inventory, Component title, IntUnaryOperator values, int valueCount,
                           List<Press> presses) {
        super(menu, inventory, title);
        this.values = values;
        this.valueCount = valueCount;
        this.presses = List.copyOf(presses);
    }

    /** A machine: its synced values, and button 100 + i pinning each selectable recipe i. */
    public static PlainMenuScreen<MachineMenu> machine(MachineMenu menu, Inventory inventory, Component title) {
        List<Press> presses = new ArrayList<>();
        var recipes = RecipeSelection.selectable(inventory.player.level(), menu.type());
        for (int i = 0; i < recipes.size(); i++) {
            presses.add(new Press(100 + i, Component.literal(recipes.get(i).id().identifier().getPath())));
        }
        return new PlainMenuScreen<>(menu, inventory, title, menu::value, MachineMenu.COUNT, presses);
    }

    /** The drone station: dismantle (0 + unit) and resume (10 + unit) for each unit. */
    public static PlainMenuScreen<DroneStationMenu> droneStation(DroneStationMenu menu, Inventory inventory,
                                                                 Component title) {
        List<Press> presses = new ArrayList<>();
        for (int unit = 0; unit < DroneStationBlockEntity.MAX_UNITS; unit++) {
            presses.add(new Press(DroneStationBlockEntity.BUTTON_DISMANTLE + unit,
                    Component.translatable("gui.singulo.drone_station.dismantle", unit + 1)));
            presses.add(new Press(DroneStationBlockEntity.BUTTON_RESUME + unit,
                    Component.translatable("gui.singulo.drone_station.resume", unit + 1)));
        }
        return new PlainMenuScreen<>(menu, inventory, title, menu::value, 6, presses);
    }

    /** A device: the buttons its kind's device answers (pump faces, forge ignition, mouth toggles). */
    public static PlainMenuScreen<DeviceMenu> device(DeviceMenu menu, Inventory inventory, Component title) {
        List<Press> presses = new ArrayList<>();
        switch (menu.kind()) {
            case FLUID_PUMP -> {
                for (Direction face : Direction.values()) {
                    presses.add(new Press(face.get3DDataValue(), Component.literal(face.getSerializedName())));
                }
            }
            case JET_FORGE -> presses.add(new Press(0, Component.translatable("gui.singulo.jet_forge.ignite")));
            case WORMHOLE_MOUTH -> {
                presses.add(new Press(0, Component.translatable("gui.singulo.wormhole_mouth.traversable")));
                presses.add(new Press(1, Component.translatable("gui.singulo.wormhole_mouth.drone_gate")));
            }
        }
        return new PlainMenuScreen<>(menu, inventory, title, menu::value, menu.kind().dataCount(), presses);
    }

    /** A catalyst device: slots and values only, its menu has no buttons. */
    public static PlainMenuScreen<CatalystDeviceMenu> catalystDevice(CatalystDeviceMenu menu, Inventory inventory,
                                                                     Component title) {
        return new PlainMenuScreen<>(menu, inventory, title, menu::value, CatalystDeviceBlockEntity.DATA_COUNT,
                List.of());
    }

    /** The SMES: stored energy, capacity and rate. */
    public static PlainMenuScreen<SmesMenu> smes(SmesMenu menu, Inventory inventory, Component title) {
        return new PlainMenuScreen<>(menu, inventory, title, menu::value, SmesMenu.COUNT, List.of());
    }

    /** The thermoelectric generator: hot and cold sides, rate and energy. */
    public static PlainMenuScreen<ThermoelectricGeneratorMenu> thermoelectric(ThermoelectricGeneratorMenu menu,
                                                                             Inventory inventory, Component title) {
        return new PlainMenuScreen<>(menu, inventory, title, menu::value, ThermoelectricGeneratorMenu.COUNT,
                List.of());
    }

    /** The Penrose reactor: its feed slots and values; its menu answers no buttons. */
    public static PlainMenuScreen<PenroseReactorMenu> penroseReactor(PenroseReactorMenu menu, Inventory inventory,
                                                                     Component title) {
        return new PlainMenuScreen<>(menu, inventory, title, menu::value, PenroseReactorMenu.DATA, List.of());
    }

    /** The wormhole stabilizer: its slots and values; its menu answers no buttons. */
    public static PlainMenuScreen<WormholeStabilizerMenu> wormholeStabilizer(WormholeStabilizerMenu menu,
                                                                             Inventory inventory, Component title) {
        return new PlainMenuScreen<>(menu, inventory, title, menu::value, WormholeStabilizerMenu.DATA, List.of());
    }

    /** One row of buttons above the window, each pressing its menu button. */
    @Override
    protected void init() {
        super.init();
        int x = leftPos;
        int y = topPos - BUTTON_H - 2;
        for (Press press : presses) {
            int w = font.width(press.label()) + 8;
            if (x + w > leftPos + imageWidth) {
                x = leftPos;
                y -= BUTTON_H + 2;
            }
            addRenderableWidget(Button.builder(press.label(), b -> press(press.id())).bounds(x, y, w, BUTTON_H).build());
            x += w + 2;
        }
    }

    /** Sends the button id to the menu on the server, as the game does for menu buttons. */
    void press(int id) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                graphics.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17,
                        0xFF8B8B8B);
            }
        }
    }

    /** The title, the inventory label and the synced values, a few to a line, right of the title. */
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        StringBuilder line = new StringBuilder();
        int y = titleLabelY + 10;
        for (int i = 0; i < valueCount; i++) {
            line.append(line.isEmpty() ? "" : "  ").append(i).append(": ").append(values.applyAsInt(i));
            if ((i + 1) % 4 == 0 || i == valueCount - 1) {
                graphics.text(font, line.toString(), titleLabelX, y, TEXT, false);
                line.setLength(0);
                y += 9;
            }
        }
    }
}
