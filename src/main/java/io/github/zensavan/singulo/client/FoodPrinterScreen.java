/*
 * Client screen for the food printer machine, driven entirely by data slots that the menu syncs:
 * energy at 0, the chosen food at 1, the food being printed, its progress, the power flag and a
 * status code. extractBackground draws the energy gauge, then three rows, each an ingredient slot
 * that feeds a paste cartridge with a level gauge, then the print bed, the output slot and the
 * select button, registering tooltip text for hover regions through area(). extractRenderState
 * then draws the selector popup and tooltips above that. Player choices never change state
 * locally; they go to the server as inventory button ids through send(). Both rendering and mouse
 * clicks call layoutSelector() first, so popup hit tests always use the current GUI position.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.energy.EnergyText;
import io.github.zensavan.singulo.food.FoodPaste;
import io.github.zensavan.singulo.food.FoodPrinterMenu;
import io.github.zensavan.singulo.food.PrintedFood;
import io.github.zensavan.singulo.food.PrintedFoodItem;
import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.registry.SinguloItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class FoodPrinterScreen extends FramedScreen<FoodPrinterMenu> {

    /** Data slot holding the index of the food being printed, or a negative value when idle. */
    private static final int PRINTING = 2;
    /** Data slot holding the ticks spent on the current print. */
    private static final int PROGRESS = 3;
    /**
     * Data slot holding the status code; status(), statusText(), statusColor() and statusTooltip()
     * all read it, and codes 1 to 5 each have their own case.
     */
    private static final int STATUS = 5;
    /** Top of the bed relative to the GUI. */
    private static final int OUTPUT_Y = 23;

    /**
     * Position of the select button's item slot relative to the GUI; the button face extends 2 px
     * past it on every side, giving a 20 by 20 hit box.
     */
    private static final int SELECT_X = 174;
    private static final int SELECT_Y = 26;

    /**
     * Full scale of the energy gauge: a stored value of 5000 fills it to 5000 / 20000 = 0.25.
     */
    private static final long CAPACITY = 20_000;

    /**
     * One row of hint items per ingredient row, indexed by the same row number as the ingredient
     * slots 0 to 2 and the paste kinds.
     */
    private static final ItemStack[][] INGREDIENT_HINTS = {
            {new ItemStack(Items.BEEF), new ItemStack(Items.COD), new ItemStack(Items.EGG)},
            {new ItemStack(Items.WHEAT), new ItemStack(Items.POTATO), new ItemStack(Items.CARROT)},
            {new ItemStack(Items.APPLE), new ItemStack(Items.SWEET_BERRIES), new ItemStack(Items.SUGAR)}
    };

    /**
     * Colour for the secondary, explanatory lines of every tooltip on this screen.
     */
    private static final int GREY = -7695202;

    /**
     * The food selector popup; the select button toggles its open flag, and it is the only popup
     * this screen reports.
     */
    private final Popup selector = new Popup("food_printer.select");

    /** Entry 0 is "automatic"; every other entry is a printable food. */
    private static List<PrintedFood> entries() {
        // Built fresh on every call; a food entry's list index is its ordinal plus one because of
        // the null at index 0.
        List<PrintedFood> all = new ArrayList<>();
        all.add(null);
        all.addAll(List.of(PrintedFood.values()));
        return all;
    }

    public FoodPrinterScreen(FoodPrinterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, FoodPrinterMenu.WIDTH, FoodPrinterMenu.HEIGHT);
    }

    /**
     * Reads one synced data slot from the menu by index.
     */
    private int value(int index) {
        return menu.value(index);
    }

    /**
     * Food chosen in data slot 1; a null result is treated as automatic mode everywhere on this
     * screen.
     */
    private PrintedFood selected() {
        return PrintedFood.byIndex(value(1));
    }

    /**
     * Food to preview, in priority order: the one being printed, then the chosen one, then the
     * food already in output slot 6, else null. The bed and the requirement marks on the paste
     * gauges both use it.
     */
    private PrintedFood shown() {
        PrintedFood fixed = PrintedFood.byIndex(value(PRINTING));
        if (fixed != null) {
            return fixed;
        }
        if (selected() != null) {
            return selected();
        }
        return menu.getSlot(6).getItem().getItem() instanceof PrintedFoodItem printed
                ? printed.printedFood() : null;
    }

    /**
     * Does nothing while the client or its game mode is absent; the server decides what each id
     * means.
     */
    private void send(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected Boolean powered() {
        // Data slot 4 holds the power flag, with any nonzero value meaning on.
        return value(4) != 0;
    }

    @Override
    protected void togglePower() {
        send(FoodPrinterMenu.BUTTON_POWER);
    }

    @Override
    protected Panel.Status status() {
        // Maps the status code to a panel state; any code outside 1 to 5, including 0, shows as
        // idle.
        return switch (value(STATUS)) {
            case 1 -> Panel.Status.RUN;    // printing
            case 2 -> Panel.Status.NO_POWER;
            case 3 -> Panel.Status.FULL;   // output full
            case 4 -> Panel.Status.OFF;
            case 5 -> Panel.Status.WARN;   // paste short
            default -> Panel.Status.IDLE;
        };
    }

    @Override
    protected Component statusText() {
        return Component.translatable(switch (value(STATUS)) {
            case 1 -> "gui.singulo.status.running";
            case 2 -> "gui.singulo.status.no_power";
            case 3 -> "gui.singulo.status.output_full";
            case 4 -> "gui.singulo.status.off";
            case 5 -> "gui.singulo.food_printer.status.short";
            default -> "gui.singulo.status.idle";
        });
    }

    @Override
    protected int statusColor() {
        // Running gets one colour, idle (0) and off (4) share a muted one, and every other code
        // gets the warning colour.
        return switch (value(STATUS)) {
            case 1 -> -10760066;
            case 0, 4 -> -6050120;
            default -> -1002416;
        };
    }

    @Override
    protected List<Component> statusTooltip() {
        // A paste shortage lists the chosen food's costs, but in automatic mode there is no food
        // to cost and the list is empty. The no-power reason shows a fixed 20 beside the stored
        // energy.
        return switch (value(STATUS)) {
            case 5 -> selected() == null ? List.of() : costLines(selected());
            case 2 -> List.of(Component.translatable("gui.singulo.reason.no_power",
                    EnergyText.of(20L), EnergyText.of(value(0))));
            case 3 -> List.of(Component.translatable("gui.singulo.reason.output_full"));
            case 4 -> List.of(Component.translatable("gui.singulo.reason.off"));
            case 0 -> List.of(Component.translatable("gui.singulo.food_printer.nothing"));
            default -> List.of();
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Lays out the popup before anything is drawn, so its position matches this frame's
        // leftPos and topPos.
        layoutSelector();
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        if (selector.open) {
            renderSelector(graphics, mouseX, mouseY);
        }
        // While the mouse is over the popup, no tooltips from the GUI behind it are drawn.
        if (overPopup(mouseX, mouseY)) {
            return;
        }

        // Tooltips go on a new stratum so they cover the popup and the slots.
        graphics.pose().pushMatrix();
        graphics.nextStratum();
        extractTooltip(graphics, mouseX, mouseY);
        // Tooltip precedence: a slot's item comes first, then frame controls, then the select
        // button, and only then the stat regions registered during the background pass.
        if (hoveredSlot == null || !hoveredSlot.hasItem()) {
            if (!renderFrameTooltips(graphics, mouseX, mouseY)) {
                if (overSelect(mouseX, mouseY)) {
                    Panel.tooltip(graphics, font, selectTooltip(), 220, mouseX, mouseY);
                } else {
                    renderStatTooltips(graphics, mouseX, mouseY);
                }
            }
        }
        graphics.pose().popMatrix();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Clears last frame's hover regions before this pass registers new ones through area().
        clearStats();
        drawFrame(graphics, mouseX, mouseY);
        int x = this.leftPos;
        int y = this.topPos;

        Panel.gauge(graphics, skin, x + FoodPrinterMenu.ENERGY_X, y + FoodPrinterMenu.ENERGY_Y, FoodPrinterMenu.ENERGY_W, FoodPrinterMenu.ENERGY_H, value(0) / (double) CAPACITY, -8858896);
        area(FoodPrinterMenu.ENERGY_X, FoodPrinterMenu.ENERGY_Y, FoodPrinterMenu.ENERGY_W, FoodPrinterMenu.ENERGY_H, Panel.energyLines(value(0), CAPACITY));

        for (int row = 0; row < 3; row++) {
            Slot ingredient = menu.getSlot(0 + row);
            ItemStack[] choices = INGREDIENT_HINTS[row];
            // Cycles the hint every 1500 ms: at 4500 ms, 4500 / 1500 = 3 and 3 % 3 = 0 shows the
            // first choice, while at 1600 ms index 1 shows the second.
            ItemStack shown = choices[(int) ((System.currentTimeMillis() / 1500L) % choices.length)];
            ghostSlot(graphics, x + ingredient.x, y + ingredient.y, ingredient, shown);
            // The explanatory tooltip appears only while the slot is empty, so it never competes
            // with an item tooltip.
            if (!ingredient.hasItem()) {
                area(ingredient.x, ingredient.y, 16, 16, List.of(
                        Component.translatable("gui.singulo.food_printer.ingredient", FoodPaste.name(row)),
                        Component.translatable("gui.singulo.food_printer.ingredient." + FoodPaste.NAMES[row])
                                .withStyle(style -> style.withColor(GREY)),
                        Component.translatable("gui.singulo.food_printer.ingredient.hint")
                                .withStyle(style -> style.withColor(GREY))));
            }

            drawFlow(graphics, row, ingredient.hasItem());

            // Cartridge slots 3 to 5 line up with ingredient slots 0 to 2, one per paste row.
            Slot cartridge = menu.getSlot(3 + row);
            ghostSlot(graphics, x + cartridge.x, y + cartridge.y, cartridge,
                    new ItemStack(SinguloItems.FOOD_CARTRIDGE.get()));
            if (!cartridge.hasItem()) {
                area(cartridge.x, cartridge.y, 16, 16, List.of(
                        Component.translatable("gui.singulo.food_printer.cartridge", FoodPaste.name(row))));
            }
            // The gauge starts one pixel above the cartridge slot, so its 18 px well spans the
            // slot's full height.
            pasteGauge(graphics, row, cartridge.y - 1);
        }

        drawBed(graphics);

        // The arrow fills with print progress, which is 0 when idle.
        Panel.arrow(graphics, skin, x + 143, y + OUTPUT_Y + 28, progress());
        Slot output = menu.getSlot(6);
        Panel.slot(graphics, skin, x + output.x, y + output.y);
        if (!output.hasItem()) {
            area(output.x, output.y, 16, 16, List.of(Component.translatable("gui.singulo.food_printer.output")));
        }

        drawSelectButton(graphics, mouseX, mouseY);
    }

    /**
     * Fraction of the current print done, capped at 1 and 0 when nothing is printing: 50 of 200
     * ticks gives 0.25.
     */
    private float progress() {
        PrintedFood fixed = PrintedFood.byIndex(value(PRINTING));
        return fixed == null ? 0f : Math.min(1f, value(PROGRESS) / (float) fixed.ticks());
    }

    private void drawFlow(GuiGraphicsExtractor graphics, int row, boolean holdingIngredient) {
        ItemStack paste = menu.cartridge(row);
        // Lit only while an ingredient is present and the cartridge fits this row with fewer than
        // 64 units, the cartridge's maximum; otherwise it is drawn dim.
        boolean flowing = holdingIngredient && FoodPaste.fitsSlot(paste, row) && FoodPaste.amount(paste) < 64;
        int tint = flowing ? FoodPaste.COLORS[row] | 0xFF000000 : skin.dim();
        int ox = leftPos + FoodPrinterMenu.FLOW_X;
        int py = topPos + FoodPrinterMenu.ROW_Y + row * FoodPrinterMenu.ROW_STEP + 4;
        // Two diagonal strokes, one stepping down from py and one stepping up from py + 6, meet at
        // py + 3 when i is 3, forming a chevron that points right.
        for (int i = 0; i < 4; i++) {
            graphics.fill(ox + i, py + i, ox + i + 2, py + i + 1, tint);
            graphics.fill(ox + i, py + 6 - i, ox + i + 2, py + 7 - i, tint);
        }
    }

    private void pasteGauge(GuiGraphicsExtractor graphics, int row, int gaugeY) {
        int gx = leftPos + FoodPrinterMenu.PASTE_X, gy = topPos + gaugeY, width = FoodPrinterMenu.PASTE_W, height = 18;
        Panel.well(graphics, skin, gx, gy, width, height);
        ItemStack paste = menu.cartridge(row);
        int amount = paste.isEmpty() ? 0 : FoodPaste.amount(paste);
        int body = FoodPaste.COLORS[row] | 0xFF000000;
        // Scales the amount to the 18 px well: 32 units gives round(18 * 32 / 64) = 9 px, filled
        // upward from the bottom.
        int fill = Math.round(height * amount / 64f);
        if (fill > 0) {
            graphics.fill(gx, gy + height - fill, gx + width, gy + height, body);
            // A lighter one-pixel column on the left edge of the paste.
            graphics.fill(gx, gy + height - fill, gx + 1, gy + height, GuiSkin.mix(body, 0xFFFFFFFF, 0.45f));
        }

        PrintedFood fixed = shown();
        // Draws a line at the height the previewed food needs from this row, in one colour when
        // the cartridge holds enough and another when it is short.
        if (fixed != null && fixed.cost(row) > 0) {
            int need = gy + height - Math.round(height * fixed.cost(row) / 64f);
            graphics.fill(gx - 1, need, gx + width + 1, need + 1,
                    amount >= fixed.cost(row) ? -8080 : -1021334);
        }
        // The hover region is in GUI-relative coordinates and one pixel larger than the well on
        // each side.
        area(82, gaugeY - 1, width + 2, height + 2, List.of(paste.isEmpty()
                ? Component.translatable("gui.singulo.food_printer.no_cartridge")
                : Component.translatable("gui.singulo.food_printer.paste",
                        FoodPaste.name(row), amount, 64)));
    }

    /** The bed the printed food sits on. */
    private void drawBed(GuiGraphicsExtractor graphics) {
        int x = leftPos + FoodPrinterMenu.BED_X, y = topPos + OUTPUT_Y, w = FoodPrinterMenu.BED_W, h = FoodPrinterMenu.BED_H;
        Panel.well(graphics, skin, x, y, w, h);

        // Dark bed with a top rail, a bottom rail and rungs below it.
        graphics.fill(x, y, x + w, y + h, -14539218);
        graphics.fill(x + 2, y + 3, x + w - 2, y + 4, -11906980);
        graphics.fill(x + 3, y + h - 5, x + w - 3, y + h - 3, -11906980);
        for (int dx = 6; dx < w - 4; dx += 4) {
            graphics.fill(x + dx, y + h - 3, x + dx + 1, y + h, -13354428);
        }

        PrintedFood fixed = shown();
        if (fixed != null) {
            ItemStack item = new ItemStack(fixed.item());
            // Centres the 32 px double-size icon horizontally and rests it on the bottom rail, 5
            // px above the bed's bottom edge.
            int ox = x + (w - 32) / 2;
            int oy = y + h - 5 - 32;

            // A negative printing slot means idle; the icon then shows fully printed only if the
            // output slot already holds that food.
            boolean making = value(PRINTING) >= 0;
            // While printing, progress 0.5 gives 16 printed pixels, so the top 16 px of the icon
            // stay shaded.
            int fill = making ? Math.round(32f * progress())
                    : (menu.getSlot(6).getItem().is(fixed.item()) ? 32 : 0);

            // The part of the icon not yet printed is shaded.
            drawLarge(graphics, item, ox, oy);
            if (fill < 32) {
                graphics.pose().pushMatrix();
                graphics.nextStratum();
                // Shades from the icon's top down to the printed height, so printing appears to
                // grow from the bottom up.
                graphics.fill(ox, oy, ox + 32, oy + 32 - fill, -1071503826);
                graphics.pose().popMatrix();
            }
            // The nozzle appears only while printing and above a completed icon, following the
            // paste surface downward.
            if (making && fill < 32) {
                // Paste surface line, then the nozzle reaching down to it and its tip.
                int surface = oy + 32 - fill;
                graphics.pose().pushMatrix();
                graphics.nextStratum();
                graphics.fill(x + 2, surface - 1, x + w - 2, surface, 0xFF000000 | pasteColor(fixed));
                graphics.fill(x + w / 2 - 1, y + 4, x + w / 2 + 1, surface - 2, -5327682);
                graphics.fill(x + w / 2 - 2, surface - 3, x + w / 2 + 2, surface - 1, -3244466);
                graphics.pose().popMatrix();
            }
            // Relative coordinates, matching x = leftPos + FoodPrinterMenu.BED_X.
            area(FoodPrinterMenu.BED_X, OUTPUT_Y, w, h, making
                    ? List.of(item.getHoverName(), Component.translatable("gui.singulo.food_printer.progress",
                            Math.round(100f * progress())).withStyle(style -> style.withColor(GREY)))
                    : List.of(item.getHoverName()));
        }

        // The glass overlay is drawn last so it covers the icon, the shading and the nozzle.
        Panel.glass(graphics, x, y, w, h);
    }

    /** Draws an item at twice its normal size. */
    private static void drawLarge(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y) {
        // The push/pop pair keeps the translate and scale from leaking into later drawing.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(2, 2);
        graphics.item(stack, 0, 0);
        graphics.pose().popMatrix();
    }

    /** The colour of the paste type the food costs most of. */
    private static int pasteColor(PrintedFood food) {
        // Strict comparison keeps the lower row on ties: costs 2, 5, 5 pick row 1.
        int best = 0;
        for (int row = 1; row < 3; row++) {
            if (food.cost(row) > food.cost(best)) {
                best = row;
            }
        }
        return FoodPaste.COLORS[best];
    }

    /**
     * A click on the popup where it overlaps the button does not count as a button press.
     */
    private boolean overSelect(double mouseX, double mouseY) {
        return !overPopup(mouseX, mouseY)
                && Panel.inside(mouseX, mouseY, leftPos + SELECT_X - 2, topPos + SELECT_Y - 2, 20, 20);
    }

    private void drawSelectButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = leftPos + SELECT_X;
        int y = topPos + SELECT_Y;
        PrintedFood fixed = selected();

        // The button looks pressed whenever a specific food is chosen; in automatic mode it only
        // shows hover.
        Panel.button(graphics, skin, x - 2, y - 2, 20, 20, fixed != null
                ? Panel.Press.ON : overSelect(mouseX, mouseY) ? Panel.Press.HOVER : Panel.Press.NORMAL);
        Panel.slot(graphics, skin, x, y);

        if (fixed != null) {
            graphics.item(new ItemStack(fixed.item()), x, y);
        } else {
            Panel.autoIcon(graphics, x + 4, y + 3, -4668724);
        }
    }

    /**
     * Three lines: the current mode with the food's name if one is chosen, a mode-specific hint,
     * and the click hint.
     */
    private List<Component> selectTooltip() {
        PrintedFood fixed = selected();
        List<Component> lines = new ArrayList<>();
        lines.add(fixed == null
                ? Component.translatable("gui.singulo.select.auto")
                : Component.translatable("gui.singulo.select.fixed",
                        new ItemStack(fixed.item()).getHoverName()));
        lines.add(Component.translatable(fixed == null
                        ? "gui.singulo.food_printer.auto.hint" : "gui.singulo.food_printer.fixed.hint")
                .withStyle(style -> style.withColor(GREY)));
        lines.add(Component.translatable("gui.singulo.select.button_hint")
                .withStyle(style -> style.withColor(GREY)));
        return lines;
    }

    @Override
    protected List<Popup> popups() {
        return List.of(selector);
    }

    private void layoutSelector() {
        // One 18 px cell per entry plus 4 px padding on each side; the default place is 4 px in
        // from the GUI's right edge with its bottom on the content bottom.
        int width = entries().size() * 18 + 8;
        int height = 40;
        int contentBottom = GuiFrame.contentBottom(imageHeight);
        selector.layout(leftPos, topPos, width, height, imageWidth - 4 - width, contentBottom - height,
                this.width, this.height);
    }

    private int[] cellPos(int index) {
        // Cells sit in a single row, 4 px inside the popup body.
        return new int[]{selector.x + 4 + index * 18, selector.bodyY() + 4};
    }

    /**
     * Returns the index into entries(), or -1 when the popup is closed or no cell is under the
     * mouse.
     */
    private int entryAt(double mouseX, double mouseY) {
        if (!selector.open) {
            return -1;
        }
        for (int i = 0; i < entries().size(); i++) {
            int[] at = cellPos(i);
            if (Panel.inside(mouseX, mouseY, at[0], at[1], 18, 18)) {
                return i;
            }
        }
        return -1;
    }

    private void renderSelector(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.pose().pushMatrix();
        graphics.nextStratum();
        selector.draw(graphics, skin, mouseX, mouseY);
        List<PrintedFood> all = entries();
        PrintedFood chosen = selected();
        int hovered = entryAt(mouseX, mouseY);

        for (int row = 0; row < all.size(); row++) {
            PrintedFood food = all.get(row);
            int[] at = cellPos(row);
            Panel.slot(graphics, skin, at[0] + 1, at[1] + 1);
            // Ring precedence: the chosen entry, then the hovered one, then any food whose paste
            // is all on hand; 0 means no ring.
            int ring = food == chosen ? skin.accent() : row == hovered ? -8858896
                    : food != null && hasPaste(food) ? -10760066 : 0;
            if (ring != 0) {
                graphics.outline(at[0], at[1], 18, 18, ring);
            }
            if (food == null) {
                Panel.autoIcon(graphics, at[0] + 5, at[1] + 4, -1446416);
            } else {
                graphics.item(new ItemStack(food.item()), at[0] + 1, at[1] + 1);
            }
        }
        if (hovered >= 0) {
            PrintedFood food = all.get(hovered);
            Panel.tooltip(graphics, font, food == null ? List.of(
                    Component.translatable("gui.singulo.select.auto"),
                    Component.translatable("gui.singulo.food_printer.auto.hint")
                            .withStyle(style -> style.withColor(GREY)))
                    : entryTooltip(food), 220, mouseX, mouseY);
        }
        graphics.pose().popMatrix();
    }

    private boolean hasPaste(PrintedFood food) {
        // Every row with a positive cost needs a cartridge of that row's kind holding at least the
        // cost; zero-cost rows are ignored, so a food with no costs always passes.
        for (int row = 0; row < 3; row++) {
            ItemStack paste = menu.cartridge(row);
            if (food.cost(row) > 0 && (paste.isEmpty() || FoodPaste.kind(paste) != row
                    || FoodPaste.amount(paste) < food.cost(row))) {
                return false;
            }
        }
        return true;
    }

    private List<Component> costLines(PrintedFood food) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.singulo.food_printer.cost")
                .withStyle(style -> style.withColor(GREY)));
        // Rows the food does not use are left out; each listed line is coloured by whether that
        // cartridge can cover it right now.
        for (int row = 0; row < 3; row++) {
            if (food.cost(row) <= 0) {
                continue;
            }
            ItemStack paste = menu.cartridge(row);
            boolean enough = !paste.isEmpty() && FoodPaste.kind(paste) == row
                    && FoodPaste.amount(paste) >= food.cost(row);
            lines.add(Component.translatable("gui.singulo.food_printer.cost.line",
                    FoodPaste.name(row), food.cost(row))
                    .withStyle(style -> style.withColor(enough ? -3618616 : -40864)));
        }
        return lines;
    }

    private List<Component> entryTooltip(PrintedFood food) {
        List<Component> lines = new ArrayList<>();
        lines.add(new ItemStack(food.item()).getHoverName());
        lines.addAll(costLines(food));
        // Ticks become whole seconds by integer division: 130 ticks shows as 6.
        lines.add(Component.translatable("gui.singulo.food_printer.time", food.ticks() / 20,
                EnergyText.of(food.energy()))
                .withStyle(style -> style.withColor(GREY)));
        return lines;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double mouseX = click.x(), mouseY = click.y();
        int button = click.button();
        // Lays the popup out again so clicks hit-test correctly even before a frame has been
        // drawn.
        layoutSelector();

        // A click on the popup or its chrome is always consumed; the open flag is read again after
        // clickChrome has run, and clicking the close control selects nothing.
        if (selector.open && (selector.clickChrome(mouseX, mouseY) || selector.contains(mouseX, mouseY))) {
            int hit = entryAt(mouseX, mouseY);
            if (selector.open && !selector.overClose(mouseX, mouseY) && hit >= 0) {
                PrintedFood food = entries().get(hit);
                // Automatic sends BUTTON_AUTO; a food sends its ordinal as the button id.
                send(food == null ? FoodPrinterMenu.BUTTON_AUTO : food.ordinal());
                playClick();
            }
            return true;
        }
        if (clickFrame(mouseX, mouseY, button)) {
            return true;
        }
        if (overSelect(mouseX, mouseY)) {
            // A right click (button 1) resets to automatic without opening the popup; any other
            // button toggles the popup.
            if (button == 1) {
                send(FoodPrinterMenu.BUTTON_AUTO);
            } else {
                selector.open = !selector.open;
            }
            playClick();
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    private void playClick() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        }
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        // The popup gets the first chance to handle a drag, and the screen gets it only when the
        // popup declines.
        return selector.drag(leftPos, topPos, click.x(), click.y())
                || super.mouseDragged(click, offsetX, offsetY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // The popup is offered the release first, the same way as a drag.
        return selector.release() || super.mouseReleased(click);
    }
}
