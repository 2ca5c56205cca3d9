package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.drone.DroneStationBlockEntity;
import io.github.zensavan.singulo.drone.DroneStationMenu;
import io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity;
import io.github.zensavan.singulo.machine.CatalystDeviceMenu;
import io.github.zensavan.singulo.machine.DeviceMenu;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineMenu;
import io.github.zensavan.singulo.machine.RecipeSelection;
import io.github.zensavan.singulo.machine.SideConfig;
import io.github.zensavan.singulo.machine.SmesMenu;
import io.github.zensavan.singulo.machine.ThermoelectricGeneratorMenu;
import io.github.zensavan.singulo.network.SideConfigPayload;
import io.github.zensavan.singulo.reactor.PenroseReactorMenu;
import io.github.zensavan.singulo.wormhole.WormholeStabilizerMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The plainest working screen for the menus that have no screen of their own (machines, the
 * drone station, the devices, the Penrose reactor and the wormhole stabilizer): the menu's
 * slots, its synced values as labelled text, and one button for
 * each id the menu's {@code clickMenuButton} answers, sending that id to the server; a machine's
 * screen also has its side buttons, which send {@link SideConfigPayload} as the drone port's does.
 */
public class PlainMenuScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /** A button of the screen: the menu button id it sends and its label, or an action sent instead. */
    public record Press(int id, Supplier<Component> label, @Nullable Runnable action) {
        public Press(int id, Component label) {
            this(id, () -> label, null);
        }
    }

    private static final int BUTTON_W = 120;
    private static final int BUTTON_H = 14;
    /** White, as text drawn on the game's backdrop outside a menu's image is. */
    private static final int TEXT = 0xFFFFFFFF;

    private static final String[] SIDE_MODES = {"closed", "in", "out", "in+out"};
    private static final String[] FORGE_PHASES = {"idle", "prime", "ignite", "focus", "irradiate", "finish", "cool"};
    /** A drone station unit's status, by its {@code DroneStationBlockEntity.S_*} value. */
    private static final String[] UNIT_STATUSES = {"no memory", "no kit", "no energy", "printing", "idle", "flying",
            "blocked", "unused", "stopped", "dismantling"};

    /** The text lines under the title, read from the menu each frame. */
    private final Supplier<List<String>> lines;
    private final List<Press> presses;
    private final List<Button> buttons = new ArrayList<>();

    public PlainMenuScreen(M menu, Inventory inventory, Component title, Supplier<List<String>> lines,
                           List<Press> presses) {
        // A machine's menu says how tall its image is (the precision assembler's board takes a row more).
        super(menu, inventory, title, 176, menu instanceof MachineMenu machine ? machine.height() : 166);
        this.lines = lines;
        this.presses = List.copyOf(presses);
    }

    /**
     * A machine: its energy, run progress, recipe and status; where it has recipes, button 99 for automatic
     * choice and button 100 + i pinning each selectable recipe i; a button per face cycling its mode and one
     * switching auto-eject, each showing its mode.
     */
    public static PlainMenuScreen<MachineMenu> machine(MachineMenu menu, Inventory inventory, Component title) {
        List<Press> presses = new ArrayList<>();
        var recipes = RecipeSelection.selectable(inventory.player.level(), menu.type());
        if (!recipes.isEmpty()) presses.add(new Press(99, Component.literal("auto")));
        for (int i = 0; i < recipes.size(); i++) {
            presses.add(new Press(100 + i, Component.literal(name(recipes.get(i)))));
        }
        for (SideConfig.Face face : SideConfig.Face.values()) {
            presses.add(new Press(-1, () -> {
                int sides = menu.value(MachineMenu.D_SIDES);
                return Component.literal(face.name().toLowerCase(Locale.ROOT) + " " + SIDE_MODES[SideConfig.mode(sides, face)]
                        + (SideConfig.eject(sides, face) ? "*" : ""));
            }, () -> {
                int packed = menu.value(MachineMenu.D_SIDES);
                ClientPacketDistributor.sendToServer(new SideConfigPayload(menu.pos(), 0, face.ordinal(),
                        (SideConfig.mode(packed, face) + 1) % 4 | (SideConfig.eject(packed, face) ? 4 : 0)));
            }));
        }
        presses.add(new Press(-1, () -> Component.literal("eject "
                + (SideConfig.ejectEnabled(menu.value(MachineMenu.D_SIDES)) ? "on" : "off")), () -> ClientPacketDistributor.sendToServer(
                new SideConfigPayload(menu.pos(), 0, SideConfigPayload.MASTER,
                        SideConfig.ejectEnabled(menu.value(MachineMenu.D_SIDES)) ? 0 : 4))));
        return new PlainMenuScreen<>(menu, inventory, title, () -> {
            int selected = menu.value(MachineMenu.D_SELECTED);
            var selectable = RecipeSelection.selectable(inventory.player.level(), menu.type());
            return List.of(
                    "energy " + menu.value(MachineMenu.D_ENERGY) + " / " + menu.value(MachineMenu.D_CAPACITY) + " FE",
                    "progress " + menu.value(MachineMenu.D_PROGRESS) + " / " + menu.value(MachineMenu.D_TIME) + " ticks",
                    "recipe " + (selected > 0 && selected <= selectable.size() ? name(selectable.get(selected - 1))
                            : "auto") + ", " + MachineBlockEntity.Status.values()[Math.floorMod(menu.value(
                                    MachineMenu.D_STATUS), MachineBlockEntity.Status.values().length)].name().toLowerCase(Locale.ROOT));
        }, presses);
    }

    /** A recipe's name: its id's path without the machine's folder in front. */
    private static String name(RecipeHolder<?> recipe) {
        String path = recipe.id().identifier().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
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
        return new PlainMenuScreen<>(menu, inventory, title, () -> {
            StringBuilder units = new StringBuilder();
            for (int unit = 0; unit < DroneStationBlockEntity.MAX_UNITS; unit++) {
                int status = menu.value(DroneStationBlockEntity.D_STATUS + unit);
                units.append(unit == 0 ? "" : ", ").append("unit ").append(unit + 1).append(' ')
                        .append(status >= 0 && status < UNIT_STATUSES.length ? UNIT_STATUSES[status] : status);
            }
            return List.of("energy " + menu.value(DroneStationBlockEntity.D_ENERGY) + " / "
                    + menu.value(DroneStationBlockEntity.D_CAPACITY) + " FE, units "
                    + menu.value(DroneStationBlockEntity.D_UNITS), units.toString());
        }, presses);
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
        return new PlainMenuScreen<>(menu, inventory, title, () -> switch (menu.kind()) {
            case FLUID_PUMP -> fluidPump(menu);
            case JET_FORGE -> jetForge(menu);
            case WORMHOLE_MOUTH -> wormholeMouth(menu);
        }, presses);
    }

    /** The pump's values: intake, closed faces, activity, the last tick's flow and cost (longs in word pairs). */
    private static List<String> fluidPump(DeviceMenu menu) {
        StringBuilder closed = new StringBuilder();
        for (Direction face : Direction.values()) {
            if ((menu.value(1) & 1 << face.get3DDataValue()) != 0) {
                closed.append(closed.isEmpty() ? "" : " ").append(face.getSerializedName());
            }
        }
        return List.of(
                "intake " + Direction.from3DDataValue(menu.value(0)).getSerializedName() + ", closed "
                        + (closed.isEmpty() ? "none" : closed) + ", active " + (menu.value(2) == 1),
                "moved " + (menu.value(3) & 0xFFFFFFFFL | (long) menu.value(4) << 32) + " mB/t, spent "
                        + (menu.value(5) & 0xFFFFFFFFL | (long) menu.value(6) << 32) + " FE/t");
    }

    /** The wormhole mouth's values: size, fuel, its toggles and its partner. */
    private static List<String> wormholeMouth(DeviceMenu menu) {
        return List.of(
                "size " + menu.value(0) + " / " + menu.value(1) + ", fuel " + menu.value(2) + " ticks, open "
                        + (menu.value(3) == 1),
                "traversable " + (menu.value(4) == 1) + ", drone gate " + (menu.value(5) == 1),
                menu.value(6) == 1 ? "partner " + menu.value(7) + " " + menu.value(8) + " " + menu.value(9)
                        + ", loaded " + (menu.value(10) == 1) + ", same dimension " + (menu.value(11) == 1)
                        : "partner none");
    }

    /** The Jet Forge's values: phase and run, energy in millions of FE, ignition, coolant, phase lengths. */
    private static List<String> jetForge(DeviceMenu menu) {
        StringBuilder phases = new StringBuilder("phase ticks");
        for (int phase = 1; phase < FORGE_PHASES.length; phase++) {
            phases.append(' ').append(FORGE_PHASES[phase]).append(' ').append(menu.value(18 + phase));
        }
        return List.of(
                "phase " + FORGE_PHASES[Math.floorMod(menu.value(0), FORGE_PHASES.length)] + " " + menu.value(17)
                        + " ticks, hold " + menu.value(3) + ", run " + menu.value(1) + " / " + menu.value(2) + " ticks",
                "formed " + (menu.value(4) == 1) + ", black hole " + menu.value(11) + ", core " + (menu.value(5) == 1)
                        + ", seed " + (menu.value(12) == 1),
                "buffer " + menu.value(7) + " / " + menu.value(8) + " MFE, intake " + menu.value(9)
                        + " MFE/t, demand " + menu.value(10) + " MFE/t",
                "ignition " + menu.value(13) + "%, " + menu.value(14) + " s left, needs " + menu.value(15) + " GFE",
                "batch " + menu.value(16) + ", " + menu.value(18) + " FE/t, coolant " + menu.value(6) + " mB",
                phases.toString());
    }

    /** A catalyst device: slots and values only, its menu has no buttons. */
    public static PlainMenuScreen<CatalystDeviceMenu> catalystDevice(CatalystDeviceMenu menu, Inventory inventory,
                                                                     Component title) {
        return new PlainMenuScreen<>(menu, inventory, title, () -> {
            var statuses = CatalystDeviceBlockEntity.Status.values();
            List<String> lines = new ArrayList<>(List.of(
                    "status " + statuses[Math.floorMod(menu.value(CatalystDeviceBlockEntity.D_STATUS), statuses.length)]
                            .name().toLowerCase(Locale.ROOT),
                    "energy " + menu.value(CatalystDeviceBlockEntity.D_ENERGY) + " / "
                            + menu.value(CatalystDeviceBlockEntity.D_CAPACITY) + " FE, rate "
                            + menu.value(CatalystDeviceBlockEntity.D_RATE) + " FE/t",
                    "catalyst uses " + menu.value(CatalystDeviceBlockEntity.D_USES) + " / "
                            + menu.value(CatalystDeviceBlockEntity.D_MAX_USES)));
            int extra = CatalystDeviceBlockEntity.D_EXTRA;
            switch (menu.kind()) {
                case DEGENERATE_FURNACE -> lines.add("burn " + menu.value(extra) + " ticks");
                case WORLDLINE_ANCHOR, ADVANCED_WORLDLINE_ANCHOR -> lines.add("loaded radius " + menu.value(extra)
                        + ", radius " + menu.value(extra + 1));
                default -> {
                }
            }
            return lines;
        }, List.of());
    }

    /** The SMES: stored energy, capacity and rate. */
    public static PlainMenuScreen<SmesMenu> smes(SmesMenu menu, Inventory inventory, Component title) {
        return new PlainMenuScreen<>(menu, inventory, title, () -> List.of("energy " + menu.value(SmesMenu.D_ENERGY)
                + " / " + menu.value(SmesMenu.D_CAPACITY) + " FE, rate " + menu.value(SmesMenu.D_RATE) + " FE/t"),
                List.of());
    }

    /** The thermoelectric generator: hot and cold sides, rate and energy. */
    public static PlainMenuScreen<ThermoelectricGeneratorMenu> thermoelectric(ThermoelectricGeneratorMenu menu,
                                                                             Inventory inventory, Component title) {
        return new PlainMenuScreen<>(menu, inventory, title, () -> List.of(
                "hot " + menu.value(ThermoelectricGeneratorMenu.D_HOT) + " K, cold "
                        + menu.value(ThermoelectricGeneratorMenu.D_COLD) + " K",
                String.format("rate %.2f FE/t, energy %d / %d FE",
                        menu.value(ThermoelectricGeneratorMenu.D_RATE_X100) / 100.0,
                        menu.value(ThermoelectricGeneratorMenu.D_ENERGY),
                        menu.value(ThermoelectricGeneratorMenu.D_CAPACITY))), List.of());
    }

    /** The Penrose reactor: its feed slots and values, the doubles read from their word pairs; no buttons. */
    public static PlainMenuScreen<PenroseReactorMenu> penroseReactor(PenroseReactorMenu menu, Inventory inventory,
                                                                     Component title) {
        return new PlainMenuScreen<>(menu, inventory, title, () -> List.of(
                String.format("spin %.4f (max %.3f), efficiency %.2f%%", menu.doubleValue(0), menu.value(14) / 1000.0,
                        100 * menu.doubleValue(2)),
                String.format("energy %.0f / %.0f FE, output up to %.0f FE/t", menu.doubleValue(4), menu.doubleValue(6),
                        menu.doubleValue(10)),
                String.format("mass eaten %.1f, dark matter %d / %d mB", menu.doubleValue(8), menu.value(12),
                        menu.value(13))), List.of());
    }

    /** The wormhole stabilizer: its slots and values; its menu answers no buttons. */
    public static PlainMenuScreen<WormholeStabilizerMenu> wormholeStabilizer(WormholeStabilizerMenu menu,
                                                                             Inventory inventory, Component title) {
        return new PlainMenuScreen<>(menu, inventory, title, () -> List.of(
                "progress " + menu.value(0) + " / " + menu.value(1) + " ticks",
                "energy " + menu.value(2) + " / " + menu.value(3) + " FE"), List.of());
    }

    /** One column of buttons left of the image, from its top down, each pressing its menu button. */
    @Override
    protected void init() {
        super.init();
        buttons.clear();
        int y = topPos;
        for (Press press : presses) {
            buttons.add(addRenderableWidget(Button.builder(label(press), b -> {
                if (press.action() != null) {
                    press.action().run();
                } else {
                    press(press.id());
                }
            }).bounds(leftPos - BUTTON_W - 2, y, BUTTON_W, BUTTON_H).build()));
            y += BUTTON_H + 2;
        }
    }

    /** The press's label; one too wide for its button keeps its end, which tells recipes and units apart. */
    private Component label(Press press) {
        String label = press.label().get().getString();
        if (font.width(label) > BUTTON_W - 8) label = "…" + font.plainSubstrByWidth(label, BUTTON_W - 8 - font.width("…"), true);
        return Component.literal(label);
    }

    /** The value lines, each wrapped to the room between the image and the screen's right edge. */
    private List<FormattedCharSequence> wrappedLines() {
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (String line : lines.get()) {
            wrapped.addAll(font.split(Component.literal(line), width - leftPos - imageWidth - 4));
        }
        return wrapped;
    }

    /** Sends the button id to the menu on the server, as the game does for menu buttons. */
    void press(int id) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /** The buttons' labels as their modes stand, the screen, then the tooltip of the item under the pointer. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setMessage(label(presses.get(i)));
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        extractTooltip(graphics, mouseX, mouseY);
    }

    /**
     * What is drawn outside the image, for JEI to keep clear of: the boxes of the slots there, such as
     * the rail's upgrade slots, of the buttons, of the value lines and of a title running past the image.
     */
    public List<Rect2i> extraAreas() {
        List<Rect2i> areas = new ArrayList<>();
        for (Slot slot : menu.slots) {
            // The 18-pixel box drawn from slot.x - 1, enlarged by 2 px as a framed screen's tabs are.
            if (slot.isActive() && (slot.x < 1 || slot.y < 1 || slot.x + 17 > imageWidth || slot.y + 17 > imageHeight)) {
                areas.add(new Rect2i(leftPos + slot.x - 1, topPos + slot.y - 1, 20, 20));
            }
        }
        for (Button button : buttons) {
            areas.add(new Rect2i(button.getX(), button.getY(), button.getWidth(), button.getHeight()));
        }
        areas.add(new Rect2i(leftPos + imageWidth + 2, topPos + linesTop(), width - leftPos - imageWidth - 2,
                wrappedLines().size() * font.lineHeight));
        // A title wider than the image, such as an untranslated block key, runs on right of it.
        int titleEnd = titleLabelX + font.width(title);
        if (titleEnd > imageWidth) areas.add(new Rect2i(leftPos + imageWidth, topPos + titleLabelY, titleEnd - imageWidth, font.lineHeight));
        return areas;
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

    /** The top of the value lines in the image: under the title's row and under the slots right of the image. */
    private int linesTop() {
        int top = titleLabelY + 10;
        for (Slot slot : menu.slots) {
            if (slot.isActive() && slot.x + 17 > imageWidth) top = Math.max(top, slot.y + 19);
        }
        return top;
    }

    /** The title, the inventory label and the value lines right of the image, from {@link #linesTop} down. */
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        int y = linesTop();
        for (FormattedCharSequence line : wrappedLines()) {
            graphics.text(font, line, imageWidth + 2, y, TEXT);
            y += font.lineHeight;
        }
    }
}
