/*
 * Declares Singulo's entity types, each built from a constructor reference, a mob category and a
 * hitbox width and height, then keyed by the id the deferred register passes to its factory. The
 * holders are bound only once the register has been hooked to the mod event bus and registration
 * has run, so get() on them must wait until then. registerAttributes depends on that order: it
 * reads each holder while filling the attribute-creation event. Ruin mobs, androids and the cargo
 * drone get an attribute set there; the other misc types (bolt, debris, falling blocks, bomb,
 * laser, crescent, printer, warden singularity) get none.
 */
package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.reactor.InfallingBlock;
import io.github.zensavan.singulo.ruin.ContainmentHauler;
import io.github.zensavan.singulo.ruin.EchoSentinel;
import io.github.zensavan.singulo.ruin.ErgosphereLeviathan;
import io.github.zensavan.singulo.ruin.FoundryOverseer;
import io.github.zensavan.singulo.ruin.GravityDebris;
import io.github.zensavan.singulo.ruin.GravityRemnant;
import io.github.zensavan.singulo.ruin.HorizonBolt;
import io.github.zensavan.singulo.ruin.HorizonWarden;
import io.github.zensavan.singulo.ruin.HullRepairer;
import io.github.zensavan.singulo.ruin.LastArchivist;
import io.github.zensavan.singulo.ruin.SecurityDrone;
import io.github.zensavan.singulo.ruin.WardenSingularity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's entity types. */
public final class SinguloEntities {
    /**
     * All holders below stay unbound until this register is attached to the mod event bus, and
     * every name given to it lands in the "singulo" namespace of the entity-type registry.
     */
    public static final DeferredRegister<EntityType<?>> REGISTER =
            DeferredRegister.create(Registries.ENTITY_TYPE, "singulo");

    /**
     * The factory receives the full registry id, and building with a ResourceKey made from that
     * same id keeps the type's own key equal to its registry name. sized takes width then height
     * in blocks, so this hauler is 2.2 wide and 2.4 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ContainmentHauler>> CONTAINMENT_HAULER = REGISTER.register(
            "containment_hauler", id -> EntityType.Builder.<ContainmentHauler>of(ContainmentHauler::new, MobCategory.MONSTER).sized(2.2F, 2.4F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * A 2.0 by 2.0 box: as wide as it is tall, unlike most of the upright mobs here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ErgosphereLeviathan>> ERGOSPHERE_LEVIATHAN = REGISTER.register(
            "ergosphere_leviathan", id -> EntityType.Builder.<ErgosphereLeviathan>of(ErgosphereLeviathan::new, MobCategory.MONSTER).sized(2.0F, 2.0F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * Taller than wide at 2.0 by 3.0, so it needs a three-block-high space to fit.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FoundryOverseer>> FOUNDRY_OVERSEER = REGISTER.register(
            "foundry_overseer", id -> EntityType.Builder.<FoundryOverseer>of(FoundryOverseer::new, MobCategory.MONSTER).sized(2.0F, 3.0F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * Wider than tall (1.6 by 1.4), a low, broad hitbox.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HullRepairer>> HULL_REPAIRER = REGISTER.register(
            "hull_repairer", id -> EntityType.Builder.<HullRepairer>of(HullRepairer::new, MobCategory.MONSTER).sized(1.6F, 1.4F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * At 1.0 wide and 3.2 tall this is the tallest hitbox in the file.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LastArchivist>> LAST_ARCHIVIST = REGISTER.register(
            "last_archivist", id -> EntityType.Builder.<LastArchivist>of(LastArchivist::new, MobCategory.MONSTER).sized(1.0F, 3.2F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * MONSTER category like the other ruin mobs; its attributes come from
     * HorizonWarden.createAttributes below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HorizonWarden>> HORIZON_WARDEN = REGISTER.register(
            "horizon_warden", id -> EntityType.Builder.<HorizonWarden>of(HorizonWarden::new, MobCategory.MONSTER).sized(1.4F, 3.0F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * A narrow, tall box of 0.9 by 2.4.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EchoSentinel>> ECHO_SENTINEL = REGISTER.register(
            "echo_sentinel", id -> EntityType.Builder.<EchoSentinel>of(EchoSentinel::new, MobCategory.MONSTER).sized(0.9F, 2.4F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * A cube-like 1.6 by 1.6 hitbox.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GravityRemnant>> GRAVITY_REMNANT = REGISTER.register(
            "gravity_remnant", id -> EntityType.Builder.<GravityRemnant>of(GravityRemnant::new, MobCategory.MONSTER).sized(1.6F, 1.6F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * The smallest monster box here, 0.7 wide and 0.6 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SecurityDrone>> SECURITY_DRONE = REGISTER.register(
            "security_drone", id -> EntityType.Builder.<SecurityDrone>of(SecurityDrone::new, MobCategory.MONSTER).sized(0.7F, 0.6F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * Registered as MISC rather than MONSTER, and registerAttributes gives it no attribute set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WardenSingularity>> WARDEN_SINGULARITY = REGISTER.register(
            "warden_singularity", id -> EntityType.Builder.<WardenSingularity>of(WardenSingularity::new, MobCategory.MISC).sized(1.0F, 1.0F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * A 0.4 cube, the same size as the black hole bomb's box; MISC and without attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HorizonBolt>> HORIZON_BOLT = REGISTER.register(
            "horizon_bolt", id -> EntityType.Builder.<HorizonBolt>of(HorizonBolt::new, MobCategory.MISC).sized(0.4F, 0.4F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * MISC with a 0.8 cube box; no attributes are registered for it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GravityDebris>> GRAVITY_DEBRIS = REGISTER.register(
            "gravity_debris", id -> EntityType.Builder.<GravityDebris>of(GravityDebris::new, MobCategory.MISC).sized(0.8F, 0.8F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * 0.98 matches the vanilla falling-block box, slightly under one block so it does not snag on
     * neighbouring blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InfallingBlock>> INFALLING_BLOCK = REGISTER.register(
            "infalling_block", id -> EntityType.Builder.<InfallingBlock>of(InfallingBlock::new, MobCategory.MISC).sized(0.98F, 0.98F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * Referenced by fully qualified name instead of an import; MISC with a 0.4 cube box and no
     * attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.reactor.BlackHoleBomb>> BLACK_HOLE_BOMB = REGISTER.register(
            "black_hole_bomb", id -> EntityType.Builder.<io.github.zensavan.singulo.reactor.BlackHoleBomb>of(io.github.zensavan.singulo.reactor.BlackHoleBomb::new, MobCategory.MISC).sized(0.4F, 0.4F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));

    /** The cargo drone that carries crates between drone ports. */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.drone.CargoDrone>> CARGO_DRONE = REGISTER.register(
            "cargo_drone", id -> EntityType.Builder.<io.github.zensavan.singulo.drone.CargoDrone>of(io.github.zensavan.singulo.drone.CargoDrone::new, MobCategory.MISC).sized(0.9F, 0.6F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));

    // --- androids: the eight kinds, their moves' entities and the deployed printer ---
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.android.BladeAndroid>> BLADE_ANDROID = REGISTER.register(
            "blade_android", id -> EntityType.Builder.<io.github.zensavan.singulo.android.BladeAndroid>of(io.github.zensavan.singulo.android.BladeAndroid::new, MobCategory.MONSTER).sized(0.6F, 1.8F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * Every android kind uses the same 0.6 by 1.8 box as a player, so they fit through one-by-two
     * openings.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.android.WhipAndroid>> WHIP_ANDROID = REGISTER.register(
            "whip_android", id -> EntityType.Builder.<io.github.zensavan.singulo.android.WhipAndroid>of(io.github.zensavan.singulo.android.WhipAndroid::new, MobCategory.MONSTER).sized(0.6F, 1.8F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * Same player-sized box and MONSTER category as the other androids; attributes come from the
     * shared RuinAndroid builder.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.android.SaberAndroid>> SABER_ANDROID = REGISTER.register(
            "saber_android", id -> EntityType.Builder.<io.github.zensavan.singulo.android.SaberAndroid>of(io.github.zensavan.singulo.android.SaberAndroid::new, MobCategory.MONSTER).sized(0.6F, 1.8F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * Unlike the blade, whip and saber kinds, this one has its own createAttributes in
     * registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.android.AxeAndroid>> AXE_ANDROID = REGISTER.register(
            "axe_android", id -> EntityType.Builder.<io.github.zensavan.singulo.android.AxeAndroid>of(io.github.zensavan.singulo.android.AxeAndroid::new, MobCategory.MONSTER).sized(0.6F, 1.8F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * Gets its own attribute builder from BitAndroid in registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.android.BitAndroid>> BIT_ANDROID = REGISTER.register(
            "bit_android", id -> EntityType.Builder.<io.github.zensavan.singulo.android.BitAndroid>of(io.github.zensavan.singulo.android.BitAndroid::new, MobCategory.MONSTER).sized(0.6F, 1.8F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * Gets its own attribute builder from GunnerAndroid in registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.android.GunnerAndroid>> GUNNER_ANDROID = REGISTER.register(
            "gunner_android", id -> EntityType.Builder.<io.github.zensavan.singulo.android.GunnerAndroid>of(io.github.zensavan.singulo.android.GunnerAndroid::new, MobCategory.MONSTER).sized(0.6F, 1.8F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * Gets its own attribute builder from KatanaAndroid in registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.android.KatanaAndroid>> KATANA_ANDROID = REGISTER.register(
            "katana_android", id -> EntityType.Builder.<io.github.zensavan.singulo.android.KatanaAndroid>of(io.github.zensavan.singulo.android.KatanaAndroid::new, MobCategory.MONSTER).sized(0.6F, 1.8F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * The last of the eight android kinds; its attributes come from SparkAndroid.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.android.SparkAndroid>> SPARK_ANDROID = REGISTER.register(
            "spark_android", id -> EntityType.Builder.<io.github.zensavan.singulo.android.SparkAndroid>of(io.github.zensavan.singulo.android.SparkAndroid::new, MobCategory.MONSTER).sized(0.6F, 1.8F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * An android move's entity, so it is MISC; its box is 1.8 wide and 4.0 tall, reaching well
     * above an android's own height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.android.AndroidLaser>> ANDROID_LASER = REGISTER.register(
            "android_laser", id -> EntityType.Builder.<io.github.zensavan.singulo.android.AndroidLaser>of(io.github.zensavan.singulo.android.AndroidLaser::new, MobCategory.MISC).sized(1.8F, 4.0F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * A wide, flat box of 2.4 by 0.5, shaped as a horizontal sweep rather than a body.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.android.AndroidCrescent>> ANDROID_CRESCENT = REGISTER.register(
            "android_crescent", id -> EntityType.Builder.<io.github.zensavan.singulo.android.AndroidCrescent>of(io.github.zensavan.singulo.android.AndroidCrescent::new, MobCategory.MISC).sized(2.4F, 0.5F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    /**
     * MISC with a 0.8 by 0.6 box; registerAttributes adds nothing for it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<io.github.zensavan.singulo.android.PortablePrinterEntity>> PORTABLE_PRINTER = REGISTER.register(
            "portable_printer", id -> EntityType.Builder.<io.github.zensavan.singulo.android.PortablePrinterEntity>of(io.github.zensavan.singulo.android.PortablePrinterEntity::new, MobCategory.MISC).sized(0.8F, 0.6F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));

    /** Gives each ruin mob its attribute set; the mod bus fires this once at start-up. */
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each put pairs a type with a freshly built attribute supplier; get() is safe here only
        // because the event fires after the register's entries are bound.
        event.put(CONTAINMENT_HAULER.get(), ContainmentHauler.createAttributes().build());
        event.put(ERGOSPHERE_LEVIATHAN.get(), ErgosphereLeviathan.createAttributes().build());
        event.put(FOUNDRY_OVERSEER.get(), FoundryOverseer.createAttributes().build());
        event.put(HULL_REPAIRER.get(), HullRepairer.createAttributes().build());
        event.put(LAST_ARCHIVIST.get(), LastArchivist.createAttributes().build());
        event.put(HORIZON_WARDEN.get(), HorizonWarden.createAttributes().build());
        event.put(ECHO_SENTINEL.get(), EchoSentinel.createAttributes().build());
        // Every ruin mob from CONTAINMENT_HAULER to SECURITY_DRONE uses its own class's
        // createAttributes.
        event.put(GRAVITY_REMNANT.get(), GravityRemnant.createAttributes().build());
        event.put(SECURITY_DRONE.get(), SecurityDrone.createAttributes().build());
        // The blade, whip and saber androids all take RuinAndroid's base builder, each with its
        // own build() call, so the three kinds share identical attribute values.
        event.put(BLADE_ANDROID.get(), io.github.zensavan.singulo.android.RuinAndroid.createAttributes().build());
        event.put(WHIP_ANDROID.get(), io.github.zensavan.singulo.android.RuinAndroid.createAttributes().build());
        event.put(SABER_ANDROID.get(), io.github.zensavan.singulo.android.RuinAndroid.createAttributes().build());
        // From here the remaining android kinds use their subclass's createAttributes, letting
        // each override the base values.
        event.put(AXE_ANDROID.get(), io.github.zensavan.singulo.android.AxeAndroid.createAttributes().build());
        event.put(BIT_ANDROID.get(), io.github.zensavan.singulo.android.BitAndroid.createAttributes().build());
        event.put(GUNNER_ANDROID.get(), io.github.zensavan.singulo.android.GunnerAndroid.createAttributes().build());
        event.put(KATANA_ANDROID.get(), io.github.zensavan.singulo.android.KatanaAndroid.createAttributes().build());
        event.put(SPARK_ANDROID.get(), io.github.zensavan.singulo.android.SparkAndroid.createAttributes().build());
        // The cargo drone is the one MISC type given attributes here; the other misc types above
        // get none.
        event.put(CARGO_DRONE.get(), io.github.zensavan.singulo.drone.CargoDrone.createAttributes().build());
    }

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloEntities() {
    }
}
