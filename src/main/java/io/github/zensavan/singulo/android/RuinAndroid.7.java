package io.github.zensavan.singulo.android;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.Particles;
import io.github.zensavan.singulo.compat.ValueIoCompat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jspecify.annotations.Nullable;

public abstract class RuinAndroid extends Monster {
    private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> PRINT = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.INT);

    @Override
    public void checkDespawn() {
        if (!this.guard && this.level().getDifficulty() == Difficulty.PEACEFUL) this.discard();
        else super.checkDespawn();
    }

    @Override
    public void die(DamageSource source) {
        boolean wasDead = this.dead;
        super.die(source);
        // The station is told only on the tick this call turns the android from alive to dead, so
        // repeated die calls never report the same death twice.
        if (!wasDead && this.dead && this.level() instanceof ServerLevel server) {
            AndroidStationBlockEntity station = this.homeStation(server);
            if (station != null) station.onAndroidDied(this.getUUID());
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Held items are dropped only for removals that destroy the entity, not for unloading or
        // changing dimension, and this runs before super.remove while the android is still in the
        // level.
        if (reason.shouldDestroy() && this.level() instanceof ServerLevel && this.life != null) {
            this.life.dropHeld();
        }

        super.remove(reason);
        BlockPos home = this.home();
        // Only non-guard androids are forgotten by their fabricator, and only if its chunk is
        // loaded; the flag is true only for a kill, not for a discard.
        if (!this.guard && home != null && reason.shouldDestroy() && this.level() instanceof ServerLevel server) {
            if (server.isLoaded(home)
                    && server.getBlockEntity(home) instanceof AndroidFabricatorBlockEntity station)
                station.forget(this.getUUID(), reason == Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public boolean shouldDropExperience() {
        return !this.guard && super.shouldDropExperience();
    }

    protected int sweep(double radius, double arcDegrees, float damage, double knockback) {
        if (!(this.level() instanceof ServerLevel)) return 0;

        net.minecraft.world.phys.Vec3 facing = net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, this.yBodyRot);
        int struck = 0;

        for (LivingEntity target : this.level().getEntitiesOfClass(
                LivingEntity.class, this.getBoundingBox().inflate(radius), this::canHit)) {
            net.minecraft.world.phys.Vec3 offset = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            double distance = offset.length();
            // Distance is horizontal only, and half the target's width is added, so a wide mob
            // whose edge reaches the radius is still struck.
            if (distance > radius + target.getBbWidth() / 2.0F) continue;

            // The arc test is skipped for a full circle and for targets within 0.6 blocks, where
            // the direction is unreliable; for example, a 90 degree arc admits dot products of at
            // least cos(45°) ≈ 0.707.
            if (arcDegrees < 360.0 && distance > 0.6
                    && offset.normalize().dot(facing) < Math.cos(Math.toRadians(arcDegrees / 2.0))) continue;

            // Knockback and the struck count apply only to targets that actually took the hit.
            if (!target.hurtOrSimulate(this.damageSources().mobAttack(this), damage)) continue;

            struck++;
            // A target almost exactly on top of the android is pushed along its facing instead,
            // since a near-zero offset cannot be normalized.
            net.minecraft.world.phys.Vec3 launch = (distance > 0.01 ? offset.normalize() : facing).scale(knockback);
            // The upward lift grows with knockback; a knockback of 1.0 gives 0.2 + 0.2 = 0.4.
            target.setDeltaMovement(target.getDeltaMovement().add(launch.x, 0.2 + knockback * 0.2, launch.z));
            // Marks the changed velocity so it is sent to the client.
            target.hurtMarked = true;
        }

        return struck;
    }

    protected void sparks(ServerLevel level, net.minecraft.world.phys.Vec3 at, int count, double spread) {
        int tint = this.accent();
        level.sendParticles(Particles.dust(
                        new org.joml.Vector3f(
                                ((tint >> 16) & 0xFF) / 255.0F,
                                ((tint >> 8) & 0xFF) / 255.0F,
                                (tint & 0xFF) / 255.0F),
                        0.8F),
                at.x, at.y, at.z, count, spread, spread, spread, 0.0);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ALLAY_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ALLAY_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 0.7F;
    }

    @Override
    public float getVoicePitch() {
        return 1.25F;
    }

    @Override
    public boolean removeWhenFarAway(double distanceSq) {
        return false;
    }

    private static final net.minecraft.world.phys.Vec3[] STAND_OFFSETS = {
            new net.minecraft.world.phys.Vec3(2.0, 0.0, 0.0), new net.minecraft.world.phys.Vec3(-2.0, 0.0, 0.0),
            new net.minecraft.world.phys.Vec3(0.0, 0.0, 2.0), new net.minecraft.world.phys.Vec3(0.0, 0.0, -2.0)
    };

    private static final EntityDataAccessor<Boolean> GUARD = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);

    private @Nullable GlobalPos homeAddress;

    private int legacyHomeCheckAt = -1;

    private boolean guard;

    private @Nullable UUID owner;

    private int mode = 0;

    private int retreatPercent = 30;

    private boolean escort = true;

    private boolean escortPending;

    private final List<UUID> members = new ArrayList<>();

    private @Nullable UUID leader;

    private final AndroidCargoInventory inventory = new AndroidCargoInventory();

    private boolean workEnabled = true;

    private boolean collect = true;

    private int store;

    private boolean collected;

    private int lastCollect;

    private @Nullable BlockPos workConsole;

    private int workOrder = -1;

    private @Nullable UUID escrowRequest;

    private @Nullable UUID escrowOwner;

    private @Nullable String escrowDimension;

    private int personal;

    private boolean dismantling;

    final AndroidPatrol patrol = new AndroidPatrol(this);

    private final FluidTank[] tanks = {
            new FluidTank(32000),
            new FluidTank(32000)
    };

    @Nullable
    AndroidLife life;

    private boolean factoryMade;

    private boolean prototype;

    private boolean facilitySpawned;

    private boolean yielding;

    private final class GuardGoal extends Goal {
        GuardGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return RuinAndroid.this.guard && RuinAndroid.this.active()
                    && RuinAndroid.this.getTarget() == null
                    && RuinAndroid.this.mode != 1;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (RuinAndroid.this.mode == 3
                    && RuinAndroid.this.level() instanceof ServerLevel server
                    && RuinAndroid.this.patrol.tick(server)) return;

            BlockPos home = RuinAndroid.this.home();
            if (RuinAndroid.this.mode == 2) {
                net.minecraft.world.entity.player.Player owner = RuinAndroid.this.ownerPlayer();
                if (owner == null) return;

                double gap = RuinAndroid.this.distanceTo(owner);
                boolean watery = RuinAndroid.this.isInWater() || owner.isInWater();
                // Teleports only when the owner is over 24 blocks away and standing or swimming,
                // to a point 2 blocks behind the owner's horizontal look direction.
                if (gap > 24.0 && (owner.onGround() || owner.isInWater())) {
                    net.minecraft.world.phys.Vec3 behind = owner.position().subtract(
                            owner.getLookAngle().multiply(1.0, 0.0, 1.0).normalize().scale(2.0));
                    RuinAndroid.this.teleportTo(behind.x, owner.getY(), behind.z);
                    RuinAndroid.this.getNavigation().stop();
                } else if (gap > 4.0) {
                    // Repathing happens when the path ends or every 5 ticks in water and every 10
                    // on land, and is faster when farther behind.
                    if (RuinAndroid.this.getNavigation().isDone()
                            || RuinAndroid.this.tickCount % (watery ? 5 : 10) == 0) {
                        RuinAndroid.this.getNavigation().moveTo(owner, watery
                                ? (gap > 8.0 ? 2.0 : 1.5)
                                : (gap > 10.0 ? 1.2 : 1.0));
                    }
                } else {
                    RuinAndroid.this.getNavigation().stop();
                }
            } else if (home != null && RuinAndroid.this.level() instanceof ServerLevel level) {
                net.minecraft.world.phys.Vec3 pad = Vec3.atBottomCenterOf(home.above());
                // Docked means within 0.8 blocks horizontally and 1 block vertically of the pad
                // centre above home.
                boolean docked = RuinAndroid.this.position().subtract(pad).horizontalDistanceSqr() < 0.8 * 0.8
                        && Math.abs(RuinAndroid.this.getY() - pad.y) < 1.0;

                RuinAndroid waiting = RuinAndroid.this.dockNeeder(level);
                boolean keeper = RuinAndroid.this.mode == 0
                        && RuinAndroid.this.dockKeeper(level) == RuinAndroid.this;
                boolean crowded = keeper && (waiting != null
                        || level.getBlockEntity(home) instanceof AndroidStationBlockEntity station
                                && station.wantsTop());

                // The dock keeper chirps once when it starts giving up the pad
                if (keeper && crowded && !RuinAndroid.this.yielding) {
                    RuinAndroid.this.setNapping(false);
                    RuinAndroid.this.chirp(level, waiting, 1.7F);
                }
                RuinAndroid.this.yielding = keeper && crowded;

                if (keeper && !crowded) {
                    net.minecraft.world.phys.Vec3 turn = pad.subtract(RuinAndroid.this.position()).multiply(1.0, 0.0, 1.0);
                    if (turn.length() > 0.6 || Math.abs(RuinAndroid.this.getY() - pad.y) > 1.0) {
                        if (RuinAndroid.this.getNavigation().isDone()
                                || RuinAndroid.this.tickCount % 20 == 0) {
                            RuinAndroid.this.getNavigation().moveTo(pad.x, pad.y, pad.z, 0.9);
                        }
                        RuinAndroid.this.setNapping(false);
                        return;
                    }
                    RuinAndroid.this.getNavigation().stop();
                    // Once within 0.6 blocks the keeper stops pathing and is nudged at 0.3 of the
                    // remaining offset, until it is within 0.05 blocks.
                    if (turn.length() > 0.05) {
                        RuinAndroid.this.setDeltaMovement(
                                turn.x * 0.3, RuinAndroid.this.getDeltaMovement().y, turn.z * 0.3);
                    }
                    this.standNap(level);
                    return;
                }

                if (RuinAndroid.this.mode == 0) {
                    // The modulo keeps a slot beyond the end of GUARD_SIDE_OFFSETS inside the
                    // array, so peers share spots once they outnumber them.
                    net.minecraft.world.phys.Vec3 stand = pad.add(GUARD_SIDE_OFFSETS[
                            this.sideSlot(level) % GUARD_SIDE_OFFSETS.length]);
                    net.minecraft.world.phys.Vec3 pull = stand.subtract(RuinAndroid.this.position()).multiply(1.0, 0.0, 1.0);
                    // A docked non-keeper is always sent to its side spot, which clears the pad
                    // for the keeper.
                    if (pull.length() > 1.5 || docked
                            || Math.abs(RuinAndroid.this.getY() - stand.y) > 0.5) {
                        if (RuinAndroid.this.getNavigation().isDone()
                                || RuinAndroid.this.tickCount % 20 == 0) {
                            RuinAndroid.this.getNavigation().moveTo(stand.x, stand.y, stand.z, 0.9);
                        }
                        RuinAndroid.this.setNapping(false);
                        return;
                    }
                    // Between 0.3 and 1.5 blocks the move control steers straight to the spot,
                    // because pathing is too coarse for that distance.
                    if (pull.length() > 0.3) {
                        RuinAndroid.this.getNavigation().stop();
                        RuinAndroid.this.getMoveControl().setWantedPosition(stand.x, RuinAndroid.this.getY(), stand.z, 0.7);
                        RuinAndroid.this.setNapping(false);
                    } else {
                        RuinAndroid.this.getNavigation().stop();
                        this.standNap(level);
                    }
                    return;
                }

                // floorMod keeps the index in 0..3 even for a negative hash, and the UUID keeps
                // each android's spot the same every tick.
                net.minecraft.world.phys.Vec3 stand = pad.add(STAND_OFFSETS[
                        java.lang.Math.floorMod(RuinAndroid.this.getUUID().hashCode(), STAND_OFFSETS.length)]);
                // These modes return only when more than 3 blocks (9.0 squared) from their spot,
                // or when sitting on the pad.
                if (stand.distanceToSqr(RuinAndroid.this.position()) > 9.0 || docked) {
                    if (RuinAndroid.this.getNavigation().isDone() || RuinAndroid.this.tickCount % 20 == 0) {
                        RuinAndroid.this.getNavigation().moveTo(stand.x, stand.y, stand.z, 0.9);
                    }
                }
            }
        }

        @Override
        public void stop() {
            RuinAndroid.this.setNapping(false);
        }

        private void standNap(ServerLevel level) {
            // Napping needs mode 0, state 0 and darkness outside, so any other mode or state wakes
            // the android.
            RuinAndroid.this.setNapping(RuinAndroid.this.mode == 0
                    && RuinAndroid.this.state() == 0
                    && level.isDarkOutside());
        }

        private int sideSlot(ServerLevel level) {
            RuinAndroid keeper = RuinAndroid.this.dockKeeper(level);
            // Sorting by UUID gives every peer the same order, so each takes a distinct slot
            // without any coordination.
            int slot = RuinAndroid.this.idlePeers(level).stream()
                    .filter(other -> other != keeper)
                    .sorted(java.util.Comparator.comparing(Entity::getUUID))
                    .toList()
                    .indexOf(RuinAndroid.this);
            // An android that is not in the idle list, for example the keeper, gets indexOf -1 and
            // falls back to its UUID hash.
            return slot >= 0 ? slot : java.lang.Math.floorMod(
                    RuinAndroid.this.getUUID().hashCode(), GUARD_SIDE_OFFSETS.length);
        }
    }

    /**
     * homeAddress must be set, since it is dereferenced here; peers are searched within 16 blocks
     * of the pad.
     */
    private java.util.List<RuinAndroid> idlePeers(ServerLevel level1) {
        net.minecraft.world.phys.Vec3 pad = Vec3.atBottomCenterOf(this.homeAddress.pos().above());
        return level1.getEntitiesOfClass(RuinAndroid.class,
                new net.minecraft.world.phys.AABB(pad, pad).inflate(16.0),
                android -> android.isAlive()
                        && android.guard && this.homeAddress.equals(android.homeAddress)
                        && android.mode == 0 && android.printed()
                        && android.active() && android.getTarget() == null
                        && !android.isWorking() && android.state() == 0);
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(output);
        tag.putBoolean("facility_spawned", this.facilitySpawned);
        tag.putInt("charge", this.charge());
        tag.putInt("print", this.entityData.get(PRINT));
        if (this.homeAddress != null) {
            tag.put("home", NbtCompat.writeBlockPos(this.homeAddress.pos()));
            // The dimension is written only once legacyHomeCheckAt has been cleared below zero.
            if (this.legacyHomeCheckAt < 0) {
                tag.putString("home_dimension", this.homeAddress.dimension().identifier().toString());
            }
        }
        if (this.factoryMade) {
            tag.putBoolean("factory_made", true);
            tag.putBoolean("prototype", this.prototype);
        }
        // All 42 cargo slots are written, empty ones included, so slot positions survive a reload.
        NonNullList<ItemStack> stacks = NonNullList.withSize(42, ItemStack.EMPTY);
        for (int slot = 0; slot < 42; slot++) stacks.set(slot, this.inventory.getItem(slot));
        tag.put("items", NbtCompat.saveAllItems(new CompoundTag(), stacks, this.registryAccess()));
        if (this.hasPickups()) tag.putIntArray("pickups", this.inventory.savePickups());


        ListTag tanks = new ListTag();
        for (FluidTank tank : this.tanks) {
            tanks.add(NbtCompat.writeTank(tank, this.registryAccess(), new CompoundTag()));
        }
        tag.put("tanks", tanks);
        tag.put("chem_tanks", this.saveChems());
        tag.putBoolean("work", this.workEnabled);
        tag.putBoolean("collect", this.collect);
        tag.putInt("store", this.store);
        if (this.escrowRequest != null) {
            tag.store("escrow_request", UUIDUtil.CODEC, this.escrowRequest);
            tag.putInt("work_personal", this.personal);
        }
        if (this.escrowOwner != null) {
            tag.store("escrow_owner", UUIDUtil.CODEC, this.escrowOwner);
        }
        if (this.escrowDimension != null) tag.putString("escrow_dimension", this.escrowDimension);
        if (this.workConsole != null) {
            tag.put("work_console", NbtCompat.writeBlockPos(this.workConsole));
            tag.putInt("work_order", this.workOrder);
            tag.putInt("work_personal", this.personal);
            tag.put("work_state", this.saveWorkState());
        }
        // Guard-only settings are written only for guards, and the reader likewise reads them only
        // when guard is set.
        if (this.guard) {
            tag.putBoolean("guard", true);
            tag.putBoolean("dismantling", this.dismantling);
            if (this.owner != null) {
                tag.store("owner", UUIDUtil.CODEC, this.owner);
            }
            tag.putInt("mode", this.mode);
            tag.putInt("retreat", this.retreatPercent);
            tag.put("patrol", this.patrol.save());
            if (this.life != null) tag.put("life", this.life.save());
            tag.putBoolean("escort", this.escort);
            tag.putBoolean("escort_pending", this.escortPending);
            ListTag memberTag = new ListTag();
            for (UUID member : this.members) memberTag.add(NbtCompat.createUUID(member));
            tag.put("members", memberTag);
            if (this.leader != null) tag.store("leader", UUIDUtil.CODEC, this.leader);
        }
        output.store(tag);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        CompoundTag tag = ValueIoCompat.read(input);
        super.readAdditionalSaveData(input);
        this.facilitySpawned = tag.getBooleanOr("facility_spawned", false);
        if (tag.contains("print")) {
            // The stored print value is clamped to 0..60.
            this.entityData.set(PRINT, Mth.clamp(tag.getIntOr("print", 0), 0, 60));
        }
        this.guard = tag.getBooleanOr("guard", false);
        this.loadHome(tag);
        this.dismantling = tag.getBooleanOr("dismantling", false);
        this.factoryMade = tag.getBooleanOr("factory_made", false);
        this.prototype = tag.getBooleanOr("prototype", false);
        if (this.factoryMade) this.xpReward = 0;
        // The synced flag is updated from the freshly read field so clients see the guard state.
        this.entityData.set(GUARD, this.guard);
        this.loadInventory(tag);
        this.inventory.loadPickups(tag.getIntArray("pickups").orElseGet(() -> new int[0]));

        this.collected = this.hasPickups();
        this.lastCollect = this.tickCount;

        ListTag tanks = tag.getListOrEmpty("tanks");
        for (int index = 0; index < this.tanks.length; index++) {
            // Each tank is emptied first, so a tank with no saved entry loads empty and no fluid
            // is carried over.
            this.tanks[index].setFluid(FluidStack.EMPTY);
            if (index < tanks.size()) {
                NbtCompat.readTank(this.tanks[index], this.registryAccess(), tanks.getCompoundOrEmpty(index));
            }
        }
        this.loadChems(tag.getListOrEmpty("chem_tanks"));
        this.syncTanks();
        // A missing key means enabled; only an explicit false turns work or collect off.
        this.workEnabled = !tag.contains("work") || tag.getBooleanOr("work", false);
        this.collect = !tag.contains("collect") || tag.getBooleanOr("collect", false);
        // floorMod keeps store in 0..2 even for negative input; -1 loads as 2.
        this.store = tag.contains("store") ? java.lang.Math.floorMod(tag.getIntOr("store", 0), 3) : 0;
        NbtCompat.readBlockPos(tag, "work_console").ifPresentOrElse(pos -> {
            this.assignWork(pos, tag.getIntOr("work_order", 0));
            this.personal = tag.getIntOr("work_personal", 0);
            if (tag.contains("work_state")) this.restoreWorkState(tag.getCompoundOrEmpty("work_state"));
        }, this::clearWork);
        if (tag.read("escrow_request", UUIDUtil.CODEC).isPresent()) {
            this.escrowRequest = tag.read("escrow_request", UUIDUtil.CODEC).orElseThrow();
            this.personal = tag.getIntOr("work_personal", 0);
        }
        if (tag.read("escrow_owner", UUIDUtil.CODEC).isPresent()) {
            this.escrowOwner = tag.read("escrow_owner", UUIDUtil.CODEC).orElseThrow();
        }
        if (tag.contains("escrow_dimension")) this.escrowDimension = tag.getStringOr("escrow_dimension", "");
        // A negative saved charge is raised to 0.
        if (tag.contains("charge")) this.entityData.set(CHARGE, Math.max(0, tag.getIntOr("charge", 0)));
        this.owner = tag.read("owner", UUIDUtil.CODEC).isPresent()
                ? tag.read("owner", UUIDUtil.CODEC).orElseThrow()
                : null;

        if (this.guard) {
            this.configure(tag.getIntOr("mode", 0),
                    tag.contains("retreat") ? tag.getIntOr("retreat", 0) : 30);
            this.escort = !tag.contains("escort") || tag.getBooleanOr("escort", false);
            this.escortPending = tag.getBooleanOr("escort_pending", false);
            this.members.clear();
            for (Tag tag2 : tag.getListOrEmpty("members")) {
                this.members.add(NbtCompat.loadUUID(tag2));
            }
            this.leader = tag.read("leader", UUIDUtil.CODEC).isPresent()
                    ? tag.read("leader", UUIDUtil.CODEC).orElseThrow()
                    : null;
            this.patrol.load(tag.getCompoundOrEmpty("patrol"));
            if (this.life != null) this.life.load(tag.getCompoundOrEmpty("life"));
            this.syncPatrolLog();
        }

        // An android loaded with no charge is put into state 1.
        if (this.charge() <= 0) this.setState(1);
    }
}
