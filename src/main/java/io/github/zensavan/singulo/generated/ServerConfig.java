/*
 * Builds the whole set of tunable settings as one NeoForge ModConfigSpec. A single static
 * initializer drives one builder through named sections, giving each key a description, a default
 * and, where set, a numeric range or a list of allowed strings, and keeps the handle each define
 * call returns. Only after every entry is defined are the handles copied into the public static
 * final fields, and the builder is turned into SPEC last, so every entry above is part of the
 * spec. Other code reads settings through these handles. Their live values come from the config
 * file the spec loads, not from the defaults written here.
 */
package io.github.zensavan.singulo.generated;

import java.util.Arrays;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;
import net.neoforged.neoforge.common.ModConfigSpec.ConfigValue;
import net.neoforged.neoforge.common.ModConfigSpec.DoubleValue;
import net.neoforged.neoforge.common.ModConfigSpec.IntValue;
import net.neoforged.neoforge.common.ModConfigSpec.LongValue;

/**
 * Holds only static handles plus the built spec. The private constructor keeps it from being
 * instantiated. A field's name is separate from its file key: each key is the string passed to
 * define, placed inside the section currently pushed.
 */
public final class ServerConfig {
    /**
     * Each field has the handle type matching its define call. Boolean keys use BooleanValue,
     * whole numbers use IntValue or LongValue depending on their largest allowed value, fractions
     * use DoubleValue, and list-checked strings use ConfigValue<String>.
     */
    public static final BooleanValue RECIPE_ENABLED;
    public static final ConfigValue<String> MULTIPLAYER_ACCESS;
    public static final IntValue PUMP_START_FE;
    public static final IntValue PUMP_FE_AT_HIGH_FLOW;
    public static final DoubleValue PUMP_FE_PER_MB;
    public static final DoubleValue MINIMUM_CABLE_EFFICIENCY;
    public static final LongValue COPPER_CABLE_RATE;
    public static final DoubleValue COPPER_CABLE_LOSS;
    public static final LongValue SUPERCONDUCTING_CABLE_RATE;
    public static final DoubleValue SUPERCONDUCTING_CABLE_LOSS;
    public static final LongValue TOPOLOGICAL_CABLE_RATE;
    public static final DoubleValue TOPOLOGICAL_CABLE_LOSS;
    public static final LongValue HORIZON_CABLE_RATE;
    public static final DoubleValue HORIZON_CABLE_LOSS;
    public static final LongValue COPPER_PIPE_RATE;
    public static final LongValue VACUUM_PIPE_RATE;
    public static final LongValue SUPERFLUID_PIPE_RATE;
    public static final LongValue HORIZON_PIPE_RATE;
    public static final DoubleValue STAGE1_TIME_MULTIPLIER;
    public static final DoubleValue STAGE1_ENERGY_MULTIPLIER;
    public static final DoubleValue STAGE2_TIME_MULTIPLIER;
    public static final DoubleValue STAGE2_ENERGY_MULTIPLIER;
    public static final DoubleValue STAGE3_TIME_MULTIPLIER;
    public static final DoubleValue STAGE3_ENERGY_MULTIPLIER;
    public static final DoubleValue STAGE4_TIME_MULTIPLIER;
    public static final DoubleValue STAGE4_ENERGY_MULTIPLIER;
    public static final DoubleValue STAGE5_TIME_MULTIPLIER;
    public static final DoubleValue STAGE5_ENERGY_MULTIPLIER;
    public static final IntValue ANDROID_TANK_CAPACITY;
    public static final IntValue ANDROID_DUAL_TANK_CAPACITY;
    public static final IntValue ANDROID_BATTERY_CAPACITY;
    public static final IntValue DOCK_CHARGE_PER_TICK;
    public static final IntValue PORTABLE_CHARGE_PER_TICK;
    public static final IntValue SOLAR_CHARGE_PER_TICK;
    public static final IntValue REST_CHARGE_PER_TICK;
    public static final DoubleValue DEDICATED_TANK_MULTIPLIER;
    public static final DoubleValue FORGE_PHASE_TIME_MULTIPLIER;
    public static final IntValue STOCK_UPGRADE_LIMIT;
    public static final IntValue EXTRA_STACKS_PER_UPGRADE;
    public static final DoubleValue OVERCLOCK_SPEED_MULTIPLIER;
    public static final DoubleValue OVERCLOCK_POWER_MULTIPLIER;
    public static final IntValue MACHINE_SLOT_STACKS;
    public static final IntValue MACHINE_TANK_CAPACITY;
    public static final IntValue MACHINE_BATCH_LIMIT;
    public static final IntValue SHIPMENT_BASE_FE;
    public static final IntValue SHIPMENT_FE_PER_BLOCK;
    public static final IntValue CARGO_STACKS_PER_FLIGHT;
    public static final IntValue FLUID_CAPSULE_CAPACITY;
    public static final IntValue CRATE_TIER1_CAPACITY;
    public static final IntValue CRATE_TIER2_CAPACITY;
    public static final IntValue CRATE_TIER3_CAPACITY;
    public static final ConfigValue<String> PRESET;
    public static final IntValue SETTINGS_VERSION;
    public static final IntValue STARS_PER_EXOTIC_BATCH;
    public static final IntValue EXOTIC_BATCH_SIZE;
    public static final IntValue STARS_PER_SINGULARITY_CORE;
    public static final BooleanValue ALLOW_ARTIFICIAL_STAR_CORE;
    public static final IntValue ARTIFICIAL_STAR_CORE_JET_CONDENSATE;
    public static final DoubleValue GENERATOR_OUTPUT_MULTIPLIER;
    public static final DoubleValue THERMOELECTRIC_COEFFICIENT;
    public static final IntValue FUEL_CELL_OUTPUT;
    public static final IntValue IMPACT_ENERGY_PER_BLOCK;
    public static final IntValue CRYO_TURBINE_OUTPUT;
    public static final IntValue FUSION_REACTOR_OUTPUT;
    public static final IntValue QUANTUM_ENGINE_OUTPUT;
    public static final IntValue DEGENERATE_FURNACE_OUTPUT;
    public static final DoubleValue GENERATOR_LOWER_TIER_OUTPUT;
    public static final LongValue PENROSE_ENERGY_PER_PELLET;
    public static final IntValue WORMHOLE_GENERATOR_POWER;
    public static final IntValue GRAVITY_PANEL_POWER;
    public static final LongValue PENROSE_MAX_OUTPUT;
    public static final DoubleValue EDDINGTON_PELLETS_PER_SECOND_PER1000_MASS;
    public static final LongValue IGNITION_ENERGY;
    public static final IntValue IGNITION_WINDOW_SECONDS;
    public static final DoubleValue MACHINE_ENERGY_MULTIPLIER;
    public static final DoubleValue MACHINE_BUFFER_MULTIPLIER;
    public static final IntValue PARALLEL_BATCH_LIMIT;
    public static final LongValue JET_FORGE_IGNITION_ENERGY;
    public static final LongValue JET_FORGE_MAX_INPUT;
    public static final DoubleValue LIFETIME_MULTIPLIER;
    public static final IntValue MUON_LIFETIME_MINUTES;
    public static final IntValue BOSE_LIFETIME_MINUTES;
    public static final IntValue TIME_CRYSTAL_LIFETIME_MINUTES;
    public static final IntValue SINGULARITY_LIFETIME_MINUTES;
    public static final DoubleValue LOWER_TIER_SPEED;
    public static final DoubleValue LOWER_TIER_CONSUMPTION;
    public static final DoubleValue UNDERPOWER_THRESHOLD;
    public static final DoubleValue UNDERPOWER_CONSUMPTION;
    public static final DoubleValue SPENT_RECYCLE_RATIO;
    public static final IntValue TIME_CRYSTAL_GROWTH_TICKS;
    public static final IntValue SHELL_ROCK_LV3;
    public static final IntValue SHELL_METAL_CORES;
    public static final IntValue SHELL_NITROGEN_MB;
    public static final IntValue REACTOR_PLATES_PER_SHELL;
    public static final BooleanValue MIXED_BONUS_ENABLED;
    public static final IntValue MIXED_BONUS_MIN_KINDS;
    public static final DoubleValue COMPRESSOR_SPEED_MULTIPLIER;
    public static final IntValue SENTINEL_HEALTH;
    public static final IntValue REMNANT_HEALTH;
    public static final IntValue OVERSEER_HEALTH;
    public static final DoubleValue BOSS_HEALTH_MULTIPLIER;
    public static final DoubleValue BOSS_DAMAGE_MULTIPLIER;
    public static final DoubleValue REGEN_DAYS_MULTIPLIER;
    public static final DoubleValue LOOT_COUNT_MULTIPLIER;
    public static final DoubleValue USES_MULTIPLIER;
    public static final DoubleValue REPAIR_WEAR;
    public static final IntValue MAX_REPAIRS;
    public static final IntValue PROBE_AUTOMATION_OFFSET;
    public static final DoubleValue PROBE_YIELD_MULTIPLIER;
    public static final IntValue WARDEN_HEALTH;
    public static final BooleanValue WARDEN_RESET_ON_LEAVE;
    public static final DoubleValue AWAKENED_WARDEN_HEALTH_MULTIPLIER;
    public static final DoubleValue AWAKENED_WARDEN_DAMAGE_MULTIPLIER;
    public static final IntValue LEVIATHAN_HEALTH;
    public static final IntValue ARCHIVIST_HEALTH;
    public static final DoubleValue AWAKENED_GUARDIAN_HEALTH_MULTIPLIER;
    public static final DoubleValue AWAKENED_GUARDIAN_DAMAGE_MULTIPLIER;
    public static final DoubleValue BOSS_HEALTH_PER_PLAYER;
    public static final DoubleValue BOSS_PACE_PER_PLAYER;
    public static final IntValue BOSS_MAX_SCALED_PLAYERS;
    public static final BooleanValue BOSS_LOOT_PER_PLAYER;
    public static final DoubleValue BOSS_XP_MULTIPLIER;
    public static final BooleanValue BOSS_HARD_MODE;
    public static final BooleanValue BOSS_COMBAT_LOG;
    public static final IntValue TEMPLATE_USES;
    public static final IntValue SCULK_PER_SHARD;
    public static final IntValue BLACK_HOLE_PULL_RADIUS;
    public static final DoubleValue BLACK_HOLE_PULL_STRENGTH;
    public static final DoubleValue BLACK_HOLE_INNER_PULL_STRENGTH;
    public static final BooleanValue EVENT_HORIZON_KILL;
    public static final IntValue TIDAL_DAMAGE_RADIUS;
    public static final BooleanValue EVAPORATION_BURST_DAMAGES_WORLD;
    public static final BooleanValue STRANGELET_ENABLED;
    public static final IntValue STRANGELET_MAX_BLOCKS;
    public static final IntValue STRANGELET_MAX_RADIUS;
    public static final BooleanValue HYDROGEN_LEAK_EXPLOSION;
    public static final BooleanValue TIME_DILATION_ENABLED;
    public static final DoubleValue TIPLER_SPEED_MULTIPLIER;
    public static final IntValue TIPLER_RADIUS;
    public static final IntValue SHIELD_RADIUS;
    public static final LongValue GENESIS_SEED_ENERGY;
    public static final LongValue GENESIS_MAX_INPUT;
    public static final LongValue GENESIS_UPKEEP;
    public static final LongValue GENESIS_BASE_COST;
    public static final BooleanValue GENESIS_ENDING_SCREEN;
    public static final IntValue GAUNTLET_RANGE;
    public static final IntValue MANIPULATOR_RANGE;
    public static final IntValue PULL_CHECK_INTERVAL_TICKS;
    public static final IntValue MAX_ANCHOR_CHUNK_RADIUS;
    public static final IntValue MAX_ANCHORS_PER_PLAYER;
    public static final BooleanValue SHARE_WITH_TEAM;
    /**
     * Built only after all defines and pops have run, so it captures every entry and section
     * above. A key defined after the build call would not be part of this spec.
     */
    public static final ModConfigSpec SPEC;

    static {
        // This one builder is the only place entries are registered. A description set with
        // comment() attaches to the next define call, which is why each comment sits directly
        // before its entry.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Keys defined between this push and the matching pop are stored under this section name
        // in the file. Moving a define into a different section, or renaming its key string,
        // changes where the value is stored, so an existing file's setting under the old location
        // would no longer be read into it.
        b.push("facilityReconstruction");
        b.comment("施設再構築装置をクラフトできるか。既存の装置の使用可否には影響しない", "範囲: true / false");
        // A plain boolean with no range. Its description limits it to whether the device can be
        // crafted; devices already placed are not governed by this flag.
        var recipeEnabled = b.define("recipeEnabled", true);
        b.comment(
            "マルチプレイ、LAN公開中の施設再構築装置の使用権限。管理者のみ、全員、全員禁止のいずれか",
            "範囲: \"admins_only\", \"everyone\", \"disabled\""
        );
        // defineInList accepts only these three strings, compared exactly. A value in the file
        // outside the list fails the spec's check rather than being passed to callers. The default
        // admins_only is itself a member of the list, which the check requires.
        var multiplayerAccess = b.defineInList("multiplayerAccess", "admins_only", Arrays.asList("admins_only",
            "everyone", "disabled"));
        // Closes facilityReconstruction. Every push in this initializer is followed by a pop
        // before the next push, so the sections are siblings and none is nested inside another.
        b.pop();
        b.push("transport");
        b.comment(
            "電動液体ポンプが1 tickの最初の1 mBを搬出する電力（FE）",
            "範囲: 1〜2,147,483,647（整数）"
        );
        // Energy charged for the first 1 mB a pump moves in a tick. It is the starting point of
        // the flow-based cost curve that pumpFeAtHighFlow completes. The lower bound of 1 keeps
        // the start of the curve above zero.
        var pumpStartFe = b.defineInRange("pumpStartFe", 100, 1, Integer.MAX_VALUE);
        b.comment(
            "21億 mB/tでのポンプ電力（FE/t）。開始電力から直線補間し、それ以上の流量にも同じ傾きを使う。開始電力以下にすると定額",
            "範囲: 1〜2,147,483,647（整数）"
        );
        // End point of the pump's flow-based cost curve, at about 2.1 billion mB/t. Per its
        // description, cost is interpolated linearly from 100 FE at the start up to 10,000,000
        // FE/t here, and the same slope continues past that flow. Setting this at or below
        // pumpStartFe gives a flat cost instead.
        var pumpFeAtHighFlow = b.defineInRange("pumpFeAtHighFlow", 10000000, 1, Integer.MAX_VALUE);
        b.comment(
            "0で流量に応じた電力。正の値で旧方式の固定単価（FE/mB、最小0.001、0.001刻み）を指定する",
            "範囲: 0.0〜2,147,483,647"
        );
        // Selects the pump pricing mode. At the default 0.0 the flow curve from the two entries
        // above applies. Any positive value switches to a fixed price per mB, which the
        // description says has a minimum and step of 0.001. The upper bound 2.147483647E9 equals
        // Integer.MAX_VALUE written as a double.
        var pumpFePerMb = b.defineInRange("pumpFePerMb", 0.0, 0.0, 2.147483647E9);
        b.comment(
            "経路全体で残る電力の割合の下限。0で損失100%を許容",
            "範囲: 0.0〜1.0"
        );
        // Floor on how much energy must survive a whole cable path, as a fraction. With the
        // default 0.5, a path that would lose more than half is below the floor. At 0.0 the
        // description allows a path to lose everything.
        var minimumCableEfficiency = b.defineInRange("minimumCableEfficiency", 0.5, 0.0, 1.0);
        b.comment(
            "ケーブルの転送上限（FE/t）",
            "範囲: 1〜9,223,372,036,854,775,807"
        );
        // Transfer limits for the cable tiers use LongValue so the upper bound can reach
        // Long.MAX_VALUE. The defaults rise from 2,000 here through 1,000,000 and 100,000,000 to
        // Long.MAX_VALUE for the horizon tier.
        var copperCableRate = b.defineInRange("copperCableRate", 2000L, 1L, Long.MAX_VALUE);
        b.comment(
            "ケーブル1ブロックあたりの損失率。経路の最低効率は minimumCableEfficiency で指定",
            "範囲: 0.0〜1.0"
        );
        // Loss per block of cable, as a fraction in 0.0 to 1.0. At the default 0.001, each block
        // loses a thousandth of the energy. How losses combine along a path is bounded from below
        // by minimumCableEfficiency rather than set here.
        var copperCableLoss = b.defineInRange("copperCableLoss", 0.001, 0.0, 1.0);
        b.comment(
            "ケーブルの転送上限（FE/t）",
            "範囲: 1〜9,223,372,036,854,775,807"
        );
        var superconductingCableRate = b.defineInRange("superconductingCableRate", 1000000L, 1L, Long.MAX_VALUE);
        b.comment(
            "ケーブル1ブロックあたりの損失率。経路の最低効率は minimumCableEfficiency で指定",
            "範囲: 0.0〜1.0"
        );
        // Superconducting, topological and horizon cables all default to zero loss. Only copper
        // loses energy per block unless an operator raises these values.
        var superconductingCableLoss = b.defineInRange("superconductingCableLoss", 0.0, 0.0, 1.0);
        b.comment(
            "ケーブルの転送上限（FE/t）",
            "範囲: 1〜9,223,372,036,854,775,807"
        );
        var topologicalCableRate = b.defineInRange("topologicalCableRate", 100000000L, 1L, Long.MAX_VALUE);
        b.comment(
            "ケーブル1ブロックあたりの損失率。経路の最低効率は minimumCableEfficiency で指定",
            "範囲: 0.0〜1.0"
        );
        var topologicalCableLoss = b.defineInRange("topologicalCableLoss", 0.0, 0.0, 1.0);
        b.comment(
            "ケーブルの転送上限（FE/t）",
            "範囲: 1〜9,223,372,036,854,775,807"
        );
        // Default and upper bound are both Long.MAX_VALUE, so the horizon cable starts at the
        // largest rate this entry can hold. Callers adding to this value can exceed the long
        // range.
        var horizonCableRate = b.defineInRange("horizonCableRate", Long.MAX_VALUE, 1L, Long.MAX_VALUE);
        b.comment(
            "ケーブル1ブロックあたりの損失率。経路の最低効率は minimumCableEfficiency で指定",
            "範囲: 0.0〜1.0"
        );
        var horizonCableLoss = b.defineInRange("horizonCableLoss", 0.0, 0.0, 1.0);
        b.comment(
            "液体パイプの転送上限（mB/t）",
            "範囲: 1〜9,223,372,036,854,775,807"
        );
        // Fluid pipe limits in mB/t. Each step up the default scale is sixteen times the one
        // before: 2,000, then 32,000, then 512,000, with the horizon pipe at Long.MAX_VALUE.
        var copperPipeRate = b.defineInRange("copperPipeRate", 2000L, 1L, Long.MAX_VALUE);
        b.comment(
            "液体パイプの転送上限（mB/t）",
            "範囲: 1〜9,223,372,036,854,775,807"
        );
        var vacuumPipeRate = b.defineInRange("vacuumPipeRate", 32000L, 1L, Long.MAX_VALUE);
        b.comment(
            "液体パイプの転送上限（mB/t）",
            "範囲: 1〜9,223,372,036,854,775,807"
        );
        var superfluidPipeRate = b.defineInRange("superfluidPipeRate", 512000L, 1L, Long.MAX_VALUE);
        b.comment(
            "液体パイプの転送上限（mB/t）",
            "範囲: 1〜9,223,372,036,854,775,807"
        );
        // Like the horizon cable, the default equals the maximum allowed value.
        var horizonPipeRate = b.defineInRange("horizonPipeRate", Long.MAX_VALUE, 1L, Long.MAX_VALUE);
        b.pop();
        // Five stages, each with one time multiplier and one energy multiplier for machine
        // recipes, all defaulting to 1.0, which leaves recipes unchanged.
        b.push("stages");
        b.comment(
            "段階1の機械レシピの加工時間倍率（最低1 tick）",
            "範囲: 0.000001〜1,000,000,000.0"
        );
        // The lower bound is 0.000001 rather than 0, so recipe time can be scaled down but not to
        // nothing. The description adds that processing never drops below 1 tick: a 200-tick
        // recipe at 0.001 would become 0.2 ticks and is held at 1.
        var stage1TimeMultiplier = b.defineInRange("stage1TimeMultiplier", 1.0, 0.000001, 1.0E9);
        b.comment(
            "段階1の機械レシピの電力倍率",
            "範囲: 0.0〜1,000,000,000.0"
        );
        // Energy multipliers may be exactly 0.0, unlike the time multipliers, so a stage's recipes
        // can be made free of energy. The upper bound 1.0E9 matches the time multipliers.
        var stage1EnergyMultiplier = b.defineInRange("stage1EnergyMultiplier", 1.0, 0.0, 1.0E9);
        b.comment(
            "段階2の機械レシピの加工時間倍率（最低1 tick）",
            "範囲: 0.000001〜1,000,000,000.0"
        );
        var stage2TimeMultiplier = b.defineInRange("stage2TimeMultiplier", 1.0, 0.000001, 1.0E9);
        b.comment(
            "段階2の機械レシピの電力倍率",
            "範囲: 0.0〜1,000,000,000.0"
        );
        var stage2EnergyMultiplier = b.defineInRange("stage2EnergyMultiplier", 1.0, 0.0, 1.0E9);
        b.comment(
            "段階3の機械レシピの加工時間倍率（最低1 tick）",
            "範囲: 0.000001〜1,000,000,000.0"
        );
        var stage3TimeMultiplier = b.defineInRange("stage3TimeMultiplier", 1.0, 0.000001, 1.0E9);
        b.comment(
            "段階3の機械レシピの電力倍率",
            "範囲: 0.0〜1,000,000,000.0"
        );
        var stage3EnergyMultiplier = b.defineInRange("stage3EnergyMultiplier", 1.0, 0.0, 1.0E9);
        b.comment(
            "段階4の機械レシピの加工時間倍率（最低1 tick）",
            "範囲: 0.000001〜1,000,000,000.0"
        );
        var stage4TimeMultiplier = b.defineInRange("stage4TimeMultiplier", 1.0, 0.000001, 1.0E9);
        b.comment(
            "段階4の機械レシピの電力倍率",
            "範囲: 0.0〜1,000,000,000.0"
        );
        var stage4EnergyMultiplier = b.defineInRange("stage4EnergyMultiplier", 1.0, 0.0, 1.0E9);
        b.comment(
            "段階5の機械レシピの加工時間倍率（最低1 tick）",
            "範囲: 0.000001〜1,000,000,000.0"
        );
        var stage5TimeMultiplier = b.defineInRange("stage5TimeMultiplier", 1.0, 0.000001, 1.0E9);
        b.comment(
            "段階5の機械レシピの電力倍率",
            "範囲: 0.0〜1,000,000,000.0"
        );
        var stage5EnergyMultiplier = b.defineInRange("stage5EnergyMultiplier", 1.0, 0.0, 1.0E9);
        b.pop();
        // Tank sizes, battery size and the per-tick charge rates for the android.
        b.push("android");
        b.comment(
            "通常の液体・化学物質タンク1室の容量",
            "範囲: 1〜2,147,483,647"
        );
        // One chamber of the normal tank holds 32,000 by default. The dual tank below holds 16,000
        // per chamber, so its two chambers together equal one normal tank at the defaults.
        var androidTankCapacity = b.defineInRange("androidTankCapacity", 32000, 1, Integer.MAX_VALUE);
        b.comment(
            "複合タンクの各室の容量",
            "範囲: 1〜2,147,483,647"
        );
        var androidDualTankCapacity = b.defineInRange("androidDualTankCapacity", 16000, 1, Integer.MAX_VALUE);
        b.comment(
            "追加バッテリー装着前の充電容量",
            "範囲: 1〜2,147,483,647"
        );
        // Charge capacity before any extra battery is fitted. The lower bound of 1 keeps a nonzero
        // capacity, while the four charge rates below may be 0 to switch that charging source off.
        var androidBatteryCapacity = b.defineInRange("androidBatteryCapacity", 2800, 1, Integer.MAX_VALUE);
        b.comment(
            "ステーションでの充電量/t",
            "範囲: 0〜2,147,483,647"
        );
        // The dock and portable charger both default to 28 per tick, which fills the default 2,800
        // capacity in 100 ticks from empty. Solar at 14 takes 200 ticks and resting at 10 takes
        // 280.
        var dockChargePerTick = b.defineInRange("dockChargePerTick", 28, 0, Integer.MAX_VALUE);
        b.comment(
            "携帯充電器での充電量/t",
            "範囲: 0〜2,147,483,647"
        );
        var portableChargePerTick = b.defineInRange("portableChargePerTick", 28, 0, Integer.MAX_VALUE);
        b.comment(
            "太陽光での充電量/t",
            "範囲: 0〜2,147,483,647"
        );
        var solarChargePerTick = b.defineInRange("solarChargePerTick", 14, 0, Integer.MAX_VALUE);
        b.comment(
            "休息時の充電量/t",
            "範囲: 0〜2,147,483,647"
        );
        var restChargePerTick = b.defineInRange("restChargePerTick", 10, 0, Integer.MAX_VALUE);
        b.pop();
        // Machine capacity, upgrade and overclock settings.
        b.push("machines");
        b.comment(
            "専用加工機・発電機・暗黒物質装置・宇宙チャンバーのタンク容量倍率",
            "範囲: 0.000001〜1,000,000,000.0"
        );
        // Scales tank capacity for the dedicated processors, generators, dark matter devices and
        // space chamber the description lists. The lower bound of 0.000001 keeps the scaled
        // capacity from being zero by this factor alone.
        var dedicatedTankMultiplier = b.defineInRange("dedicatedTankMultiplier", 1.0, 0.000001, 1.0E9);
        b.comment(
            "降着ジェット鍛造炉の照射以外の5工程の時間倍率",
            "範囲: 0.000001〜1,000,000,000.0"
        );
        // Applies to the forge's phases other than irradiation. Per the description there are five
        // such phases, so irradiation time is unaffected by this value.
        var forgePhaseTimeMultiplier = b.defineInRange("forgePhaseTimeMultiplier", 1.0, 0.000001, 1.0E9);
        b.comment(
            "精密組立台に同時装着できる組立盤拡張アップグレードの数",
            "範囲: 1〜2,147,483,647（個）"
        );
        // At least one upgrade can always be fitted, because the lower bound is 1.
        var stockUpgradeLimit = b.defineInRange("stockUpgradeLimit", 1, 1, Integer.MAX_VALUE);
        b.comment(
            "アップグレード1個で各マスに追加するスタック数。重ならないアイテムは常に1個",
            "範囲: 0〜2,147,483,647（スタック）"
        );
        // Stacks added to each slot per upgrade. With the default 3 and the default
        // stockUpgradeLimit of 1, a slot gains 3 stacks. The description notes that unstackable
        // items still hold only one per slot. At 0, upgrades add nothing.
        var extraStacksPerUpgrade = b.defineInRange("extraStacksPerUpgrade", 3, 0, Integer.MAX_VALUE);
        b.comment(
            "オーバークロック・チップ装着時の処理速度倍率",
            "範囲: 0.000001〜1,000,000,000.0"
        );
        // Speed and power multipliers for the overclock chip are separate entries. At the
        // defaults, work runs 3 times as fast while drawing 4 times the energy per tick. The
        // description says steps with a fixed total energy are priced from their duration instead.
        var overclockSpeedMultiplier = b.defineInRange("overclockSpeedMultiplier", 3.0, 0.000001, 1.0E9);
        b.comment(
            "オーバークロック・チップ装着時の毎tickの電力倍率。総電力量固定の工程は所要時間から算出",
            "範囲: 0.0〜1,000,000,000.0"
        );
        var overclockPowerMultiplier = b.defineInRange("overclockPowerMultiplier", 4.0, 0.0, 1.0E9);
        b.comment(
            "汎用加工装置の通常の材料・製品枠の容量。組立盤と道具は専用の上限を使う",
            "範囲: 1〜2,147,483,647（スタック）"
        );
        // The capacity of normal input and output slots, in stacks. The description excludes
        // assembly boards and tools, which have their own limits.
        var machineSlotStacks = b.defineInRange("machineSlotStacks", 1, 1, Integer.MAX_VALUE);
        b.comment(
            "汎用加工装置の各レシピ用タンク容量",
            "範囲: 1〜2,147,483,647（mB）"
        );
        var machineTankCapacity = b.defineInRange("machineTankCapacity", 8000, 1, Integer.MAX_VALUE);
        b.comment(
            "汎用加工装置の1工程で仕上げる最大回数。追加分には材料・出力の空き・回数分の蓄電が必要。個別の効果がある加工は1 tickあたり256回に分けて続行",
            "範囲: 1〜2,147,483,647（回）"
        );
        // How many times one processing step may complete at once. The description says each extra
        // completion needs its own materials, output space and stored energy. Crafts with
        // individual effects continue in pieces of 256 per tick, so a limit of 1,000 such crafts
        // would take 4 ticks.
        var machineBatchLimit = b.defineInRange("machineBatchLimit", 1, 1, Integer.MAX_VALUE);
        b.pop();
        // Drone shipping costs and cargo limits, plus the flight battery for each crate tier.
        b.push("drone");
        b.comment(
            "発送1便の固定電力（FE）",
            "範囲: 0〜2,147,483,647"
        );
        // Fixed energy per flight. It combines with shipmentFePerBlock, so at the defaults a
        // 100-block delivery costs 2,000 + 100 × 50 = 7,000 FE.
        var shipmentBaseFe = b.defineInRange("shipmentBaseFe", 2000, 0, Integer.MAX_VALUE);
        b.comment(
            "発送距離1ブロックあたりの電力（FE）",
            "範囲: 0〜2,147,483,647"
        );
        var shipmentFePerBlock = b.defineInRange("shipmentFePerBlock", 50, 0, Integer.MAX_VALUE);
        b.comment(
            "1便に積み込む荷物枠の上限",
            "範囲: 1〜9"
        );
        // Bounded to 1 through 9 cargo slots. The default 9 is also the maximum.
        var cargoStacksPerFlight = b.defineInRange("cargoStacksPerFlight", 9, 1, 9);
        b.comment(
            "1便に積める液体の量（mB）",
            "範囲: 1〜2,147,483,647"
        );
        var fluidCapsuleCapacity = b.defineInRange("fluidCapsuleCapacity", 64000, 1, Integer.MAX_VALUE);
        b.comment(
            "段階1の梱包箱・液体カプセルの飛行用電池容量（FE）",
            "範囲: 1〜2,147,483,647"
        );
        // Flight battery capacity per crate tier. At the defaults each tier holds four times the
        // one before: 10,000, then 40,000, then 160,000 FE.
        var crateTier1Capacity = b.defineInRange("crateTier1Capacity", 10000, 1, Integer.MAX_VALUE);
        b.comment(
            "段階2の梱包箱・液体カプセルの飛行用電池容量（FE）",
            "範囲: 1〜2,147,483,647"
        );
        var crateTier2Capacity = b.defineInRange("crateTier2Capacity", 40000, 1, Integer.MAX_VALUE);
        b.comment(
            "段階3の梱包箱・液体カプセルの飛行用電池容量（FE）",
            "範囲: 1〜2,147,483,647"
        );
        var crateTier3Capacity = b.defineInRange("crateTier3Capacity", 160000, 1, Integer.MAX_VALUE);
        b.pop();
        // Difficulty preset and settings-file migration version.
        b.push("general");
        b.comment(
            "難易度の倍率を個別の値の上に掛ける。casual: スター不要・触媒寿命×2・遺構の再生×0.5・ウォーデンHP×0.5・殻の圧縮量×0.5。expert: スター×2・触媒寿命×0.75・修復2回まで・殻の圧縮量×1.5・点火エネルギー×2。standard と custom は個別の値のまま",
            "範囲: \"casual\" / \"standard\" / \"expert\" / \"custom\""
        );
        // Only these four strings pass the list check. The description states that the preset's
        // factors multiply the individual values, so a setting read elsewhere may differ from its
        // raw entry. For example, under expert the star counts are doubled, so
        // starsPerSingularityCore at 1 would call for 2 stars. standard and custom leave the
        // individual values unchanged.
        var preset = b.defineInList("preset", "standard", Arrays.asList("casual", "standard", "expert",
            "custom"));
        b.comment(
            "設定ファイルの移行版。1で旧設備、2～4で液体ポンプの旧既定値を更新する。個別に調整した値は引き継ぐ",
            "範囲: 0〜100（整数）"
        );
        // A migration marker in 0 to 100. The default 0 means no migration step has been recorded
        // yet. The description lists step 1 for old equipment and steps 2 through 4 for earlier
        // pump defaults, keeping values the operator tuned.
        var settingsVersion = b.defineInRange("settingsVersion", 0, 0, 100);
        b.pop();
        // Nether star costs and the artificial star core that can stand in for them.
        b.push("netherStar");
        b.comment(
            "エキゾチック物質1回の製作に要るネザースターの数。0で不要",
            "範囲: 0〜16（整数）"
        );
        // Stars per batch of exotic matter, 0 to 16. At 0 no star is needed. The same batch yields
        // exoticBatchSize items, so the defaults give 8 items for 1 star.
        var starsPerExoticBatch = b.defineInRange("starsPerExoticBatch", 1, 0, 16);
        b.comment(
            "エキゾチック物質1回の製作で出る数",
            "範囲: 1〜64（整数）"
        );
        var exoticBatchSize = b.defineInRange("exoticBatchSize", 8, 1, 64);
        b.comment(
            "シンギュラリティ・コア1個に要るネザースターの数",
            "範囲: 0〜16（整数）"
        );
        // Shares the 0 to 16 range of starsPerExoticBatch. Unlike the exotic entry, its
        // description does not say what 0 means here.
        var starsPerSingularityCore = b.defineInRange("starsPerSingularityCore", 1, 0, 16);
        b.comment(
            "人工星核をネザースターの代わりに使えるか（false ならSingulo の装置のレシピは本物のネザースターだけを受け付ける）",
            "範囲: true / false"
        );
        // When false, the description says the recipes accept only real nether stars.
        // artificialStarCoreJetCondensate below then no longer offers a route to star-equivalent
        // ingredients.
        var allowArtificialStarCore = b.define("allowArtificialStarCore", true);
        b.comment(
            "人工星核1個に要るジェット凝縮体の数",
            "範囲: 1〜64（整数）"
        );
        // The lower bound of 1 means an artificial star core can never be made without condensate.
        // The default is 4 per core.
        var artificialStarCoreJetCondensate = b.defineInRange("artificialStarCoreJetCondensate", 4, 1, 64);
        b.pop();
        // Generator outputs, reactor ignition and machine energy settings.
        b.push("power");
        b.comment(
            "発電量の共通倍率。衝撃発電・Pリアクターのペレットによる発電も対象。0で発電を停止",
            "範囲: 0.0〜1,000,000,000.0"
        );
        // The common factor for power output. The description includes impact power and the
        // reactor's pellet output. At 0.0 all such generation stops. A fuel cell at its default
        // 240 FE/t would give 480 at 2.0.
        var generatorOutputMultiplier = b.defineInRange("generatorOutputMultiplier", 1.0, 0.0, 1.0E9);
        b.comment(
            "熱電発電機の温度差1Kあたり出力",
            "範囲: 0.001〜10.0（FE/t・K）"
        );
        // Thermoelectric output per kelvin of temperature difference. At the default 0.1, a 500 K
        // difference gives 50 FE/t before the common multiplier. The range 0.001 to 10.0 keeps the
        // coefficient above zero.
        var thermoelectricCoefficient = b.defineInRange("thermoelectricCoefficient", 0.1, 0.001, 10.0);
        b.comment(
            "水素燃料電池の最大出力",
            "範囲: 0〜2,147,483,647（FE/t）"
        );
        var fuelCellOutput = b.defineInRange("fuelCellOutput", 240, 0, Integer.MAX_VALUE);
        b.comment(
            "衝撃発電パネルで落下距離1ブロックから得る電力",
            "範囲: 0〜2,147,483,647（FE）"
        );
        // Impact power per block fallen. With the default 1,000, a 20-block fall yields 20,000 FE
        // before generatorOutputMultiplier.
        var impactEnergyPerBlock = b.defineInRange("impactEnergyPerBlock", 1000, 0, Integer.MAX_VALUE);
        b.comment(
            "極低温タービンの最大出力（液体窒素はこれに見合う量だけ使う。取り戻せる電力は、冷却塔で液体窒素に詰めた電力の9割まで）",
            "範囲: 1〜2,147,483,647（FE/t）"
        );
        // Peak cryo turbine output. The description ties liquid nitrogen use to this output and
        // caps recovery at 90% of the energy the cooling tower stored in it.
        var cryoTurbineOutput = b.defineInRange("cryoTurbineOutput", 4500, 1, Integer.MAX_VALUE);
        b.comment(
            "ミュオン触媒核融合炉の出力",
            "範囲: 1〜2,147,483,647（FE/t）"
        );
        var fusionReactorOutput = b.defineInRange("fusionReactorOutput", 4000, 1, Integer.MAX_VALUE);
        b.comment(
            "量子熱機関の出力",
            "範囲: 1〜2,147,483,647（FE/t）"
        );
        var quantumEngineOutput = b.defineInRange("quantumEngineOutput", 200000, 1, Integer.MAX_VALUE);
        b.comment(
            "縮退熱炉の出力",
            "範囲: 1〜2,147,483,647（FE/t）"
        );
        // Outputs climb steeply by tier: 4,000 FE/t fusion, 200,000 quantum engine and 5,000,000
        // for the degenerate furnace. All still fit IntValue because they stay at or below
        // Integer.MAX_VALUE.
        var degenerateFurnaceOutput = b.defineInRange("degenerateFurnaceOutput", 5000000, 1, Integer.MAX_VALUE);
        b.comment(
            "量子熱機関・縮退熱炉に1段下の触媒を入れたときの出力（定格に対する割合）。装置の速度倍率 lowerTierSpeed とは別",
            "範囲: 0.0〜1.0"
        );
        // A fraction of rated output for a catalyst one tier too low in these two generators. At
        // 0.25, the quantum engine's 200,000 FE/t becomes 50,000. This is separate from the
        // catalyst section's lowerTierSpeed, which governs machine speed.
        var generatorLowerTierOutput = b.defineInRange("generatorLowerTierOutput", 0.25, 0.0, 1.0);
        b.comment(
            "質量ペレット1個の質量エネルギー（降着効率を掛ける前）",
            "範囲: 1〜（FE）"
        );
        // The default of 20,000,000,000 FE exceeds Integer.MAX_VALUE, so this entry is a
        // LongValue. The description says accretion efficiency is applied afterwards, so delivered
        // energy per pellet is lower than this.
        var penroseEnergyPerPellet = b.defineInRange("penroseEnergyPerPellet", 20000000000L, 1L,
            Long.MAX_VALUE);
        b.comment(
            "ワームホール生成器が10秒のあいだ毎tick必要とする電力",
            "範囲: 1〜2000000000（FE/t）"
        );
        // Capped at 2,000,000,000, which stays inside the int range. The description says this
        // draw lasts 10 seconds, which is 200 ticks at 20 ticks per second, or 20,000,000,000 FE
        // in total at the default.
        var wormholeGeneratorPower = b.defineInRange("wormholeGeneratorPower", 100000000, 1, 2000000000);
        b.comment(
            "重力パネル1枚が働くのに毎tick必要な電力",
            "範囲: 0〜1,000,000（FE/t）"
        );
        // Per-panel draw, capped at 1,000,000 FE/t. At 0 the panels need no power.
        var gravityPanelPower = b.defineInRange("gravityPanelPower", 40, 0, 1000000);
        b.comment(
            "Pリアクターの出力上限",
            "範囲: 1〜（FE/t）"
        );
        // The default 2,100,000,000 sits just below Integer.MAX_VALUE, but the entry is a
        // LongValue, so operators can raise the cap beyond the int range.
        var penroseMaxOutput = b.defineInRange("penroseMaxOutput", 2100000000L, 1L, Long.MAX_VALUE);
        b.comment(
            "エディントン限界（炉心質量1,000あたり毎秒の投入上限）",
            "範囲: 0.1〜100.0"
        );
        // Feed limit per 1,000 core mass per second. At the default 1.0, a core of mass 5,000 may
        // take 5 pellets per second. The lower bound 0.1 keeps some feeding possible.
        var eddingtonPelletsPerSecondPer1000Mass = b.defineInRange("eddingtonPelletsPerSecondPer1000Mass", 1.0, 0.1, 100.0);
        b.comment(
            "Pリアクターの点火エネルギー",
            "範囲: 1〜（FE）"
        );
        // Energy needed to ignite the reactor, defaulting to 50,000,000,000 FE. It must arrive
        // within ignitionWindowSeconds. At the default 10 seconds that is an average of
        // 250,000,000 FE per tick over 200 ticks.
        var ignitionEnergy = b.defineInRange("ignitionEnergy", 50000000000L, 1L, Long.MAX_VALUE);
        b.comment(
            "点火エネルギーを注ぎ込む制限時間",
            "範囲: 1〜600（秒）"
        );
        // Shared with the jet forge's ignition, per the forge entry's description. Changing it
        // alters both ignition deadlines.
        var ignitionWindowSeconds = b.defineInRange("ignitionWindowSeconds", 10, 1, 600);
        b.comment(
            "加工装置の消費電力倍率",
            "範囲: 0.0〜1,000,000,000.0"
        );
        // Machine energy consumption factor. At 0.0, processing machines use no energy.
        var machineEnergyMultiplier = b.defineInRange("machineEnergyMultiplier", 1.0, 0.0, 1.0E9);
        b.comment(
            "加工装置の基本蓄電容量・受電速度・容量アップグレードの倍率。最大2,147,483,647 FE",
            "範囲: 1.0〜1,000,000,000.0"
        );
        // The lower bound is 1.0, so buffer capacity, intake rate and capacity upgrades can only
        // grow. The description caps the result at 2,147,483,647 FE, which is Integer.MAX_VALUE.
        var machineBufferMultiplier = b.defineInRange("machineBufferMultiplier", 1.0, 1.0, 1.0E9);
        b.pop();
        // Forge batching and jet forge power settings.
        b.push("forge");
        b.comment(
            "並列カセット装着時の鍛造炉の最大同時加工数。材料・電力・出力枠に収まる量を加工",
            "範囲: 1〜2,147,483,647（回）"
        );
        // Most parallel operations with the cassette fitted. The description says the actual count
        // is what materials, energy and output slots allow, so 4 is a ceiling and not a guarantee.
        var parallelBatchLimit = b.defineInRange("parallelBatchLimit", 4, 1, Integer.MAX_VALUE);
        b.comment(
            "降着ジェット鍛造炉の点火に注ぐ電力（点火の時間は ignitionWindowSeconds。Pリアクターと同じ）",
            "範囲: 1〜（FE）"
        );
        // Half the reactor's default ignition energy: 25,000,000,000 FE. It is timed by the same
        // ignitionWindowSeconds, so at 10 seconds that averages 125,000,000 FE per tick.
        var jetForgeIgnitionEnergy = b.defineInRange("jetForgeIgnitionEnergy", 25000000000L, 1L, Long.MAX_VALUE);
        b.comment(
            "降着ジェット鍛造炉が1 tick に受け取る電力の上限（運転に要る電力はレシピで決まる。既定のコラプサー・インゴットは照射中 250 MFE/t）",
            "範囲: 1〜（FE/t）"
        );
        // Per-tick intake cap for the jet forge. The default 1,000,000,000 FE/t is four times the
        // 250 MFE/t the description gives for its default recipe during irradiation.
        var jetForgeMaxInput = b.defineInRange("jetForgeMaxInput", 1000000000L, 1L, Long.MAX_VALUE);
        b.pop();
        // Catalyst lifetimes and the penalties for a wrong tier or low power.
        b.push("catalyst");
        b.comment(
            "すべての触媒の寿命倍率",
            "範囲: 0.1〜100.0"
        );
        // Scales every catalyst lifetime below. At the default muon lifetime of 20 minutes, a
        // factor of 2.0 gives 40 minutes. The description of preset notes that casual doubles
        // lifetimes and expert uses 0.75.
        var lifetimeMultiplier = b.defineInRange("lifetimeMultiplier", 1.0, 0.1, 100.0);
        b.comment(
            "ミュオン触媒の寿命",
            "範囲: 1〜1440（分）"
        );
        // Lifetimes are in minutes and capped at 1,440, one day. The defaults step up by tier: 20,
        // 30, 45 and 60.
        var muonLifetimeMinutes = b.defineInRange("muonLifetimeMinutes", 20, 1, 1440);
        b.comment(
            "BE凝縮触媒の寿命",
            "範囲: 1〜1440（分）"
        );
        var boseLifetimeMinutes = b.defineInRange("boseLifetimeMinutes", 30, 1, 1440);
        b.comment(
            "時間結晶触媒の寿命",
            "範囲: 1〜1440（分）"
        );
        var timeCrystalLifetimeMinutes = b.defineInRange("timeCrystalLifetimeMinutes", 45, 1, 1440);
        b.comment(
            "シンギュラリティ・コアの寿命（埋め込み時は無期限）",
            "範囲: 1〜1440（分）"
        );
        // The description says an embedded singularity core does not expire, so this lifetime
        // applies only otherwise.
        var singularityLifetimeMinutes = b.defineInRange("singularityLifetimeMinutes", 60, 1, 1440);
        b.comment(
            "1段下の触媒を入れたときの速度倍率",
            "範囲: 0.0〜1.0"
        );
        // A catalyst one tier too low runs at this fraction of speed, 0.0 to 1.0. The next entry
        // makes it wear faster at the same time. At defaults it runs at half speed while being
        // consumed twice as fast.
        var lowerTierSpeed = b.defineInRange("lowerTierSpeed", 0.5, 0.0, 1.0);
        b.comment(
            "1段下の触媒を入れたときの消費倍率",
            "範囲: 1.0〜10.0"
        );
        var lowerTierConsumption = b.defineInRange("lowerTierConsumption", 2.0, 1.0, 10.0);
        b.comment(
            "要求電力のこの割合を下回ると不完全反応になる",
            "範囲: 0.0〜1.0"
        );
        // Below this fraction of requested power the reaction is incomplete. At 0.8, a machine
        // asking 1,000 FE/t and getting 790 falls under it. At 0.0 this threshold never triggers.
        var underpowerThreshold = b.defineInRange("underpowerThreshold", 0.8, 0.0, 1.0);
        b.comment(
            "不完全反応時の触媒消費倍率",
            "範囲: 1.0〜10.0"
        );
        // Extra catalyst wear during an incomplete reaction. The lower bound 1.0 means it can
        // never slow wear down.
        var underpowerConsumption = b.defineInRange("underpowerConsumption", 1.5, 1.0, 10.0);
        b.comment(
            "失活触媒から1ティア下の原料を回収できる割合（既定0.25で失活触媒4個から1個。0でリサイクルなし）",
            "範囲: 0.0〜1.0"
        );
        // Recovery ratio from spent catalysts. At 0.25, four spent catalysts give back one
        // lower-tier material. At 0.0 nothing is recovered.
        var spentRecycleRatio = b.defineInRange("spentRecycleRatio", 0.25, 0.0, 1.0);
        b.comment(
            "時間結晶の育成に要る稼働tick（既定8分）",
            "範囲: 20〜1,000,000（tick）"
        );
        // The default 9,600 ticks equals 8 minutes at 20 ticks per second. The lower bound 20 is
        // one second.
        var timeCrystalGrowthTicks = b.defineInRange("timeCrystalGrowthTicks", 9600, 20, 1000000);
        b.pop();
        // Compressed-block costs for shells, reactor plates and the mixed bonus, plus compressor
        // speed.
        b.push("compression");
        b.comment(
            "縮退物質殻1個に要る岩石の圧縮ブロックLv3",
            "範囲: 0〜9（整数）"
        );
        // Rock and metal counts per shell are each capped at 9. Both allow 0, which drops that
        // ingredient from the shell.
        var shellRockLv3 = b.defineInRange("shellRockLv3", 4, 0, 9);
        b.comment(
            "縮退物質殻1個に要る金属圧縮ブロックLv2（金属の核）",
            "範囲: 0〜9（整数）"
        );
        var shellMetalCores = b.defineInRange("shellMetalCores", 1, 0, 9);
        b.comment(
            "縮退物質殻1個の圧縮熱を除くのに要る液体窒素（ストレンジ物質版はこの半分。0.10.0 で液体窒素の加工電力と必要量を調整したため、旧名 shellCoolantMb から改名して既定値を1200に）。プリセットの倍率を掛けても装置のタンク1つ（8,000 mB）が上限",
            "範囲: 0〜8,000（mB）"
        );
        // Capped at 8,000 mB, which matches one machine tank per the description and equals the
        // default machineTankCapacity. The strange-matter version uses half, so 600 mB at the
        // default 1,200.
        var shellNitrogenMb = b.defineInRange("shellNitrogenMb", 1200, 0, 8000);
        b.comment(
            "縮退物質殻1個から作れる炉殻ブロックの数",
            "範囲: 1〜64（整数）"
        );
        // Plates made per shell. At 24, a run of 10 shells gives 240 plates.
        var reactorPlatesPerShell = b.defineInRange("reactorPlatesPerShell", 24, 1, 64);
        b.comment(
            "混成ボーナス（Lv1が3種類以上ならLv2を8個で作れる）",
            "範囲: true / false"
        );
        var mixedBonusEnabled = b.define("mixedBonusEnabled", true);
        b.comment(
            "混成ボーナスに要る元ブロックの種類数",
            "範囲: 2〜9（整数）"
        );
        // Source kinds required for the mixed bonus. The range starts at 2 and tops out at 9. It
        // matters only while mixedBonusEnabled is true.
        var mixedBonusMinKinds = b.defineInRange("mixedBonusMinKinds", 3, 2, 9);
        b.comment(
            "圧縮機の処理速度倍率",
            "範囲: 0.1〜100.0"
        );
        // Compressor speed factor. The 0.1 lower bound keeps compressors from stopping through
        // this setting.
        var compressorSpeedMultiplier = b.defineInRange("compressorSpeedMultiplier", 1.0, 0.1, 100.0);
        b.pop();
        // Ruin boss health, damage, loot, repair, probe and multiplayer scaling.
        b.push("ruins");
        b.comment(
            "残響の番人の基本体力。通常難易度はこの75%",
            "範囲: 1〜2,147,483,647"
        );
        // Base health values in this section share the 1 to Integer.MAX_VALUE range. The
        // description gives normal difficulty as 75% of this, so 240 at the default 320.
        var sentinelHealth = b.defineInRange("sentinelHealth", 320, 1, Integer.MAX_VALUE);
        b.comment(
            "重力の澱の基本体力。通常難易度はこの400/450倍",
            "範囲: 1〜2,147,483,647"
        );
        // Normal difficulty uses 400/450 of this value. At the default 450 that gives 400 health.
        var remnantHealth = b.defineInRange("remnantHealth", 450, 1, Integer.MAX_VALUE);
        b.comment(
            "ファウンドリの基本体力。通常難易度はこの280/380倍",
            "範囲: 1〜2,147,483,647"
        );
        // Normal difficulty uses 280/380 of this value. At the default 380 that gives 280 health.
        var overseerHealth = b.defineInRange("overseerHealth", 380, 1, Integer.MAX_VALUE);
        b.comment(
            "遺構ボス全種の基本体力に掛ける倍率。最低1 HP",
            "範囲: 0.000001〜1,000,000,000.0"
        );
        // Applies to every ruin boss's base health, with the description setting a floor of 1 HP.
        // A 320-health boss at 0.000001 would compute about 0.0003 and be held at 1.
        var bossHealthMultiplier = b.defineInRange("bossHealthMultiplier", 1.0, 0.000001, 1.0E9);
        b.comment(
            "遺構ボスが与える攻撃ダメージの倍率。0で攻撃ダメージなし",
            "範囲: 0.0〜1,000,000,000.0"
        );
        var bossDamageMultiplier = b.defineInRange("bossDamageMultiplier", 1.0, 0.0, 1.0E9);
        b.comment(
            "遺構の中身が再生するまでの日数倍率。0で再生なし",
            "範囲: 0.0〜10.0"
        );
        // Days before ruin contents return. At 0.0 they never return. The description of preset
        // says casual halves it.
        var regenDaysMultiplier = b.defineInRange("regenDaysMultiplier", 1.0, 0.0, 10.0);
        b.comment(
            "1回の遠征で拾える回収物の数の倍率",
            "範囲: 0.1〜10.0"
        );
        var lootCountMultiplier = b.defineInRange("lootCountMultiplier", 1.0, 0.1, 10.0);
        b.comment(
            "回収物（原本・復元品）の使用回数の倍率",
            "範囲: 0.1〜10.0"
        );
        var usesMultiplier = b.defineInRange("usesMultiplier", 1.0, 0.1, 10.0);
        b.comment(
            "修復・再復元のたびに最大使用回数に掛かる倍率",
            "範囲: 0.1〜1.0"
        );
        // Factor on maximum uses applied at each repair or restoration. At 0.75, a 16-use item
        // drops to 12 after the first repair. maxRepairs caps how many repairs may happen, 3 by
        // default.
        var repairWear = b.defineInRange("repairWear", 0.75, 0.1, 1.0);
        b.comment(
            "修復・再復元できる回数",
            "範囲: 0〜100（整数）"
        );
        var maxRepairs = b.defineInRange("maxRepairs", 3, 0, 100);
        b.comment(
            "何ティア下の回収物を自動探査機で回収できるか（N−2ルール）",
            "範囲: 1〜4（整数）"
        );
        // How many tiers below the current one the probe can collect. At the default 2, a tier-4
        // player's probe can collect up to tier 2. The probe's yield is then scaled by
        // probeYieldMultiplier, half of a manual expedition by default.
        var probeAutomationOffset = b.defineInRange("probeAutomationOffset", 2, 1, 4);
        b.comment(
            "自動探査機の回収量（手動遠征比）",
            "範囲: 0.0〜1.0"
        );
        var probeYieldMultiplier = b.defineInRange("probeYieldMultiplier", 0.5, 0.0, 1.0);
        b.comment(
            "ホライズン・ウォーデンのHP",
            "範囲: 1〜2,147,483,647"
        );
        var wardenHealth = b.defineInRange("wardenHealth", 1200, 1, Integer.MAX_VALUE);
        b.comment(
            "挑戦者が全員離れたら番人が戻って全回復するか（最後の記録者以外は3分の猶予がある）",
            "範囲: true / false"
        );
        var wardenResetOnLeave = b.define("wardenResetOnLeave", true);
        b.comment(
            "覚醒したホライズン・ウォーデン（攻略後の再戦）の体力の倍率（wardenHealth に掛ける）",
            "範囲: 1.0〜20.0"
        );
        // Multiplies wardenHealth for the awakened rematch, with a lower bound of 1.0 so it never
        // weakens the warden. At defaults, 1,200 × 2.5 = 3,000.
        var awakenedWardenHealthMultiplier = b.defineInRange("awakenedWardenHealthMultiplier", 2.5, 1.0, 20.0);
        b.comment(
            "覚醒したホライズン・ウォーデンが与えるダメージの倍率",
            "範囲: 1.0〜10.0"
        );
        var awakenedWardenDamageMultiplier = b.defineInRange("awakenedWardenDamageMultiplier", 1.5, 1.0, 10.0);
        b.comment(
            "エルゴ球の大蛇（沈んだ炉心区画のボス）のHP",
            "範囲: 1〜2,147,483,647"
        );
        var leviathanHealth = b.defineInRange("leviathanHealth", 1600, 1, Integer.MAX_VALUE);
        b.comment(
            "最後の記録者（隠しボス）のHP",
            "範囲: 1〜2,147,483,647"
        );
        var archivistHealth = b.defineInRange("archivistHealth", 2400, 1, Integer.MAX_VALUE);
        b.comment(
            "覚醒した番人（残響の番人・重力の澱・エルゴ球の大蛇の再戦）の体力の倍率",
            "範囲: 1.0〜20.0"
        );
        var awakenedGuardianHealthMultiplier = b.defineInRange("awakenedGuardianHealthMultiplier", 2.5, 1.0, 20.0);
        b.comment(
            "覚醒した番人が与えるダメージの倍率",
            "範囲: 1.0〜10.0"
        );
        var awakenedGuardianDamageMultiplier = b.defineInRange("awakenedGuardianDamageMultiplier", 1.5, 1.0, 10.0);
        b.comment(
            "挑戦者が1人増えるごとに増えるボスの体力（もとの体力に対する割合）",
            "範囲: 0.0〜4.0"
        );
        // Extra boss health per extra challenger, as a fraction of original health. At 0.5, one
        // added challenger gives 1.5 times the health. Counting stops at bossMaxScaledPlayers.
        var bossHealthPerPlayer = b.defineInRange("bossHealthPerPlayer", 0.5, 0.0, 4.0);
        b.comment(
            "挑戦者が1人増えるごとに、ボスの技の間が縮む割合（0.6倍まで）",
            "範囲: 0.0〜0.5"
        );
        // How much shorter the gap between boss moves becomes per added challenger. The
        // description sets a floor of 0.6 times the original gap, so high values or many players
        // cannot shorten it further.
        var bossPacePerPlayer = b.defineInRange("bossPacePerPlayer", 0.08, 0.0, 0.5);
        b.comment(
            "ボスの強さに数える挑戦者の上限",
            "範囲: 1〜32（整数）"
        );
        // At most this many challengers count toward boss scaling, 1 to 32. At 1, extra players
        // add neither health nor pace.
        var bossMaxScaledPlayers = b.defineInRange("bossMaxScaledPlayers", 6, 1, 32);
        b.comment(
            "ボスの落とす物と覚醒の報酬を、挑戦者の人数ぶん出すか（経験値の合計も。経験値は部屋の挑戦者で等しく分ける）",
            "範囲: true / false"
        );
        // When true, drops and awakening rewards are multiplied by the number of challengers. The
        // description says the experience total grows too and is split evenly among the
        // challengers in the room.
        var bossLootPerPlayer = b.define("bossLootPerPlayer", true);
        b.comment(
            "ボスを倒したときの経験値の倍率",
            "範囲: 0.0〜10.0"
        );
        var bossXpMultiplier = b.defineInRange("bossXpMultiplier", 1.0, 0.0, 10.0);
        b.comment(
            "ボスのハードモード（0.4.1 までの体力とダメージを基準にした高難度。新しい技はそのまま使い、大蛇の光線などは通常より強い）",
            "範囲: true / false"
        );
        var bossHardMode = b.define("bossHardMode", false);
        b.comment(
            "ボス戦で受けた・与えたダメージを logs/singulo-combat.log に記録するか（調整用）",
            "範囲: true / false"
        );
        // Turns on logging of damage dealt and taken in boss fights. Off by default.
        var bossCombatLog = b.define("bossCombatLog", false);
        b.pop();
        b.push("echo");
        b.comment(
            "型の残響の欠片が割れるまでの回数",
            "範囲: 1〜1000（整数）"
        );
        // Uses before a template echo shard breaks, 1 to 1,000. The next entry sets sculk per
        // shard copy, so at defaults each copy costs 16 sculk and lasts 16 uses.
        var templateUses = b.defineInRange("templateUses", 16, 1, 1000);
        b.comment(
            "残響の欠片1個の複製に要るスカルク",
            "範囲: 1〜64（整数）"
        );
        var sculkPerShard = b.defineInRange("sculkPerShard", 16, 1, 64);
        b.pop();
        // Black hole, strangelet, explosion and time-effect settings.
        b.push("hazards");
        b.comment(
            "引力帯の半径。0で引力なし",
            "範囲: 0〜64（ブロック）"
        );
        // Pull zone radius, 0 to 64 blocks. At 0 there is no pull. pullCheckIntervalTicks sets how
        // often the pull is checked.
        var blackHolePullRadius = b.defineInRange("blackHolePullRadius", 24, 0, 64);
        b.comment(
            "リングの外での弱い引力の最大加速度（ブロック/tick²）",
            "範囲: 0.0〜1.0"
        );
        // Weak pull outside the ring, as a peak acceleration. The inner pull strength below has a
        // larger range, up to 2.0, and the description says it grows toward the center.
        var blackHolePullStrength = b.defineInRange("blackHolePullStrength", 0.04, 0.0, 1.0);
        b.comment(
            "リングの内側での強い引力の加速度（ブロック/tick²、中心に近いほど強い）",
            "範囲: 0.0〜2.0"
        );
        var blackHoleInnerPullStrength = b.defineInRange("blackHoleInnerPullStrength", 0.25, 0.0, 2.0);
        b.comment(
            "事象の地平線に触れたものを必ず消す（どんな体力・耐性・無敵も無視）",
            "範囲: true / false"
        );
        // When true, the description says anything touching the event horizon is removed whatever
        // its health, resistance or invulnerability.
        var eventHorizonKill = b.define("eventHorizonKill", true);
        b.comment(
            "潮汐ダメージ帯の半径。0で無効",
            "範囲: 0〜16（ブロック）"
        );
        // Tidal damage zone radius, 0 to 16 blocks. At 0 the zone is off.
        var tidalDamageRadius = b.defineInRange("tidalDamageRadius", 4, 0, 16);
        b.comment(
            "炉心の蒸発バーストが外殻の外を壊すか",
            "範囲: true / false"
        );
        var evaporationBurstDamagesWorld = b.define("evaporationBurstDamagesWorld", false);
        b.comment(
            "ストレンジレットの発生",
            "範囲: true / false"
        );
        var strangeletEnabled = b.define("strangeletEnabled", true);
        b.comment(
            "ストレンジレットが変換する最大ブロック数",
            "範囲: 0〜4096"
        );
        // Conversion is bounded both by block count and by radius. At defaults, at most 512 blocks
        // within 8 blocks. A value of 0 for either allows no spread.
        var strangeletMaxBlocks = b.defineInRange("strangeletMaxBlocks", 512, 0, 4096);
        b.comment(
            "ストレンジレットが広がる最大半径",
            "範囲: 0〜32（ブロック）"
        );
        var strangeletMaxRadius = b.defineInRange("strangeletMaxRadius", 8, 0, 32);
        b.comment(
            "水素の容器が壊れたときの小爆発",
            "範囲: true / false"
        );
        var hydrogenLeakExplosion = b.define("hydrogenLeakExplosion", true);
        b.comment(
            "重力時間膨張ゾーン（処理×0.8、触媒劣化×0.5）",
            "範囲: true / false"
        );
        // The description gives this zone processing at 0.8 and catalyst wear at 0.5.
        var timeDilationEnabled = b.define("timeDilationEnabled", true);
        b.comment(
            "Tシリンダーの加速倍率",
            "範囲: 1.0〜10.0"
        );
        // Speed factor inside the cylinder, at least 1.0 so it never slows time. It applies within
        // tiplerRadius, 16 blocks by default.
        var tiplerSpeedMultiplier = b.defineInRange("tiplerSpeedMultiplier", 2.0, 1.0, 10.0);
        b.comment(
            "Tシリンダーが時間を加速する半径",
            "範囲: 1〜32（ブロック）"
        );
        var tiplerRadius = b.defineInRange("tiplerRadius", 16, 1, 32);
        b.comment(
            "イベントホライズン・シールドの半径（電力は半径の二乗に比例）",
            "範囲: 4〜64（ブロック）"
        );
        // Per the description, power scales with the square of the radius. Going from the default
        // 32 to the maximum 64 therefore quadruples the power.
        var shieldRadius = b.defineInRange("shieldRadius", 32, 4, 64);
        b.pop();
        // Genesis energy costs and the ending screen.
        b.push("genesis");
        b.comment(
            "創世炉の種火に注ぐ電力",
            "範囲: 1〜（FE）"
        );
        // The default 1,500,000,000,000 FE is far beyond the int range. At the default
        // genesisMaxInput of 1,000,000,000 FE/t, seeding takes at least 1,500 ticks, 75 seconds.
        var genesisSeedEnergy = b.defineInRange("genesisSeedEnergy", 1500000000000L, 1L, Long.MAX_VALUE);
        b.comment(
            "創世炉が1 tick に受け取る電力の上限",
            "範囲: 1〜（FE/t）"
        );
        var genesisMaxInput = b.defineInRange("genesisMaxInput", 1000000000L, 1L, Long.MAX_VALUE);
        b.comment(
            "安定化のあいだ、進むのに要る維持の電力",
            "範囲: 0〜（FE/t）"
        );
        // Upkeep during stabilization. This is the only genesis energy entry allowing 0, which
        // removes the upkeep.
        var genesisUpkeep = b.defineInRange("genesisUpkeep", 100000000L, 0L, Long.MAX_VALUE);
        b.comment(
            "質量生成で、質量1あたりの電力（これに 10^希少度 を掛ける）",
            "範囲: 1〜（FE）"
        );
        // Energy per unit of mass, multiplied by 10 raised to the rarity. At rarity 2 with the
        // default, one unit costs 1,000,000,000 × 100 = 100,000,000,000 FE.
        var genesisBaseCost = b.defineInRange("genesisBaseCost", 1000000000L, 1L, Long.MAX_VALUE);
        b.comment(
            "宇宙が生まれたとき、エピローグの画面を出すか",
            "範囲: true / false"
        );
        var genesisEndingScreen = b.define("genesisEndingScreen", true);
        b.pop();
        // Tool reach settings.
        b.push("gear");
        b.comment(
            "慣性制御ガントレットの射程",
            "範囲: 4〜32（ブロック）"
        );
        // Gauntlet reach, 4 to 32 blocks. The manipulator below has a longer range, 8 to 64, and a
        // default twice as long: 24 against 12.
        var gauntletRange = b.defineInRange("gauntletRange", 12, 4, 32);
        b.comment(
            "グラビトン・マニピュレーターの射程",
            "範囲: 8〜64（ブロック）"
        );
        var manipulatorRange = b.defineInRange("manipulatorRange", 24, 8, 64);
        b.pop();
        // Settings that trade precision for server work.
        b.push("performance");
        b.comment(
            "引力判定の間隔",
            "範囲: 1〜100（tick）"
        );
        // Ticks between pull checks. At the default 5 that is four checks per second. At 1 the
        // check runs every tick.
        var pullCheckIntervalTicks = b.defineInRange("pullCheckIntervalTicks", 5, 1, 100);
        b.comment(
            "ワールドライン・アンカーの最大半径",
            "範囲: 0〜16（チャンク）"
        );
        // Anchor radius in chunks, 0 to 16. At 5, an anchor covers up to five chunks out from its
        // own chunk.
        var maxAnchorChunkRadius = b.defineInRange("maxAnchorChunkRadius", 5, 0, 16);
        b.comment(
            "1人が同時に動かせるワールドライン・アンカー（小・上位の合計）の数。0で無制限。上限を超えたアンカーは置けるが動かない（先に動き出したものが優先）。この版より前に置いたアンカーは、置き直すまで数えない",
            "範囲: 0〜1000"
        );
        // Per-player limit on active anchors, counting small and upper ones together. At 0 there
        // is no limit. Per the description, extra anchors can be placed but stay idle, and the
        // ones that started first keep priority.
        var maxAnchorsPerPlayer = b.defineInRange("maxAnchorsPerPlayer", 8, 0, 1000);
        b.pop();
        b.push("sharing");
        b.comment(
            "持ち主と同じバニラのチーム（/team）の人も、アンドロイド・ドローン・作業指令台を使える（許可証で人を絞っていても、チームの人は登録しなくてよい）。ドローン発着ポートは持ち主とチームの人だけ",
            "範囲: true / false"
        );
        // When true, the description lets members of the owner's vanilla team use the android,
        // drones and command table without being on the permit list. Drone ports stay limited to
        // the owner and the team.
        var shareWithTeam = b.define("shareWithTeam", true);
        // Closes sharing, the last section. After this, no section is open, so the field
        // assignments and build below add no keys.
        b.pop();
        // Every static final field must be assigned exactly once in this initializer. Each
        // receives the handle kept in its local after its define call. Assigning a handle to the
        // wrong field would compile, since several share a type, but would make that field read
        // another key.
        RECIPE_ENABLED = recipeEnabled;
        MULTIPLAYER_ACCESS = multiplayerAccess;
        PUMP_START_FE = pumpStartFe;
        PUMP_FE_AT_HIGH_FLOW = pumpFeAtHighFlow;
        PUMP_FE_PER_MB = pumpFePerMb;
        MINIMUM_CABLE_EFFICIENCY = minimumCableEfficiency;
        COPPER_CABLE_RATE = copperCableRate;
        COPPER_CABLE_LOSS = copperCableLoss;
        SUPERCONDUCTING_CABLE_RATE = superconductingCableRate;
        SUPERCONDUCTING_CABLE_LOSS = superconductingCableLoss;
        TOPOLOGICAL_CABLE_RATE = topologicalCableRate;
        TOPOLOGICAL_CABLE_LOSS = topologicalCableLoss;
        HORIZON_CABLE_RATE = horizonCableRate;
        HORIZON_CABLE_LOSS = horizonCableLoss;
        COPPER_PIPE_RATE = copperPipeRate;
        VACUUM_PIPE_RATE = vacuumPipeRate;
        SUPERFLUID_PIPE_RATE = superfluidPipeRate;
        HORIZON_PIPE_RATE = horizonPipeRate;
        STAGE1_TIME_MULTIPLIER = stage1TimeMultiplier;
        STAGE1_ENERGY_MULTIPLIER = stage1EnergyMultiplier;
        STAGE2_TIME_MULTIPLIER = stage2TimeMultiplier;
        STAGE2_ENERGY_MULTIPLIER = stage2EnergyMultiplier;
        STAGE3_TIME_MULTIPLIER = stage3TimeMultiplier;
        STAGE3_ENERGY_MULTIPLIER = stage3EnergyMultiplier;
        STAGE4_TIME_MULTIPLIER = stage4TimeMultiplier;
        STAGE4_ENERGY_MULTIPLIER = stage4EnergyMultiplier;
        STAGE5_TIME_MULTIPLIER = stage5TimeMultiplier;
        STAGE5_ENERGY_MULTIPLIER = stage5EnergyMultiplier;
        ANDROID_TANK_CAPACITY = androidTankCapacity;
        ANDROID_DUAL_TANK_CAPACITY = androidDualTankCapacity;
        ANDROID_BATTERY_CAPACITY = androidBatteryCapacity;
        DOCK_CHARGE_PER_TICK = dockChargePerTick;
        PORTABLE_CHARGE_PER_TICK = portableChargePerTick;
        SOLAR_CHARGE_PER_TICK = solarChargePerTick;
        REST_CHARGE_PER_TICK = restChargePerTick;
        DEDICATED_TANK_MULTIPLIER = dedicatedTankMultiplier;
        FORGE_PHASE_TIME_MULTIPLIER = forgePhaseTimeMultiplier;
        STOCK_UPGRADE_LIMIT = stockUpgradeLimit;
        EXTRA_STACKS_PER_UPGRADE = extraStacksPerUpgrade;
        OVERCLOCK_SPEED_MULTIPLIER = overclockSpeedMultiplier;
        OVERCLOCK_POWER_MULTIPLIER = overclockPowerMultiplier;
        MACHINE_SLOT_STACKS = machineSlotStacks;
        MACHINE_TANK_CAPACITY = machineTankCapacity;
        MACHINE_BATCH_LIMIT = machineBatchLimit;
        SHIPMENT_BASE_FE = shipmentBaseFe;
        SHIPMENT_FE_PER_BLOCK = shipmentFePerBlock;
        CARGO_STACKS_PER_FLIGHT = cargoStacksPerFlight;
        FLUID_CAPSULE_CAPACITY = fluidCapsuleCapacity;
        CRATE_TIER1_CAPACITY = crateTier1Capacity;
        CRATE_TIER2_CAPACITY = crateTier2Capacity;
        CRATE_TIER3_CAPACITY = crateTier3Capacity;
        PRESET = preset;
        SETTINGS_VERSION = settingsVersion;
        STARS_PER_EXOTIC_BATCH = starsPerExoticBatch;
        EXOTIC_BATCH_SIZE = exoticBatchSize;
        STARS_PER_SINGULARITY_CORE = starsPerSingularityCore;
        ALLOW_ARTIFICIAL_STAR_CORE = allowArtificialStarCore;
        ARTIFICIAL_STAR_CORE_JET_CONDENSATE = artificialStarCoreJetCondensate;
        GENERATOR_OUTPUT_MULTIPLIER = generatorOutputMultiplier;
        THERMOELECTRIC_COEFFICIENT = thermoelectricCoefficient;
        FUEL_CELL_OUTPUT = fuelCellOutput;
        IMPACT_ENERGY_PER_BLOCK = impactEnergyPerBlock;
        CRYO_TURBINE_OUTPUT = cryoTurbineOutput;
        FUSION_REACTOR_OUTPUT = fusionReactorOutput;
        QUANTUM_ENGINE_OUTPUT = quantumEngineOutput;
        DEGENERATE_FURNACE_OUTPUT = degenerateFurnaceOutput;
        GENERATOR_LOWER_TIER_OUTPUT = generatorLowerTierOutput;
        PENROSE_ENERGY_PER_PELLET = penroseEnergyPerPellet;
        WORMHOLE_GENERATOR_POWER = wormholeGeneratorPower;
        GRAVITY_PANEL_POWER = gravityPanelPower;
        PENROSE_MAX_OUTPUT = penroseMaxOutput;
        EDDINGTON_PELLETS_PER_SECOND_PER1000_MASS = eddingtonPelletsPerSecondPer1000Mass;
        IGNITION_ENERGY = ignitionEnergy;
        IGNITION_WINDOW_SECONDS = ignitionWindowSeconds;
        MACHINE_ENERGY_MULTIPLIER = machineEnergyMultiplier;
        MACHINE_BUFFER_MULTIPLIER = machineBufferMultiplier;
        PARALLEL_BATCH_LIMIT = parallelBatchLimit;
        JET_FORGE_IGNITION_ENERGY = jetForgeIgnitionEnergy;
        JET_FORGE_MAX_INPUT = jetForgeMaxInput;
        LIFETIME_MULTIPLIER = lifetimeMultiplier;
        MUON_LIFETIME_MINUTES = muonLifetimeMinutes;
        BOSE_LIFETIME_MINUTES = boseLifetimeMinutes;
        TIME_CRYSTAL_LIFETIME_MINUTES = timeCrystalLifetimeMinutes;
        SINGULARITY_LIFETIME_MINUTES = singularityLifetimeMinutes;
        LOWER_TIER_SPEED = lowerTierSpeed;
        LOWER_TIER_CONSUMPTION = lowerTierConsumption;
        UNDERPOWER_THRESHOLD = underpowerThreshold;
        UNDERPOWER_CONSUMPTION = underpowerConsumption;
        SPENT_RECYCLE_RATIO = spentRecycleRatio;
        TIME_CRYSTAL_GROWTH_TICKS = timeCrystalGrowthTicks;
        SHELL_ROCK_LV3 = shellRockLv3;
        SHELL_METAL_CORES = shellMetalCores;
        SHELL_NITROGEN_MB = shellNitrogenMb;
        REACTOR_PLATES_PER_SHELL = reactorPlatesPerShell;
        MIXED_BONUS_ENABLED = mixedBonusEnabled;
        MIXED_BONUS_MIN_KINDS = mixedBonusMinKinds;
        COMPRESSOR_SPEED_MULTIPLIER = compressorSpeedMultiplier;
        SENTINEL_HEALTH = sentinelHealth;
        REMNANT_HEALTH = remnantHealth;
        OVERSEER_HEALTH = overseerHealth;
        BOSS_HEALTH_MULTIPLIER = bossHealthMultiplier;
        BOSS_DAMAGE_MULTIPLIER = bossDamageMultiplier;
        REGEN_DAYS_MULTIPLIER = regenDaysMultiplier;
        LOOT_COUNT_MULTIPLIER = lootCountMultiplier;
        USES_MULTIPLIER = usesMultiplier;
        REPAIR_WEAR = repairWear;
        MAX_REPAIRS = maxRepairs;
        PROBE_AUTOMATION_OFFSET = probeAutomationOffset;
        PROBE_YIELD_MULTIPLIER = probeYieldMultiplier;
        WARDEN_HEALTH = wardenHealth;
        WARDEN_RESET_ON_LEAVE = wardenResetOnLeave;
        AWAKENED_WARDEN_HEALTH_MULTIPLIER = awakenedWardenHealthMultiplier;
        AWAKENED_WARDEN_DAMAGE_MULTIPLIER = awakenedWardenDamageMultiplier;
        LEVIATHAN_HEALTH = leviathanHealth;
        ARCHIVIST_HEALTH = archivistHealth;
        AWAKENED_GUARDIAN_HEALTH_MULTIPLIER = awakenedGuardianHealthMultiplier;
        AWAKENED_GUARDIAN_DAMAGE_MULTIPLIER = awakenedGuardianDamageMultiplier;
        BOSS_HEALTH_PER_PLAYER = bossHealthPerPlayer;
        BOSS_PACE_PER_PLAYER = bossPacePerPlayer;
        BOSS_MAX_SCALED_PLAYERS = bossMaxScaledPlayers;
        BOSS_LOOT_PER_PLAYER = bossLootPerPlayer;
        BOSS_XP_MULTIPLIER = bossXpMultiplier;
        BOSS_HARD_MODE = bossHardMode;
        BOSS_COMBAT_LOG = bossCombatLog;
        TEMPLATE_USES = templateUses;
        SCULK_PER_SHARD = sculkPerShard;
        BLACK_HOLE_PULL_RADIUS = blackHolePullRadius;
        BLACK_HOLE_PULL_STRENGTH = blackHolePullStrength;
        BLACK_HOLE_INNER_PULL_STRENGTH = blackHoleInnerPullStrength;
        EVENT_HORIZON_KILL = eventHorizonKill;
        TIDAL_DAMAGE_RADIUS = tidalDamageRadius;
        EVAPORATION_BURST_DAMAGES_WORLD = evaporationBurstDamagesWorld;
        STRANGELET_ENABLED = strangeletEnabled;
        STRANGELET_MAX_BLOCKS = strangeletMaxBlocks;
        STRANGELET_MAX_RADIUS = strangeletMaxRadius;
        HYDROGEN_LEAK_EXPLOSION = hydrogenLeakExplosion;
        TIME_DILATION_ENABLED = timeDilationEnabled;
        TIPLER_SPEED_MULTIPLIER = tiplerSpeedMultiplier;
        TIPLER_RADIUS = tiplerRadius;
        SHIELD_RADIUS = shieldRadius;
        GENESIS_SEED_ENERGY = genesisSeedEnergy;
        GENESIS_MAX_INPUT = genesisMaxInput;
        GENESIS_UPKEEP = genesisUpkeep;
        GENESIS_BASE_COST = genesisBaseCost;
        GENESIS_ENDING_SCREEN = genesisEndingScreen;
        GAUNTLET_RANGE = gauntletRange;
        MANIPULATOR_RANGE = manipulatorRange;
        PULL_CHECK_INTERVAL_TICKS = pullCheckIntervalTicks;
        MAX_ANCHOR_CHUNK_RADIUS = maxAnchorChunkRadius;
        MAX_ANCHORS_PER_PLAYER = maxAnchorsPerPlayer;
        SHARE_WITH_TEAM = shareWithTeam;
        // Built last, after all handles are stored. Callers reading a field before the spec's file
        // is loaded see a handle whose value is not yet set from that file.
        SPEC = b.build();
    }

    /**
     * Private and empty, so the class serves only as a holder for its static handles and spec.
     */
    private ServerConfig() {}

}
