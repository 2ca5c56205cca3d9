/*
 * Drives the client-side Jet Forge effects from one pass per client tick in onClientTick. For each
 * formed forge in the current level it builds a JetForgeTimeline, raises flash and shake targets
 * from the phase, fires lens-strike particle bursts, keeps looping sounds going within range, and
 * spawns ambient particles. The static flash and shake values become the larger of the new target
 * and their decayed previous value. onRenderGui and onCameraAngles read them each frame, scaled by
 * the config settings. Each Loop re-reads its forge's timeline every tick to ease its volume, move
 * along the column and set its pitch, and it stops itself once faded. Stopped loops are pruned
 * from the maps after each pass.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.forge.JetForgeBlockEntity;
import io.github.zensavan.singulo.forge.JetForgeClientIndex;
import io.github.zensavan.singulo.forge.JetForgeLayout;
import io.github.zensavan.singulo.generated.ClientConfig;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side sound loops, particles, screen flash and camera shake for
 * formed Jet Forges. Loops are kept per forge (and per lens for arcs), flash
 * and shake are accumulated each tick from the nearest forge's timeline.
 */
final class JetForgeEffects {
    private JetForgeEffects() {
    }

    /**
     * Loops are started only within this distance, and the finish flash falls to zero at it,
     * measured from the mouth.
     */
    private static final double SOUND_RANGE = 64.0;
    /**
     * Distance at which the finish shake reaches zero; the other phases use their own shorter
     * ranges.
     */
    private static final double SHAKE_RANGE = 40.0;
    /**
     * Each voice map holds at most one live loop per forge position; keepLoop replaces an entry
     * once its loop stops or goes inactive.
     */
    private static final Map<BlockPos, Loop> HUMS = new HashMap<>();
    private static final Map<BlockPos, Loop> BEAMS = new HashMap<>();
    private static final Map<BlockPos, Loop> JETS = new HashMap<>();
    /** One arc loop per lens, keyed by {@code forge.asLong()*4+lens}. */
    private static final Map<Long, Loop> ARCS = new HashMap<>();
    /**
     * Voice kinds passed to Loop; an arc uses 3 + lens index, so kinds 3, 4 and 5 are the arcs of
     * lenses 0 to 2, and every check treats kind >= 3 as an arc.
     */
    static final int HUM = 0;
    static final int BEAM = 1;
    static final int JET = 2;
    static final int ARC = 3;

    /**
     * Config value when the spec is loaded, otherwise 1, times FxSettings.flash(); for example,
     * config 0.5 with FxSettings 1 halves the overlay.
     */
    static float flashSetting() {
        return (ClientConfig.SPEC.isLoaded() ? ClientConfig.JET_FORGE_FLASH.get().floatValue() : 1.0f) * FxSettings.flash();
    }

    /**
     * Same scheme as flashSetting, applied to camera shake.
     */
    static float shakeSetting() {
        return (ClientConfig.SPEC.isLoaded() ? ClientConfig.JET_FORGE_SHAKE.get().floatValue() : 1.0f) * FxSettings.shake();
    }

    /**
     * Current flash level; it decays by 0.6 per tick unless a forge sets a higher target, and
     * onRenderGui reads it.
     */
    private static float flash;
    /**
     * Current shake level; it decays by 0.8 per tick, so it lingers longer than the flash.
     */
    private static float shake;

    /**
     * Game time of the last strike burst per lens, keyed like {@link #ARCS},
     * so a strike fans out its particles only once.
     */
    private static final Map<Long, Long> BURSTS = new HashMap<>();

    /** Once per client tick: track nearby forges, sync loops, decay flash and shake; outside a world all state is cleared. */
    static void onClientTick(ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            HUMS.clear();
            BEAMS.clear();
            JETS.clear();
            ARCS.clear();
            BURSTS.clear();
            // Zeroing ends any overlay and camera wobble at once instead of letting them decay.
            flash = 0;
            shake = 0;
            return;
        }
        {
            // Targets restart at zero each tick and take the maximum over all forges, so the
            // strongest nearby source wins and sources never add up.
            float flashTarget = 0.0F;
            float shakeTarget = 0.0f;
            final Vec3 eye = mc.player.getEyePosition();
            for (final JetForgeBlockEntity be : JetForgeClientIndex.loaded()) {
                final Direction back = be.back();
                // Skipped forges get no loops, no particles and no flash or shake this tick.
                if (be.getLevel() != mc.level || !be.formed() || back == null) {
                    continue;
                }
                final BlockPos pos = be.getBlockPos();
                final Vec3 core = JetForgeLayout.core(pos, back);
                final Vec3 mouth = JetForgeLayout.target(pos, back);
                // The nearer of core and mouth sets the shake falloff, the sound range and the
                // particle cutoff.
                final double dist = Math.min(eye.distanceTo(core), eye.distanceTo(mouth));
                // Flash and shake fall off with distance: flash and shake at the finish, shake during phases 2-4, lens strikes in phase 3.
                final JetForgeTimeline phases = JetForgeTimeline.of(be, 0);
                if (phases.finish() >= 0) {
                    // finish is at least 0 only in phase 5, where it counts elapsed ticks. For
                    // example, 32 blocks from the mouth at finish 7 gives 0.5 × 0.5 = 0.25, and
                    // the flash term ends at 14 ticks.
                    flashTarget = Math.max(
                            flashTarget,
                            (float) Mth.clamp(1 - eye.distanceTo(mouth) / SOUND_RANGE, 0, 1)
                                    * Math.max(0, 1 - phases.finish() / 14));
                    // Scaled by 1.4, so the target can exceed 1 up close; at distance 10 and
                    // finish 0 it is 0.75 × 1.4 = 1.05, and it lasts 24 ticks.
                    shakeTarget = Math.max(
                            shakeTarget,
                            (float) Mth.clamp(1 - dist / SHAKE_RANGE, 0, 1) * Math.max(0, 1 - phases.finish() / 24) * 1.4f);
                } else if (phases.phase() == 4 && !phases.stalled()) {
                    // Felt only within 18 blocks; the base 0.08 rises to 0.3 as shatter reaches 1.
                    shakeTarget = Math.max(
                            shakeTarget,
                            (float) Mth.clamp(1 - dist / 18, 0, 1) * (0.08f + 0.22f * phases.shatter()));
                } else if (phases.phase() == 2 && phases.t() < 25) {
                    // Felt only in the first 25 ticks; at distance 12 and t = 5 it is 0.5 × 0.25 ×
                    // 0.8 = 0.1.
                    shakeTarget = Math.max(
                            shakeTarget,
                            (float) Mth.clamp(1 - dist / 24, 0, 1) * 0.25f * (1 - phases.t() / 25));
                } else if (phases.phase() == 3 && !phases.stalled()) {
                    // Lens strikes: each lens punches for 10 ticks, later lenses slightly harder.
                    for (int i = 0; i < 3; i++) {
                        // A lens outside its 0 to 10 tick window adds nothing this tick.
                        final float age = JetForgeRenderer.punchAge(phases, i);
                        if (age < 0 || age >= 10) {
                            continue;
                        }
                        // The same lens point that keepArc uses for that lens's arc loop.
                        final Vec3 lens = JetForgeLayout.at(
                                pos,
                                back,
                                JetForgeLayout.LENS_X[i],
                                8,
                                8);
                        final double lensDist = eye.distanceTo(lens);
                        // For example, lens 2 at age 0 gives 1.2, and lens 0 at age 5 gives 0.5 ×
                        // 0.8 = 0.4.
                        final float strength = (1 - age / 10) * (0.8f + 0.2f * i);
                        flashTarget = Math.max(
                                flashTarget,
                                (float) Mth.clamp(1 - lensDist / 48, 0, 1) * 0.3f * strength);
                        shakeTarget = Math.max(
                                shakeTarget,
                                (float) Mth.clamp(1 - lensDist / 32, 0, 1) * 0.65f * strength);
                        // Fire the particle burst once per strike; a rewound clock allows a new one.
                        final long burstKey = pos.asLong() * 4 + i;
                        final long gameTime = mc.level.getGameTime();
                        final Long pulsed = BURSTS.get(burstKey);
                        // A burst needs age under 4 and the lens within 96 blocks; a stamp more
                        // than 40 ticks old, or a game time earlier than the stamp, counts as a
                        // new strike.
                        if (age < 4 && lensDist < 96 && (pulsed == null || gameTime - pulsed > 40 || gameTime < pulsed)) {
                            // Stamping before the burst makes ages 1 to 3 of the same strike see a
                            // gap under 40 and skip.
                            BURSTS.put(burstKey, gameTime);
                            burst(mc, lens, JetForgeLayout.axis(back), JetForgeLayout.LENS_R[i], i);
                        }
                    }
                }
                // This range only gates starting or restarting loops; Loop.tick itself never
                // checks distance.
                if (dist < SOUND_RANGE) {
                    keepLoop(mc, HUMS, pos, be, HUM, core);
                    // The beam loop starts 12 blocks along the axis from the core; follow() then
                    // moves it each tick.
                    keepLoop(
                            mc,
                            BEAMS,
                            pos,
                            be,
                            BEAM,
                            core.add(JetForgeLayout.axis(back).scale(12)));
                    keepLoop(mc, JETS, pos, be, JET, core);
                    // One arc loop per lens, each keyed separately in ARCS.
                    for (int i = 0; i < 3; i++) {
                        keepArc(
                                mc,
                                pos,
                                be,
                                i,
                                JetForgeLayout.at(
                                        pos,
                                        back,
                                        JetForgeLayout.LENS_X[i],
                                        8,
                                        8));
                    }
                }
                // Runs for every formed forge whatever the sound range; particles() applies its
                // own 48-block cutoff.
                particles(mc, be, phases, back, dist);
            }
            {
                // With no new target, a flash of 1 becomes 0.6, 0.36 and so on, dropping under the
                // 0.004 draw threshold after about 11 ticks at setting 1.
                flash = Math.max(flashTarget, flash * 0.6f);
                shake = Math.max(shakeTarget, shake * 0.8f);
                // Stopped loops leave the maps.
                HUMS.values().removeIf(Loop::isStopped);
                BEAMS.values().removeIf(Loop::isStopped);
                JETS.values().removeIf(Loop::isStopped);
                ARCS.values().removeIf(Loop::isStopped);
            }
        }
    }

    /** A lens strike: a ring of sparks around the lens plus a firework spray along the axis. */
    private static void burst(final Minecraft mc, final Vec3 lens, final Vec3 axis, final float radius, final int index) {
        final RandomSource random = mc.level.getRandom();
        // Crosses the axis with +Y unless the axis is nearly vertical, where +X avoids a near-zero
        // cross product; the result is a unit vector perpendicular to the axis.
        final Vec3 side = axis.cross(Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
        // Together, up and side span the lens plane, so the cos/sin ring below lies around the
        // lens.
        final Vec3 up = axis.cross(side).normalize();
        // Later lenses throw more sparks: 48, 64 and 80.
        final int count = 48 + 16 * index;
        for (int i = 0; i < count; i++) {
            final float angle = random.nextFloat() * (float) (Math.PI * 2);
            final Vec3 ring = side.scale(Mth.cos(angle)).add(up.scale(Mth.sin(angle)));
            // Each spark starts at 60 to 100% of the lens radius and moves outward along the ring
            // plus forward along the axis.
            final Vec3 origin = lens.add(ring.scale(radius * (0.6 + 0.4 * random.nextDouble())));
            final Vec3 velocity = ring.scale(0.35 + 0.65 * random.nextDouble()).add(axis.scale(0.25 + 0.5 * random.nextDouble()));
            // Every third spark is an END_ROD, the rest are electric sparks.
            mc.level.addParticle(
                    (i % 3 == 0) ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                    origin.x,
                    origin.y,
                    origin.z,
                    velocity.x,
                    velocity.y,
                    velocity.z);
        }
        // Sixteen fireworks shoot from the lens centre along the axis at speed 0.8 to 1.6, with a
        // small Gaussian sideways spread.
        for (int i = 0; i < 16; i++) {
            final Vec3 velocity = axis.scale(0.8 + 0.8 * random.nextDouble()).add(side.scale(random.nextGaussian() * 0.08)).add(up.scale(random.nextGaussian() * 0.08));
            mc.level.addParticle(
                    ParticleTypes.FIREWORK,
                    lens.x,
                    lens.y,
                    lens.z,
                    velocity.x,
                    velocity.y,
                    velocity.z);
        }
    }

    /** Starts a new arc loop unless one is still playing or its target volume is inaudible. */
    private static void keepArc(final Minecraft mc, final BlockPos forge, final JetForgeBlockEntity be, final int lens, final Vec3 at) {
        // Packs forge position and lens index the same way as the BURSTS key, giving each lens one
        // slot.
        final long key = forge.asLong() * 4 + lens;
        final Loop arc = ARCS.get(key);
        // A loop the sound manager no longer reports as active is replaced even if it never
        // stopped.
        if (arc != null && !arc.isStopped() && mc.getSoundManager().isActive(arc)) {
            return;
        }
        // An arc's kind is 3 + lens, so lens 2 is kind 5 and volumeFor reads ring(2).
        if (Loop.volumeFor(be, 3 + lens) <= 0.01f) {
            return;
        }
        final Loop born = new Loop(be, 3 + lens, at);
        ARCS.put(key, born);
        mc.getSoundManager().play(born);
    }

    /** Starts a new loop unless one is still playing or its target volume is inaudible. */
    private static void keepLoop(
            final Minecraft mc,
            final Map<BlockPos, Loop> loops,
            final BlockPos key,
            final JetForgeBlockEntity be,
            final int kind,
            final Vec3 at) {
        final Loop current = loops.get(key);
        if (current != null && !current.isStopped() && mc.getSoundManager().isActive(current)) {
            return;
        }
        if (Loop.volumeFor(be, kind) <= 0.01f) {
            return;
        }
        final Loop born = new Loop(be, kind, at);
        // immutable() stores a fixed copy in case the caller passed a mutable position that
        // changes later.
        loops.put(key.immutable(), born);
        mc.getSoundManager().play(born);
    }

    /**
     * Ambient particles near the forge: sparks streaming into the target
     * during phase 4 and drifting clouds while cooling in phase 6.
     */
    private static void particles(
            final Minecraft mc,
            final JetForgeBlockEntity be,
            final JetForgeTimeline phases,
            final Direction back,
            final double dist) {
        // The 48-block cutoff is tighter than the 64-block sound range.
        if (dist > 48 || mc.options.particles().get() == ParticleStatus.MINIMAL || mc.isPaused()) {
            return;
        }
        // Particle multiplier: 1 at the decreased setting, 2 at all.
        final int burst = mc.options.particles().get() == ParticleStatus.DECREASED ? 1 : 2;
        final RandomSource random = mc.level.getRandom();
        final Vec3 axis = JetForgeLayout.axis(back);
        final Vec3 apex = JetForgeLayout.target(be.getBlockPos(), back);
        if (phases.phase() == 4 && !phases.stalled()) {
            // The core collapsing: more particles as the shatter grows.
            final Vec3 core = apex.subtract(axis.scale(0.5));
            // With all particles and shatter 0.5 this is 2 × (1 + 1) = 4 per tick; shatter 1 gives
            // 2 × 4 = 8.
            final int bursts = burst * (1 + (int) (3 * phases.shatter()));
            for (int i = 0; i < bursts; i++) {
                // Gaussian spread biased opposite the axis direction, so particles leave the apex
                // back toward the core side.
                final Vec3 velocity = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).scale(0.18).subtract(axis.scale(0.12));
                mc.level.addParticle(
                        (random.nextInt(3) == 0) ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.END_ROD,
                        core.x,
                        core.y,
                        core.z,
                        velocity.x,
                        velocity.y,
                        velocity.z);
            }
        }
        // Only while cool is under 0.7; the chance is 0.5 per tick at the decreased setting and
        // 0.5 × 2 = 1, every tick, at all.
        if (phases.phase() == 6 && phases.cool() < 0.7f && random.nextFloat() < 0.5f * burst) {
            // Half the clouds come from the apex, the rest from a second fixed layout point.
            final Vec3 origin = random.nextBoolean() ? apex : JetForgeLayout.at(be.getBlockPos(), back, 1.5, 8, 8);
            mc.level.addParticle(
                    ParticleTypes.CLOUD,
                    origin.x + random.nextGaussian() * 0.4,
                    origin.y + random.nextGaussian() * 0.4,
                    origin.z + random.nextGaussian() * 0.4,
                    0,
                    0.06 + random.nextFloat() * 0.05,
                    0);
        }
    }

    /** Camera shake from summed sines. */
    static void onCameraAngles(final ViewportEvent.ComputeCameraAngles event) {
        final float intensity = shake * shakeSetting();
        // Below 0.002 the offset would not show, so the event is left untouched.
        if (intensity <= 0.002f) {
            return;
        }
        // Game time plus partial tick keeps the wobble continuous between ticks; with no level,
        // only the partial tick is used.
        final double t = event.getPartialTick() + (Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime());
        // For example, shake 1 at setting 1 swings yaw and pitch by up to ±1.6 and roll by up to
        // ±0.96.
        final float scale = intensity * 1.6f;
        // Multiplied sines at unrelated frequencies keep each axis from following an obvious
        // repeating pattern.
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 1.9) * Math.sin(t * 0.7)) * scale);
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 2.3 + 1) * Math.cos(t * 0.9)) * scale);
        event.setRoll(event.getRoll() + (float) Math.sin(t * 1.3 + 2) * scale * 0.6f);
    }

    /** Full-screen flash overlay, capped at 90% opacity. */
    static void onRenderGui(final RenderGuiEvent.Pre event) {
        final float intensity = flash * flashSetting();
        if (intensity <= 0.004f) {
            return;
        }
        final GuiGraphicsExtractor graphics = event.getGuiGraphics();
        // For example, intensity 0.5 gives alpha 127, and anything above 0.9 clamps to 229.
        final int alpha = (int) (Math.min(0.9f, intensity) * 255.0f);
        // Alpha goes in the top byte over a fixed RGB colour.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), alpha << 24 | 0xF4F8FF);
    }

    /** One looping voice of a forge: hum, beam, jet, or an arc per lens (3 + lens). */
    private static final class Loop extends AbstractTickableSoundInstance {
        /**
         * The forge this voice tracks; its timeline drives the volume, position and pitch every
         * tick.
         */
        private final JetForgeBlockEntity be;
        private final int kind;

        Loop(final JetForgeBlockEntity be, final int kind, final Vec3 at) {
            // The sound is chosen by kind: beam, jet, any kind of 3 or more is an arc, and HUM
            // falls through to the black hole ambient sound.
            super(
                    SinguloSounds.get(
                            kind == BEAM ? "jet_forge.beam" : kind == JET ? "jet_forge.jet" : kind >= 3 ? "jet_forge.arc" : "black_hole.ambient"),
                    SoundSource.BLOCKS,
                    SoundInstance.createUnseededRandom());
            this.be = be;
            this.kind = kind;
            // Looping with no delay, so the sound keeps replaying until stop() is called.
            this.looping = true;
            this.delay = 0;
            this.x = at.x;
            this.y = at.y;
            this.z = at.z;
            // Eased toward the target volume each tick.
            this.volume = 0.01f;
            // Non-relative, so x, y and z are world positions rather than offsets from the
            // listener.
            this.relative = false;
        }

        private void follow(final JetForgeTimeline phases) {
            // Hum and arcs stay where they were spawned; only the beam and jet voices move.
            if (kind == HUM || kind >= 3 || be.back() == null) {
                return;
            }
            // Beam and jet sit on the point of their column segment nearest to the camera.
            final Vec3 core = be.core();
            final Vec3 axis = JetForgeLayout.axis(be.back());
            float near;
            float far;
            // The jet's far end grows from 4 to 13 with jet, then lerps toward 24 as focus rises
            // (focus 1 gives 24); its near end reaches back up to 12.5.
            if (kind == JET) {
                far = 4 + 9 * phases.jet();
                far = Mth.lerp(JetForgeTimeline.ease(phases.focus() * 1.15f), far, 24);
                near = -Math.min(12.5f, 3 + 10 * phases.jet());
            } else {
                // The beam spans from 14 before the first lens offset to 24 along the axis.
                near = JetForgeLayout.LENS_X[0] - 14;
                far = 24;
            }
            final Vec3 tip = core.add(axis.scale(near));
            final Vec3 tail = core.add(axis.scale(far));
            final Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().position();
            final Vec3 seg = tail.subtract(tip);
            // Projects the camera onto the segment and clamps the parameter to [0, 1], so a camera
            // past either end snaps to that end; the 1e-6 floor avoids dividing by zero on a
            // zero-length segment.
            final Vec3 point = tip.add(seg.scale(Mth.clamp(cam.subtract(tip).dot(seg) / Math.max(1e-6, seg.lengthSqr()), 0, 1)));
            this.x = point.x;
            this.y = point.y;
            this.z = point.z;
        }

        /** Target volume of a voice for the forge's current phase; shared by spawning and ticking. */
        static float volumeFor(final JetForgeBlockEntity be, final int kind) {
            // Returning 0 both blocks new voices in keepLoop/keepArc and fades existing ones out
            // in tick().
            if (!be.formed() || !be.shownCore()) {
                return 0;
            }
            final JetForgeTimeline phases = JetForgeTimeline.of(be, 0);
            if (kind == HUM) {
                // Hum is 0.35 at rest and 0.85 at full power.
                return 0.35f + 0.5f * phases.power();
            }
            if (kind >= 3) {
                // Arcs follow the lens ring intensity: ring 1 gives 1.1, and a stalled forge damps
                // it to 0.35.
                return phases.ring(kind - 3) * (phases.stalled() ? 0.35f : 1.1f);
            }
            if (kind == JET) {
                // Full jet in unstalled phase 4 gives 1.4; in the other phases it gives 0.85 × 1.4
                // = 1.19.
                return (phases.jet() * ((phases.phase() == 4) ? 1.0f : 0.85f)) * (phases.stalled() ? 0.3f : 1.4f);
            }
            // The beam is silent outside phases 2 to 4; phase 3 at focus 0.5 gives 0.65 × 1.6 =
            // 1.04.
            float level;
            if (phases.phase() == 4) {
                level = 1;
            } else if (phases.phase() == 3) {
                level = 0.3f + 0.7f * phases.focus();
            } else if (phases.phase() == 2) {
                level = 0.3f * phases.jet();
            } else {
                level = 0;
            }
            return level * (phases.stalled() ? 0.3f : 1.6f);
        }

        @Override
        public void tick() {
            // Stop once the block entity is removed or the world changes.
            if (be.isRemoved() || be.getLevel() != Minecraft.getInstance().level) {
                stop();
                return;
            }
            final float target = volumeFor(be, kind);
            // Closes 20% of the remaining gap per tick; rising from 0.01 toward 1, it reaches
            // about 0.49 after three ticks.
            volume += (target - volume) * 0.2f;
            // Requiring both conditions lets a voice fade out before it stops instead of cutting
            // off.
            if (target <= 0.01f && volume < 0.02f) {
                // Target gone and faded out.
                stop();
                return;
            }
            final JetForgeTimeline phases = JetForgeTimeline.of(be, 0);
            follow(phases);
            if (kind >= 3) {
                // Arcs are pitched 0.92, 1.02 and 1.12 by lens, with a small wobble offset by
                // kind.
                pitch = 0.92f + 0.1f * (kind - 3) + 0.04f * Mth.sin(be.clientTicks() * 0.53f + kind);
            } else {
                // Beam pitch rises with irr and jet pitch with focus and irr plus a wobble; hum
                // runs from 0.7 to 1.1 with power.
                pitch = kind == BEAM ? 0.85f + 0.3f * phases.irr()
                        : (kind == JET)
                                ? (0.8f + 0.12f * phases.focus() + 0.08f * phases.irr()
                                        + 0.03f * Mth.sin(be.clientTicks() * 0.37f))
                                : (0.7f + 0.4f * phases.power());
            }
        }
    }
}
