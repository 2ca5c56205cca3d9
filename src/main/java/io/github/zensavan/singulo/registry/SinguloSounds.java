/*
 * Registers the mod's sound events from a single list of paths and lets other code fetch or play
 * them by path string. A static block registers each path with the deferred register and stores
 * the holder in a map, so lookups by name reach the same holder the registry fills in. get() turns
 * a path into its SoundEvent and rejects unknown names, and playAt() builds on it to play a
 * block-sourced sound at a position.
 */
package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.Singulo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's sound events. */
public final class SinguloSounds {
    /**
     * Nothing in this register exists until it is attached to the mod event bus, so get() and
     * playAt() only work after registry loading.
     */
    public static final DeferredRegister<SoundEvent> REGISTER =
            DeferredRegister.create(Registries.SOUND_EVENT, "singulo");

    /** Every sound the mod plays, by path; the code looks them up by name with {@link #get}. */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> BY_NAME = new LinkedHashMap<>();

    static {
        // Adding a sound means adding its path here; a path missing from this list makes get()
        // throw at the point where the sound is played.
        for (String path : new String[] {
                "android.blade_cast", "android.charge_start", "android.charged", "android.chatter",
                "android.gunner_shot", "android.power_down", "android.railgun_assemble", "android.railgun_charge",
                "android.railgun_fire", "android.ring_inflate", "android.sweep", "android.tend",
                "android.katana_draw", "android.katana_iai_charge", "android.katana_iai_flash", "android.katana_iai_release", "android.katana_sheathe",
                "android.katana_step", "android.katana_swing", "android.spark_arc", "android.spark_field", "android.spark_link",
                "android.spark_palm", "android.spark_play", "android.spark_supply", "android.spark_tenrai_charge",
                "android.spark_tenrai_strike", "black_hole.open", "black_hole.ambient", "black_hole_formation",
                "drone.arm_retract", "drone.dismantle", "drone.phase", "drone.print",
                "drone.print_start", "drone.printed", "drone_port.arrive", "drone_port.clamp",
                "drone_port.hatch_close", "drone_port.hatch_open", "drone_port.lift", "drone_port.pack",
                "echo_sentinel.strike", "echo_sentinel.strike_windup", "echo_sentinel.summon", "ergosphere_leviathan.ascend",
                "ergosphere_leviathan.breath_charge", "ergosphere_leviathan.breath_fire", "ergosphere_leviathan.burst", "ergosphere_leviathan.coil",
                "ergosphere_leviathan.death", "ergosphere_leviathan.dive", "ergosphere_leviathan.emerge", "ergosphere_leviathan.hatchling",
                "ergosphere_leviathan.hurt", "ergosphere_leviathan.implode", "ergosphere_leviathan.jet", "ergosphere_leviathan.jet_charge",
                "ergosphere_leviathan.memory_discharge", "ergosphere_leviathan.molt", "ergosphere_leviathan.rise", "ergosphere_leviathan.roar",
                "ergosphere_leviathan.rumble", "ergosphere_leviathan.shed", "ergosphere_leviathan.storm", "ergosphere_leviathan.swallow",
                "ergosphere_leviathan.whip", "foundry.arm_aim", "foundry.arm_grab", "foundry.conveyor_flip",
                "foundry.conveyor_warn", "foundry.death", "foundry.dying", "foundry.emerge",
                "foundry.enrage", "foundry.hurt", "foundry.laser_aim", "foundry.laser_fire",
                "foundry.line_break", "foundry.online", "foundry.press_aim", "foundry.press_slam",
                "foundry.print", "genesis.alarm", "genesis.ambient", "genesis.big_bang",
                "genesis.birth_collapse", "genesis.collapse", "genesis.form", "genesis.ignite",
                "genesis.lever", "genesis.seed", "genesis.sky", "genesis.surge",
                "genesis.synth", "gravity_remnant.lift", "gravity_remnant.slam", "guardian_core.awaken",
                "horizon_warden.shockwave", "jet_forge.beam_start", "jet_forge.collect", "jet_forge.cool",
                "jet_forge.finish", "jet_forge.focus", "jet_forge.formed", "jet_forge.pulse", "jet_forge.spool",
                "jet_forge.warning", "jet_forge.beam", "jet_forge.jet", "jet_forge.arc",
                "last_archivist.collapse", "last_archivist.death", "last_archivist.death_flash", "last_archivist.dissolve",
                "last_archivist.emerge", "last_archivist.floor_fade", "last_archivist.hurt", "last_archivist.inhale",
                "last_archivist.judgment_aim", "last_archivist.judgment_fire", "last_archivist.nova", "last_archivist.nova_charge",
                "last_archivist.phase", "last_archivist.recall", "last_archivist.verdict", "penrose_reactor_ignition",
                "ui.click", "vault.unseal", "wormhole_generator_open",
        }) {
            // Each loop pass has its own path variable, so every supplier captures its own path. A
            // variable-range event is heard from 16 blocks, or from 16 times the volume when the
            // volume is above 1, so playing at volume 2 reaches 32 blocks. This block has to stay
            // above BLACK_HOLE_FORMATION, because static initialisers run in source order and that
            // field would otherwise read a null holder.
            BY_NAME.put(path, REGISTER.register(path, () -> SoundEvent.createVariableRangeEvent(Singulo.id(path))));
        }
    }

    /** The sound a black hole makes as it forms. */
    public static final Supplier<SoundEvent> BLACK_HOLE_FORMATION = BY_NAME.get("black_hole_formation");

    /** The registered sound with this path; throws for a name that was never registered. */
    public static SoundEvent get(String path) {
        // Paths are matched exactly, so "ui.click" finds its holder but "singulo:ui.click" or
        // "UI.click" does not.
        DeferredHolder<SoundEvent, SoundEvent> holder = BY_NAME.get(path);
        // Failing loudly here turns a mistyped path into an immediate error instead of a sound
        // that silently never plays.
        if (holder == null) throw new IllegalArgumentException("Unknown sound singulo:" + path);
        // The holder resolves to the registered SoundEvent; calling this before the sound registry
        // is filled fails.
        return holder.get();
    }

    /** Plays a named sound at the centre of a block for everyone nearby. */
    public static void playAt(Level level, BlockPos pos, String path, float volume, float pitch) {
        // The null player means no one is excluded from hearing it, the BlockPos overload centres
        // the sound on the block, and the BLOCKS category puts it under the block volume setting.
        level.playSound(null, pos, get(path), SoundSource.BLOCKS, volume, pitch);
    }

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloSounds() {
    }
}
