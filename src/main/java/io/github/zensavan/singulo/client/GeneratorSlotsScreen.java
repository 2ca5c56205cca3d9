/*
 * Draws the screen for a generator menu that serves two machine kinds, chosen by menu.kind(). Each
 * frame, extractBackground clears the stat entries, draws the frame, the energy gauge, the input
 * slot with a ghost hint, the result slot and arrow, and then the stats column. extractRenderState
 * then draws tooltips and stops after the first group that shows one. The status methods and the
 * stats read the same synced menu values: 0 is heat, 2 and 3 are energy and capacity, 4 and 5 are
 * fluid and capacity, 6 is efficiency or catalyst, and 7 forces standby when nonzero.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.energy.EnergyText;
import io.github.zensavan.singulo.machine.GeneratorSlotsMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Basic generator machine screen — turbine and fusion reactor.
 *
 * Layout:
 *   - Energy bar on the left.
 *   - Consumable slot (coolant_cartridge for turbine, muon_catalyst for fusion).
 *   - Result slot with a down arrow.
 *   - Turbine: heat, efficiency and nitrogen tank stats.
 *   - Fusion:  catalyst and water tank stats.
 *   - Both: the current FE/t rate.
 */
public class GeneratorSlotsScreen extends FramedScreen<GeneratorSlotsMenu> {

	private static final int BLUE = 0xFF5AA9E6;
	private static final int HOT = 0xFFE07040;
	private static final int PURPLE = 0xFF9A6AE0;
	private static final int BAR_H = 44;
	private static final int STAT_X = 22;

	public GeneratorSlotsScreen(GeneratorSlotsMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, 176, 166);
	}

	private int barY() {
		// Centers a span of BAR_H + 2 = 46 pixels and moves down by one, so the 44-pixel gauge
		// sits one pixel inside that span.
		return centeredY(BAR_H + 2) + 1;
	}

	private boolean turbine() {
		// Kind 0 is the turbine, and every other kind value is drawn as fusion.
		return menu.kind() == 0;
	}

	// ─── Status ────────────────────────────────────────────────

	@Override
	protected Panel.Status status() {
		// A missing input is checked first, so WARN wins over the standby flag in value 7. The
		// input is missing when turbine heat is 0 or below, or when the fusion catalyst is
		// negative. Without standby, RUN needs a positive rate.
		if (turbine() ? menu.value(0) <= 0
				: menu.value(6) < 0)
			return Panel.Status.WARN;
		if (menu.value(7) != 0)
			return Panel.Status.IDLE;
		return menu.rate() > 0.0 ? Panel.Status.RUN : Panel.Status.IDLE;
	}

	/** Maps the current status to its indicator color. */
	@Override
	protected int statusColor() {
		return switch (status()) {
			case RUN -> 0xFF5BD07E;
			case WARN -> 0xFFF0B450;
			default -> 0xFFA3AEB8;
		};
	}

	@Override
	protected Component statusText() {
		if (status() == Panel.Status.WARN)
			return Component.translatable(turbine()
					? "gui.singulo.generator_slots.no_heat"
					: "gui.singulo.generator_slots.no_catalyst");
		// Standby and plain idle both have IDLE status, so value 7 is checked again here to pick
		// the separate standby text.
		if (menu.value(7) != 0)
			return Component.translatable("gui.singulo.generator_slots.standby");
		return Component.translatable(status() == Panel.Status.RUN
				? "gui.singulo.status.running"
				: "gui.singulo.status.idle");
	}

	// ─── Interaction ───────────────────────────────────────────

	@Override
	public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float delta) {
		super.extractRenderState(gui, mouseX, mouseY, delta);
		extractTooltip(gui, mouseX, mouseY);
		// Frame and stat tooltips take priority, and returning early keeps the energy or slot hint
		// tooltip from being drawn on top of them.
		if (renderFrameTooltips(gui, mouseX, mouseY))
			return;
		if (renderStatTooltips(gui, mouseX, mouseY))
			return;

		int bx = leftPos + 8;
		int by = topPos + barY();
		if (Panel.inside(mouseX, mouseY, bx, by, 8, BAR_H)) {
			Panel.tooltip(gui, font, Panel.energyLines(
					menu.value(2),
					menu.value(3)), 160, mouseX, mouseY);
		}

		Slot primary = menu.getSlot(0);
		// The hint shows only while the slot is empty and the cursor holds nothing, so it never
		// covers a real item tooltip or a dragged stack.
		if (!primary.hasItem() && menu.getCarried().isEmpty()
				&& Panel.inside(mouseX, mouseY, leftPos + primary.x, topPos + primary.y, 16, 16)) {
			Panel.tooltip(gui, font, List.of(
					Component.translatable(turbine()
							? "gui.singulo.generator_slots.turbine.in"
							: "gui.singulo.generator_slots.fusion.in")), 160, mouseX, mouseY);
		}
	}

	// ─── Background ────────────────────────────────────────────

	@Override
	public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float delta) {
		// Drops last frame's stat entries before drawStats adds this frame's.
		clearStats();
		drawFrame(gui, mouseX, mouseY);

		int bx = leftPos + 8;
		int by = topPos + barY();
		// Capacity is floored at 1 so an unsynced or zero capacity gives a fill of 0 instead of
		// dividing by zero.
		int cap = Math.max(1, menu.value(3));
		Panel.gauge(gui, skin, bx, by, 8, BAR_H,
				menu.value(2) / (double) cap, 0xFF78D2F0);

		// Primary input slot, showing a ghost of the item it expects.
		Slot primary = menu.getSlot(0);
		ItemStack primaryHint = new ItemStack(BuiltInRegistries.ITEM.getValue(
				Singulo.id(turbine() ? "coolant_cartridge" : "muon_catalyst")));
		ghostSlot(gui, leftPos + primary.x, topPos + primary.y, primary, primaryHint);

		// Result slot + down arrow.
		Slot result = menu.getSlot(1);
		Panel.slot(gui, skin, leftPos + result.x, topPos + result.y);
		Panel.downArrow(gui, skin, leftPos + 134 + 4, topPos + 21 + 18);

		drawStats(gui);
	}

	private void drawStats(GuiGraphicsExtractor g) {
		int fluid = menu.value(4);
		int fluidCap = Math.max(1, menu.value(5));
		double rate = menu.rate();

		// statsTop gets the row count: four rows for the turbine (heat, efficiency, nitrogen,
		// rate) and three for fusion (catalyst, water, rate).
		int y = statsTop(turbine() ? 4 : 3);

		if (turbine()) {
			int heat = menu.value(0);
			stat(g, STAT_X, y, Panel.Icon.FLAME,
					heat <= 0 ? 0xFFF0B450 : HOT,
					heat <= 0 ? "-" : heat + "K", skin.text(),
					List.of(heat <= 0
							? Component.translatable("gui.singulo.generator_slots.no_heat")
							: Component.translatable("gui.singulo.thermo.hot", heat)));
			int eff = menu.value(6);
			stat(g, STAT_X, y + 11, Panel.Icon.PERCENT, skin.dim(), eff + "%", skin.text(),
					List.of(Component.translatable("gui.singulo.generator_slots.efficiency", eff)));
			statBar(g, STAT_X, y + 22, Panel.Icon.DROP, BLUE, 60,
					fluid / (double) fluidCap, BLUE,
					List.of(Component.translatable("gui.singulo.generator_slots.nitrogen", fluid, fluidCap)));
		} else {
			int catalyst = menu.value(6);
			stat(g, STAT_X, y, Panel.Icon.HOURGLASS,
					catalyst < 0 ? 0xFFF0B450 : PURPLE,
					catalyst < 0 ? "-" : (catalyst / 10) + "%", skin.text(),
					List.of(catalyst < 0
							? Component.translatable("gui.singulo.generator_slots.no_catalyst")
							: Component.translatable("gui.singulo.generator_slots.catalyst", catalyst / 10)));
			statBar(g, STAT_X, y + 11, Panel.Icon.DROP, BLUE, 60,
					fluid / (double) fluidCap, BLUE,
					List.of(Component.translatable("gui.singulo.generator_slots.water", fluid, fluidCap)));
		}

		// Live FE/t rate.
		stat(g, STAT_X, y + (turbine() ? 33 : 22), Panel.Icon.BOLT, 0xFF78D2F0,
				EnergyText.shortForm(rate) + " FE/t", skin.text(),
				List.of(Component.translatable("gui.singulo.energy_rate", EnergyText.of(rate))));
	}
}
