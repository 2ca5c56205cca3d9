/*
 * Wires the mod's client side into the game through two event buses. The constructor receives the
 * mod bus and hands it each loading-time registration handler, whether a private method here or a
 * static method of another client class; each handler waits until its event is posted. It then
 * calls gameListeners with the global game bus, which carries the tick, render, input and
 * connection listeners for the whole session. Game-bus listeners that share an event are added in
 * the order they must run, so moving a line there can change what a frame does.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloItems;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jspecify.annotations.Nullable;

/**
 * The client start: the game constructs it on the client only. It registers everything the mod
 * draws (screens for every menu, renderers and model layers for the block entities and entities,
 * item decorators, tints and properties, model wrappers, special models and render pipelines)
 * and attaches the client listeners of the game bus.
 */
@Mod(value = Singulo.MODID, dist = Dist.CLIENT)
public final class SinguloClient {

    /** Hooks the client registrations onto the mod bus and the client listeners onto the game bus. */
    public SinguloClient(IEventBus modBus) {
        // The bus takes each handler's event type from its one parameter; nothing runs at this
        // call, the handler runs only when loading posts that event.
        modBus.addListener(SinguloClient::screens);
        modBus.addListener(SinguloClient::renderers);
        modBus.addListener(SinguloClient::layers);
        modBus.addListener(SinguloClient::addLayers);
        // Here the event class is passed explicitly, so the bus does not have to read it from the
        // method reference.
        modBus.addListener(RegisterRenderStateModifiersEvent.class, AfterglowWingsLayer::registerModifiers);
        modBus.addListener(SinguloClient::decorators);
        modBus.addListener(CoverModel::registerColors);
        modBus.addListener(SinguloClient::itemTints);
        modBus.addListener(SinguloClient::itemProperties);
        modBus.addListener(SinguloClient::wrapModels);
        modBus.addListener(JetForgeRenderer::registerModels);
        modBus.addListener(FluidCapsuleRenderer::registerModels);
        modBus.addListener(SinguloClient::pipelines);
        modBus.addListener(SinguloClient::extensions);
        // This is NeoForge's global game bus, not the mod bus passed in; its listeners stay
        // attached for the whole client session.
        gameListeners(NeoForge.EVENT_BUS);
    }

    /** The game-bus listeners, in the order each event needs them. */
    private static void gameListeners(IEventBus bus) {
        bus.addListener(ArsenalNotice::onLogin);
        bus.addListener(ArsenalNotice::onLogout);
        // The lambda ignores its event, so the event class must be named; the received recipes are
        // dropped on leaving a server so none carry over to the next one.
        bus.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> ClientRecipes.clear());
        bus.addListener(ClientRecipes::receive);
        bus.addListener(ArsenalNotice::onClientTick);
        bus.addListener(RayleighLighting::tick);
        bus.addListener(JetForgeEffects::onClientTick);
        bus.addListener(JetForgeEffects::onCameraAngles);
        bus.addListener(JetForgeEffects::onRenderGui);
        bus.addListener(PipeSurveyRenderer::hud);
        bus.addListener(PipeSurveyRenderer::clear);
        // Every level unload clears the weapon transparency state, whichever level is being
        // unloaded.
        bus.addListener(LevelEvent.Unload.class, event -> WeaponTransparency.clear());
        // Only the after-translucent-blocks stage is subscribed, so the hook runs at that one
        // point of each level render and not at the other stages.
        bus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, event -> WeaponTerrainHook.afterTranslucentBlocks());
        // SkyGalaxyRenderer adds two listeners, extract and onRenderStage, and WorldGeometry two,
        // extract and submit; which event each takes is set by that method's parameter.
        bus.addListener(SkyGalaxyRenderer::extract);
        bus.addListener(WorldGeometry::extract);
        bus.addListener(WorldGeometry::submit);
        bus.addListener(SkyGalaxyRenderer::onRenderStage);
        // The deferred glows flush before the frame's jets and lensing sources are reset.
        bus.addListener(RenderLevelStageEvent.class, GlowDepth::onRenderStage);
        // Both listeners take the general stage event class; at equal priority the bus calls them
        // in the order added, which is why GlowDepth's line comes first.
        bus.addListener(RenderLevelStageEvent.class, GravitationalLensing::onRenderStage);
        // UiClick gets a render listener and a mouse listener, each matched to its event by
        // parameter type.
        bus.addListener(UiClick::onRender);
        bus.addListener(UiClick::onMouse);
    }

    /** A screen for every menu type the mod registers. */
    private static void screens(RegisterMenuScreensEvent event) {
        // Menus with no screen class of their own get one of PlainMenuScreen's named factories;
        // every factory and constructor reference here must accept the menu, the player inventory
        // and the title, the shape the event's screen constructor calls.
        event.register(SinguloMenus.MACHINE.get(), PlainMenuScreen::machine);
        event.register(SinguloMenus.DEVICE.get(), PlainMenuScreen::device);
        event.register(SinguloMenus.CATALYST_DEVICE.get(), PlainMenuScreen::catalystDevice);
        event.register(SinguloMenus.SMES.get(), PlainMenuScreen::smes);
        event.register(SinguloMenus.THERMOELECTRIC_GENERATOR.get(), PlainMenuScreen::thermoelectric);
        event.register(SinguloMenus.PENROSE_REACTOR.get(), PlainMenuScreen::penroseReactor);
        event.register(SinguloMenus.WORMHOLE_STABILIZER.get(), PlainMenuScreen::wormholeStabilizer);
        event.register(SinguloMenus.GENERATOR_SLOTS.get(), GeneratorSlotsScreen::new);
        event.register(SinguloMenus.COSMIC.get(), CosmicScreen::new);
        event.register(SinguloMenus.GENESIS_CORE.get(), GenesisCoreScreen::new);
        event.register(SinguloMenus.DRONE_PORT.get(), DronePortScreen::new);
        event.register(SinguloMenus.DRONE_STATION.get(), PlainMenuScreen::droneStation);
        event.register(SinguloMenus.FOOD_PRINTER.get(), FoodPrinterScreen::new);
        event.register(SinguloMenus.RGB_DYE_STATION.get(), RgbDyeStationScreen::new);
        event.register(SinguloMenus.ANDROID.get(), AndroidScreen::new);
        event.register(SinguloMenus.ANDROID_STATION.get(), AndroidStationScreen::new);
        event.register(SinguloMenus.PORTABLE_PRINTER.get(), PortablePrinterScreen::new);
        event.register(SinguloMenus.ANDROID_WORK_CONSOLE.get(), WorkConsoleScreen::new);
        event.register(SinguloMenus.ANDROID_SUPPLY_PORT.get(), SupplyPortScreen::new);
        event.register(SinguloMenus.ANDROID_DELIVERY_PORT.get(), DeliveryPortScreen::new);
        event.register(SinguloMenus.ANDROID_RECIPE_RACK.get(), RecipeRackScreen::new);
    }

    /** The block entity and entity renderers. */
    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each block entity renderer is built from a reference that takes the renderer context the
        // game passes when it creates its renderers.
        event.registerBlockEntityRenderer(SinguloBlockEntities.CABLE.get(), CableRenderer::new);
        event.registerBlockEntityRenderer(SinguloBlockEntities.FLUID_PIPE.get(), FluidPipeRenderer::new);
        event.registerBlockEntityRenderer(SinguloBlockEntities.DRONE_PORT.get(), DronePortRenderer::new);
        // The fluid drone port reuses the drone port's renderer; both block entity types go to the
        // same constructor.
        event.registerBlockEntityRenderer(SinguloBlockEntities.FLUID_DRONE_PORT.get(), DronePortRenderer::new);
        event.registerBlockEntityRenderer(SinguloBlockEntities.FOOD_PRINTER.get(), FoodPrinterRenderer::new);
        event.registerBlockEntityRenderer(SinguloBlockEntities.FACTORY_LINE.get(), FactoryLineRenderer::new);
        event.registerBlockEntityRenderer(SinguloBlockEntities.COSMIC_CHAMBER.get(), CosmicChamberRenderer::new);
        event.registerBlockEntityRenderer(SinguloBlockEntities.GENESIS_CORE.get(), GenesisCoreRenderer::new);
        event.registerBlockEntityRenderer(SinguloBlockEntities.HORIZON_VAULT.get(), HorizonVaultRenderer::new);
        event.registerBlockEntityRenderer(SinguloBlockEntities.JET_FORGE.get(), JetForgeRenderer::new);
        event.registerBlockEntityRenderer(SinguloBlockEntities.RAYLEIGH_PANEL.get(), RayleighPanelRenderer::new);
        event.registerBlockEntityRenderer(SinguloBlockEntities.SLIDING_DOOR.get(), SlidingDoorRenderer::new);
        event.registerBlockEntityRenderer(SinguloBlockEntities.ANDROID_WORKBENCH.get(), WorkbenchRenderer::new);

        // All android types share AndroidRenderer and differ only by Variant; the lambda exists
        // because the constructor needs that variant besides the context. A new Variant needs its
        // own line here, unlike its model layer, which the loop in layers registers for every
        // variant.
        event.registerEntityRenderer(SinguloEntities.BLADE_ANDROID.get(),
                ctx -> new AndroidRenderer(ctx, AndroidRenderer.Variant.BLADE));
        event.registerEntityRenderer(SinguloEntities.WHIP_ANDROID.get(),
                ctx -> new AndroidRenderer(ctx, AndroidRenderer.Variant.WHIP));
        event.registerEntityRenderer(SinguloEntities.SABER_ANDROID.get(),
                ctx -> new AndroidRenderer(ctx, AndroidRenderer.Variant.SABER));
        event.registerEntityRenderer(SinguloEntities.AXE_ANDROID.get(),
                ctx -> new AndroidRenderer(ctx, AndroidRenderer.Variant.AXE));
        event.registerEntityRenderer(SinguloEntities.BIT_ANDROID.get(),
                ctx -> new AndroidRenderer(ctx, AndroidRenderer.Variant.BIT));
        event.registerEntityRenderer(SinguloEntities.GUNNER_ANDROID.get(),
                ctx -> new AndroidRenderer(ctx, AndroidRenderer.Variant.GUNNER));
        event.registerEntityRenderer(SinguloEntities.KATANA_ANDROID.get(),
                ctx -> new AndroidRenderer(ctx, AndroidRenderer.Variant.KATANA));
        event.registerEntityRenderer(SinguloEntities.SPARK_ANDROID.get(),
                ctx -> new AndroidRenderer(ctx, AndroidRenderer.Variant.SPARK));
        event.registerEntityRenderer(SinguloEntities.ANDROID_CRESCENT.get(), AndroidCrescentRenderer::new);
        event.registerEntityRenderer(SinguloEntities.ANDROID_LASER.get(), AndroidLaserRenderer::new);
        event.registerEntityRenderer(SinguloEntities.PORTABLE_PRINTER.get(), PortablePrinterRenderer::new);
        event.registerEntityRenderer(SinguloEntities.CARGO_DRONE.get(), CargoDroneRenderer::new);
        event.registerEntityRenderer(SinguloEntities.INFALLING_BLOCK.get(), InfallingBlockRenderer::new);
        event.registerEntityRenderer(SinguloEntities.CONTAINMENT_HAULER.get(), ContainmentHaulerRenderer::new);
        event.registerEntityRenderer(SinguloEntities.ERGOSPHERE_LEVIATHAN.get(), ErgosphereLeviathanRenderer::new);
        event.registerEntityRenderer(SinguloEntities.FOUNDRY_OVERSEER.get(), FoundryOverseerRenderer::new);
        event.registerEntityRenderer(SinguloEntities.HULL_REPAIRER.get(), HullRepairerRenderer::new);
        event.registerEntityRenderer(SinguloEntities.LAST_ARCHIVIST.get(), LastArchivistRenderer::new);
        event.registerEntityRenderer(SinguloEntities.SECURITY_DRONE.get(), SecurityDroneRenderer::new);
        // The tree has no look of their own for these: each gets the plain placeholder box.
        event.registerEntityRenderer(SinguloEntities.HORIZON_WARDEN.get(), PlaceholderRenderer::new);
        event.registerEntityRenderer(SinguloEntities.ECHO_SENTINEL.get(), PlaceholderRenderer::new);
        event.registerEntityRenderer(SinguloEntities.GRAVITY_REMNANT.get(), PlaceholderRenderer::new);
        event.registerEntityRenderer(SinguloEntities.WARDEN_SINGULARITY.get(), PlaceholderRenderer::new);
        event.registerEntityRenderer(SinguloEntities.HORIZON_BOLT.get(), PlaceholderRenderer::new);
        event.registerEntityRenderer(SinguloEntities.GRAVITY_DEBRIS.get(), PlaceholderRenderer::new);
        event.registerEntityRenderer(SinguloEntities.BLACK_HOLE_BOMB.get(), PlaceholderRenderer::new);
    }

    /** The model layers the renderers bake. */
    private static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each Variant carries its own layer location, and the lambda captures that variant, so
        // every variant's layer is built by AndroidModel for that variant alone.
        for (AndroidRenderer.Variant variant : AndroidRenderer.Variant.values()) {
            event.registerLayerDefinition(variant.layer, () -> AndroidModel.createLayer(variant));
        }
        // The cargo drone's renderer bakes three layers, each from its own factory method.
        event.registerLayerDefinition(CargoDroneRenderer.LAYER, CargoDroneRenderer::createLayer);
        event.registerLayerDefinition(CargoDroneRenderer.JET_LAYER, CargoDroneRenderer::createJetLayer);
        event.registerLayerDefinition(CargoDroneRenderer.GRAVITY_LAYER, CargoDroneRenderer::createGravityLayer);
        event.registerLayerDefinition(ContainmentHaulerRenderer.LAYER, ContainmentHaulerRenderer::createLayer);
        event.registerLayerDefinition(PortablePrinterRenderer.LAYER, PortablePrinterRenderer::createLayer);
        event.registerLayerDefinition(SecurityDroneRenderer.LAYER, SecurityDroneRenderer::createLayer);
    }

    /**
     * The afterglow wings on every humanoid renderer, players included: the players' renderers are
     * handed out apart, one per skin model.
     */
    private static void addLayers(EntityRenderersEvent.AddLayers event) {
        // getEntityTypes covers the renderers the event holds for entity types; players come
        // through the skins loop below instead.
        for (EntityType<?> type : event.getEntityTypes()) {
            addWings(event.getRenderer(type));
        }
        // One player renderer per skin model type, so each gets its own wings layer.
        for (PlayerModelType skin : event.getSkins()) {
            addWings(event.getPlayerRenderer(skin));
        }
    }

    /**
     * The renderer is used raw so addLayer takes the wings layer without matching the renderer's
     * type parameters; the suppression covers that raw use.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addWings(@Nullable EntityRenderer<?, ?> renderer) {
        // A null renderer fails the instanceof test and is skipped, as is any living renderer
        // whose model is not a HumanoidModel, so only humanoid models get the wings.
        if (renderer instanceof LivingEntityRenderer living && living.getModel() instanceof HumanoidModel) {
            // Each renderer gets its own layer instance, built around that renderer.
            living.addLayer(new AfterglowWingsLayer(living));
        }
    }

    /** Amount labels on fluid samples and previews on work cards. */
    private static void decorators(RegisterItemDecorationsEvent event) {
        event.register(SinguloItems.FLUID_SAMPLE.get(), FluidSampleDecorator.INSTANCE);
        // Both card items use WorkCardDecorator, one constant per card kind.
        event.register(SinguloItems.WORK_LOCATION_CARD.get(), WorkCardDecorator.LOCATION);
        event.register(SinguloItems.RECIPE_CARD.get(), WorkCardDecorator.RECIPE);
    }

    /** The item tint type the item models name as {@code singulo:tint}. */
    private static void itemTints(RegisterColorHandlersEvent.ItemTintSources event) {
        // The codec decodes the tint's fields from any item model that names this id.
        event.register(Singulo.id("tint"), SinguloItemTint.CODEC);
    }

    /** The numeric item property the item models name as {@code singulo:property}. */
    private static void itemProperties(RegisterRangeSelectItemModelPropertyEvent event) {
        // As with the tint, the codec reads the property from item models that name this id.
        event.register(Singulo.id("property"), SinguloItemProperty.CODEC);
    }

    /** Joined glass and panels first, then the covers that draw over conduits. */
    private static void wrapModels(ModelEvent.ModifyBakingResult event) {
        // The four wrappers run in this order on the same baking result, so a later one sees
        // whatever changes the earlier ones made.
        GlassJoinModel.wrap(event);
        PanelJoinModel.wrap(event);
        MixedPanelGlassModel.wrap(event);
        CoverModel.wrap(event);
    }

    /**
     * Each class registers its own pipelines or shaders through this one event; the order here
     * sets only the order of the calls.
     */
    private static void pipelines(RegisterRenderPipelinesEvent event) {
        EffectRenderTypes.register(event);
        AndroidWeaponLight.register(event);
        GlowDepth.registerShaders(event);
        JetForgeRenderTypes.registerPipelines(event);
        RayleighLightmapBanks.registerShaders(event);
        WeaponTransparency.registerShaders(event);
    }

    /** The pump's destroy particles stay inside its shape. */
    private static void extensions(RegisterClientExtensionsEvent event) {
        // A single FluidPumpParticles instance serves as the client extension for the fluid pump
        // block.
        event.registerBlock(new FluidPumpParticles(), SinguloBlocks.FLUID_PUMP.get());
    }
}
