/*
 * Client screen for the work console menu: it draws a view tag supplied by the server and turns
 * clicks into requests back to the server. Every list shown comes from menu.view(), whose
 * viewVersion is watched in containerTick to pick up plan and start replies and to invalidate the
 * filtered order grid. Choosing an item opens a picking overlay that replaces the tabs. Count
 * edits and toggles there set planDelay, so containerTick asks for a new plan once input settles,
 * and Start is enabled only when that plan matches the current count and item. Order, cancel, link
 * and plan actions go out as WorkConsoleActionPayload packets, while record tab controls send
 * numeric menu button ids.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.work.ProcedureCardItem;
import io.github.zensavan.singulo.android.work.ProcedureStep;
import io.github.zensavan.singulo.android.work.StandingOrder;
import io.github.zensavan.singulo.android.work.WorkConsoleActionPayload;
import io.github.zensavan.singulo.android.work.WorkConsoleMenu;
import io.github.zensavan.singulo.compat.jei.JeiSearch;
import io.github.zensavan.singulo.generated.ClientConfig;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.lwjgl.glfw.GLFW;

/**
 * Holds only client-side UI state: the tab, scroll offsets, picking choices and the search cache.
 * Lists are reread from the menu's view tag on each use, except the filtered grid, which is cached
 * per view version, so nothing here must be kept in step with the server beyond that version.
 */
public class WorkConsoleScreen extends AbstractContainerScreen<WorkConsoleMenu> {
	/**
	 * TAB_RECORD, TAB_OUTBOX, TAB_STANDING and TAB_ROUTE are tab indices, not display positions;
	 * the order, running and links tabs are the bare indices 0, 1 and 2 used throughout. Tabs sit
	 * 35 pixels apart from x 8, so the seventh ends at 8 + 6 * 35 + 33 = 251, inside the 256-wide
	 * panel.
	 */
	private static final int TAB_Y = 16, TAB_W = 33, TAB_H = 13, TABS = 7, TAB_RECORD = 3,
			TAB_OUTBOX = 4, TAB_STANDING = 5, TAB_ROUTE = 6;
	// Display order of the tabs; each entry is a tab index.
	private static final int[] TAB_ORDER = {0, 5, 1, 2, 6, 3, 4};
	// One translation key per tab index.
	private static final String[] TAB_KEYS = {"order", "running", "links",
			"record", "outbox", "standing", "routes"};

	/**
	 * Picking overlay geometry: the trigger button shares BUTTON_Y with Start and Back at the
	 * bottom, while the DEST box sits top right above the android list, whose rows reuse DEST_X
	 * and DEST_W.
	 */
	private static final int TRIGGER_X = 8, TRIGGER_W = 116, DEST_X = 132, DEST_Y = 36,
			DEST_W = 116, DEST_H = 14;

	/**
	 * Order grid: 13 by 5 cells of 18 pixels starting 33 pixels down; scroll counts whole rows
	 * here, so the first shown entry is scroll * COLS.
	 */
	private static final int TOP = 33, COLS = 13, ROWS = 5, CELL = 18;
	/**
	 * Search row: the text field, sort cycle button, reverse toggle and JEI toggle all share
	 * SEARCH_Y and SEARCH_H, and the click, tooltip and draw code test the same rectangles.
	 */
	private static final int SEARCH_Y = 125, SEARCH_H = 12, SEARCH_X = 8, SEARCH_W = 116,
			SORT_X = 128, SORT_W = 80, REV_X = 210, REV_W = 12, JEI_X = 224, JEI_W = 24;
	// Sort cycle order; the names are both config values and translation suffixes.
	private static final String[] SORTS = {"default", "name", "count", "mod", "craftable"};

	/**
	 * Running and standing lists show five 18-pixel rows; the links list shows six 13-pixel rows.
	 */
	private static final int ROW_H = 18, ORDER_ROWS = 5, LINK_ROWS = 6, LINK_H = 13;

	/**
	 * Picking lists: materials on the left and androids on the right, seven 16-pixel rows from y
	 * 70, ending at 182, above the button row at 206.
	 */
	private static final int LIST_Y = 70, LIST_ROWS = 7, LIST_H = 16,
			START_X = 132, START_W = 70, BACK_X = 208, BACK_W = 40, BUTTON_Y = 206, BUTTON_H = 16;
	/**
	 * The fresh toggle sits between the count box and the delivery box; it is drawn and clickable
	 * only while trigger is negative.
	 */
	private static final int FRESH_X = 94, FRESH_Y = 36, FRESH_W = 34, FRESH_H = 14;
	/**
	 * Per-row buttons: the repeat box spans AGAIN_X to +12 and the remove × box AGAIN_X + 16 to
	 * +28, both 12 pixels square inside each row.
	 */
	private static final int AGAIN_X = 216;

	/**
	 * ARGB colours with full alpha: MAKING outlines cells in production, RED and GREEN mark
	 * failure and success texts, MUTED dims unavailable rows.
	 */
	private static final int MAKING = 0xFFF0B040, RED = 0xFFD04848, GREEN = 0xFF3A9A60,
			MUTED = 0xFF8A949E;

	/**
	 * Tab index (0 order, 1 running, 2 links, or a TAB_ constant); changed by tab clicks, by
	 * containerTick after a start, by showRecordTab and by the repeat button.
	 */
	private int tab;
	/**
	 * Shared scroll offset for whichever tab is open, reset on tab change, on search edits and on
	 * sort changes; only the render methods clamp it, so between frames it may exceed the list
	 * length.
	 */
	private int scroll;
	/**
	 * Scroll offsets of the picking overlay's material and android columns; reset by openPicking
	 * and clamped in renderPicking.
	 */
	private int listScroll;
	private int androidScroll;
	/**
	 * Non-null while the picking overlay is open; a one-item copy of the chosen stack, which
	 * clicks, tooltips and rendering all test first.
	 */
	private @Nullable ItemStack picking;
	/**
	 * Count field, present and registered as a widget only between openPicking and closePicking.
	 */
	private @Nullable EditBox countBox;
	/**
	 * Requested amount, kept between 1 and 4096 by every writer.
	 */
	private long count = 1;
	/**
	 * Fresh flag of a one-off order; freshOrder ignores it once a standing trigger is chosen.
	 */
	private boolean fresh;
	/**
	 * Ticks left before containerTick resends the plan request; 0 means nothing is pending, and
	 * canStart refuses a one-off start while it is positive.
	 */
	private int planDelay;
	/**
	 * Last plan reply for the current picking; nulled whenever an input change makes it stale.
	 */
	private @Nullable CompoundTag plan;
	/**
	 * Failure text from a rejected start or registration, shown in red in place of the plan
	 * status.
	 */
	private @Nullable Component error;
	private int detail = -1; // order id open in the detail view
	/**
	 * Scroll offsets of the detail view's step and worker columns.
	 */
	private int detailScroll;
	private int workerScroll;
	/**
	 * The detail view has five rows per column; the step column uses four for steps and the fifth
	 * for the ordered target. DETAIL_BACK_Y also fixes the inventory label 26 pixels lower.
	 */
	private static final int DETAIL_ROWS = 5, DETAIL_H = 16, DETAIL_BACK_Y = 117;
	/**
	 * -1 means start now; 0 to 2 index StandingOrder.TRIGGER_KEYS and turn Start into a
	 * registration.
	 */
	private int trigger = -1;
	/**
	 * Whether the last Start click registered a standing order, read when the server's started
	 * reply arrives to choose the tab to show.
	 */
	private boolean registering;
	/**
	 * Androids the player ticked; for a one-off start, non-selectable ones are ignored, and an
	 * empty or all-unusable set lets every selectable android be used.
	 */
	private final Set<UUID> chosen = new HashSet<>();
	/**
	 * Index into the view's deliveries list; clamped on use, since that list can shrink.
	 */
	private int destination;
	/**
	 * Starts at -1, so the first tick handles any view version other than -1.
	 */
	private int seenVersion = -1;
	private @Nullable EditBox searchBox;
	/**
	 * Cache of visibleEntries; visibleKey is null until the first call, so that call always
	 * computes.
	 */
	private List<CompoundTag> visible = List.of();
	private Object visibleKey;

	/**
	 * The panel is taller than a standard container screen; the player inventory title sits at x
	 * 48, y 143.
	 */
	public WorkConsoleScreen(WorkConsoleMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		imageWidth = 256;
		imageHeight = 236;
		inventoryLabelX = 48;
		inventoryLabelY = DETAIL_BACK_Y + 26;
	}

	/**
	 * init runs on first open and again on each resize, after leftPos and topPos are set, so the
	 * search box is recreated at the new position.
	 */
	@Override
	protected void init() {
		super.init();
		// Rebuilt on every init (e.g. a resize); the typed text carries over.
		var keep = searchBox != null ? searchBox.getValue()
				: jeiSync() ? Objects.requireNonNullElse(jeiText(), "") : "";
		// Offset 3 and 2 pixels into the drawn frame, with 6 pixels less width, so the text sits
		// inside the border drawn by renderSearchRow.
		searchBox = new EditBox(font, leftPos + SEARCH_X + 3, topPos + SEARCH_Y + 2,
				SEARCH_W - 6, 10, Component.translatable("gui.singulo.work_console.search.hint"));
		searchBox.setBordered(false);
		searchBox.setMaxLength(64);
		searchBox.setTextColor(0xFFECEEF0);
		// Borderless: the frame is drawn in renderSearchRow.
		searchBox.setHint(Component.translatable("gui.singulo.work_console.search.hint")
				.withStyle(ChatFormatting.DARK_GRAY));
		searchBox.setValue(keep);
		searchBox.setCanLoseFocus(true);
		searchBox.setFocused(false);
		// Each edit returns the grid to its first row, since the filtered list may be much
		// shorter, and mirrors the text to JEI while syncing is on.
		searchBox.setResponder(text -> {
			scroll = 0;
			if (jeiSync()) jeiSet(text);
		});
		addRenderableWidget(searchBox);
	}

	// Only the order tab, outside of picking, shows the search field.
	private boolean searchShown() {
		// Gates search clicks, keys, tooltips and the box's visibility.
		return searchBox != null && tab == 0 && picking == null;
	}

	/**
	 * JeiSearch is reached only through the guarded helpers below, so this file never calls it
	 * without JEI present.
	 */
	private static boolean jeiLoaded() {
		return ModList.get().isLoaded("jei");
	}

	/**
	 * Syncing needs both JEI and the config flag; with JEI absent the flag is ignored.
	 */
	private static boolean jeiSync() {
		return jeiLoaded() && ClientConfig.WORK_ORDER_JEI_SYNC.get();
	}

	// JeiSearch is only touched when JEI is loaded.
	private static @Nullable String jeiText() {
		return jeiLoaded() ? JeiSearch.get() : null;
	}

	private static void jeiSet(String text) {
		if (jeiLoaded()) JeiSearch.set(text);
	}

	/**
	 * Read from the client config on each call, so a sort change saved by a click takes effect on
	 * the next frame.
	 */
	private static String sortMode() {
		return ClientConfig.WORK_ORDER_SORT.get();
	}

	private static boolean sortReversed() {
		return ClientConfig.WORK_ORDER_SORT_REVERSED.get();
	}

	// Sets the value and writes it to the config file.
	private static <T> void saveConfig(ModConfigSpec.ConfigValue<T> value, T v) {
		value.set(v);
		value.save();
	}

	// Filtered and sorted entries, cached until the view, the query or the sort changes.
	private List<CompoundTag> visibleEntries() {
		// The query is trimmed and lowercased; matches lowercases names the same way, so search
		// ignores case.
		var query = searchBox == null ? ""
				: searchBox.getValue().trim().toLowerCase(Locale.ROOT);
		// Cache key: a new view, query text, sort mode or direction produces an unequal list and
		// forces a rebuild. Typing one letter changes the query element and rebuilds once.
		var key = List.of(menu.viewVersion(), query, sortMode(), sortReversed());
		if (key.equals(visibleKey)) return visible;
		// Tokens: plain words match the name or id path, an @word matches the mod id or mod name; words AND together.
		var words = query.isEmpty() ? new String[0] : query.split("\\s+");
		// Tokens come from splitting on whitespace: "  iron @mine " becomes "iron" and "@mine",
		// and an empty query gives no tokens, which matches every entry.
		var out = new ArrayList<CompoundTag>();
		// Identity map of parsed stacks per kept entry, so comparators reuse them instead of
		// reparsing; identity keys keep entries with equal contents apart.
		Map<CompoundTag, ItemStack> stacks = new IdentityHashMap<>();
		for (var e : list("entries")) {
			var item = stack(e, "item");
			if (matches(item, words)) {
				out.add(e);
				stacks.put(e, item);
			}
		}
		// Name sorting follows the client language; a code such as en_us becomes the language tag
		// en-us for the Collator.
		var collator = Collator.getInstance(
				Locale.forLanguageTag(minecraft.getLanguageManager().getSelected().replace('_', '-')));
		// List.sort is stable, so entries that tie under a mode keep the server's relative order.
		Comparator<CompoundTag> order = switch (sortMode()) {
			case "name" -> Comparator.comparing((CompoundTag e) -> stacks.get(e).getHoverName().getString(), collator);
			// Count sorts largest stock first; a missing count reads as 0.
			case "count" -> Comparator.comparingLong((CompoundTag e) -> e.getLongOr("count", 0L)).reversed();
			case "mod" -> Comparator.comparing((CompoundTag e) -> BuiltInRegistries.ITEM.getKey(stacks.get(e).getItem()).getNamespace());
			// false orders before true, so negating the flag puts craftable entries first.
			case "craftable" -> Comparator.comparing((CompoundTag e) -> !e.getBooleanOr("craft", false));
			default -> null; // keeps the server's order
		};
		// With no comparator the list stays in the server's order, and the reverse toggle below
		// then simply flips it.
		if (order != null) out.sort(order);
		// One toggle reverses the mode, so stock ascending needs no mode of its own.
		if (sortReversed()) Collections.reverse(out);
		// Callers only read the returned list, which is the cached one.
		visible = out;
		visibleKey = key;
		return out;
	}

	private static boolean matches(ItemStack item, String[] words) {
		if (words.length == 0) return true;
		var id = BuiltInRegistries.ITEM.getKey(item.getItem());
		// The display name is what the player reads; the id path also matches English ids in a localized client.
		var name = item.getHoverName().getString().toLowerCase(Locale.ROOT);
		for (var w : words) {
			if (w.startsWith("@")) {
				var mod = w.substring(1);
				// The mod name falls back to the namespace when no mod container has that id.
				var modName = ModList.get().getModContainerById(id.getNamespace())
						.map(c -> c.getModInfo().getDisplayName())
						.orElse(id.getNamespace()).toLowerCase(Locale.ROOT);
				if (!id.getNamespace().contains(mod) && !modName.contains(mod)) return false;
			} else if (!name.contains(w) && !id.getPath().contains(w))
				return false;
		}
		return true;
	}

	/**
	 * Registry access of the client level, used by every stack and text parse below.
	 */
	private HolderLookup.Provider reg() {
		return minecraft.level.registryAccess();
	}

	/**
	 * Fresh copy of one list from the view; empty when there is no view yet or the key is absent.
	 * Each element is cast to CompoundTag.
	 */
	private List<CompoundTag> list(String key) {
		var out = new ArrayList<CompoundTag>();
		var v = menu.view();
		if (v != null)
			for (var t : v.getListOrEmpty(key)) out.add((CompoundTag) t);
		return out;
	}

	/**
	 * A missing key yields an empty compound, which parses to an empty stack rather than failing.
	 */
	private ItemStack stack(CompoundTag t, String key) {
		return ItemStack.parseOptional(reg(), t.getCompoundOrEmpty(key));
	}

	/**
	 * Text fields hold JSON components; a missing key or a null parse gives an empty component.
	 */
	private Component text(CompoundTag t, String key) {
		var c = t.contains(key) ? Component.Serializer.fromJson(t.getStringOr(key, ""), reg()) : null;
		return c == null ? Component.empty() : c;
	}

	/**
	 * The container id lets the server apply the action to this menu.
	 */
	private void send(CompoundTag action) {
		net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
				new WorkConsoleActionPayload(menu.containerId, action));
	}

	/**
	 * Runs once per client tick: reacts to a new view, fires the debounced plan request, and syncs
	 * menu slot visibility and the search box with the open tab.
	 */
	@Override
	protected void containerTick() {
		super.containerTick();
		// The view is reprocessed only when its version moves, so the same reply is never applied
		// twice.
		if (menu.viewVersion() != seenVersion) {
			seenVersion = menu.viewVersion();
			var v = menu.view();
			// A plan tag with a started field is the reply to Start or Register; without it, it is
			// a plan for the picked item, kept only while picking is still open.
			if (v != null && v.contains("plan")) {
				var p = v.getCompoundOrEmpty("plan");
				if (p.contains("started")) {
					if (p.getBooleanOr("started", false)) {
						// Show the new order: the standing list for a registration, the running list otherwise.
						closePicking();
						// registering was set when the request went out, so the tab matches the
						// kind of order just created.
						tab = registering ? TAB_STANDING : 1;
					} else
						error = text(p, "error");
				} else if (picking != null)
					plan = p;
			}
		}
		// Debounce: planDelay counts down only while positive, and the request goes out on the
		// tick it reaches 0. After typing, planDelay is 6, so the request follows six ticks after
		// the last keystroke.
		if (planDelay > 0 && --planDelay == 0 && picking != null)
			send(WorkConsoleActionPayload.plan(picking, count, freshOrder(), reg()));
		// Tells the menu whether the record, outbox or route tab is open; extractBackground draws
		// frames only for slots that are active.
		menu.setVisibility(
				tab == TAB_RECORD, tab == TAB_OUTBOX, tab == TAB_ROUTE);
		// The box stays in the widget list on every tab, so its visibility and activity are
		// toggled here each tick.
		if (searchBox != null) {
			boolean shown = searchShown();
			searchBox.visible = shown;
			searchBox.active = shown;
			// A hidden box must not keep the keyboard: typing would edit invisible text.
			if (!shown && searchBox.isFocused()) {
				searchBox.setFocused(false);
				setFocused(null);
			}
			// Follow the global search while unfocused; notify the responder only on a change.
			var jei = jeiSync() && !searchBox.isFocused() ? jeiText() : null;
			// Only a differing JEI text is copied in, because setValue fires the responder, which
			// resets scroll and writes back to JEI.
			if (jei != null && !jei.equals(searchBox.getValue())) searchBox.setValue(jei);
		}
	}

	// Opens the record tab, leaving any item being ordered.
	public void showRecordTab() {
		// closePicking first, so the picking overlay doesn't cover the record tab.
		closePicking();
		tab = TAB_RECORD;
	}

	// Shortens counts of 10000 and more with a K/M/G/... suffix.
	static String compact(long n) {
		// Divides by 1000 while the value is 10000 or more, so at least four digits stay.
		// Examples: 9999 stays 9999; 12345 becomes 12K; 1234567 becomes 1234K, not 1M. Values
		// below 10000, including negatives, pass through unchanged.
		String[] units = {"", "K", "M", "G", "T", "P", "E"};
		int u = 0;
		while (n >= 10_000 && u < units.length - 1) {
			n /= 1000;
			u++;
		}
		return n + units[u];
	}

	// Scaled down so that long counts stay inside the slot.
	private void drawCount(GuiGraphicsExtractor g, int x, int y, String text) {
		// An empty string draws nothing; callers pass it for zero or negative counts.
		if (text.isEmpty()) return;
		// Scale is capped at 0.6 and shrinks further for text wider than about 28 pixels, so the
		// drawn width stays at most 17. For 20 pixels of text the scale stays 0.6; for 40 it
		// becomes 17/40 = 0.425.
		float k = Math.min(0.6f, 17f / font.width(text));
		g.pose().pushMatrix();
		// The translation puts the scaled text's right and bottom edges at x + 17 and y + 17, the
		// slot's bottom-right corner.
		g.pose().translate(x + 17 - font.width(text) * k, y + 17 - 9f * k);
		g.pose().scale(k, k);
		g.text(font, text, 0, 0, 0xFFFFFFFF, true);
		g.pose().popMatrix();
	}

	// Fresh only applies to one-off orders, not to standing ones.
	private boolean freshOrder() {
		// The fresh click handler and trigger changes compare this value to decide whether the
		// plan needs redoing.
		return fresh && trigger < 0;
	}

	/**
	 * Used by grid clicks, with a count of 1.
	 */
	private void openPicking(ItemStack item) {
		openPicking(item, 1);
	}

	/**
	 * Resets every picking choice, builds the count field and sends the first plan request at
	 * once. The repeat button passes an order's count, clamped here: 10000 becomes 4096 and 0
	 * becomes 1.
	 */
	private void openPicking(ItemStack item, long n) {
		// Only item and components matter; canStart compares the plan target to this one-item
		// copy.
		picking = item.copyWithCount(1);
		count = Math.max(1, Math.min(4096L, n));
		fresh = false;
		plan = null;
		error = null;
		listScroll = 0;
		androidScroll = 0;
		chosen.clear();
		destination = 0;
		trigger = -1;
		// Replaced each time the overlay opens; closePicking removes the widget when the overlay
		// closes.
		countBox = new EditBox(font, leftPos + 26, topPos + 36, 46, 14, Component.empty());
		// Four digits and the digit filter keep parsing inside long range; 9999 still clamps to
		// 4096.
		countBox.setMaxLength(4);
		countBox.setFilter(s -> s.isEmpty() || s.chars().allMatch(c -> c >= '0' && c <= '9'));
		countBox.setValue(String.valueOf(count));
		// Set after setValue, so filling in the initial count does not schedule a second plan
		// request. Clearing the box counts as 1.
		countBox.setResponder(s -> {
			count = s.isEmpty() ? 1 : Math.max(1, Math.min(4096L, Long.parseLong(s)));
			planDelay = 6;
		});
		addRenderableWidget(countBox);
		// No delay for the first request, so the plan appears as soon as the server answers.
		send(WorkConsoleActionPayload.plan(picking, count, freshOrder(), reg()));
	}

	/**
	 * Leaves trigger, chosen androids and destination as they are; openPicking resets them on the
	 * next open.
	 */
	private void closePicking() {
		picking = null;
		plan = null;
		error = null;
		if (countBox != null) {
			removeWidget(countBox);
			countBox = null;
		}
	}

	/**
	 * Used by the − and + buttons; the result is clamped to 1..4096, so 4090 plus 64 gives 4096.
	 */
	private void addCount(long d) {
		count = Math.max(1, Math.min(4096L, count + d));
		if (countBox != null) countBox.setValue(String.valueOf(count));
		// Set after setValue, whose responder schedules its own delay, so this shorter delay is
		// the one that stands.
		planDelay = 4;
	}

	/**
	 * Checks run in priority order: Escape leaves picking, a focused search box takes every key,
	 * then the count box, then default screen handling.
	 */
	@Override
	public boolean keyPressed(KeyEvent event) {
		int keyCode = event.key();
		if (picking != null && keyCode == GLFW.GLFW_KEY_ESCAPE) {
			closePicking();
			return true;
		}
		// searchShown is false while picking, so this branch never competes with the count box.
		if (searchShown() && searchBox.isFocused()) {
			if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
				// Leaving the field must not close the screen.
				searchBox.setFocused(false);
				setFocused(null);
				return true;
			}
			searchBox.keyPressed(event);
			// Swallow every key so typing never triggers screen shortcuts such as the inventory key.
			return true;
		}
		if (countBox != null && countBox.isFocused() && countBox.keyPressed(event))
			return true;
		// Super would close the whole panel (inventory key) while the count is being typed.
		if (countBox != null && countBox.isFocused() && minecraft.options.keyInventory.matches(event))
			return true;
		// Escape outside these cases reaches the default handling and closes the screen.
		return super.keyPressed(event);
	}

	/**
	 * Every branch returns true, so the wheel never reaches default handling. A positive dy (wheel
	 * up) scrolls toward the top.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
		// The record tab has no list; the wheel edits whatever the cursor is pointing at.
		if (tab == TAB_RECORD && picking == null) {
			// Record tab: over the option button the wheel steps the option; elsewhere it adjusts
			// the hovered ghost slot, with shift for the larger step.
			if (optionShown()
					&& Panel.inside(mouseX, mouseY, leftPos + 140, topPos + 74, 54, 12)) {
				adjustOption(dy > 0, minecraft.hasShiftDown());
				return true;
			}
			adjustHovered(dy > 0, minecraft.hasShiftDown());
			return true;
		}
		int step = dy > 0 ? -1 : 1;
		// The detail view scrolls the column under the cursor: steps left of x + 128, workers
		// right of it.
		var detailed = tab == 1 ? detailOrder() : null;
		if (picking == null && detailed != null) {
			// Steps get one extra stop because their column shows four steps plus the target row:
			// 10 steps allow offsets 0 to 6.
			if (mouseX < leftPos + 128)
				detailScroll = Math.max(0, Math.min(detailScroll + step,
						Math.max(0, tags(detailed, "steps").size() - DETAIL_ROWS + 1)));
			else
				workerScroll = Math.max(0, Math.min(workerScroll + step,
						Math.max(0, tags(detailed, "worker_list").size() - DETAIL_ROWS)));
			return true;
		}
		// Picking columns have only a lower bound here; renderPicking caps them against the list
		// lengths.
		if (picking != null) {
			if (mouseX < leftPos + 128)
				listScroll = Math.max(0, listScroll + step);
			else
				androidScroll = Math.max(0, androidScroll + step);
			return true;
		}
		// Capped against the list length by the render method of the open tab.
		scroll = Math.max(0, scroll + step);
		return true;
	}

	/**
	 * Dispatch order matters: the picking overlay takes all clicks first, then the tab strip, then
	 * record tab buttons, then the search row, then the open tab's rows; only what is left reaches
	 * the default slot handling.
	 */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mouseX = event.x(), mouseY = event.y();
		int button = event.button();
		var x = leftPos;
		var y = topPos;
		if (picking != null) {
			// The count field gets first chance, so a click in it focuses it for typing.
			if (countBox != null && countBox.mouseClicked(event, doubleClick)) {
				setFocused(countBox);
				return true;
			}
			// Shift steps the count by 10, control by 64.
			long step = minecraft.hasShiftDown() ? 10 : minecraft.hasControlDown() ? 64 : 1;
			// The − and + boxes step by 1, or 10 with shift, or 64 with control; shift wins when
			// both are held.
			if (Panel.inside(mouseX, mouseY, x + 8, y + 36, 14, 14)) {
				addCount(-step);
				return true;
			}
			if (Panel.inside(mouseX, mouseY, x + 76, y + 36, 14, 14)) {
				addCount(step);
				return true;
			}
			// Clicking a row toggles that android in chosen; a busy or unfit android row consumes
			// the click without change.
			var androids = list("androids");
			for (int i = 0; i < LIST_ROWS; i++) {
				int idx = i + androidScroll;
				if (idx < androids.size()
						&& Panel.inside(mouseX, mouseY, x + DEST_X, y + LIST_Y + i * LIST_H, DEST_W, LIST_H)) {
					var a = androids.get(idx);
					var id = a.read("id", UUIDUtil.CODEC).orElseThrow();
					// remove returns false when the id was absent, which then adds it, so one
					// expression toggles.
					if (selectable(a) && !chosen.remove(id)) chosen.add(id);
					return true;
				}
			}
			// Fresh changes the plan request, so the old plan is dropped and planDelay 1 resends
			// it on the next tick.
			if (trigger < 0 && Panel.inside(mouseX, mouseY, x + FRESH_X, y + FRESH_Y, FRESH_W, FRESH_H)) {
				fresh = !fresh;
				plan = null;
				error = null;
				planDelay = 1;
				return true;
			}
			var deliveries = list("deliveries");
			// Left click steps forward through delivery targets, right click back by adding size -
			// 1. With 3 targets, right-clicking from 0 gives 2.
			if (Panel.inside(mouseX, mouseY, x + DEST_X, y + DEST_Y, DEST_W, DEST_H) && !deliveries.isEmpty()) {
				destination = (destination + (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? deliveries.size() - 1 : 1))
						% deliveries.size();
				return true;
			}
			// Cycles trigger through -1, 0, 1, 2 and wraps.
			if (Panel.inside(mouseX, mouseY, x + TRIGGER_X, y + BUTTON_Y, TRIGGER_W, BUTTON_H)) {
				int n = 4;
				boolean wasFresh = freshOrder();
				// Adding one moves the range to 0..3 for floorMod. Left click from 2: floorMod(4,
				// 4) - 1 = -1; right click from -1: floorMod(-1, 4) - 1 = 2.
				trigger = Math.floorMod(trigger + 1 + (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? -1 : 1), n) - 1;
				error = null;
				// Moving between start-now and a standing trigger changes freshOrder only when
				// fresh is set; then the plan is redone.
				if (wasFresh != freshOrder()) {
					plan = null;
					planDelay = 1;
				}
				return true;
			}
			// Acts only when canStart allows; otherwise the click is swallowed by the return at
			// the end of this block.
			if (Panel.inside(mouseX, mouseY, x + START_X, y + BUTTON_Y, START_W, BUTTON_H) && canStart()) {
				error = null;
				// Delivers to the chosen delivery target, clamped in case the list shrank, or to
				// the console's own position when there is none.
				var dest = deliveries.isEmpty() ? menu.pos()
						: BlockPos.of(deliveries.get(Math.min(destination, deliveries.size() - 1)).getLongOr("pos", 0L));
				// Remembered so containerTick can pick the tab once the server replies.
				registering = trigger >= 0;
				if (registering)
					send(WorkConsoleActionPayload.register(picking, count, trigger, new ArrayList<>(chosen),
							dest, reg()));
				else
					send(WorkConsoleActionPayload.start(picking, count, startAndroids(), autoAndroids(), dest,
							freshOrder(), reg()));
				return true;
			}
			if (Panel.inside(mouseX, mouseY, x + BACK_X, y + BUTTON_Y, BACK_W, BUTTON_H)) {
				closePicking();
				return true;
			}
			// Other clicks inside the overlay are consumed, so slots underneath can't be used
			// while picking.
			return true;
		}
		// Tab strip: positions 35 pixels apart map through TAB_ORDER; switching resets scroll and
		// closes any detail view.
		for (int i = 0; i < TABS; i++) {
			if (Panel.inside(mouseX, mouseY, x + 8 + i * 35, y + TAB_Y, TAB_W, TAB_H)) {
				tab = TAB_ORDER[i];
				scroll = 0;
				detail = -1;
				return true;
			}
		}
		// Record tab buttons are sent to the server as menu button ids.
		if (tab == TAB_RECORD && minecraft.gameMode != null) {
			// Middle click steps the hovered ghost slot up, or down with shift; it consumes the
			// click only when adjustHovered acted.
			if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE && adjustHovered(!minecraft.hasShiftDown(), false))
				return true;
			// These rectangles match the tooltips in extractRenderState: y 55 is the mode button
			// (id 3), y 72 encode (0), y 38 clear (1) and y 100 clear card (2).
			if (Panel.inside(mouseX, mouseY, x + 200, y + 55, 48, 14)) {
				minecraft.gameMode.handleInventoryButtonClick(
						menu.containerId,
						3);
				return true;
			}
			// The variants button exists only in mode 0.
			if (menu.mode() == 0
					&& Panel.inside(mouseX, mouseY, x + 30, y + 99, 76, 11)) {
				minecraft.gameMode.handleInventoryButtonClick(
						menu.containerId,
						36);
				return true;
			}
			if (fuelModeHovered(mouseX, mouseY)) {
				minecraft.gameMode.handleInventoryButtonClick(
						menu.containerId,
						37);
				return true;
			}
			// Face buttons 0..2 send 30 + face on left click and 33 + face on right click.
			int face = hoveredFace(mouseX, mouseY);
			if (face >= 0) {
				minecraft.gameMode.handleInventoryButtonClick(
						menu.containerId,
						(button == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? 33 : 30) + face);
				return true;
			}
			// Mode 2 controls: the kind button sends 4 (6 on right click), the option button sends
			// 20 to 23 through adjustOption, and the add button sends 5.
			if (menu.mode() == 2) {
				if (Panel.inside(mouseX, mouseY, x + 140, y + 60, 26, 12)) {
					minecraft.gameMode.handleInventoryButtonClick(
							menu.containerId,
							button == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? 6 : 4);
					return true;
				}
				if (optionShown()
						&& Panel.inside(mouseX, mouseY, x + 140, y + 74, 54, 12)) {
					adjustOption(button != GLFW.GLFW_MOUSE_BUTTON_RIGHT, minecraft.hasShiftDown());
					return true;
				}
				if (Panel.inside(mouseX, mouseY, x + 168, y + 60, 26, 12)) {
					minecraft.gameMode.handleInventoryButtonClick(
							menu.containerId,
							5);
					return true;
				}
				int step = hoveredStep(mouseX, mouseY);
				// Only the last nine pixels of the 100-pixel row, where renderSteps draws the ×,
				// remove the step; clicks elsewhere in the row fall through.
				if (step >= 0 && mouseX >= x + 108 - 9) {
					// The × at the end of a step row removes that step.
					minecraft.gameMode.handleInventoryButtonClick(
							menu.containerId,
							10 + step);
					return true;
				}
			}
			if (Panel.inside(mouseX, mouseY, x + 200, y + 100, 48, 14)) {
				minecraft.gameMode.handleInventoryButtonClick(
						menu.containerId,
						2);
				return true;
			}
			if (Panel.inside(mouseX, mouseY, x + 200, y + 72, 48, 14)) {
				minecraft.gameMode.handleInventoryButtonClick(
						menu.containerId,
						0);
				return true;
			}
			if (Panel.inside(mouseX, mouseY, x + 200, y + 38, 48, 14)) {
				minecraft.gameMode.handleInventoryButtonClick(
						menu.containerId,
						1);
				return true;
			}
		}
		// The box is focused only when the click lands inside it, so a click elsewhere also drops
		// focus.
		if (searchShown()) {
			boolean inSearch = Panel.inside(mouseX, mouseY, x + SEARCH_X, y + SEARCH_Y, SEARCH_W, SEARCH_H);
			searchBox.setFocused(inSearch);
			setFocused(inSearch ? searchBox : null);
			if (inSearch) {
				// Right-click clears the field.
				if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) searchBox.setValue("");
				else searchBox.mouseClicked(event, doubleClick);
				return true;
			}
			if (Panel.inside(mouseX, mouseY, x + SORT_X, y + SEARCH_Y, SORT_W, SEARCH_H)) {
				// An unknown configured mode gives index -1; a forward step then lands on 0
				// (default) and a backward step on floorMod(-2, 5) = 3 (mod).
				int i = Arrays.asList(SORTS).indexOf(sortMode());
				int next = Math.floorMod(i + (minecraft.hasShiftDown() || button == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? -1 : 1),
						SORTS.length);
				// The new mode is saved to the config file, so it lasts across sessions; the next
				// visibleEntries call sees a changed key.
				saveConfig(ClientConfig.WORK_ORDER_SORT, SORTS[next]);
				scroll = 0;
				return true;
			}
			if (Panel.inside(mouseX, mouseY, x + REV_X, y + SEARCH_Y, REV_W, SEARCH_H)) {
				saveConfig(ClientConfig.WORK_ORDER_SORT_REVERSED, !sortReversed());
				scroll = 0;
				return true;
			}
			// Turning sync on adopts the JEI text when the box is empty, otherwise pushes the
			// box's text to JEI.
			if (jeiLoaded() && Panel.inside(mouseX, mouseY, x + JEI_X, y + SEARCH_Y, JEI_W, SEARCH_H)) {
				boolean on = !jeiSync();
				saveConfig(ClientConfig.WORK_ORDER_JEI_SYNC, on);
				if (on) {
					String jei = jeiText();
					if (searchBox.getValue().isEmpty() && jei != null) searchBox.setValue(jei);
					else jeiSet(searchBox.getValue());
				}
				return true;
			}
		}
		if (tab == 0) {
			var entries = visibleEntries();
			for (int i = 0; i < ROWS * COLS; i++) {
				// Cell i of the visible grid maps to entry i + scroll * COLS; with scroll 2, the
				// top-left cell is entry 26.
				int idx = i + scroll * COLS;
				int cx = x + 8 + (i % COLS) * CELL;
				int cy = y + TOP + (i / COLS) * CELL;
				if (idx < entries.size() && Panel.inside(mouseX, mouseY, cx, cy, CELL, CELL)) {
					openPicking(stack(entries.get(idx), "item"));
					return true;
				}
			}
		} else if (tab == 1) {
			// In the detail view, the back button closes it and the panel area absorbs clicks.
			if (detailOrder() != null) {
				if (Panel.inside(mouseX, mouseY, x + 8, y + DETAIL_BACK_Y, 50, 12)) {
					detail = -1;
					return true;
				}
				// The panels are read-only; empty space must not fall through to the player inventory.
				if (Panel.inside(mouseX, mouseY, x + 8, y + TOP, 240, 96)) {
					return true;
				}
			} else {
				var orders = list("orders");
				for (int i = 0; i < ORDER_ROWS; i++) {
					int idx = i + scroll;
					// Each row tests the cancel × first, then the repeat box, then the rest of the
					// row, which opens the detail view.
					if (idx < orders.size() && Panel.inside(mouseX, mouseY, x + AGAIN_X + 16, y + TOP + i * ROW_H + 3, 12, 12)) {
						send(WorkConsoleActionPayload.cancel(orders.get(idx).getIntOr("id", 0)));
						return true;
					}
					if (idx < orders.size() && Panel.inside(mouseX, mouseY, x + AGAIN_X, y + TOP + i * ROW_H + 3, 12, 12)) {
						var o = orders.get(idx);
						tab = 0;
						// Repeat switches to the order tab and reopens picking with the order's
						// target and count.
						openPicking(stack(o, "target"), o.getLongOr("count", 0L));
						return true;
					}
					if (idx < orders.size()
							&& Panel.inside(mouseX, mouseY, x + 8, y + TOP + i * ROW_H, 206, ROW_H - 1)) {
						detail = orders.get(idx).getIntOr("id", 0);
						workerScroll = 0;
						detailScroll = 0;
						return true;
					}
				}
			}
		} else if (tab == TAB_STANDING) {
			// Only the × box removes a standing order.
			var rows = list("standing");
			// Rows respond only at the × box; the row body does nothing.
			for (int i = 0; i < ORDER_ROWS; i++) {
				int idx = i + scroll;
				if (idx < rows.size()
						&& Panel.inside(mouseX, mouseY, x + AGAIN_X + 16, y + TOP + i * ROW_H + 3, 12, 12)) {
					send(WorkConsoleActionPayload.unregister(rows.get(idx).getIntOr("id", 0)));
					return true;
				}
			}
		} else if (tab == 2) {
			// The unlink cell of each link row, 40 pixels wide at x 176, sends the link's packed
			// position.
			var links = list("links");
			for (int i = 0; i < LINK_ROWS; i++) {
				int idx = i + scroll;
				if (idx < links.size()
						&& Panel.inside(mouseX, mouseY, x + 176, y + TOP + i * LINK_H, 40, LINK_H - 1)) {
					send(WorkConsoleActionPayload.unlink(BlockPos.of(links.get(idx).getLongOr("pos", 0L))));
					return true;
				}
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	/**
	 * A standing registration needs only a picked item. A one-off start needs a successful plan
	 * for exactly this count and item, so a reply for an older input isn't used, plus at least one
	 * usable android and no re-plan pending.
	 */
	private boolean canStart() {
		if (trigger >= 0) return picking != null;
		return plan != null
				&& plan.getBooleanOr("ok", false)
				&& plan.getLongOr("count", 0L) == count
				&& picking != null
				&& ItemStack.isSameItemSameComponents(stack(plan, "target"), picking)
				&& !startAndroids().isEmpty()
				&& planDelay == 0;
	}

	// Busy androids, and ones lacking what the plan needs, cannot be picked.
	private boolean selectable(CompoundTag a) {
		// Each capability clause applies only when a plan exists and asks for it: a plan flagged
		// mining needs a miner, felling a feller, fluids a tank and chemicals a chemical tank.
		// Busy androids are never selectable.
		return !a.getBooleanOr("busy", false)
				&& (plan == null || !plan.getBooleanOr("mining", false) || a.getBooleanOr("miner", false))
				&& (plan == null || !plan.getBooleanOr("felling", false) || a.getBooleanOr("feller", false))
				&& (plan == null || !plan.getBooleanOr("fluids", false) || a.getBooleanOr("tank", false))
				&& (plan == null || !plan.getBooleanOr("chemicals", false) || a.getBooleanOr("chem_tank", false));
	}

	/**
	 * Sent with Start next to startAndroids; true exactly when startAndroids fell back to every
	 * selectable android. Each android tag must carry a readable id, or orElseThrow throws.
	 */
	private boolean autoAndroids() {
		return chosen.stream().noneMatch(id -> list("androids").stream()
				.anyMatch(a -> a.read("id", UUIDUtil.CODEC).orElseThrow().equals(id) && selectable(a)));
	}

	/**
	 * The chosen selectable androids when there are any, otherwise every selectable one. With
	 * androids A, B and C selectable and only an unfit D chosen, the result is A, B and C.
	 */
	private List<UUID> startAndroids() {
		var picked = new ArrayList<UUID>();
		var all = new ArrayList<UUID>();
		for (var a : list("androids"))
			if (selectable(a)) {
				all.add(a.read("id", UUIDUtil.CODEC).orElseThrow());
				if (chosen.contains(a.read("id", UUIDUtil.CODEC).orElseThrow())) picked.add(a.read("id", UUIDUtil.CODEC).orElseThrow());
			}
		// An empty result means no android can work the plan, which canStart treats as blocking.
		return picked.isEmpty() ? all : picked;
	}

	/**
	 * Tooltips are set after the default render; the picking overlay has its own set and skips the
	 * rest.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		if (picking != null) {
			renderPickingTooltips(g, mouseX, mouseY);
			return;
		}
		extractTooltip(g, mouseX, mouseY);
		var x = leftPos;
		var y = topPos;
		// Empty route slots explain their column.
		if (tab == TAB_ROUTE && hoveredSlot != null && !hoveredSlot.hasItem()
				&& hoveredSlot.index >= 46
				&& hoveredSlot.index < 62) {
			// Route slots 46 to 61 form four rows of four, and the column picks the hint: slot 51
			// is column 1, scope; columns 2 and 3 share the zone hint.
			int col = (hoveredSlot.index - 46) % 4;
			g.setTooltipForNextFrame(font, font.split(
					Component.translatable("gui.singulo.route." + ROUTE_COL_KEYS[col] + ".hint"), 180),
					mouseX, mouseY);
		}
		// The field's help is hidden while it is focused, so it doesn't cover the text being
		// typed.
		if (searchShown()) {
			Component help = null;
			if (Panel.inside(mouseX, mouseY, x + SEARCH_X, y + SEARCH_Y, SEARCH_W, SEARCH_H) && !searchBox.isFocused())
				help = Component.translatable("gui.singulo.work_console.search.help");
			else if (Panel.inside(mouseX, mouseY, x + SORT_X, y + SEARCH_Y, SORT_W, SEARCH_H))
				help = Component.translatable("gui.singulo.work_console.sort.help");
			else if (Panel.inside(mouseX, mouseY, x + REV_X, y + SEARCH_Y, REV_W, SEARCH_H))
				help = Component.translatable("gui.singulo.work_console.sort.reverse");
			else if (jeiLoaded() && Panel.inside(mouseX, mouseY, x + JEI_X, y + SEARCH_Y, JEI_W, SEARCH_H))
				help = Component.translatable(jeiSync() ? "gui.singulo.work_console.jei.on" : "gui.singulo.work_console.jei.off");
			if (help != null) g.setTooltipForNextFrame(font, font.split(help, 200), mouseX, mouseY);
		}
		// Finds the cell under the cursor the same way mouseClicked does and adds stock, craftable
		// and in-production lines to the item tooltip.
		if (tab == 0) {
			var entries = visibleEntries();
			for (int i = 0; i < ROWS * COLS; i++) {
				int idx = i + scroll * COLS;
				int cx = x + 8 + (i % COLS) * CELL;
				int cy = y + TOP + (i / COLS) * CELL;
				if (idx < entries.size() && Panel.inside(mouseX, mouseY, cx, cy, CELL, CELL)) {
					var e = entries.get(idx);
					var s = stack(e, "item");
					var lines = new ArrayList<>(getTooltipFromContainerItem(s));
					lines.add(Component.translatable("gui.singulo.work_console.stock", e.getLongOr("count", 0L))
							.withStyle(ChatFormatting.GRAY));
					if (e.getBooleanOr("craft", false))
						lines.add(Component.translatable("gui.singulo.work_console.craftable")
								.withStyle(ChatFormatting.AQUA));
					if (e.getLongOr("making", 0L) > 0)
						lines.add(Component.translatable("gui.singulo.work_console.making", e.getLongOr("making", 0L))
								.withStyle(ChatFormatting.GOLD));
					g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
				}
			}
		} else if (tab == 1 && detailOrder() == null) {
			// Order rows: the cancel and repeat boxes have their own tooltips; the row body lists
			// missing materials with compact counts, then a hint to open the detail.
			var orders = list("orders");
			for (int i = 0; i < ORDER_ROWS; i++) {
				int idx = i + scroll;
				if (idx < orders.size() && Panel.inside(mouseX, mouseY, x + AGAIN_X + 16, y + TOP + i * ROW_H + 3, 12, 12))
					g.setTooltipForNextFrame(font, Component.translatable("gui.singulo.work_console.cancel"), mouseX, mouseY);
				else if (idx < orders.size() && Panel.inside(mouseX, mouseY, x + AGAIN_X, y + TOP + i * ROW_H + 3, 12, 12))
					g.setTooltipForNextFrame(font, font.split(Component.translatable("gui.singulo.work_console.again"), 180), mouseX, mouseY);
				else if (idx < orders.size() && Panel.inside(mouseX, mouseY, x + 8, y + TOP + i * ROW_H, 206, ROW_H - 1)) {
					var lines = new ArrayList<Component>();
					var missing = tags(orders.get(idx), "missing");
					if (!missing.isEmpty()) {
						lines.add(Component.translatable("gui.singulo.work_console.missing").withStyle(ChatFormatting.GOLD));
						for (var m : missing)
							lines.add(Component.literal(" ").append(stack(m, "item").getHoverName())
									.append(" ×" + compact(m.getLongOr("count", 0L))));
					}
					lines.add(Component.translatable("gui.singulo.work_console.detail.hint").withStyle(ChatFormatting.GRAY));
					g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
				}
			}
		} else if (tab == TAB_RECORD) {
			// Record tab tooltips form one else-if chain, so only the first matching area shows;
			// the buttons come before the step list and the slot hints.
			if (Panel.inside(mouseX, mouseY, x + 200, y + 72, 48, 14))
				g.setTooltipForNextFrame(font, font.split(Component.translatable("gui.singulo.recipe_encoder.encode.hint"), 160),
						mouseX, mouseY);
			else if (Panel.inside(mouseX, mouseY, x + 200, y + 38, 48, 14))
				g.setTooltipForNextFrame(font, Component.translatable("gui.singulo.recipe_encoder.clear"), mouseX, mouseY);
			else if (Panel.inside(mouseX, mouseY, x + 200, y + 100, 48, 14))
				g.setTooltipForNextFrame(font, Component.translatable("gui.singulo.recipe_encoder.clear_card.hint"),
						mouseX, mouseY);
			else if (Panel.inside(mouseX, mouseY, x + 200, y + 55, 48, 14))
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.mode.hint"), 160),
						mouseX, mouseY);
			else if (hoveredStep(mouseX, mouseY) >= 0) {
				// The step row under the cursor is loaded again to describe it, together with the
				// removal hint.
				var s = ProcedureStep.load(
						list("proc").get(hoveredStep(mouseX, mouseY)), minecraft.level.registryAccess());
				g.setTooltipForNextFrame(font,
						List.of(ProcedureCardItem.describe(s).getVisualOrderText(),
								Component.translatable("gui.singulo.recipe_encoder.step.remove")
										.withStyle(ChatFormatting.GRAY).getVisualOrderText()),
						mouseX, mouseY);
			}
			else if (optionShown()
					&& Panel.inside(mouseX, mouseY, x + 140, y + 74, 54, 12))
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable(menu.stepKind() == 9
								? "gui.singulo.recipe_encoder.use.hint"
								: "gui.singulo.recipe_encoder.limit.hint"), 180),
						mouseX, mouseY);
			else if (menu.mode() == 2
					&& Panel.inside(mouseX, mouseY, x + 140, y + 60, 26, 12))
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.kind.hint"), 180),
						mouseX, mouseY);
			else if (menu.mode() == 2
					&& Panel.inside(mouseX, mouseY, x + 168, y + 60, 26, 12))
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.step.add.hint"), 180),
						mouseX, mouseY);
			// Empty step slots explain what they take.
			else if (hoveredSlot != null && !hoveredSlot.hasItem()
					&& (hoveredSlot.index == 15
							|| hoveredSlot.index == 16
							|| hoveredSlot.index == 17)) {
				// Slot 15 uses the loc_a hint, 16 loc_b and 17 item.
				var key = hoveredSlot.index == 15 ? "loc_a"
						: hoveredSlot.index == 16 ? "loc_b" : "item";
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.step." + key + ".hint"), 180),
						mouseX, mouseY);
			} else if (hoveredSlot != null
						&& hoveredSlot.index == 10 && !hoveredSlot.hasItem()
						&& menu.mode() == 2)
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.product.hint"), 160),
						mouseX, mouseY);
			else if (hoveredSlot != null
						&& hoveredSlot.index >= 13
						&& hoveredSlot.index < 15
						&& !hoveredSlot.hasItem())
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.extra.hint"), 160),
						mouseX, mouseY);
			else if (hoveredSlot != null
						&& hoveredSlot.index == 10 && !hoveredSlot.hasItem()
						&& menu.processing())
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.output.hint"), 160),
						mouseX, mouseY);
			else if (menu.mode() == 0
						&& Panel.inside(mouseX, mouseY, x + 30 , y + 99 , 76, 11))
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.variants.hint"), 180),
						mouseX, mouseY);
			else if (fuelModeHovered(mouseX, mouseY))
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.fuel_mode.hint"), 180),
						mouseX, mouseY);
			else if (hoveredFace(mouseX, mouseY) >= 0)
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.face_button."
								+ new String[] {"in", "out", "fuel"}[hoveredFace(mouseX, mouseY)] + ".hint"), 180),
						mouseX, mouseY);
			else if (hoveredSlot != null && hoveredSlot.index == 18
					&& !hoveredSlot.hasItem())
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.fuel.hint"), 180),
						mouseX, mouseY);
			else if (hoveredSlot != null && hoveredSlot.index == 12
					&& !hoveredSlot.hasItem())
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.stock.hint"), 160),
						mouseX, mouseY);
			else if (hoveredSlot != null && hoveredSlot.index >= 1 && hoveredSlot.index < 10
						&& !hoveredSlot.hasItem())
				g.setTooltipForNextFrame(font,
						font.split(Component.translatable("gui.singulo.recipe_encoder.grid.hint"), 160),
						mouseX, mouseY);
		}
	}

	/**
	 * The fuel mode button exists only for processing recipes on the record tab; the same test
	 * gates its click, tooltip and label.
	 */
	private boolean fuelModeHovered(double mouseX, double mouseY) {
		return menu.processing() && tab == TAB_RECORD &&
				Panel.inside(mouseX, mouseY, leftPos + 5, topPos + 80, 22, 11);
	}

	/**
	 * Returns 0, 1 or 2 for the in, out and fuel face buttons, spaced 24 pixels apart from x 30,
	 * or -1 when none is under the cursor.
	 */
	private int hoveredFace(double mouseX, double mouseY) {
		if (!menu.processing() || tab != TAB_RECORD) return -1;
		for (int i = 0; i < 3; i++)
			if (Panel.inside(mouseX, mouseY, leftPos + 30 + i * 24, topPos + 99, 22, 11)) return i;
		return -1;
	}

	/**
	 * The three 3-bit face values take bits 0 to 8 of menu.faces(); bit 9 (0x200) is the fuel fill
	 * flag.
	 */
	private boolean fuelFill() {
		return (menu.faces() & 0x200) != 0;
	}

	/**
	 * Value 7 reads as auto; other values go through Direction.from3DDataValue for the direction's
	 * name.
	 */
	private static Component faceName(int value) {
		return Component.translatable("gui.singulo.recipe_encoder.face."
				+ (value == 7
						? "auto" : Direction.from3DDataValue(value).getName()));
	}

	/**
	 * The option button shows only in mode 2, for step kinds that have an option.
	 */
	private boolean optionShown() {
		return menu.mode() == 2
				&& ProcedureStep.hasOption(menu.stepKind());
	}

	/**
	 * Button ids 20 to 23: +0 up, +1 down, +2 for the larger step. A shift-scroll down sends 23.
	 */
	private void adjustOption(boolean up, boolean ten) {
		if (minecraft.gameMode != null)
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
					20 + (up ? 0 : 1) + (ten ? 2 : 0));
	}

	// Adjusts the amount in the hovered ghost slot; ten selects the larger step.
	private boolean adjustHovered(boolean up, boolean ten) {
		// Acts only outside mode 0, on an occupied ghost slot, with a game mode present; otherwise
		// returns false so callers can fall through.
		if (menu.mode() == 0 || hoveredSlot == null
				|| !menu.isGhost(hoveredSlot.index) || !hoveredSlot.hasItem()
				|| minecraft.gameMode == null) return false;
		int kind = (up ? 0 : 1) + (ten ? 2 : 0);
		// Four ids per slot from 100: slot 3 with a larger step down sends 100 + 12 + 3 = 115.
		minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
				100 + hoveredSlot.index * 4 + kind);
		return true;
	}

	/**
	 * The fresh and trigger hints return early; the checks after them can each set a tooltip in
	 * the same frame.
	 */
	private void renderPickingTooltips(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		if (trigger < 0 && Panel.inside(mouseX, mouseY, leftPos + FRESH_X, topPos + FRESH_Y, FRESH_W, FRESH_H)) {
			g.setTooltipForNextFrame(font, font.split(Component.translatable("gui.singulo.work_console.fresh.hint"), 200), mouseX, mouseY);
			return;
		}
		var x = leftPos;
		var y = topPos;
		if (Panel.inside(mouseX, mouseY, x + TRIGGER_X, y + BUTTON_Y, TRIGGER_W, BUTTON_H)) {
			String key = trigger < 0 ? "now" : StandingOrder.TRIGGER_KEYS[trigger];
			g.setTooltipForNextFrame(font, font.split(Component.translatable("gui.singulo.work_console.trigger." + key + ".hint"), 180), mouseX, mouseY);
			return;
		}
		var androids = list("androids");
		for (int i = 0; i < LIST_ROWS; i++) {
			int idx = i + androidScroll;
			if (idx < androids.size()
					&& Panel.inside(mouseX, mouseY, x + DEST_X, y + LIST_Y + i * LIST_H, DEST_W, LIST_H)) {
				var a = androids.get(idx);
				// Only idle androids that fail a plan requirement get a reason; busy ones show
				// none here.
				if (!a.getBooleanOr("busy", false) && !selectable(a)) {
					// The reason depends on what the plan needs.
					var axe = plan != null && plan.getBooleanOr("felling", false) && !a.getBooleanOr("feller", false);
					var tank = plan != null && plan.getBooleanOr("fluids", false) && !a.getBooleanOr("tank", false);
					var chem = plan != null && plan.getBooleanOr("chemicals", false) && !a.getBooleanOr("chem_tank", false);
					// When several needs are missing, the chemical tank reason comes first, then
					// tank, then feller; the miner reason is the fallback.
					g.setTooltipForNextFrame(font, font.split(Component.translatable(
							chem ? "gui.singulo.work_console.needs_chem_tank"
							: tank ? "gui.singulo.work_console.needs_tank"
							: axe ? "gui.singulo.work_console.needs_feller"
							: "gui.singulo.work_console.needs_miner"), 160), mouseX, mouseY);
					return;
				}
			}
		}
		// Shown only when Start is possible and no chosen android is selectable, the same
		// condition as autoAndroids; it reports how many androids startAndroids returns.
		if (Panel.inside(mouseX, mouseY, x + START_X, y + BUTTON_Y, START_W, BUTTON_H) && canStart()
				&& chosen.stream().noneMatch(id -> androids.stream().anyMatch(a -> a.read("id", UUIDUtil.CODEC).orElseThrow().equals(id) && selectable(a)))) {
			g.setTooltipForNextFrame(font, font.split(Component.translatable("gui.singulo.work_console.auto_android", startAndroids().size()), 160), mouseX, mouseY);
			return;
		}
		if (Panel.inside(mouseX, mouseY, x + 8, y + 36, 14, 14) || Panel.inside(mouseX, mouseY, x + 76, y + 36, 14, 14))
			g.setTooltipForNextFrame(font, font.split(Component.translatable("gui.singulo.work_console.count.hint"), 160), mouseX, mouseY);
		if (Panel.inside(mouseX, mouseY, x + DEST_X, y + DEST_Y, DEST_W, DEST_H))
			g.setTooltipForNextFrame(font, font.split(Component.translatable("gui.singulo.work_console.delivery.hint"), 160), mouseX, mouseY);
		// Material hints appear only once a plan exists; rows with a surplus field are crafted
		// steps.
		var mats = plan == null ? List.<CompoundTag>of() : planRows();
		for (int i = 0; i < LIST_ROWS; i++) {
			int idx = i + listScroll;
			if (idx < mats.size() && Panel.inside(mouseX, mouseY, x + 8, y + LIST_Y + i * LIST_H, 116, LIST_H)) {
				var m = mats.get(idx);
				var lines = new ArrayList<Component>();
				lines.add(stack(m, "item").getHoverName());
				lines.add((m.contains("surplus")
						? Component.translatable("gui.singulo.work_console.crafted.hint")
						: Component.translatable("gui.singulo.work_console.material.hint")).withStyle(ChatFormatting.GRAY));
				g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
			}
		}
		if (Panel.inside(mouseX, mouseY, x + START_X, y + BUTTON_Y, START_W, BUTTON_H) && !canStart())
			g.setTooltipForNextFrame(font, font.split(Component.translatable(startAndroids().isEmpty()
					? "gui.singulo.work_console.choose_android" : "gui.singulo.work_console.cannot_start"), 160),
					mouseX, mouseY);
	}

	// Crafted rows first, then the raw materials.
	private List<CompoundTag> planRows() {
		// Crafted rows come first, then materials; renderPicking, its tooltips and
		// renderPickingLabels all index this same list.
		var rows = new ArrayList<>(planList("crafted"));
		rows.addAll(planList("materials"));
		return rows;
	}

	private List<CompoundTag> planList(String key) {
		var out = new ArrayList<CompoundTag>();
		if (plan != null) for (var t : plan.getListOrEmpty(key)) out.add((CompoundTag) t);
		return out;
	}

	/**
	 * Draws the panel first; the picking overlay replaces the tab strip and tab content entirely.
	 */
	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		var x = leftPos;
		var y = topPos;
		Panel.background(g, x, y, imageWidth, imageHeight);
		if (picking != null) {
			renderPicking(g, x, y, mouseX, mouseY);
			return;
		}
		// Tab frame at display position i, lit when its TAB_ORDER entry is the open tab.
		for (int i = 0; i < TABS; i++) {
			int tx = x + 8 + i * 35;
			boolean on = TAB_ORDER[i] == tab;
			// Tab frame, then a fill that is lit when active and highlighted when hovered.
			g.fill(tx - 1, y + TAB_Y - 1, tx + TAB_W + 1, y + TAB_Y + TAB_H + 1, 0xFF8B95A0);
			g.fill(tx, y + TAB_Y, tx + TAB_W, y + TAB_Y + TAB_H,
					on ? 0xFF3A8FB0 : Panel.inside(mouseX, mouseY, tx, y + TAB_Y, TAB_W, TAB_H) ? 0xFFD6E6EE : 0xFFF4F6F8);
		}
		// Only active slots get frames, so slots the menu deactivates leave no empty frame.
		for (Slot s : menu.slots)
			if (s.isActive()) Panel.slot(g, x + s.x, y + s.y);
		if (tab == 0) {
			renderEntries(g, x, y, mouseX, mouseY);
		} else if (tab == 1) {
			if (detailOrder() != null) renderDetail(g, x, y, mouseX, mouseY);
			else renderOrders(g, x, y);
		} else if (tab == 2) {
			renderLinks(g, x, y, mouseX, mouseY);
		} else if (tab == TAB_RECORD) {
			renderRecord(g, x, y, mouseX, mouseY);
		} else if (tab == TAB_STANDING) {
			renderStanding(g, x, y);
		}
	}

	/**
	 * One hint key per route column; the last two columns share zone. Package-visible, like
	 * routeLabels.
	 */
	static final String[] ROUTE_COL_KEYS = {"via", "scope", "zone", "zone"};

	// Column headings, row numbers and hints for the route grid.
	static void routeLabels(GuiGraphicsExtractor g, Font font, int[] colX, int y, int row, int left, int muted) {
		// Headings sit 11 pixels above the first row; the zone heading spans columns 2 and 3 plus
		// 24 pixels.
		AndroidStationScreen.fitCentered(g, font, Component.translatable("gui.singulo.route.via"), colX[0] - 12, y - 11, 40, 0xFF3C4650);
		AndroidStationScreen.fitCentered(g, font, Component.translatable("gui.singulo.route.scope"), colX[1] - 12, y - 11, 40, 0xFF3C4650);
		AndroidStationScreen.fitCentered(g, font, Component.translatable("gui.singulo.route.zone"), colX[2] - 4, y - 11, colX[3] - colX[2] + 24, 0xFFB04040);
		// Four rows numbered 1 to 4, each with an arrow after the via column.
		for (int r = 0; r < 4; r++) {
			g.text(font, String.valueOf(r + 1), left, y + r * row + 4, 0xFF3C4650, false);
			g.text(font, "→", colX[0] + 21, y + r * row + 4, muted, false);
		}
		// Two hint lines follow under the fourth row.
		int bottom = y + 4 * row;
		for (int i = 0; i < 2; i++)
			AndroidStationScreen.fit(g, font, Component.translatable("gui.singulo.route.hint." + i),
					left, bottom + i * 10, colX[3] + 18 - left + 40, muted);
	}

	private void renderRecord(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
		// A recipe and a procedure share the area but are never shown at once.
		boolean procedure = menu.mode() == 2;
		// Mode 2 draws the step list; other modes outline the 3 by 3 grid and draw an arrow that
		// is full when slot 10 holds an item.
		if (procedure) renderSteps(g, x, y, mouseX, mouseY);
		else {
			g.outline(x + 30 - 3, y + 40 - 3, 58, 58, 0xFF78D2F0);
			Panel.arrow(g, x + 30 + 62, y + 58 + 1, menu.getSlot(10).hasItem() ? 1.0 : 0.0);
		}
		if (menu.processing()) {
			g.outline(x + 118 - 3, y + 58 - 3, 22, 22, 0xFF78D2F0);
			g.outline(x + 100 - 3, y + 80 - 3, 40, 22, 0xFF78D2F0);
			g.outline(x + 8 - 3, y + 58 - 3, 22, 22, 0xFFE0A050);
		}
		// Each entry is x, y and a primary flag; encode at y 72 is the only primary button.
		int[][] buttons = {{200, 72, 1}, {200, 38, 0}, {200, 100, 0}, {200, 55, 0}};
		for (var b : buttons) button(g, x + b[0], y + b[1], 48, 14, b[2] == 1, mouseX, mouseY);
		if (optionShown()) button(g, x + 140, y + 74, 54, 12, false, mouseX, mouseY);
		if (menu.processing()) {
			for (int i = 0; i < 3; i++) button(g, x + 30 + i * 24, y + 99, 22, 11, false, mouseX, mouseY);
			button(g, x + 5, y + 80, 22, 11, fuelFill(), mouseX, mouseY);
		}
		if (menu.mode() == 0)
			button(g, x + 30, y + 99, 76, 11, (menu.variantMask() != 0), mouseX, mouseY);
		if (procedure) {
			button(g, x + 140, y + 60, 26, 12, false, mouseX, mouseY);
			button(g, x + 168, y + 60, 26, 12, true, mouseX, mouseY);
		}
	}

	// Flat button with a border; primary buttons use the accent fill.
	private static void button(GuiGraphicsExtractor g, int bx, int by, int w, int h, boolean primary,
			int mouseX, int mouseY) {
		// The frame is one pixel wider on each side, drawn before the fill.
		boolean hover = Panel.inside(mouseX, mouseY, bx, by, w, h);
		g.fill(bx - 1, by - 1, bx + w + 1, by + h + 1, 0xFF8B95A0);
		g.fill(bx, by, bx + w, by + h,
				primary ? (hover ? 0xFF4AA3C4 : 0xFF3A8FB0) : (hover ? 0xFFD6E6EE : 0xFFF4F6F8));
	}

	/**
	 * Lists at most eight steps, nine pixels each, filling the 72-pixel well exactly; each row
	 * shows its number, a half-size item, a fitted description and a × removal mark.
	 */
	private void renderSteps(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
		int lx = x + 8, ly = y + 38;
		Panel.well(g, lx, ly, 100, 72);
		var steps = list("proc");
		for (int i = 0; i < steps.size() && i < 8; i++) {
			var s = ProcedureStep.load(
					steps.get(i), minecraft.level.registryAccess());
			int ry = ly + i * 9;
			if (Panel.inside(mouseX, mouseY, lx, ry, 100, 9))
				g.fill(lx, ry, lx + 100, ry + 9, 0xFF52606C);
			g.text(font, String.valueOf(i + 1), lx + 2, ry + 1, 0xFFE8EEF2, false);
			if (!s.item().isEmpty()) {
				g.pose().pushMatrix();
				g.pose().translate(lx + 9, ry + 1);
				g.pose().scale(.5f, .5f);
				g.item(s.item(), 0, 0);
				g.pose().popMatrix();
			}
			// Item steps append their count, and kinds with an option append the option text; an
			// empty option adds nothing.
			var count = s.item().isEmpty() ? "" : " ×" + s.item().getCount();
			var opt = ProcedureCardItem.option(s.kind(), s.option());
			AndroidStationScreen.fit(g, font, Component.translatable(
							"gui.singulo.recipe_encoder.kind."
									+ ProcedureStep.KEYS[s.kind()])
					.append(count).append(opt.getString().isEmpty() ? Component.empty() : Component.literal(" ").append(opt)),
					lx + 19, ry + 1, 72, 0xFFE8EEF2);
			g.text(font, "×", lx + 100 - 7, ry + 1, 0xFFE07070, false);
		}
		g.outline(x + 160 - 3, y + 38 - 3, 22, 22, 0xFF78D2F0);
		g.outline(x + 118 - 3, y + 58 - 3, 22, 22, 0xFF78D2F0);
	}

	// Centered text shrunk to fit maxWidth, at most three quarters of full size.
	private void small(GuiGraphicsExtractor g, Component text, int cx, int y, int maxWidth, int color) {
		// Scale is the smaller of 0.75 and what fits maxWidth; Math.max(1, ...) keeps empty text
		// from dividing by zero. Text 60 pixels wide with maxWidth 26 gets 26/60, about 0.43.
		float k = Math.min(0.75f, (float) maxWidth / Math.max(1, font.width(text)));
		g.pose().pushMatrix();
		g.pose().translate(cx - font.width(text) * k / 2f, y);
		g.pose().scale(k, k);
		g.text(font, text, 0, 0, color, false);
		g.pose().popMatrix();
	}

	/**
	 * Maps the cursor to a step row in mode 2: rows are 9 pixels, so 20 pixels below the well's
	 * top is row 2. Rows past the list end give -1.
	 */
	private int hoveredStep(double mouseX, double mouseY) {
		if (menu.mode() != 2) return -1;
		int lx = leftPos + 8, ly = topPos + 38;
		if (!Panel.inside(mouseX, mouseY, lx, ly, 100, 72)) return -1;
		int i = (int) ((mouseY - ly) / 9);
		return i < list("proc").size() ? i : -1;
	}

	private void renderEntries(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
		renderSearchRow(g, x, y, mouseX, mouseY);
		var entries = visibleEntries();
		// Rows are rounded up: 27 entries make 3 rows. This clamp is what bounds scroll after
		// wheel input or a shrinking list.
		int totalRows = (entries.size() + COLS - 1) / COLS;
		int maxScroll = Math.max(0, totalRows - ROWS);
		scroll = Math.min(scroll, maxScroll);
		Panel.well(g, x + 8, y + TOP, COLS * CELL, ROWS * CELL);
		for (int i = 0; i < ROWS * COLS; i++) {
			int idx = i + scroll * COLS;
			if (idx >= entries.size()) break;
			var e = entries.get(idx);
			int cx = x + 8 + (i % COLS) * CELL;
			int cy = y + TOP + (i / COLS) * CELL;
			if (Panel.inside(mouseX, mouseY, cx, cy, CELL, CELL)) g.fill(cx, cy, cx + CELL, cy + CELL, 0xFF52606C);
			var s = stack(e, "item");
			g.item(s, cx + 1, cy + 1);
			long n = e.getLongOr("count", 0L);
			// Decorations get an empty count text, so only drawCount's scaled count appears.
			g.renderItemDecorations(font, s, cx + 1, cy + 1, "");
			drawCount(g, cx + 1, cy + 1, n <= 0 ? "" : compact(n));
			// Corner mark: craftable; outline: currently being made.
			if (e.getBooleanOr("craft", false) || e.getLongOr("making", 0L) > 0) {
				g.pose().pushMatrix();
				g.pose().translate(0, 0);
				// A small corner square marks craftable entries; an orange outline marks entries
				// being made.
				if (e.getBooleanOr("craft", false)) g.fill(cx + 1, cy + 1, cx + 4, cy + 4, 0xFF78D2F0);
				if (e.getLongOr("making", 0L) > 0) g.outline(cx, cy, CELL, CELL, MAKING);
				g.pose().popMatrix();
			}
		}
		if (maxScroll > 0) {
			int h = ROWS * CELL;
			// The thumb height scales with the visible share but is at least 8. With 10 rows
			// (maxScroll 5) the track is 90 tall, the thumb 15, and at scroll 5 it reaches the
			// bottom.
			int bar = Math.max(8, h / (maxScroll + 1));
			int by = y + TOP + (h - bar) * scroll / maxScroll;
			g.fill(x + 8 + COLS * CELL + 2, y + TOP, x + 8 + COLS * CELL + 5, y + TOP + h, 0xFFC4CAD0);
			g.fill(x + 8 + COLS * CELL + 2, by, x + 8 + COLS * CELL + 5, by + bar, 0xFF3A8FB0);
		}
	}

	private void renderSearchRow(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
		// The frame turns accent blue while the field has focus.
		boolean typing = searchBox != null && searchBox.isFocused();
		g.fill(x + SEARCH_X - 1, y + SEARCH_Y - 1, x + SEARCH_X + SEARCH_W + 1, y + SEARCH_Y + SEARCH_H + 1,
				typing ? 0xFF3A8FB0 : 0xFF8B95A0);
		g.fill(x + SEARCH_X, y + SEARCH_Y, x + SEARCH_X + SEARCH_W, y + SEARCH_Y + SEARCH_H, 0xFF39424A);
		button(g, x + SORT_X, y + SEARCH_Y, SORT_W, mouseX, mouseY, false,
				Component.translatable("gui.singulo.work_console.sort",
						Component.translatable("gui.singulo.work_console.sort." + sortMode())));
		button(g, x + REV_X, y + SEARCH_Y, REV_W, mouseX, mouseY, sortReversed(),
				Component.literal(sortReversed() ? "↑" : "↓"));
		if (jeiLoaded())
			button(g, x + JEI_X, y + SEARCH_Y, JEI_W, mouseX, mouseY, jeiSync(), Component.literal("JEI"));
	}

	/**
	 * Label button 12 pixels high; when on, it uses the accent fill and white text.
	 */
	private void button(GuiGraphicsExtractor g, int bx, int by, int bw,
			int mouseX, int mouseY, boolean on, Component label) {
		boolean hover = Panel.inside(mouseX, mouseY, bx, by, bw, 12);
		g.fill(bx - 1, by - 1, bx + bw + 1, by + 13, 0xFF8B95A0);
		g.fill(bx, by, bx + bw, by + 12, on ? 0xFF3A8FB0 : hover ? 0xFFD6E6EE : 0xFFF4F6F8);
		AndroidStationScreen.fitCentered(g, font, label, bx + 1, by + 2, bw - 2, on ? 0xFFFFFFFF : 0xFF3C4650);
	}

	private void renderOrders(GuiGraphicsExtractor g, int x, int y) {
		var orders = list("orders");
		// The clamp keeps the last page full when the list shrinks: 7 orders allow scroll up to 2.
		scroll = Math.min(scroll, Math.max(0, orders.size() - ORDER_ROWS));
		for (int i = 0; i < ORDER_ROWS; i++) {
			int idx = i + scroll;
			if (idx >= orders.size()) break;
			var o = orders.get(idx);
			int ry = y + TOP + i * ROW_H;
			g.fill(x + 8, ry, x + 248, ry + ROW_H - 1, 0xFFF4F6F8);
			g.item(stack(o, "target"), x + 9, ry + 1);
			Panel.well(g, x + 160, ry + 6, 52, 5);
			// progress is in thousandths: 500 fills 26 of the 52-pixel bar.
			g.fill(x + 160, ry + 6, x + 160 + 52 * o.getIntOr("progress", 0) / 1000, ry + 11, GREEN);
			g.fill(x + AGAIN_X, ry + 3, x + AGAIN_X + 12, ry + 15, 0xFFB8D8E8);
			g.fill(x + AGAIN_X + 16, ry + 3, x + AGAIN_X + 28, ry + 15, 0xFFE8B0B0);
		}
	}

	/**
	 * Looks up the open order by id in the current view each time.
	 */
	private @Nullable CompoundTag detailOrder() {
		// Closes the detail view once its order is no longer listed.
		if (detail < 0) return null;
		for (var o : list("orders")) if (o.getIntOr("id", 0) == detail) return o;
		// Clearing detail here means every caller sees the view close as soon as the order leaves
		// the list.
		detail = -1;
		return null;
	}

	/**
	 * Left well: up to four steps and the target on the row after them; right well: five worker
	 * rows with a colour swatch. Their texts are drawn in extractLabels with the same offsets.
	 */
	private void renderDetail(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
		var o = detailOrder();
		Panel.well(g, x + 8, y + TOP, 116, 80);
		Panel.well(g, x + 132, y + TOP, 116, 80);
		var steps = tags(o, "steps");
		detailScroll = Math.min(detailScroll, Math.max(0, steps.size() - DETAIL_ROWS + 1));
		for (int i = 0; i + detailScroll < steps.size() && i < DETAIL_ROWS - 1; i++)
			g.item(stack(steps.get(i + detailScroll), "item"), x + 9, y + TOP + i * LIST_H);
		// With 2 steps the target sits in row 2; with 10 steps it stays in row 4, under the four
		// shown.
		int last = Math.min(steps.size(), DETAIL_ROWS - 1);
		g.item(stack(o, "target"), x + 9, y + TOP + last * LIST_H);
		var workers = tags(o, "worker_list");
		workerScroll = Math.min(workerScroll, Math.max(0, workers.size() - DETAIL_ROWS));
		for (int i = 0; i + workerScroll < workers.size() && i < DETAIL_ROWS; i++) {
			int ry = y + TOP + i * LIST_H;
			var w = workers.get(i + workerScroll);
			// Inactive workers (activity below 0) get the muted swatch; others show their accent
			// with alpha forced opaque.
			g.fill(x + 135, ry + 4, x + 143, ry + 12,
					w.getIntOr("activity", 0) < 0 ? MUTED : 0xFF000000 | w.getIntOr("accent", 0));
		}
		detailScrollbar(g, x + 122, y + TOP, DETAIL_ROWS - 1, steps.size(), detailScroll);
		detailScrollbar(g, x + 246, y + TOP, DETAIL_ROWS, workers.size(), workerScroll);
		boolean hover = Panel.inside(mouseX, mouseY, x + 8, y + DETAIL_BACK_Y, 50, 12);
		g.fill(x + 7, y + DETAIL_BACK_Y - 1, x + 59, y + DETAIL_BACK_Y + 13, 0xFF8B95A0);
		g.fill(x + 8, y + DETAIL_BACK_Y, x + 58, y + DETAIL_BACK_Y + 12, hover ? 0xFFD6E6EE : 0xFFF4F6F8);
	}

	// Thin scrollbar, hidden when every row fits.
	private static void detailScrollbar(GuiGraphicsExtractor g, int x, int y, int rows, int total, int offset) {
		// The thumb scales with rows/total, with a 6-pixel minimum. For 4 rows of 10 the track is
		// 64 tall and the thumb 25; the offset divides by total - rows, which the early return
		// keeps positive.
		if (total <= rows) return;
		int height = rows * DETAIL_H;
		int thumb = Math.max(6, height * rows / total);
		int top = y + (height - thumb) * offset / (total - rows);
		g.fill(x, y, x + 1, y + height, 0xFF46515B);
		g.fill(x, top, x + 1, top + thumb, 0xFF78D2F0);
	}

	/**
	 * Static twin of list for nested lists; an absent key gives an empty list.
	 */
	private static List<CompoundTag> tags(CompoundTag t, String key) {
		var out = new ArrayList<CompoundTag>();
		for (Tag e : t.getListOrEmpty(key)) out.add((CompoundTag) e);
		return out;
	}

	/**
	 * Standing rows: the item and the × box that mouseClicked checks; the text comes from
	 * extractLabels.
	 */
	private void renderStanding(GuiGraphicsExtractor g, int x, int y) {
		var rows = list("standing");
		scroll = Math.min(scroll, Math.max(0, rows.size() - ORDER_ROWS));
		for (int i = 0; i < ORDER_ROWS; i++) {
			int idx = i + scroll;
			if (idx >= rows.size()) break;
			int ry = y + TOP + i * ROW_H;
			g.fill(x + 8, ry, x + 248, ry + ROW_H - 1, 0xFFF4F6F8);
			g.item(stack(rows.get(idx), "item"), x + 9, ry + 1);
			g.fill(x + AGAIN_X + 16, ry + 3, x + AGAIN_X + 28, ry + 15, 0xFFE8B0B0);
		}
	}

	/**
	 * The unlink cell brightens under the cursor; names and coordinates are drawn in
	 * extractLabels.
	 */
	private void renderLinks(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
		var links = list("links");
		scroll = Math.min(scroll, Math.max(0, links.size() - LINK_ROWS));
		for (int i = 0; i < LINK_ROWS; i++) {
			int idx = i + scroll;
			if (idx >= links.size()) break;
			int ry = y + TOP + i * LINK_H;
			g.fill(x + 8, ry, x + 218, ry + LINK_H - 1, 0xFFF4F6F8);
			boolean hover = Panel.inside(mouseX, mouseY, x + 176, ry, 40, LINK_H - 1);
			g.fill(x + 176, ry, x + 216, ry + LINK_H - 1, hover ? 0xFFE8B0B0 : 0xFFE6D6D6);
		}
	}

	/**
	 * Background of the overlay: count buttons, both list wells, the fresh toggle (one-off orders
	 * only), delivery and trigger boxes, android ticks and the Start and Back buttons.
	 */
	private void renderPicking(GuiGraphicsExtractor g, int x, int y, int mouseX, int mouseY) {
		g.item(picking, x + 8, y + 15);
		g.fill(x + 7, y + 35, x + 23, y + 51, 0xFF8B95A0);
		g.fill(x + 8, y + 36, x + 22, y + 50, Panel.inside(mouseX, mouseY, x + 8, y + 36, 14, 14) ? 0xFFD6E6EE : 0xFFF4F6F8);
		g.fill(x + 75, y + 35, x + 91, y + 51, 0xFF8B95A0);
		g.fill(x + 76, y + 36, x + 90, y + 50, Panel.inside(mouseX, mouseY, x + 76, y + 36, 14, 14) ? 0xFFD6E6EE : 0xFFF4F6F8);
		Panel.well(g, x + 8, y + LIST_Y, 116, LIST_ROWS * LIST_H);
		Panel.well(g, x + DEST_X, y + LIST_Y, DEST_W, LIST_ROWS * LIST_H);
		if (trigger < 0) {
			g.fill(x + FRESH_X - 1, y + FRESH_Y - 1, x + FRESH_X + FRESH_W + 1, y + FRESH_Y + FRESH_H + 1,
					0xFF8B95A0);
			g.fill(x + FRESH_X, y + FRESH_Y, x + FRESH_X + FRESH_W, y + FRESH_Y + FRESH_H,
					fresh ? 0xFF3A8FB0 : Panel.inside(mouseX, mouseY, x + FRESH_X, y + FRESH_Y, FRESH_W, FRESH_H)
							? 0xFFD6E6EE : 0xFFF4F6F8);
		}
		g.fill(x + DEST_X - 1, y + DEST_Y - 1, x + DEST_X + DEST_W + 1, y + DEST_Y + DEST_H + 1, 0xFF8B95A0);
		g.fill(x + DEST_X, y + DEST_Y, x + DEST_X + DEST_W, y + DEST_Y + DEST_H,
				Panel.inside(mouseX, mouseY, x + DEST_X, y + DEST_Y, DEST_W, DEST_H) ? 0xFFD6E6EE : 0xFFF4F6F8);
		g.fill(x + TRIGGER_X - 1, y + BUTTON_Y - 1, x + TRIGGER_X + TRIGGER_W + 1, y + BUTTON_Y + BUTTON_H + 1,
				0xFF8B95A0);
		g.fill(x + TRIGGER_X, y + BUTTON_Y, x + TRIGGER_X + TRIGGER_W, y + BUTTON_Y + BUTTON_H,
				Panel.inside(mouseX, mouseY, x + TRIGGER_X, y + BUTTON_Y, TRIGGER_W, BUTTON_H) ? 0xFFD6E6EE
						: trigger >= 0 ? 0xFFDCEAF2 : 0xFFF4F6F8);

		var mats = planRows();
		// The clamps stop each column scrolling past its last full page.
		listScroll = Math.min(listScroll, Math.max(0, mats.size() - LIST_ROWS));
		for (int i = 0; i < LIST_ROWS; i++) {
			int idx = i + listScroll;
			if (idx >= mats.size()) break;
			g.item(stack(mats.get(idx), "item"), x + 9, y + LIST_Y + i * LIST_H);
		}

		var androids = list("androids");
		androidScroll = Math.min(androidScroll, Math.max(0, androids.size() - LIST_ROWS));
		for (int i = 0; i < LIST_ROWS; i++) {
			int idx = i + androidScroll;
			if (idx >= androids.size()) break;
			var a = androids.get(idx);
			int ry = y + LIST_Y + i * LIST_H;
			boolean can = selectable(a);
			// A tick shows only for chosen androids that are still selectable; unfit ones are
			// muted even if chosen.
			boolean on = can && chosen.contains(a.read("id", UUIDUtil.CODEC).orElseThrow());
			int accent = 0xFF000000 | a.getIntOr("accent", 0);
			g.fill(x + DEST_X + 2, ry + 3, x + DEST_X + 12, ry + 13, 0xFF8B95A0);
			g.fill(x + DEST_X + 3, ry + 4, x + DEST_X + 11, ry + 12, on ? accent : can ? 0xFFF4F6F8 : MUTED);
		}
		boolean start = canStart();
		g.fill(x + START_X - 1, y + BUTTON_Y - 1, x + START_X + START_W + 1, y + BUTTON_Y + BUTTON_H + 1,
				0xFF8B95A0);
		g.fill(x + START_X, y + BUTTON_Y, x + START_X + START_W, y + BUTTON_Y + BUTTON_H,
				start ? 0xFF3A8FB0 : 0xFFC4CBD2);
		g.fill(x + BACK_X - 1, y + BUTTON_Y - 1, x + BACK_X + BACK_W + 1, y + BUTTON_Y + BUTTON_H + 1,
				0xFF8B95A0);
		g.fill(x + BACK_X, y + BUTTON_Y, x + BACK_X + BACK_W, y + BUTTON_Y + BUTTON_H,
				Panel.inside(mouseX, mouseY, x + BACK_X, y + BUTTON_Y, BACK_W, BUTTON_H) ? 0xFFD6E6EE : 0xFFF4F6F8);
	}

	/**
	 * Draws in panel-relative coordinates; picking has its own labels.
	 */
	@Override
	protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		if (picking != null) {
			renderPickingLabels(g);
			return;
		}
		AndroidStationScreen.fit(g, font, title, 8, 5, imageWidth - 16, 0xFF3C4650);
		g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF3C4650, false);
		for (int i = 0; i < TABS; i++)
			AndroidStationScreen.fitCentered(g, font, Component.translatable(
					"gui.singulo.work_console.tab." + TAB_KEYS[TAB_ORDER[i]]),
					8 + i * 35 + 2, TAB_Y + 3, TAB_W - 4, TAB_ORDER[i] == tab ? 0xFFFFFFFF : 0xFF3C4650);
		var v = menu.view();
		// A server message, if any, is shown on the order tab beside the inventory title and on
		// the running tab at the bottom.
		Component message = v != null && v.contains("message") ? text(v, "message") : null;

		// Tells an empty stock apart from a query that filters every entry out.
		if (tab == 0) {
			if (list("entries").isEmpty())
				AndroidStationScreen.fitCentered(g, font, Component.translatable("gui.singulo.work_console.empty"),
						8, 74, COLS * CELL, 0xFFBFC8D0);
			else if (visibleEntries().isEmpty())
				AndroidStationScreen.fitCentered(g, font, Component.translatable("gui.singulo.work_console.no_match"),
						8, 74, COLS * CELL, 0xFFBFC8D0);
			if (message != null) {
				// Placed after the inventory title, whose width depends on the language.
				int mx = inventoryLabelX + font.width(playerInventoryTitle) + 8;
				// Example: a title 50 pixels wide gives mx = 48 + 50 + 8 = 106, and the message is
				// fitted into the rest of the width less 8.
				AndroidStationScreen.fit(g, font, message, mx, inventoryLabelY, imageWidth - 8 - mx, MUTED);
			}
		} else if (tab == 1 && detailOrder() != null) {
			var o = detailOrder();
			var steps = tags(o, "steps");
			int light = 0xFFE9EDF0;
			// Each step shows done / total, plus running and parked counts; a finished step (done
			// at least total) is drawn in blue.
			for (int i = 0; i + detailScroll < steps.size() && i < DETAIL_ROWS - 1; i++) {
				var st = steps.get(i + detailScroll);
				long done = st.getLongOr("done", 0L), total = st.getLongOr("total", 0L), doing = st.getLongOr("doing", 0L);
				var line = Component.literal(compact(done) + " / " + compact(total));
				if (doing > 0) line = line.copy().append(Component.translatable(
						"gui.singulo.work_console.detail.doing", compact(doing)));
				// Items parked in a machine, with the remaining seconds when known.
				long parked = st.getLongOr("parked", 0L);
				if (parked > 0) {
					int eta = st.getIntOr("eta", 0);
					// eta is in ticks and rounds up to whole seconds: 41 ticks show 3. A negative
					// eta uses the variant without a time.
					line = line.copy().append(eta >= 0
							? Component.translatable("gui.singulo.work_console.detail.machine_eta",
									compact(parked), (eta + 19) / 20)
							: Component.translatable("gui.singulo.work_console.detail.machine",
									compact(parked)));
				}
				AndroidStationScreen.fit(g, font, line,
						27, TOP + i * DETAIL_H + 4, 95, done >= total ? 0xFF78D2F0 : light);
			}
			// The target row below the steps reports delivered against ordered, worded differently
			// for orders into stock.
			int last = Math.min(steps.size(), DETAIL_ROWS - 1);
			// Orders into stock report what reached storage.
			var deliver = o.getBooleanOr("to_stock", false)
					? Component.translatable("gui.singulo.work_console.detail.to_stock",
							compact(o.getLongOr("delivered", 0L)), compact(o.getLongOr("count", 0L)))
					: Component.translatable("gui.singulo.work_console.detail.delivered",
							compact(o.getLongOr("delivered", 0L)), compact(o.getLongOr("count", 0L)));
			AndroidStationScreen.fit(g, font, deliver, 27, TOP + last * DETAIL_H + 4, 95, light);
			var workers = tags(o, "worker_list");
			for (int i = 0; i + workerScroll < workers.size() && i < DETAIL_ROWS; i++) {
				var w = workers.get(i + workerScroll);
				int act = w.getIntOr("activity", 0), stall = w.getIntOr("stall", 0);
				var line = text(w, "name").copy();
				// A stall index inside the key table comes first and is drawn in red; otherwise -2
				// reads as elsewhere, 0 and up as an activity clamped to the last key, and -1
				// leaves the plain name in muted colour.
				if (stall > 0 && stall < RuinAndroid.STALL_KEYS.length)
					AndroidStationScreen.fit(g, font, line.copy().append(": ")
							.append(Component.translatable("gui.singulo.android.stall."
									+ RuinAndroid.STALL_KEYS[stall])),
							135 + 12, TOP + i * LIST_H + 4, 99, 0xFFE06C5A);
				else {
					if (act == -2) line = line.copy().append(": ").append(Component.translatable("gui.singulo.work_console.worker.elsewhere"));
					else if (act >= 0)
						line = line.copy().append(": ").append(Component.translatable("gui.singulo.work_console.activity."
								+ RuinAndroid.ACTIVITY_KEYS[Math.min(act, RuinAndroid.ACTIVITY_KEYS.length - 1)]));
					AndroidStationScreen.fit(g, font, line, 135 + 12, TOP + i * LIST_H + 4, 99,
							act == -1 ? MUTED : light);
				}
			}
			AndroidStationScreen.fitCentered(g, font,
					Component.translatable("gui.singulo.work_console.back"), 10, DETAIL_BACK_Y + 2, 46, 0xFF3C4650);
			AndroidStationScreen.fit(g, font, stack(o, "target").getHoverName().copy()
					.append(" ×" + compact(o.getLongOr("count", 0L))), 64, DETAIL_BACK_Y + 2,
					imageWidth - 72, 0xFF3C4650);
		} else if (tab == 1) {
			var orders = list("orders");
			// An empty list shows a note; the row loop then draws nothing.
			if (orders.isEmpty())
				AndroidStationScreen.fit(g, font, Component.translatable("gui.singulo.work_console.no_orders"),
						10, TOP + 4, 236, MUTED);
			for (int i = 0; i < ORDER_ROWS; i++) {
				int idx = i + scroll;
				if (idx >= orders.size()) break;
				var o = orders.get(idx);
				int ry = TOP + i * ROW_H;
				AndroidStationScreen.fit(g, font, stack(o, "target").getHoverName().copy()
						.append(" ×" + compact(o.getLongOr("count", 0L))), 28, ry + 1, 128, 0xFF3C4650);
				// Status 0 is drawn green, any other orange; the status key also receives the
				// worker count.
				int status = o.getIntOr("status", 0);
				var state = Component.translatable("gui.singulo.work_console.status." + status,
						o.getIntOr("workers", 0));
				var missing = tags(o, "missing");
				// A missing material replaces the status text, naming the first one and how many
				// more there are.
				if (!missing.isEmpty()) {
					var m = missing.get(0);
					state = Component.translatable(missing.size() > 1
							? "gui.singulo.work_console.missing.more"
							: "gui.singulo.work_console.missing.one",
							stack(m, "item").getHoverName(), compact(m.getLongOr("count", 0L)),
							missing.size() - 1);
				}
				AndroidStationScreen.fit(g, font, state, 28, ry + 10, 128, status == 0 ? GREEN : 0xFFC08020);
				g.text(font, "×", 235, ry + 5, 0xFF803030, false);
				g.text(font, "↻", 219, ry + 5, 0xFF2A6A8A, false);
			}
			if (message != null)
				AndroidStationScreen.fit(g, font, message, 8, 125, imageWidth - 16, MUTED);
		} else if (tab == TAB_STANDING) {
			var rows = list("standing");
			if (rows.isEmpty())
				AndroidStationScreen.fit(g, font, Component.translatable("gui.singulo.work_console.standing.none"),
						10, TOP + 4, 236, MUTED);
			for (int i = 0; i < ORDER_ROWS; i++) {
				int idx = i + scroll;
				if (idx >= rows.size()) break;
				var s = rows.get(idx);
				int ry = TOP + i * ROW_H;
				// trig indexes StandingOrder.TRIGGER_KEYS directly.
				int trig = s.getIntOr("trigger", 0);
				var head = stack(s, "item").getHoverName().copy()
						.append(" ×" + compact(s.getLongOr("count", 0L)));
				AndroidStationScreen.fit(g, font, head, 28, ry + 1, 120, 0xFF3C4650);
				AndroidStationScreen.fit(g, font,
						Component.translatable("gui.singulo.work_console.trigger."
								+ StandingOrder.TRIGGER_KEYS[trig]),
						150, ry + 1, 78, 0xFF3A8FB0);
				// A waiting order shows what it waits for.
				int state = s.getIntOr("state", 0);
				// State 2 with a reason shows the waiting text; the colour below is green for
				// state 1, orange for 2 and muted otherwise.
				var line = state == 2
						&& s.contains("reason")
						? Component.translatable("gui.singulo.work_console.standing.waiting", text(s, "reason"))
						: Component.translatable("gui.singulo.work_console.standing.state." + state);
				// Every trigger except 1 appends the stock amount.
				if (trig != 1) line = line.copy().append(Component.translatable(
						"gui.singulo.work_console.standing.stock", compact(s.getLongOr("stock", 0L))));
				AndroidStationScreen.fit(g, font, line, 28, ry + 10, 200,
						state == 1
								? GREEN
								: state == 2
										? 0xFFC08020 : MUTED);
				g.text(font, "×", 235, ry + 5, 0xFF803030, false);
			}
			// Whether the console currently receives a redstone signal.
			CompoundTag view = menu.view();
			// The signal line is red when the view reports power.
			boolean on = view != null && view.getBooleanOr("powered", false);
			AndroidStationScreen.fit(g, font, Component.translatable(on
					? "gui.singulo.work_console.signal.on"
					: "gui.singulo.work_console.signal.off"),
					8, 125, 240, on ? RED : MUTED);
		} else if (tab == TAB_OUTBOX) {
			AndroidStationScreen.fit(g, font, Component.translatable("gui.singulo.work_console.outbox.hint"),
					8, TOP + 1, 240, MUTED);
		} else if (tab == TAB_ROUTE) {
			routeLabels(g, font, WorkConsoleMenu.ROUTE_COL_X, TOP + 13, ROW_H + 1, 10, MUTED);
		} else if (tab == 2) {
			var links = list("links");
			if (links.isEmpty())
				AndroidStationScreen.fit(g, font, Component.translatable("gui.singulo.work_console.no_links"),
						10, TOP + 2, 206, MUTED);
			for (int i = 0; i < LINK_ROWS; i++) {
				int idx = i + scroll;
				if (idx >= links.size()) break;
				var l = links.get(idx);
				var p = BlockPos.of(l.getLongOr("pos", 0L));
				int kind = l.getIntOr("kind", 0);
				Component name = Component.translatable(kind < 0 ? "gui.singulo.work_console.link.lost"
						: "gui.singulo.work_console.link." + kind);
				AndroidStationScreen.fit(g, font, name.copy()
						.append("  " + p.getX() + ", " + p.getY() + ", " + p.getZ()),
						10, TOP + i * LINK_H + 2, 164, kind < 0 ? RED : 0xFF3C4650);
				AndroidStationScreen.fitCentered(g, font, Component.translatable("gui.singulo.work_console.unlink"),
						177, TOP + i * LINK_H + 2, 38, 0xFF803030);
			}
			AndroidStationScreen.fitCentered(g, font, Component.translatable("gui.singulo.android_station.permit"),
					DEST_X + 86, 106, 40, MUTED);
			AndroidStationScreen.fit(g, font, Component.translatable("gui.singulo.work_console.link.hint"),
					8, 115, 218 - 8, MUTED);
		} else if (tab == TAB_RECORD) {
			AndroidStationScreen.fitCentered(g, font,
					Component.translatable("gui.singulo.recipe_encoder.encode"), 202, 75, 44, 0xFFFFFFFF);
			// The short label fits the button; the long one stays in the tooltip.
			AndroidStationScreen.fitCentered(g, font,
					Component.translatable("gui.singulo.recipe_encoder.clear.short"), 202, 41, 44, 0xFF3C4650);
			AndroidStationScreen.fitCentered(g, font,
					Component.translatable("gui.singulo.recipe_encoder.clear_card"), 202, 103, 44, 0xFF3C4650);
			// The mode label wraps through the three names with floorMod, so any mode value picks
			// one.
			String[] modes = {"crafting", "processing", "procedure"};
			AndroidStationScreen.fitCentered(g, font, Component.translatable("gui.singulo.recipe_encoder.mode."
					+ modes[Math.floorMod(menu.mode(), modes.length)]), 202, 58, 44, 0xFF3C4650);
			small(g, Component.translatable("gui.singulo.recipe_encoder.card"),
					182, 90, 26, MUTED);
			if (menu.processing()) {
				small(g, Component.translatable("gui.singulo.recipe_encoder.fuel"),
						16, 49, 22, MUTED);
			}
			small(g, Component.translatable("gui.singulo.recipe_encoder.stock"),
					156, 90, 26, MUTED);
			if (menu.mode() == 2) {
				// Step kind name, wrapped into the ten KEYS by floorMod.
				AndroidStationScreen.fitCentered(g, font, Component.translatable(
						"gui.singulo.recipe_encoder.kind."
								+ ProcedureStep.KEYS[
										Math.floorMod(menu.stepKind(), 10)]),
						141, 62, 24, 0xFF3C4650);
				AndroidStationScreen.fitCentered(g, font,
						Component.translatable("gui.singulo.recipe_encoder.step.add"), 169, 62, 24, 0xFFFFFFFF);
				if (optionShown()) AndroidStationScreen.fitCentered(g, font,
						ProcedureCardItem.option(
								menu.stepKind(), menu.stepOption()),
						141, 76, 52, 0xFF3C4650);
			} else if (menu.processing()) {
				// Three bits per face setting: input, output, fuel.
				String[] keys = {"in", "out", "fuel"};
				for (int i = 0; i < 3; i++) {
					// Face i reads bits 3i to 3i + 2. For faces 0b111000010: in is 2, out is 0,
					// fuel is 7 (auto).
					int fv = (menu.faces() >>> (i * 3)) & 7;
					small(g, Component.translatable("gui.singulo.recipe_encoder.face_button."
							+ keys[i], faceName(fv)), 30 + i * 24 + 11, 102, 20, 0xFF3C4650);
				}
				// The fuel count label shows at least 1, even with an empty fuel slot.
				int fuelCount = Math.max(1, menu.getSlot(18).getItem().getCount());
				small(g, fuelFill()
						? Component.translatable("gui.singulo.recipe_encoder.fuel_mode.fill")
						: Component.translatable("gui.singulo.recipe_encoder.fuel_mode.count", fuelCount),
						5 + 11, 83, 20, fuelFill() ? 0xFFFFFFFF : 0xFF3C4650);
			} else
				small(g, Component.translatable((menu.variantMask() != 0)
						? "gui.singulo.recipe_encoder.variants.on"
						: "gui.singulo.recipe_encoder.variants.off"), 30 + 38, 102, 72, (menu.variantMask() != 0)
						? 0xFFFFFFFF : 0xFF3C4650);
		}
	}

	/**
	 * Labels of the picking overlay; the material rows use planRows with listScroll and the
	 * android rows use androidScroll, matching the background.
	 */
	private void renderPickingLabels(GuiGraphicsExtractor g) {
		AndroidStationScreen.fit(g, font, picking.getHoverName(), 28, 19, 220, 0xFF3C4650);
		g.text(font, "−", 12, 39, 0xFF3C4650, false);
		g.text(font, "+", 80, 39, 0xFF3C4650, false);
		if (trigger < 0)
			AndroidStationScreen.fitCentered(g, font,
					Component.translatable("gui.singulo.work_console.fresh"),
					FRESH_X + 1, FRESH_Y + 3, FRESH_W - 2, fresh ? 0xFFFFFFFF : 0xFF3C4650);
		var deliveries = list("deliveries");
		if (!deliveries.isEmpty()) {
			// Shows the selected delivery target, clamped as it is on use.
			var d = deliveries.get(Math.min(destination, deliveries.size() - 1));
			AndroidStationScreen.fitCentered(g, font,
					Component.translatable("gui.singulo.work_console.delivery", text(d, "name")),
					DEST_X + 2, DEST_Y + 3, DEST_W - 4, 0xFF3C4650);
		}
		AndroidStationScreen.fit(g, font, Component.translatable("gui.singulo.work_console.materials"),
				8, LIST_Y - 11, 116, 0xFF3C4650);
		AndroidStationScreen.fit(g, font, Component.translatable("gui.singulo.work_console.androids"),
				DEST_X, LIST_Y - 11, DEST_W, 0xFF3C4650);

		var mats = planRows();
		for (int i = 0; i < LIST_ROWS; i++) {
			int idx = i + listScroll;
			if (idx >= mats.size()) break;
			var m = mats.get(idx);
			// Crafted rows show the amount made and any surplus instead of a want / have count.
			if (m.contains("surplus")) {
				// A surplus of 0 shows only the made amount.
				long surplus = m.getLongOr("surplus", 0L);
				var made = surplus > 0
						? Component.translatable("gui.singulo.work_console.crafted.surplus",
								compact(m.getLongOr("count", 0L)), compact(surplus))
						: Component.translatable("gui.singulo.work_console.crafted",
								compact(m.getLongOr("count", 0L)));
				AndroidStationScreen.fit(g, font, made, 27, LIST_Y + i * LIST_H + 4, 95, 0xFF78D2F0);
				continue;
			}
			// Material rows show needed / held and turn red when the plan reports any missing.
			boolean short_ = m.getLongOr("missing", 0L) > 0;
			AndroidStationScreen.fit(g, font, Component.literal(compact(m.getLongOr("count", 0L)) + " / " + compact(m.getLongOr("have", 0L))),
					27, LIST_Y + i * LIST_H + 4, 95, short_ ? RED : 0xFFE9EDF0);
		}

		var androids = list("androids");
		if (androids.isEmpty())
			AndroidStationScreen.fit(g, font, Component.translatable("gui.singulo.work_console.no_androids"),
					134, 74, DEST_W - 4, 0xFFBFC8D0);
		for (int i = 0; i < LIST_ROWS; i++) {
			int idx = i + androidScroll;
			if (idx >= androids.size()) break;
			var a = androids.get(idx);
			// The name carries the slot count in parentheses; busy androids wrap it in the busy
			// text.
			var name = text(a, "name").copy().append(" (" + a.getIntOr("slots", 0) + ")");
			if (a.getBooleanOr("busy", false)) name = Component.translatable("gui.singulo.work_console.busy", name);
			AndroidStationScreen.fit(g, font, name, DEST_X + 16, LIST_Y + i * LIST_H + 4, DEST_W - 18,
					selectable(a) ? 0xFFE9EDF0 : MUTED);
		}

		int color = 0xFF3C4650;
		Component status;
		// Status priority: a start error, then planning while there is no plan or a request is
		// pending, then a failed plan (loop or missing), then the plan's step and craft counts.
		if (error != null) {
			status = error;
			color = RED;
		} else if (plan == null || planDelay > 0) {
			status = Component.translatable("gui.singulo.work_console.planning");
		} else if (!plan.getBooleanOr("ok", false)) {
			status = Component.translatable(plan.getBooleanOr("loop", false)
					? "gui.singulo.work_console.error.loop"
					: "gui.singulo.work_console.error.missing");
			color = RED;
		} else {
			status = Component.translatable("gui.singulo.work_console.plan",
					plan.getIntOr("steps", 0), plan.getLongOr("crafts", 0L));
			color = GREEN;
		}
		// Start reads Register when a trigger is chosen and is muted unless canStart holds.
		AndroidStationScreen.fit(g, font, status, 8, BUTTON_Y - 18, imageWidth - 16, color);
		AndroidStationScreen.fitCentered(g, font,
				Component.translatable(trigger >= 0 ? "gui.singulo.work_console.register" : "gui.singulo.work_console.start"),
				START_X + 2, BUTTON_Y + 4, START_W - 4, canStart() ? 0xFFFFFFFF : MUTED);
		AndroidStationScreen.fitCentered(g, font, Component.translatable(trigger < 0
						? "gui.singulo.work_console.trigger.now"
						: "gui.singulo.work_console.trigger." + StandingOrder.TRIGGER_KEYS[trigger]),
				TRIGGER_X + 2, BUTTON_Y + 4, TRIGGER_W - 4, 0xFF3C4650);
		AndroidStationScreen.fitCentered(g, font,
				Component.translatable("gui.singulo.work_console.back"), BACK_X + 2, BUTTON_Y + 4, BACK_W - 4, 0xFF3C4650);
		// A picked stack of air closes the overlay after this frame's labels; later frames show
		// the tabs again.
		if (picking.is(Items.AIR)) closePicking();
	}
}
