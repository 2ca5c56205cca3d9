/*
 * Bootstraps the mod: the constructor, run once when the loader builds the mod, hooks each
 * deferred registry and registration listener onto the mod's own event bus and each gameplay
 * handler onto the global NeoForge bus, then registers the server and client configs. Registries
 * and registration events go on modBus, while world, entity, damage, tick, login and command
 * handlers go on NeoForge.EVENT_BUS, so the two groups are fired by different buses at different
 * times. Two private handlers here tune GameTest servers and choose which recipe types reach
 * clients, and id builds identifiers in the mod's namespace.
 */
package io.github.zensavan.singulo;

import com.mojang.logging.LogUtils;

import io.github.zensavan.singulo.android.AndroidWeaponModules;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.cable.EnergyNetwork;
import io.github.zensavan.singulo.command.SinguloCommands;
import io.github.zensavan.singulo.data.ConfigMigration;
import io.github.zensavan.singulo.data.SinguloReloadListeners;
import io.github.zensavan.singulo.generated.ClientConfig;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.genesis.GenesisGalaxies;
import io.github.zensavan.singulo.gravity.GravityEffects;
import io.github.zensavan.singulo.gravity.ZeroGravity;
import io.github.zensavan.singulo.item.AfterglowWingsItem;
import io.github.zensavan.singulo.item.DimensionalPocketItem;
import io.github.zensavan.singulo.item.GravitonManipulatorItem;
import io.github.zensavan.singulo.item.GravityBootsItem;
import io.github.zensavan.singulo.item.HandbookItem;
import io.github.zensavan.singulo.item.MetricDriveItem;
import io.github.zensavan.singulo.machine.InertialStabilizerBlockEntity;
import io.github.zensavan.singulo.machine.ShieldPermits;
import io.github.zensavan.singulo.machine.ShieldTowerBlockEntity;
import io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity;
import io.github.zensavan.singulo.multiblock.FormationEffect;
import io.github.zensavan.singulo.multiblock.MultiblockInteraction;
import io.github.zensavan.singulo.nature.Fulgurite;
import io.github.zensavan.singulo.network.SinguloNetwork;
import io.github.zensavan.singulo.pipe.FluidPipeNetwork;
import io.github.zensavan.singulo.recipe.ModpackRecipePacks;
import io.github.zensavan.singulo.registry.LegacyIds;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloCapabilities;
import io.github.zensavan.singulo.registry.SinguloComponents;
import io.github.zensavan.singulo.registry.SinguloCreativeTab;
import io.github.zensavan.singulo.registry.SinguloDataSerializers;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloFluids;
import io.github.zensavan.singulo.registry.SinguloItems;
import io.github.zensavan.singulo.registry.SinguloMenus;
import io.github.zensavan.singulo.registry.SinguloRecipes;
import io.github.zensavan.singulo.registry.SinguloSounds;
import io.github.zensavan.singulo.registry.SinguloTriggers;
import io.github.zensavan.singulo.registry.SinguloWorldgen;
import io.github.zensavan.singulo.ruin.AncientRecords;
import io.github.zensavan.singulo.ruin.ArenaShield;
import io.github.zensavan.singulo.ruin.BossCombatLog;
import io.github.zensavan.singulo.ruin.BossScaling;
import io.github.zensavan.singulo.ruin.HorizonWarden;
import io.github.zensavan.singulo.ruin.PrototypeMemories;
import io.github.zensavan.singulo.ruin.RuinBoss;
import io.github.zensavan.singulo.ruin.RuinDiscovery;
import io.github.zensavan.singulo.ruin.RuinSelfCheck;
import io.github.zensavan.singulo.ruin.SealedContainerBlock;
import io.github.zensavan.singulo.ruin.lab.PressureHullBlock;
import io.github.zensavan.singulo.wormhole.WormholeTransit;

import java.util.Objects;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

/**
 * The loader finds this class by the annotation and calls the constructor with the mod's event bus
 * and container; the annotation's string is repeated in MODID, so the two must be changed
 * together.
 */
@Mod("singulo")
public final class Singulo {
    public static final String MODID = "singulo";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Deferred registries only record entries here and fill them when the bus later fires registry
     * events, so holders such as SinguloRecipes.MACHINE can't be read with get() inside this
     * constructor.
     */
    public Singulo(IEventBus modBus, ModContainer container) {
        SinguloComponents.REGISTER.register(modBus);
        SinguloDataSerializers.REGISTER.register(modBus);
        SinguloTriggers.REGISTER.register(modBus);
        SinguloFluids.FLUID_TYPES.register(modBus);
        SinguloFluids.FLUIDS.register(modBus);
        LegacyIds.apply();
        SinguloBlocks.BLOCKS.register(modBus);
        SinguloWorldgen.STRUCTURE_TYPES.register(modBus);
        SinguloWorldgen.PIECES.register(modBus);
        SinguloItems.ITEMS.register(modBus);
        SinguloBlockEntities.REGISTER.register(modBus);
        SinguloEntities.REGISTER.register(modBus);
        SinguloSounds.REGISTER.register(modBus);
        RuinDiscovery.REGISTER.register(modBus);
        DimensionalPocketItem.REGISTER.register(modBus);
        AfterglowWingsItem.init();
        SinguloMenus.REGISTER.register(modBus);
        SinguloRecipes.TYPES.register(modBus);
        SinguloRecipes.SERIALIZERS.register(modBus);
        SinguloCreativeTab.REGISTER.register(modBus);
        // These listeners run later, when the mod bus fires the event named by each method's
        // parameter type, not during the constructor.
        modBus.addListener(SinguloCapabilities::register);
        modBus.addListener(ModpackRecipePacks::register);
        modBus.addListener(SinguloNetwork::register);
        // requireNonNull also stops startup with an exception if RECEIVED ends up null after
        // initialization.
        Objects.requireNonNull(PrototypeMemories.RECEIVED); // forces PrototypeMemories to initialize
        AncientRecords.REGISTER.register(modBus);
        modBus.addListener(SinguloEntities::registerAttributes);
        // The lambda's explicit parameter type tells addListener which event to subscribe to; it
        // hands the anchor's ticket controller to the chunk ticket system.
        modBus.addListener((RegisterTicketControllersEvent e) -> e.register(WorldlineAnchorBlockEntity.TICKETS));
        // From here on, listeners go on the global game bus, which fires during play rather than
        // during mod loading.
        NeoForge.EVENT_BUS.addListener(SinguloReloadListeners::register);
        NeoForge.EVENT_BUS.addListener(Singulo::speedUpGameTests);
        NeoForge.EVENT_BUS.addListener(Singulo::syncRecipes);
        NeoForge.EVENT_BUS.addListener(ArenaShield::onTeleport);
        NeoForge.EVENT_BUS.addListener(ArenaShield::onBreak);
        NeoForge.EVENT_BUS.addListener(PressureHullBlock::onBreak);
        NeoForge.EVENT_BUS.addListener(ArenaShield::onExplosion);
        NeoForge.EVENT_BUS.addListener(InertialStabilizerBlockEntity::onExplosion);
        NeoForge.EVENT_BUS.addListener(RuinAndroid::onChangeTarget);
        NeoForge.EVENT_BUS.addListener(ShieldTowerBlockEntity::onExplosionStart);
        NeoForge.EVENT_BUS.addListener(ShieldTowerBlockEntity::onExplosionDetonate);
        NeoForge.EVENT_BUS.addListener(ShieldTowerBlockEntity::onMobGriefing);
        NeoForge.EVENT_BUS.addListener(ShieldTowerBlockEntity::onSpawnCheck);
        ShieldPermits.register();
        NeoForge.EVENT_BUS.addListener(MetricDriveItem::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(GravityBootsItem::onFall);
        NeoForge.EVENT_BUS.addListener(AfterglowWingsItem::onFall);
        NeoForge.EVENT_BUS.addListener(AfterglowWingsItem::onEntityTick);
        NeoForge.EVENT_BUS.addListener(GravitonManipulatorItem::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(MultiblockInteraction::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(SealedContainerBlock::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(GravityEffects::onEntityTick);
        // Anomalies
        NeoForge.EVENT_BUS.addListener(WormholeTransit::onEntityTick);
        NeoForge.EVENT_BUS.addListener(ZeroGravity::onFall);
        NeoForge.EVENT_BUS.addListener(Fulgurite::onEntityJoin);
        // Login handlers
        NeoForge.EVENT_BUS.addListener(HandbookItem::onLogin);
        NeoForge.EVENT_BUS.addListener(AncientRecords::onLogin);
        NeoForge.EVENT_BUS.addListener(GenesisGalaxies::onLogin);
        NeoForge.EVENT_BUS.addListener(SinguloCommands::register);
        NeoForge.EVENT_BUS.addListener(FormationEffect::onServerTick);
        // Energy networks: tick and teardown on level unload.
        NeoForge.EVENT_BUS.addListener(EnergyNetwork::onServerTick);
        NeoForge.EVENT_BUS.addListener(EnergyNetwork::onLevelUnload);
        // Fluid networks ride the same events.
        NeoForge.EVENT_BUS.addListener(FluidPipeNetwork::onServerTick);
        NeoForge.EVENT_BUS.addListener(FluidPipeNetwork::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(HorizonWarden::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(RuinBoss::onIncomingDamage);
        // Android weapon modules
        NeoForge.EVENT_BUS.addListener(AndroidWeaponModules::onIncoming);
        NeoForge.EVENT_BUS.addListener(AndroidWeaponModules::onDamaged);
        // LOWEST priority makes boss scaling run after every other listener of normal priority on
        // the same damage event, so it sees the amount those listeners have already changed.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BossScaling::onDamage);
        NeoForge.EVENT_BUS.addListener(BossCombatLog::onDamage);
        NeoForge.EVENT_BUS.addListener(BossCombatLog::onDeath);
        // Startup self-check, opt-in.
        if (RuinSelfCheck.enabled()) {
            NeoForge.EVENT_BUS.addListener(RuinSelfCheck::onServerStarted);
        }
        // Both first load and each reload go to the same migration handler, so migration runs
        // again whenever the config file is reloaded.
        modBus.addListener((ModConfigEvent.Loading l) -> ConfigMigration.onConfig(l));
        modBus.addListener((ModConfigEvent.Reloading l) -> ConfigMigration.onConfig(l));
        // These specs are filled from files later, not in this constructor; SERVER configs load
        // with a world's server and CLIENT configs only on a client.
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
    }

    /** Raises the GameTest server tick rate when -Dsingulo.gameTestTickRate is set above 20. */
    private static void speedUpGameTests(ServerStartedEvent event) {
        String rate = System.getProperty("singulo.gameTestTickRate");
        // Ordinary servers, and GameTest servers without the system property, return at once with
        // the tick rate untouched.
        if (rate == null || !(event.getServer() instanceof GameTestServer)) {
            return;
        }
        try {
            float hertz = Float.parseFloat(rate);
            // Rates at or below the normal 20 ticks per second are ignored: "10" leaves the rate
            // alone, while "40" runs the tests twice as fast.
            if (hertz > 20.0F) {
                event.getServer().tickRateManager().setTickRate(hertz);
                LOGGER.info("GameTest server tick rate: {}", hertz);
            }
        } catch (NumberFormatException ex) {
            // A value such as "fast" makes parseFloat throw; it is only logged and the rate stays
            // as it was.
            LOGGER.warn("Bad singulo.gameTestTickRate: {}", rate);
        }
    }

    /** Sends the machine recipes and the listed vanilla recipe types to clients. */
    private static void syncRecipes(OnDatapackSyncEvent event) {
        // Runs on each datapack sync; clients receive the mod's machine recipes and the vanilla
        // types listed, and a type left out of this list is not sent by this listener.
        event.sendRecipes(SinguloRecipes.MACHINE.get(),
                RecipeType.CRAFTING, RecipeType.SMELTING, RecipeType.BLASTING,
                RecipeType.SMOKING, RecipeType.CAMPFIRE_COOKING, RecipeType.STONECUTTING,
                RecipeType.SMITHING);
    }

    /**
     * Prefixes the path with the mod namespace, so id("teacup") yields singulo:teacup.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MODID, path);
    }
}
