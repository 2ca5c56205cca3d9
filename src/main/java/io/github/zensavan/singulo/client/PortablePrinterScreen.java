package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidKind;
import io.github.zensavan.singulo.android.AndroidStationBlockEntity;
import io.github.zensavan.singulo.android.PortableAndroidPrinterItem;
import io.github.zensavan.singulo.android.PortablePrinterMenu;
import io.github.zensavan.singulo.energy.EnergyText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Screen of the portable Android printer: one row of module slots per unit, a selector per row
 * when there are several units, a print button and an energy bar.
 */
public class PortablePrinterScreen extends FramedScreen<PortablePrinterMenu> {
  private static final int PRINT_X = 126;
  private static final int PRINT_Y = 24;
  private static final int PRINT_W = 44;
  private static final int PRINT_H = 20;
  private static final int BAR_X = 8;
  private static final int BAR_W = 160;

  /** Ghost items by slot in the row: what belongs there when nothing does. */
  private static final String[] GHOSTS = {
    "android_memory_blade", "android_kit", "android_repair_kit", "android_armor_plate"
  };
  private static final String[] SLOT_TIPS = {
    "gui.singulo.portable_printer.memory",
    "gui.singulo.portable_printer.kit",
    "gui.singulo.portable_printer.repair",
    "gui.singulo.portable_printer.plate"
  };

  /** Slot x positions within a row. */
  private static final int[] SLOT_X = {20, 40, 64, 84};

  public PortablePrinterScreen(PortablePrinterMenu menu, Inventory inventory, Component title) {
    super(menu, inventory, title, 176, PortablePrinterMenu.height(menu.units()));
    this.skin = GuiSkin.android(AndroidStationScreen.accentOf(kind(menu.next())));
  }

  /** The Android kind in one row, or null when the memory slot is empty or holds nothing known. */
  private @Nullable AndroidKind kind(int unit) {
    return unit < 0 ? null : AndroidStationBlockEntity.memoryKind(menu.item(unit, 0));
  }

  private int cost(int unit) {
    AndroidKind kind = kind(unit);
    return PortableAndroidPrinterItem.CAPACITY * (kind == null ? 1 : kind.printCost);
  }

  private static ItemStack item(String name) {
    return BuiltInRegistries.ITEM.get(Singulo.id(name)).map(ItemStack::new).orElse(ItemStack.EMPTY);
  }

  /** Why row {@code unit} cannot print, or null when it can. */
  private @Nullable String problem(int unit) {
    if (kind(unit) == null) return "gui.singulo.portable_printer.no_memory";
    if (!AndroidStationBlockEntity.isKit(menu.item(unit, 1))) {
      return "gui.singulo.portable_printer.no_kit";
    }
    if (menu.energy() < cost(unit)) return "gui.singulo.portable_printer.no_energy";
    return null;
  }

  /** The row that would print, scanning onward from the selected one, or -1 when none can. */
  private int printing() {
    for (int i = 0; i < menu.units(); i++) {
      int unit = (menu.next() + i) % menu.units();
      if (problem(unit) == null) return unit;
    }
    return -1;
  }

  /** Why nothing prints: every row blocked, or null when one can. */
  private @Nullable String problem() {
    return printing() >= 0 ? null : problem(menu.next());
  }

  @Override
  protected Panel.Status status() {
    String problem = problem();
    if (problem == null) return Panel.Status.IDLE;
    return problem.endsWith("no_energy") ? Panel.Status.NO_POWER : Panel.Status.WARN;
  }

  @Override
  protected Component statusText() {
    String problem = problem();
    if (problem != null) return Component.translatable(problem);
    AndroidKind kind = kind(printing());
    return Component.translatable("gui.singulo.portable_printer.next",
        kind == null ? Component.empty() : kind.type().getDescription());
  }

  @Override
  public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
    int printing = printing();
    // The chrome follows the kind in the row that would print, else the selected one.
    this.skin = GuiSkin.android(
        AndroidStationScreen.accentOf(kind(printing >= 0 ? printing : menu.next())));
    clearStats();
    drawFrame(g, mx, my);
    boolean multi = menu.units() > 1;

    for (int unit = 0; unit < menu.units(); unit++) {
      int y = PortablePrinterMenu.rowY(unit);
      for (int slot = 0; slot < GHOSTS.length; slot++) {
        Slot holder = menu.slots.get(PortableAndroidPrinterItem.slot(unit, slot));
        ghostSlot(g, this.leftPos + SLOT_X[slot], this.topPos + y, holder, item(GHOSTS[slot]));
        area(SLOT_X[slot], y, 16, 16, holder.hasItem()
            ? List.of() : List.of(Component.translatable(SLOT_TIPS[slot])));
      }
      // The row's weapon module slot.
      Slot weapon = menu.slots.get(PortableAndroidPrinterItem.weaponSlot(menu.units(), unit));
      ghostSlot(g, this.leftPos + 104, this.topPos + y,
          weapon, item("android_weapon_module"));
      area(104, y, 16, 16, weapon.hasItem()
          ? List.of() : List.of(Component.translatable("gui.singulo.portable_printer.weapon")));

      if (multi) selector(g, unit, y, unit == printing, unit == menu.next(), mx, my);
    }

    boolean ready = printing >= 0;
    int bx = this.leftPos + PRINT_X;
    int by = this.topPos + PRINT_Y;
    Panel.Press press = !ready ? Panel.Press.DISABLED
        : Panel.inside(mx, my, bx, by, PRINT_W, PRINT_H) ? Panel.Press.HOVER : Panel.Press.NORMAL;
    int dy = Panel.button(g, skin, bx, by, PRINT_W, PRINT_H, press);
    Panel.icon(g, bx + 6, by + 6 + dy, Panel.Icon.PERSON, ready ? skin.accent() : skin.lo());
    AndroidStationScreen.fit(g, this.font, Component.translatable("gui.singulo.portable_printer.print"),
        bx + 16, by + 6 + dy, PRINT_W - 20, ready ? skin.text() : skin.lo());
    List<Component> tip = new java.util.ArrayList<>();
    tip.add(Component.translatable("gui.singulo.portable_printer.print.tip"));
    if (!ready) {
      tip.add(Component.translatable(problem()).withStyle(s -> s.withColor(0xFFF0B450)));
    }
    area(PRINT_X, PRINT_Y, PRINT_W, PRINT_H, tip);

    // the cost shown is that of the row that would print, else the selected one
    int energy = menu.energy();
    int cost = Math.max(1, cost(printing >= 0 ? printing : menu.next()));
    statBar(g, BAR_X, PortablePrinterMenu.barY(menu.units()), Panel.Icon.BOLT, skin.accent(), 148,
        (double) energy / menu.capacity(), skin.accent(), List.of(
            Component.translatable("tooltip.singulo.energy", EnergyText.of(energy), EnergyText.of(menu.capacity())),
            Component.translatable("gui.singulo.portable_printer.prints", energy / cost, EnergyText.of(cost)),
            Component.translatable("gui.singulo.portable_printer.charge_hint")
                .withStyle(s -> s.withColor(0xFF8A949E))));
  }

  /** The selector left of a row: marks the printing and the selected row, and selects on click. */
  private void selector(GuiGraphicsExtractor g, int unit, int y, boolean printing,
      boolean selected, int mx, int my) {
    int sx = this.leftPos + 6;
    int sy = this.topPos + y;
    boolean hover = Panel.inside(mx, my, sx, sy, 10, 16);
    int color = AndroidStationScreen.accentOf(kind(unit)) | 0xFF_000000;
    if (printing) {
      // A solid arrow: the row that will print.
      for (int i = 0; i < 4; i++) {
        g.fill(sx + 2 + i, sy + 4 + i, sx + 3 + i, sy + 12 - i, color);
      }
    } else if (selected) {
      // A bracket: the selected row, which cannot print.
      g.fill(sx + 2, sy + 4, sx + 3, sy + 12, color);
      g.fill(sx + 2, sy + 4, sx + 6, sy + 5, color);
      g.fill(sx + 2, sy + 11, sx + 6, sy + 12, color);
    } else {
      // A dot: any other row.
      g.fill(sx + 3, sy + 7, sx + 5, sy + 9, hover ? skin.text() : skin.lo());
    }
    AndroidKind kind = kind(unit);
    List<Component> tip = new java.util.ArrayList<>();
    tip.add(printing
        ? Component.translatable("gui.singulo.portable_printer.next",
            kind == null ? Component.empty() : kind.type().getDescription())
        : Component.translatable("gui.singulo.portable_printer.select"));
    String problem = problem(unit);
    if (problem != null) tip.add(Component.translatable(problem).withStyle(s -> s.withColor(0xFFF0B450)));
    area(6, y, 10, 16, tip);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
    super.extractRenderState(g, mx, my, partialTick);
    if (!renderStatTooltips(g, mx, my)) extractTooltip(g, mx, my);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    double mx = event.x();
    double my = event.y();
    if (event.button() == 0 && minecraft != null && minecraft.gameMode != null) {
      if (printing() >= 0 && Panel.inside(mx, my, this.leftPos + PRINT_X, this.topPos + PRINT_Y,
          PRINT_W, PRINT_H)) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        return true;
      }
      // Row selectors exist only with more than one unit; button 1 + row selects that row.
      for (int unit = 0; unit < menu.units() && menu.units() > 1; unit++) {
        if (Panel.inside(mx, my, this.leftPos + 6,
            this.topPos + PortablePrinterMenu.rowY(unit), 10, 16)) {
          minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
              1 + unit);
          return true;
        }
      }
    }
    return super.mouseClicked(event, doubleClick);
  }
}
