/*
 * Registers game tests for the "singulo" namespace, plus one server-start listener that stops the
 * mod's server config files from being watched on game test servers. Each test calls
 * Legacy.isolateFixture(helper) first, builds items, entities or blocks from the mod registries,
 * and passes each condition with a failure message to the helper. Most tests save a stack or block
 * entity to a CompoundTag and load it back, or encode packets into one buffer and decode them in
 * turn. Each test finishes by calling helper.m_177412_() after its last check, and no state is
 * shared between tests.
 */
package io.github.zensavan.singulo.test;

import com.electronwill.nightconfig.core.file.FileWatcher;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidChargerItem;
import io.github.zensavan.singulo.android.work.DeliveryPortBlockEntity;
import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.android.work.WorkConsoleActionPayload;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleViewPayload;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;
import io.github.zensavan.singulo.compat.Legacy;
import io.github.zensavan.singulo.item.AfterglowWingsItem;
import io.github.zensavan.singulo.network.EndingPayload;
import io.github.zensavan.singulo.network.GalaxyPayload;
import io.github.zensavan.singulo.network.RenameAndroidPayload;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloItems;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The class subscribes to the Forge event bus for "singulo" so the static listener runs.
 * PrefixGameTestTemplate(false) makes "empty" name the template directly rather than a name
 * prefixed with the class.
 */
@Mod.EventBusSubscriber(modid = "singulo")
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class Port1201GameTests {
	/**
	 * Everything here is static, so the private constructor keeps the class from being created.
	 */
	private Port1201GameTests() {
	}

	// On game test servers, stop watching the mod's server config files so they are not reloaded mid-test.
	@SubscribeEvent
	public static void stabilizeGameTestConfig(ServerStartedEvent event) throws IOException {
		// On ordinary servers the listener returns at once, so config watching there is left as it
		// was.
		if (!ForgeGameTestHooks.isGametestServer()) {
			return;
		}
		// Only SERVER config sets are walked, and the mod id check skips configs owned by other
		// mods. Each match is unwatched by its full path.
		for (var config : ConfigTracker.INSTANCE.configSets().get(ModConfig.Type.SERVER)) {
			if (config.getModId().equals("singulo")) {
				FileWatcher.defaultInstance().removeWatch(config.getFullPath());
				Singulo.LOGGER.info("GameTests: disabled asynchronous config watching for {}", config.getFileName());
			}
		}
	}

	/**
	 * setupTicks = 20 lets the level run twenty ticks before the test body starts.
	 */
	@GameTest(setupTicks = 20, template = "empty")
	public static void stepHeightMatchesModernOneBlockHeight(GameTestHelper helper) {
		Legacy.isolateFixture(helper);
		final var warden = SinguloEntities.HORIZON_WARDEN.get().m_20615_(helper.m_177100_());
		final var android = SinguloEntities.BLADE_ANDROID.get().m_20615_(helper.m_177100_());

		// The 0.001 tolerance absorbs float rounding. A step height of 1.0005 passes, while 0.6
		// fails.
		helper.m_246336_(Math.abs(warden.getStepHeight() - 1.0F) < 0.001F,
				"Warden step height changed: " + warden.getStepHeight());
		helper.m_246336_(Math.abs(android.getStepHeight() - 1.0F) < 0.001F,
				"Android step height changed: " + android.getStepHeight());
		helper.m_177412_();
	}

	@GameTest(setupTicks = 20, template = "empty")
	public static void chargerEnergyPersistsAndExposesCapability(GameTestHelper helper) {
		Legacy.isolateFixture(helper);
		final var charger = new ItemStack(SinguloItems.ANDROID_CHARGER.get());
		// A missing capability gives null through orElse(null), which the first check catches.
		final var energy = charger.getCapability(ForgeCapabilities.ENERGY).orElse(null);

		helper.m_246336_(energy != null, "Wireless charger has no Forge energy capability");
		// The false argument makes the transfer real rather than simulated, and all 12345 units
		// must be accepted.
		helper.m_246336_(energy.receiveEnergy(12345, false) == 12345, "Charger rejected energy");
		// The stack is written to a new tag and rebuilt from it, so the restored energy and
		// capacity are read from saved data.
		final var restored = ItemStack.m_41712_(charger.m_41739_(new CompoundTag()));
		final var restoredEnergy = restored.getCapability(ForgeCapabilities.ENERGY).orElse(null);
		helper.m_246336_(restoredEnergy != null && restoredEnergy.getEnergyStored() == 12345,
				"Charger lost energy across NBT round-trip");
		helper.m_246336_(AndroidChargerItem.energy(restored).getMaxEnergyStored() == 300000,
				"Charger capacity changed");
		helper.m_177412_();
	}

	@GameTest(setupTicks = 20, template = "empty")
	public static void armorPlateAcceptsArmorEnchantments(GameTestHelper helper) {
		Legacy.isolateFixture(helper);
		final var plate = new ItemStack(SinguloItems.ANDROID_ARMOR_PLATE.get());
		final var item = plate.m_41720_();

		// Protection and thorns must be accepted. The third enchantment goes to m_277053_, whose
		// message reports weapon enchantments as accepted.
		helper.m_246336_(item.canApplyAtEnchantingTable(plate, Enchantments.f_44965_),
				"Armor plate cannot receive protection on 1.20.1");
		helper.m_246336_(item.canApplyAtEnchantingTable(plate, Enchantments.f_44972_),
				"Armor plate cannot receive thorns");
		helper.m_277053_(item.canApplyAtEnchantingTable(plate, Enchantments.f_44977_),
				"Armor plate accepts weapon enchantments");
		// Protection is set to level 3 before saving, and the rebuilt stack must report exactly 3.
		plate.m_41663_(Enchantments.f_44965_, 3);
		final var restored = ItemStack.m_41712_(plate.m_41739_(new CompoundTag()));
		helper.m_246336_(EnchantmentHelper.m_44843_(Enchantments.f_44965_, restored) == 3,
				"Armor enchantment did not survive NBT saving");
		helper.m_177412_();
	}

	@GameTest(setupTicks = 20, template = "empty")
	public static void afterglowWingsUseLegacyFlightHooks(GameTestHelper helper) {
		Legacy.isolateFixture(helper);
		// The cast throws ClassCastException if the registry entry is not an AfterglowWingsItem.
		final var wings = (AfterglowWingsItem) SinguloItems.AFTERGLOW_WINGS.get();
		final var stack = new ItemStack(wings);
		final var wearer = helper.m_177368_();

		helper.m_246336_(wings.canElytraFly(stack, wearer), "Afterglow wings cannot start gliding");
		// Forge's elytraFlightTick gets 100 as the flight tick count, and the wings must keep
		// gliding.
		helper.m_246336_(wings.elytraFlightTick(stack, wearer, 100), "Wings stopped gliding");
		helper.m_277053_(stack.m_41763_(), "Wings became damageable during the backport");
		helper.m_177412_();
	}

	@GameTest(setupTicks = 20, template = "empty")
	public static void automationLegacyItemsRoundTrip(GameTestHelper helper) {
		Legacy.isolateFixture(helper);
		// Both upgrades go through the same checks: three tool enchantments accepted, a fourth
		// passed to m_277053_, then a fortune level 3 round trip.
		for (final var upgrade : List.of(
				SinguloItems.ANDROID_MINING_UPGRADE.get(),
				SinguloItems.ANDROID_FELLING_UPGRADE.get())) {
			final var stack = new ItemStack(upgrade);
			helper.m_246336_(upgrade.canApplyAtEnchantingTable(stack, Enchantments.f_44984_),
					"Upgrade rejects efficiency");
			helper.m_246336_(upgrade.canApplyAtEnchantingTable(stack, Enchantments.f_44987_),
					"Upgrade rejects fortune");
			helper.m_246336_(upgrade.canApplyAtEnchantingTable(stack, Enchantments.f_44985_),
					"Upgrade rejects silk touch");
			helper.m_277053_(upgrade.canApplyAtEnchantingTable(stack, Enchantments.f_44986_),
					"Upgrade accepts durability enchantment");
			stack.m_41663_(Enchantments.f_44987_, 3);
			final var loaded = ItemStack.m_41712_(stack.m_41739_(new CompoundTag()));
			helper.m_246336_(EnchantmentHelper.m_44843_(Enchantments.f_44987_, loaded) == 3,
					"Upgrade enchantment lost during saving");
		}

		// 1500 millibuckets of water go into a sample item, which is saved and reloaded. The fluid
		// read back must match both type and amount.
		final var fluid = new FluidStack(Fluids.f_76193_, 1500);
		final var sample = FluidSamples.of(fluid);
		final var restoredFluid = FluidSamples.fluid(ItemStack.m_41712_(sample.m_41739_(new CompoundTag())));
		helper.m_246336_(restoredFluid.isFluidEqual(fluid) && restoredFluid.getAmount() == 1500,
				"Fluid sample lost its identity or millibuckets");

		final var location = new ItemStack(SinguloItems.WORK_LOCATION_CARD.get());
		// The card must stack to 64 while blank, drop to 1 once a location is recorded, and return
		// to 64 after clearing. The null tag check means clear must remove the whole tag, not only
		// its entries.
		helper.m_246336_(location.m_41741_() == 64, "Blank location cards do not stack");
		WorkLocationCardItem.record(location, helper.m_177100_(),
				helper.m_177449_(BlockPos.f_121853_), Blocks.f_50091_);
		helper.m_246336_(location.m_41741_() == 1, "Recorded location cards still stack");
		WorkLocationCardItem.clear(location);
		helper.m_246336_(location.m_41741_() == 64 && location.m_41783_() == null,
				"Cleared card differs from a blank card");
		helper.m_177412_();
	}

	@GameTest(setupTicks = 20, template = "empty")
	public static void newPacketsRoundTripOnLegacyChannel(GameTestHelper helper) {
		Legacy.isolateFixture(helper);
		// All five packets share this one buffer in write-then-read order. Any decode that reads
		// more or fewer bytes than its encode wrote shifts every later decode, and the final
		// readableBytes check catches leftover bytes.
		final var buffer = new FriendlyByteBuf(Unpooled.buffer());
		try {
			// Seeds 0, Long.MIN_VALUE and Long.MAX_VALUE cover the full signed range of a long.
			final var galaxies = new GalaxyPayload(List.of(0L, Long.MIN_VALUE, Long.MAX_VALUE), true);
			GalaxyPayload.encode(galaxies, buffer);
			helper.m_246336_(galaxies.equals(GalaxyPayload.decode(buffer)),
					"Galaxy packet changed seeds or fresh flag");

			final var ending = new EndingPayload(true);
			EndingPayload.encode(ending, buffer);
			helper.m_246336_(ending.equals(EndingPayload.decode(buffer)),
					"Ending packet lost the archivist flag");

			// The name mixes CJK text with an emoji outside the Basic Multilingual Plane, so a
			// string codec that mishandles surrogate pairs fails the equals check.
			final var rename = new RenameAndroidPayload(42, "護衛🌈 Android");
			RenameAndroidPayload.encode(rename, buffer);
			helper.m_246336_(rename.equals(RenameAndroidPayload.decode(buffer)),
					"Rename packet lost Unicode or container id");

			// The same tag backs both console payloads, so each must carry its string and long
			// entries through unchanged.
			final var tag = new CompoundTag();
			tag.m_128359_("unicode", "指令台🌈");
			tag.m_128356_("amount", 1500L);
			final var action = new WorkConsoleActionPayload(43, tag);
			WorkConsoleActionPayload.encode(action, buffer);
			helper.m_246336_(action.equals(WorkConsoleActionPayload.decode(buffer)),
					"Work action packet changed NBT");

			final var view = new WorkConsoleViewPayload(44, tag);
			WorkConsoleViewPayload.encode(view, buffer);
			helper.m_246336_(view.equals(WorkConsoleViewPayload.decode(buffer)),
					"Work view packet changed NBT");
			helper.m_246336_(buffer.readableBytes() == 0, "Packet decoder left extra bytes");
		} finally {
			buffer.release();
		}
		helper.m_177412_();
	}

	@GameTest(setupTicks = 20, template = "empty")
	public static void workConsoleLinksSurviveLegacyNbt(GameTestHelper helper) {
		Legacy.isolateFixture(helper);
		// The console sits at relative (2,1,2) and the port next to it at (3,1,2).
		final var consolePos = new BlockPos(2, 1, 2);
		helper.m_177245_(consolePos, SinguloBlocks.ANDROID_WORK_CONSOLE.get());
		final var console = (WorkConsoleBlockEntity) Legacy.blockEntity(helper, consolePos);
		// The expected link is computed through helper.m_177449_ from the port's relative
		// position. This shows the console stores that converted position, not the relative one
		// used for placement.
		final var absolutePortPos = helper.m_177449_(new BlockPos(3, 1, 2));
		final var portPos = new BlockPos(3, 1, 2);
		helper.m_177245_(portPos, SinguloBlocks.ANDROID_DELIVERY_PORT.get());
		final var port = (DeliveryPortBlockEntity) Legacy.blockEntity(helper, portPos);
		final var card = new ItemStack(SinguloItems.WORK_LOCATION_CARD.get());
		WorkLocationCardItem.record(card, helper.m_177100_(), helper.m_177449_(consolePos),
				SinguloBlocks.ANDROID_WORK_CONSOLE.get());
		// The mock player uses a card recorded for the console on the port with the main hand, and
		// useItem must return true for the link to count.
		final var player = Legacy.mockServerPlayer(helper);
		helper.m_246336_(port.useItem(player, card, InteractionHand.MAIN_HAND), "Cannot link port fixture");
		helper.m_246336_(console.links().equals(List.of(absolutePortPos)), "Port fixture did not register its link");

		// The console's own saved tag is loaded back into the same instance. If loading appended
		// to the existing links instead of replacing them, the list would hold two entries and the
		// equals check would fail.
		final var saved = console.m_187480_();
		console.m_142466_(saved);
		helper.m_246336_(console.links().equals(List.of(absolutePortPos)),
				"Work console lost links across 1.20.1 compound-tag round-trip");
		helper.m_177412_();
	}
}
