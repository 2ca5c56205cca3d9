// Stand-in for Minecraft's Entity; the real class ships with the game.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * Anything that lives in a level apart from blocks: a position, motion, rotation, a bounding box
 * sized from its type, synced data, and a tick.
 */
public abstract class Entity extends net.neoforged.neoforge.attachment.AttachmentHolder implements SyncedDataHolder {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final net.minecraft.world.damagesource.DamageSources DEFAULT_DAMAGE_SOURCES =
            new net.minecraft.world.damagesource.DamageSources();
    /** A vector saved as a list of three doubles. */
    private static final com.mojang.serialization.Codec<Vec3> VEC3 = com.mojang.serialization.Codec.DOUBLE.listOf()
            .xmap(list -> list.size() == 3 ? new Vec3(list.get(0), list.get(1), list.get(2)) : Vec3.ZERO,
                    vec -> List.of(vec.x, vec.y, vec.z));

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public boolean noPhysics;
    public double fallDistance;
    public int tickCount;
    public int invulnerableTime;
    protected boolean firstTick = true;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean silent;
    private boolean glowing;
    private boolean invisible;
    private int remainingFireTicks;
    private int portalCooldown;
    private int ticksFrozen;
    private @Nullable RemovalReason removalReason;
    private @Nullable Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private @Nullable Entity vehicle;
    private CompoundTag persistentData;
    private java.util.@Nullable Collection<ItemEntity> capturedDrops;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.bb = dimensions.makeBoundingBox(0.0, 0.0, 0.0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
        for (SynchedEntityData.DataValue<?> value : values) onSyncedDataUpdated(entityData.accessorOf(value));
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Sets the UUID, as the client does for an entity the server tells it of. */
    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** The synced values, which the server's entity tracking sends to the clients. */
    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public @Nullable MinecraftServer getServer() {
        return level instanceof ServerLevel server ? server.getServer() : null;
    }

    /** NeoForge's per-entity free-form data, saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean is(Entity other) {
        return this == other;
    }

    // ---- position and motion ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    /** Places the entity and forgets its previous position (no interpolation). */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void snapTo(double x, double y, double z) {
        snapTo(x, y, z, getYRot(), getXRot());
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z);
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) {
        snapTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z);
    }

    /**
     * Moves the entity to a position (parts named in {@code relatives} are offsets from the
     * current ones) in the given level, joining that level when it is another one.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<Relative> relatives,
            float yRot, float xRot, boolean resetCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float newYRot = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float newXRot = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        snapTo(nx, ny, nz, newYRot, newXRot);
        if (level != this.level) {
            setLevel(level);
            level.addFreshEntity(this);
        }
        return true;
    }

    /** Moves the entity as the transition says (level, position, motion, facing), then runs its follow-up. */
    public @org.jspecify.annotations.Nullable Entity teleport(net.minecraft.world.level.portal.TeleportTransition transition) {
        // The transition's relative parts are ignored here because an empty set is passed, and a
        // move to another level keeps this same object; the game honours the transition's
        // relatives and, across levels, makes a copy of the entity in the new level, removes this
        // one and returns the copy.
        teleportTo(transition.newLevel(), transition.position().x, transition.position().y, transition.position().z,
                java.util.Set.of(), transition.yRot(), transition.xRot(), false);
        setDeltaMovement(transition.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hurtMarked = true;
    }

    public void push(Vec3 motion) {
        push(motion.x, motion.y, motion.z);
    }

    public void push(Entity other) {
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double dist = Math.max(Math.abs(dx), Math.abs(dz));
        // The game also skips the push when the two ride the same vehicle or when either has
        // noPhysics set; this stub looks only at their distance.
        if (dist >= 0.01) {
            dist = Math.sqrt(dist);
            dx /= dist;
            dz /= dist;
            double scale = Math.min(1.0, 1.0 / dist) * 0.05;
            if (!other.isVehicle() && other.isPushable()) other.push(dx * scale, 0.0, dz * scale);
            if (!isVehicle() && isPushable()) push(-dx * scale, 0.0, -dz * scale);
        }
    }

    /** Moves by the given offset; the stand-in stops at block collisions only along y, onto solid ground. */
    /** How high the entity walks up without jumping; plain entities climb nothing. */
    public float maxUpStep() {
        return 0.0F;
    }

    /**
     * The mover type is ignored in this stub, and collisions only ask whether the moved box is
     * free, unlike the game, which clips the motion against the actual block and entity shapes.
     */
    public void move(MoverType type, Vec3 motion) {
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            return;
        }
        double dy = motion.y;
        // Each horizontal axis is tried on its own, as the game resolves collisions per axis, so an
        // entity pressed against a block still slides along it.
        boolean blockedX = !level.noCollision(this, getBoundingBox().move(motion.x, 0.0, 0.0));
        double dx = blockedX ? 0.0 : motion.x;
        boolean blockedZ = !level.noCollision(this, getBoundingBox().move(dx, 0.0, motion.z));
        double dz = blockedZ ? 0.0 : motion.z;
        boolean blockedHorizontally = blockedX || blockedZ;
        if (blockedHorizontally && onGround && maxUpStep() > 0.0F) {
            // A walker on the ground climbs a step up to its step height, as the game lets it.
            for (double rise = 1.0 / 16.0; rise <= maxUpStep() + 1.0E-7; rise += 1.0 / 16.0) {
                if (level.noCollision(this, getBoundingBox().move(0.0, rise, 0.0))
                        && level.noCollision(this, getBoundingBox().move(motion.x, rise, motion.z))) {
                    setPos(getX(), getY() + rise, getZ());
                    dx = motion.x;
                    dz = motion.z;
                    blockedHorizontally = false;
                    break;
                }
            }
        }
        boolean blockedVertically;
        if (dy < 0.0) {
            // A fall stops on the first block top between the start and the target.
            double stop = getY() + dy;
            // Only whole-number heights are tried as landing points, so a fall stops on a full
            // block top and never on a slab or other partial shape as it would in the game.
            for (double top = Math.floor(getY()); top > getY() + dy; top -= 1.0) {
                if (!level.noCollision(this, getBoundingBox().move(dx, top - 0.5 - getY(), dz))) {
                    stop = top;
                    break;
                }
            }
            blockedVertically = stop > getY() + dy;
            dy = stop - getY();
        } else {
            blockedVertically = dy != 0.0 && !level.noCollision(this, getBoundingBox().move(dx, dy, dz));
            if (blockedVertically) dy = 0.0;
        }
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        horizontalCollision = blockedHorizontally;
        verticalCollision = blockedVertically;
        onGround = blockedVertically && motion.y < 0.0;
        if (blockedHorizontally) setDeltaMovement(blockedX ? 0.0 : deltaMovement.x, deltaMovement.y, blockedZ ? 0.0 : deltaMovement.z);
        if (blockedVertically) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        if (onGround && fallDistance > 0.0) {
            // The block landed on decides what the fall does; by default it hurts.
            BlockPos landedOn = getOnPos();
            BlockState landedState = level.getBlockState(landedOn);
            landedState.getBlock().fallOn(level, landedState, landedOn, this, fallDistance);
        }
        if (onGround) {
            // What stands on a block is told so each move (belts push, magma burns).
            BlockPos on = getOnPos();
            BlockState onState = level.getBlockState(on);
            onState.getBlock().stepOn(level, on, onState, this);
        }
        if (onGround) fallDistance = 0.0;
        else if (dy < 0.0) fallDistance -= dy;
    }

    /** A player's client starts tracking this entity; a plain entity sends nothing more. */
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
    }

    /** A player's client stops tracking this entity. */
    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
    }

    /** Landing after a fall; a plain entity takes no damage. Returns whether damage was dealt. */
    public boolean causeFallDamage(double fallDistance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** The pitch between the last tick and this one. */
    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    /** The yaw between the last tick and this one. */
    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /**
     * Gives the body yaw here, and setYHeadRot stores nothing; the game's plain entity returns 0
     * and living entities keep a head yaw of their own.
     */
    public float getYHeadRot() {
        return yRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    /** The position between last tick's and this tick's, for drawing between ticks. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(net.minecraft.util.Mth.lerp(partialTick, xo, getX()),
                net.minecraft.util.Mth.lerp(partialTick, yo, getY()),
                net.minecraft.util.Mth.lerp(partialTick, zo, getZ()));
    }

    public int getBlockX() {
        return blockPosition().getX();
    }

    public int getBlockY() {
        return blockPosition().getY();
    }

    public int getBlockZ() {
        return blockPosition().getZ();
    }

    /** What the entity looks at within the distance: the first block (and fluid if asked) on its view ray. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level().clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE,
                this));
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    /**
     * The partial tick is ignored, so this gives the current facing; the game interpolates pitch
     * and yaw between the last tick and this one.
     */
    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * (float) (Math.PI / 180.0);
        float yaw = -yRot * (float) (Math.PI / 180.0);
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch);
        float sinPitch = Mth.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public boolean onGround() {
        return onGround;
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0) setDeltaMovement(deltaMovement.add(0.0, -gravity, 0.0));
    }

    /**
     * Fluid contact is never tracked in this stub, so these three always answer false; the game
     * updates them from the fluids the entity touches each tick.
     */
    public boolean isInWater() {
        return false;
    }

    public boolean isInLava() {
        return false;
    }

    public boolean isUnderWater() {
        return false;
    }

    // ---- size ----

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position.x, position.y, position.z);
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        // Always sizes for the standing pose; the game uses the entity's current pose, so
        // crouching or sleeping sizes are never picked here.
        dimensions = getDimensions(Pose.STANDING);
        eyeHeight = dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    /**
     * The partial tick is ignored here; the game lerps between last tick's eye position and this
     * tick's.
     */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public Vec3 getLightProbePosition(float partialTick) {
        return getEyePosition(partialTick);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        double dx = getX() - pos.x;
        double dy = getY() - pos.y;
        double dz = getZ() - pos.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(double x, double y, double z) {
        return distanceToSqr(new Vec3(x, y, z));
    }

    // ---- lifecycle ----

    public void tick() {
        baseTick();
    }

    /**
     * Fire only counts down here and never hurts, and lava, freezing and falling out of the world
     * are not handled, all of which the game's base tick does.
     */
    public void baseTick() {
        if (firstTick) firstTick = false;
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
        if (invulnerableTime > 0) invulnerableTime--;
        if (portalCooldown > 0) portalCooldown--;
        if (remainingFireTicks > 0) remainingFireTicks--;
        tickCount++;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /** A player's box touched this entity (each tick they overlap); most entities do nothing. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            onRemovedFromLevel();
        }
    }

    public void onRemovedFromLevel() {
    }

    public void onAddedToLevel() {
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvisible() {
        return invisible;
    }

    /**
     * The game first lets spectators see everything and lets teammates see each other when their
     * team allows it; here only the invisible flag counts.
     */
    public boolean isInvisibleTo(Player player) {
        return isInvisible();
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20.0F));
    }

    public boolean isFullyFrozen() {
        return ticksFrozen >= 140;
    }

    public void setPortalCooldown() {
        portalCooldown = 300;
    }

    public boolean isOnPortalCooldown() {
        return portalCooldown > 0;
    }

    // ---- damage ----

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public boolean isInvulnerableToBase(DamageSource source) {
        // The game also makes fire-immune entities ignore fire damage, makes fall-immune types
        // ignore falls, and lets damage tagged to bypass invulnerability through; here only
        // removal and the flag matter.
        return isRemoved() || invulnerable && !source.isCreativePlayer();
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    /** Server-side damage; returns whether it took effect. */
    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    /** Damages on the server; on a client it only reports whether damage could apply. */
    public final boolean hurtOrSimulate(DamageSource source, float amount) {
        return level instanceof ServerLevel server ? hurtServer(server, source, amount) : !isInvulnerableToBase(source);
    }

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return level instanceof ServerLevel server ? server.damageSources() : DEFAULT_DAMAGE_SOURCES;
    }

    /** The item this entity attacks with, if any. */
    public @Nullable ItemStack getWeaponItem() {
        return null;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    // ---- naming ----

    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        // The game adds scoreboard team formatting and a hover card to the display name; in this
        // stub it is the same as getName.
        return getName();
    }

    public @Nullable Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public boolean isAlliedTo(Entity other) {
        return considersEntityAsAlly(other) || other.considersEntityAsAlly(this);
    }

    /** Whether this entity counts {@code other} as on its side; by default nobody is. */
    protected boolean considersEntityAsAlly(Entity other) {
        // In the game this default compares scoreboard teams, so teammates count as allies; here
        // no one does unless a subclass says so.
        return false;
    }

    /** Set when the entity's motion changed on the server and must be sent to clients. */
    public boolean needsSync;

    /** The registries of the entity's level. */
    public net.minecraft.core.RegistryAccess registryAccess() {
        return level().registryAccess();
    }

    /** Whether this side moves the entity: the server always does. */
    public boolean isLocalInstanceAuthoritative() {
        return !level().isClientSide();
    }

    /** Adds {@code input} (strafe, up, forward), turned to the entity's yaw and scaled to {@code amount}, to its motion. */
    public void moveRelative(float amount, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 move = (length > 1.0 ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(getYRot() * ((float) Math.PI / 180F));
        float cos = Mth.cos(getYRot() * ((float) Math.PI / 180F));
        setDeltaMovement(getDeltaMovement().add(move.x * cos - move.z * sin, move.y, move.z * cos + move.x * sin));
    }

    /** How deep the entity stands in fluid of this tag, from its feet up to the fluid's surface. */
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        AABB box = getBoundingBox();
        double height = 0.0;
        for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++) {
            for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++) {
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                    var state = level().getFluidState(pos);
                    if (state.is(fluid)) height = Math.max(height, y + state.getHeight(level(), pos) - box.minY);
                }
            }
        }
        return height;
    }

    public void sendSystemMessage(Component message) {
    }

    // ---- riding ----

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    // ---- interaction ----

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public @Nullable ItemStack getPickResult() {
        return null;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack.copy());
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemLike item) {
        return spawnAtLocation(level, new ItemStack(item));
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return vehicle != null && vehicle == other.vehicle;
    }

    /** NeoForge's drop capture: while set, dropped item entities are collected here instead of spawned. */
    public java.util.@Nullable Collection<ItemEntity> captureDrops() {
        return capturedDrops;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    public net.neoforged.neoforge.entity.PartEntity<?> @Nullable [] getParts() {
        return null;
    }

    // ---- saving ----

    /** Writes the entity with its type id, as a chunk or spawner would. */
    public boolean save(ValueOutput output) {
        if (!shouldBeSaved() || isPassenger()) return false;
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", VEC3, position);
        output.store("Motion", VEC3, deltaMovement);
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putDouble("fall_distance", fallDistance);
        output.putShort("Fire", (short) remainingFireTicks);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.putInt("PortalCooldown", portalCooldown);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.storeNullable("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC, customName);
        if (customNameVisible) output.putBoolean("CustomNameVisible", true);
        if (silent) output.putBoolean("Silent", true);
        if (noGravity) output.putBoolean("NoGravity", true);
        if (glowing) output.putBoolean("Glowing", true);
        if (!tags.isEmpty()) output.store("Tags", com.mojang.serialization.Codec.STRING.listOf(), List.copyOf(tags));
        if (persistentData != null && !persistentData.isEmpty()) output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
        if (hasAttachments()) serializeAttachments(output.child(ATTACHMENTS_NBT_KEY));
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        Vec3 pos = input.read("Pos", VEC3).orElse(Vec3.ZERO);
        setDeltaMovement(input.read("Motion", VEC3).orElse(Vec3.ZERO));
        snapTo(pos.x, pos.y, pos.z, input.getFloatOr("Yaw", 0.0F), input.getFloatOr("Pitch", 0.0F));
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        remainingFireTicks = input.getShortOr("Fire", (short) 0);
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        portalCooldown = input.getIntOr("PortalCooldown", 0);
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> uuid = id);
        customName = input.read("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC).orElse(null);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        silent = input.getBooleanOr("Silent", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        glowing = input.getBooleanOr("Glowing", false);
        tags.clear();
        input.read("Tags", com.mojang.serialization.Codec.STRING.listOf()).ifPresent(tags::addAll);
        persistentData = input.read("NeoForgeData", CompoundTag.CODEC).orElse(null);
        input.child(ATTACHMENTS_NBT_KEY).ifPresent(this::deserializeAttachments);
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY()
                + ", z=" + getZ() + "]";
    }

    /** Why an entity left its level, and whether it should still be saved. */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

}
