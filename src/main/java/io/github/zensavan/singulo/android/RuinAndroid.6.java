package io.github.zensavan.singulo.android;
import io.github.zensavan.singulo.android.work.PathRule;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkJob;
import io.github.zensavan.singulo.compat.Particles;
import io.github.zensavan.singulo.gravity.ZeroGravity;
import io.github.zensavan.singulo.registry.PendingMilestones;
import io.github.zensavan.singulo.registry.SinguloSounds;
import io.github.zensavan.singulo.ruin.RuinGuards;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public abstract class RuinAndroid extends Monster {
    private static final EntityDataAccessor<Boolean> FLOATING = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> PRINT = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private int gestureTicks;
    private @Nullable Entity gestureLook;

    private static final EntityDataAccessor<Integer> CHARGER_LINK = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> ALERT = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> GESTURE = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STALL = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);
    private int stallUntil;

    private @Nullable GlobalPos homeAddress;

    private int legacyHomeCheckAt = -1;

    private boolean guard;
    private @Nullable UUID owner;

    private int mode = 0;

    private int retreatPercent = 30;
    private @Nullable BlockPos workConsole;
    @Nullable WorkJob workJob;
    private int repairCooldown;

    private int retreatCooldown;

    private boolean dismantling;

    protected int stateTicks;

    final AndroidPatrol patrol = new AndroidPatrol(this);
    private @Nullable LivingEntity assistTarget;
    private @Nullable LivingEntity engaged;
    private @Nullable Vec3 viaGoal;
    private @Nullable PathRule viaRule;
    private int viaTick;
    private List<BoundingBox> avoidZones = List.of();
    private @Nullable PathNavigation groundNavigation, flightNavigation;
    private @Nullable MoveControl groundMove, flightMove;
    private boolean floating;
    private boolean swimming;
    private int dryTicks;
    private float thrusterOpen, thrusterOpenO;
    private float ringOpen, ringOpenO;
    private int thrusterHold;

    @Override
    public void tick() {
        // A non-negative legacyHomeCheckAt means a legacy home lookup is still pending. It runs
        // before super.tick(), so the home below is already resolved on the tick it becomes due.
        if (legacyHomeCheckAt >= 0 && tickCount >= legacyHomeCheckAt && level() instanceof ServerLevel compatLevel) {
            resolveLegacyHome(compatLevel, false);
        }
        super.tick();
        if (level().isClientSide()) {
            tickThrusters();
            return;
        }
        stateTicks++;
        // STALL is cleared on the first tick after stallUntil. A nonzero value lasts only as long
        // as the server field allows.
        if (entityData.get(STALL) != 0 && tickCount > stallUntil) entityData.set(STALL, 0);
        // While dismantling, PRINT counts down from its current value, so the printing progress
        // plays in reverse. The early return skips all other AI upkeep.
        if (dismantling) {
            int print = entityData.get(PRINT);
            if (print > 0) {
                entityData.set(PRINT, print - 1);
                // The pitch rises as the count falls. Print 60 gives 1.0 and print 6 gives 1.9.
                if (print % 6 == 0) playSound(SoundEvents.NOTE_BLOCK_HAT.value(), 0.4f, 2f - print / 60f);
                return;
            }
            // The station is told only once PRINT reaches zero, and the entity is removed right
            // after.
            AndroidStationBlockEntity station = homeStation((ServerLevel) level());
            if (station != null) station.onAndroidDismantled(getUUID());
            discard();
            return;
        }
        if (repairCooldown > 0) repairCooldown--;
        if (retreatCooldown > 0) retreatCooldown--;
        // Moving underwater costs 1 charge every other tick, but only if the android moved more
        // than 0.01 blocks since the last tick.
        if (isUnderWater() && active() && (tickCount & 1) == 0
                && new Vec3(getX() - xo, getY() - yo, getZ() - zo).lengthSqr() > 1.0E-4) spend(1);
        entityData.set(ALERT, getTarget() != null && active());
        // Self-repair heals 1 every 100 ticks for 15 charge. It requires charge above 10% of max
        // plus 15, so the repair never drops charge below 10%. With maxCharge 200 it needs more
        // than 35 charge.
        if (printed() && state() != 1 && getHealth() < getMaxHealth() && tickCount % 100 == 0
                && charge() > maxCharge() * 0.1f + 15) {
            entityData.set(CHARGE, charge() - 15);
            heal(1);
        }
        BlockPos home = home();
        // This check runs once per second and only after legacy home resolution is finished. An
        // unloaded home chunk is left alone and is not treated as a lost station.
        if (guard && legacyHomeCheckAt < 0 && homeAddress != null && tickCount % 20 == 0) {
            ServerLevel homeLevel = ((ServerLevel) level()).getServer().getLevel(homeAddress.dimension());
            if (homeLevel != null && homeLevel.isLoaded(homeAddress.pos())) {
                AndroidStationBlockEntity homeStation = registeredStation(homeLevel, homeAddress.pos());
                if (homeStation == null) {
                    // Setting home to null here keeps the retreat checks below from using a
                    // station that no longer exists.
                    loseStation();
                    home = null;
                } else if (home != null) {
                    pushEscort();
                    homeStation.reportHealth(getUUID(), getHealth() / getMaxHealth());
                    homeStation.refill(this);
                }
            }
        }
        // useRepairKit is evaluated before the home and cooldown checks. A kit can therefore be
        // used even when there is nowhere to retreat, and retreat happens only if no kit was used.
        if (guard && printed() && active() && getHealth() < getMaxHealth() * retreatPercent / 100f
                && !useRepairKit((ServerLevel) level()) && home != null && repairCooldown <= 0 && retreatCooldown <= 0) {
            setTarget(null);
            setState(5);
            playSound(SinguloSounds.get("android.power_down"), 0.7f, 1.3f);
        }
        if (guard && printed() && charging(state()) && state() != 2
                && getHealth() < getMaxHealth() * retreatPercent / 100f) useRepairKit((ServerLevel) level());
        // The offsets 7 and 13 within each second keep these two return checks off the ticks used
        // by the station check (0), patrol scan (3) and greetings (11). This one sends a damaged
        // android home once it has gone 100 ticks without being hit by a mob.
        if (guard && printed() && active() && mode != 2 && getTarget() == null && !isWorking()
                && home != null && retreatCooldown <= 0 && (tickCount % 20) == 7
                && getHealth() < getMaxHealth() && tickCount - getLastHurtByMobTimestamp() > 100
                && level().getBlockEntity(home) instanceof AndroidStationBlockEntity) setState(5);
        // This one sends an android with less than full charge home to recharge, but only within
        // 24 blocks of its station.
        if (guard && printed() && active() && mode != 2 && getTarget() == null && !isWorking()
                && home != null && retreatCooldown <= 0 && (tickCount % 20) == 13 && charge() < maxCharge()
                && tickCount - getLastHurtByMobTimestamp() > 100
                && Vec3.atBottomCenterOf(home.above()).distanceToSqr(position()) < 24 * 24
                && level().getBlockEntity(home) instanceof AndroidStationBlockEntity) setState(5);
        if (guard && getTarget() != null && !guardTargets(getTarget())) setTarget(null);
        if (getTarget() == null) assistTarget = null;
        // A detour goal is dropped 40 ticks after it was set, together with its rule and avoid
        // zones.
        if (viaGoal != null && tickCount - viaTick > 40) {
            viaGoal = null;
            viaRule = null;
            avoidZones = List.of();
        }
        if (guard && mode == 3 && printed() && active() && level() instanceof ServerLevel patrolLevel) {
            LivingEntity target = getTarget();
            // patrol.engage is called only when the target changes, not every tick.
            if (target != null && target != engaged) patrol.engage(patrolLevel, target);
            engaged = target;
            if (tickCount % 20 == 3 && patrol.active(patrolLevel)) patrol.scan(patrolLevel);
        }
        if (gestureTicks > 0) {
            if (gestureLook != null && gestureLook.isAlive())
                getLookControl().setLookAt(gestureLook, 60f, 60f);
            if (--gestureTicks == 0) {
                entityData.set(GESTURE, 0);
                gestureLook = null;
            }
        } else if (tickCount % 20 == 11) greetings((ServerLevel) level());
        // The console heartbeat is checked once per second. If it is rejected, the job is dropped;
        // an unloaded console keeps the job.
        if (workJob != null && workJob.jobId() >= 0 && tickCount % 20 == 0 && workConsole != null
                && level().isLoaded(workConsole)
                && level().getBlockEntity(workConsole) instanceof WorkConsoleBlockEntity console
                && !console.heartbeat(this, workJob)) workJob = null;
        if (state() != 6 && entityData.get(CHARGER_LINK) >= 0) entityData.set(CHARGER_LINK, -1);
        // Printing counts PRINT up to 60. Horizontal motion is zeroed and upward motion clipped,
        // so the android stays put while printing.
        int print = entityData.get(PRINT);
        if (print < 60) {
            entityData.set(PRINT, print + 1);
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            // print + 1 == 60 fires exactly once, on the tick printing completes.
            if (print + 1 == 60) {
                if (guard && owner != null && level() instanceof ServerLevel compatLevel)
                    PendingMilestones.award(
                            compatLevel.getServer(), owner, "android_printed");
                playSound(SinguloSounds.get("android.charged"), 0.8f, 1.8f);
            } else if (print % 6 == 0) playSound(SoundEvents.NOTE_BLOCK_HAT.value(), 0.4f, 1.4f + print / 60f);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        updateFlight();
        // Navigation is stopped after updateFlight so that a navigator swapped in this tick also
        // stays idle until printing is done.
        if (!printed()) getNavigation().stop();
        maybeStore();
    }

    public float ringOpen(float partialTick) {
        return Mth.lerp(partialTick, ringOpenO, ringOpen);
    }

    public boolean floating() {
        // The client reads the synced flag; the server reads its own field.
        return level().isClientSide() ? entityData.get(FLOATING) : floating;
    }

    public float thrusterOpen(float partialTick) {
        return Mth.lerp(partialTick, thrusterOpenO, thrusterOpen);
    }

    private void tickThrusters() {
        ringOpenO = ringOpen;
        int shared = state();
        boolean ring = isInWater() && (shared == 1
                || charging(shared) && shared != 2 && shared != 95)
                && hasWaterSurface();
        // State 95 bubbles once every 30 ticks, phased by entity id so nearby androids don't
        // bubble in sync.
        if (shared == 95 && tickCount % 30 == Math.floorMod(getId(), 30)) {
            level().addParticle(ParticleTypes.BUBBLE, getX(), getY() + 0.9, getZ(), 0, 0.08, 0);
        }
        // The ring opens or closes by 1/5 per tick, so a full swing takes 5 ticks.
        ringOpen = Mth.clamp(ringOpen + (ring ? 1f : -1f) / 5, 0, 1);
        if (ringOpen > 0.5f && getY() - yo > 0.1) {
            for (int i = 0; i < 2; i++)
                level().addParticle(ParticleTypes.BUBBLE,
                        getX() + (random.nextDouble() - 0.5) * 0.8, getY() + 0.5,
                        getZ() + (random.nextDouble() - 0.5) * 0.8, 0, 0.1, 0);
        }

        thrusterOpenO = thrusterOpen;
        // Moving faster than 0.015 blocks per tick keeps the thrusters held open for 10 more ticks
        // after stopping.
        thrusterHold = new Vec3(getX() - xo, getY() - yo, getZ() - zo).lengthSqr() > 2.25e-4
                ? 10 : Math.max(0, thrusterHold - 1);
        boolean open = entityData.get(FLOATING) && thrusterHold > 0
                && !charging(state()) && state() != 1;
        thrusterOpen = Mth.clamp(thrusterOpen + (open ? 1f : -1f) / 6, 0, 1);
        if (thrusterOpen >= 1f && tickCount % 3 == 0) {
            // When nearly still, two of every three particle bursts are skipped.
            if (new Vec3(getX() - xo, getY() - yo, getZ() - zo).length() < 0.02
                    && random.nextInt(3) != 0) return;
            // sideX/sideZ point opposite the body's facing, and backX/backZ point sideways.
            // Stepping side over -1 and 1 puts one jet on each flank, and the particle velocity
            // pushes the jets backward.
            float radians = yBodyRot * Mth.DEG_TO_RAD;
            double sideX = Mth.sin(radians) * 0.22;
            double sideZ = -Mth.cos(radians) * 0.22;
            double backX = Mth.cos(radians) * 0.24;
            double backZ = Mth.sin(radians) * 0.24;
            int accent = accent();
            DustParticleOptions accentDust = Particles.dust(
                    new Vector3f((accent >> 16 & 255) / 255f, (accent >> 8 & 255) / 255f,
                            (accent & 255) / 255f), 0.45f);
            boolean submerged = isInWater();
            for (int side = -1; side <= 1; side += 2)
                level().addParticle(submerged ? ParticleTypes.BUBBLE : accentDust,
                        getX() + sideX + side * backX,
                        getY() + (this instanceof GunnerAndroid ? 0.95 : 0.7),
                        getZ() + sideZ + side * backZ,
                        sideX * 0.2, submerged ? 0.02 : -0.04, sideZ * 0.2);
        }
    }

    // Swaps between ground and flight navigation when entering or leaving water or zero gravity.
    private void updateFlight() {
        double waterDepth = getFluidHeight(FluidTags.WATER);
        // Swimming has hysteresis. It starts as soon as water is deeper than 0.6, but ends only
        // after 6 consecutive ticks shallower than 0.15.
        if (swimming ? waterDepth < 0.15 : waterDepth > 0.6) {
            if (!swimming || ++dryTicks >= 6) {
                swimming = !swimming;
                dryTicks = 0;
            }
        } else dryTicks = 0;
        boolean flying = ZeroGravity.inZone(level(), getX(), getY(), getZ()) || swimming;
        if (isNoGravity() != flying) setNoGravity(flying);
        // Fall distance is reset while flying, so landing after swimming or zero gravity deals no
        // stored fall damage.
        if (flying) resetFallDistance();
        if (flying == floating) return;
        floating = flying;
        entityData.set(FLOATING, flying);
        // The old path is stopped before the navigator swap so it doesn't carry over into the
        // other movement mode.
        getNavigation().stop();
        if (flying) {
            // The ground controllers are saved on the first switch. The flight ones are created
            // once and reused after that.
            if (flightNavigation == null) {
                groundNavigation = navigation;
                groundMove = moveControl;
                flightNavigation = createFlightNavigation(level());
                flightMove = new FlyingMoveControl(this, 20, true);
            }
            navigation = flightNavigation;
            moveControl = flightMove;
            // Vertical velocity is cancelled on entering flight so that a fall in progress doesn't
            // continue.
            setDeltaMovement(getDeltaMovement().multiply(1, 0, 1));
        } else if (groundNavigation != null) {
            navigation = groundNavigation;
            moveControl = groundMove;
        }
    }

    private PathNavigation createFlightNavigation(Level navLevel) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, navLevel) {
            @Override
            public void tick() {
                super.tick();
                Path path = getPath();
                if (path == null || path.isDone()) return;
                Vec3 target = Vec3.atBottomCenterOf(path.getEndNode().asBlockPos());
                // Within 0.5 blocks of the end node the path is marked done. Otherwise, if the end
                // is in clear view, the android steers straight to it and skips the intermediate
                // nodes.
                if (mob.position().distanceToSqr(target) < 0.25) {
                    path.setNextNodeIndex(path.getNodeCount());
                } else if (clearTo(target)) {
                    mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
                }
            }
            private boolean clearTo(Vec3 target) {
                float height = mob.getBbHeight();
                // Rays are cast at 10%, 50% and 90% of body height, so that a gap clearing only
                // the feet or head is not counted as clear.
                for (float fraction : new float[]{0.1F, 0.5F, 0.9F}) {
                    Vec3 origin = mob.position().add(0, height * fraction, 0);
                    Vec3 goal = target.add(0, height * fraction, 0);
                    if (level.clip(new ClipContext(origin, goal, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, mob)).getType() != HitResult.Type.MISS) return false;
                }
                return true;
            }
            @Override
            protected PathFinder createPathFinder(int maxVisitedNodes) {
                nodeEvaluator = new FlyNodeEvaluator() {
                    @Override
                    public void prepare(PathNavigationRegion region, Mob nodeMob) {
                        super.prepare(region, nodeMob);
                        this.currentContext = AndroidPathing.context(region, nodeMob);
                    }

                    @Override
                    protected double getFloorLevel(BlockPos pos) {
                        double floor = AndroidPathing.floorLevel(currentContext.level(), pos, mob);
                        // NaN from AndroidPathing means no custom floor, so the vanilla floor
                        // level is used.
                        return Double.isNaN(floor) ? super.getFloorLevel(pos) : floor;
                    }

                    @Override
                    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z,
                                                     Mob nodeMob) {
                        // Cells that are forbidden or not flyable are reported as blocked before
                        // vanilla typing is applied.
                        if (nodeMob instanceof RuinAndroid android
                                && (android.forbidden(x, y, z) || !android.flyable(x, y, z))) return PathType.BLOCKED;
                        return super.getPathTypeOfMob(context, x, y, z, nodeMob);
                    }
                };
                nodeEvaluator.setCanPassDoors(true);
                return new PathFinder(nodeEvaluator, maxVisitedNodes);
            }
        };
        // Door passing is set on both the custom evaluator and the navigator's evaluator.
        nav.getNodeEvaluator().setCanPassDoors(true);
        nav.setCanFloat(true);
        return nav;
    }

    public double floatY() {
        BlockPos.MutableBlockPos pos = blockPosition().mutable();
        if (!level().getFluidState(pos).is(FluidTags.WATER)) return getY();
        while (pos.getY() < level().getMaxY() + 1 && level().getFluidState(pos.above()).is(FluidTags.WATER))
            pos.move(Direction.UP);
        // The result is 0.1 above the top water block. If that block is at y 62, this gives 62.1.
        return pos.getY() + 0.9 - 0.8;
    }

    public boolean hasWaterSurface() {
        BlockPos.MutableBlockPos pos = blockPosition().mutable();
        // The scan is capped at 96 blocks. It returns true only if the first non-water block above
        // does not block the android, so a surface under a ceiling counts as none.
        for (int steps = 0; steps < 96 && pos.getY() < level().getMaxY() + 1; steps++) {
            pos.move(Direction.UP);
            if (!level().getFluidState(pos).is(FluidTags.WATER))
                return !AndroidPathing.blocks(level(), pos, this);
        }
        return false;
    }

    void holdAtSurface() {
        // The surface target bobs by ±0.03 with a period of about 78 ticks. Lift is 20% of the
        // gap, capped at 0.06 per tick, and horizontal motion is halved.
        double surface = floatY() + 0.03 * Math.sin(tickCount * 0.08);
        double lift = Mth.clamp((surface - getY()) * 0.2, -0.06, 0.06);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * 0.5, lift, motion.z * 0.5);
    }

    boolean flyable(int x, int y, int z) {
        if (ZeroGravity.inZone(level(), x + 0.5, y, z + 0.5)) return true;
        if (level().getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) return true;
        // Outside water and zero gravity, only cells above a blocking block are flyable, so flight
        // paths on land follow the floor.
        return AndroidPathing.blocks(level(), new BlockPos(x, y - 1, z), this);
    }

    @Override
    protected boolean considersEntityAsAlly(Entity entity) {
        // Guards treat non-intruding players, other guards, golems and tame animals as allies.
        // Non-guards side with ruin guards.
        if (guard) return entity instanceof Player p && !intruder(p)
                || entity instanceof RuinAndroid a && a.isGuard()
                || entity instanceof AbstractGolem
                || entity instanceof TamableAnimal t && t.isTame() || super.considersEntityAsAlly(entity);
        return RuinGuards.isGuard(entity)
                || super.considersEntityAsAlly(entity);
    }

    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource source, float amount) {
        // Damage that bypasses invulnerability skips every exemption below.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(serverLevel, source, amount);
        // The android can't be hurt while printing or dismantling.
        if (!printed() || dismantling) return false;
        Entity attacker = source.getEntity();
        if (guard ? attacker instanceof Player p && !intruder(p)
                || attacker instanceof RuinAndroid a && a.isGuard()
                || (isBoss(attacker) && !bossHunter() || attacker instanceof AbstractGolem)
                : RuinGuards.isGuard(attacker)) return false;
        // Guards that don't hunt bosses ignore fall damage while a boss is within 48 blocks.
        if (guard && !bossHunter() && source.is(DamageTypeTags.IS_FALL) && !level()
                .getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(48), RuinAndroid::isBoss)
                .isEmpty()) return false;
        return super.hurtServer(serverLevel, source, amount);
    }

}
