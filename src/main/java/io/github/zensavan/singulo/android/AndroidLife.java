/*
 * Runs a kept android's idle routines as a movement-and-look AI goal. canUse checks that she is
 * free, waits out a random cooldown, then has choose and prepare pick a routine, a target spot and
 * a tick budget. tick counts that budget down and hands each tick to the routine's handler, and
 * the goal ends when the budget hits zero or she stops being free. Chatting links two instances:
 * the starter calls invite on the neighbour, so both run CHAT with the same budget, and stop on
 * either side cuts the other short. Only a carried item is saved, and loading drops it on the
 * ground.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.compat.ItemResourceView;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jspecify.annotations.Nullable;

/**
 * Idle routines for kept androids. When free and at home, it picks a routine by time of day and weather:
 * sitting or napping, watching the sunset or the stars, tending crops and pots, tidying a dropped item
 * into a chest, sweeping, sheltering from rain, chatting with a neighbour. It breaks off as soon as it is needed.
 */
final class AndroidLife extends Goal {
    enum Kind { SIT, NAP, TEND, SWEEP, TIDY, CHAT, SHELTER, SUNSET, STARGAZE }

    /** Search radius around home for props and work; routines simply skip when nothing fits. */
    private static final int RANGE = 10;
    /**
     * Bounds of the random wait between decisions; canUse draws from nextInt(600), so the next
     * check lands 300 to 899 ticks later.
     */
    private static final int COOLDOWN_MIN = 300;
    private static final int COOLDOWN_MAX = 900;
    /** Give up walking after this long. */
    private static final int GIVE_UP = 300;
    /** A dropped item must lie for ten seconds before it counts as someone's mess. */
    private static final int ITEM_AGE = 200;
    /**
     * Matched against the underscore-separated words of a block's registry path, so "oak_bench"
     * counts but a word merely containing "seat" does not.
     */
    private static final Set<String> SEAT_WORDS = Set.of("chair", "seat", "bench", "stool", "sofa", "couch", "armchair");

    private final RuinAndroid android;
    private @Nullable Kind kind;
    /** Where the routine is done: a seat, a crop or pot, an item, a floor tile. */
    private @Nullable BlockPos spot;
    /** Exact position once seated. */
    private @Nullable Vec3 seat;
    private float seatYaw;
    /**
     * Lets reach stop navigation only on the first tick she is on the spot, not on every tick she
     * stays there.
     */
    private boolean arrived;
    /**
     * Ticks left in the current routine; tick decrements it, and canContinueToUse ends the goal
     * once it is no longer positive.
     */
    private int left;
    /**
     * Ticks spent walking toward the current target, shared by reach, near and chat and checked
     * against GIVE_UP; start resets it, and so does tidy after a pickup.
     */
    private int travel;
    /**
     * Tick count before which canUse will not make a new decision; hurry and invite move it.
     */
    private int nextTick;
    /**
     * An item picked up during TIDY and not yet stored; every exit path puts it back into the
     * world.
     */
    private ItemStack held = ItemStack.EMPTY;
    private @Nullable ItemEntity item;
    private @Nullable BlockPos chest;
    private @Nullable RuinAndroid partner;
    private @Nullable Vec3 meet;
    /**
     * Set by invite so the next canUse starts the chat without waiting for the cooldown; start
     * clears it.
     */
    private boolean invited;

    AndroidLife(RuinAndroid android) {
        this.android = android;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        // The first decision comes 200 to 599 ticks after the goal is created.
        nextTick = 200 + android.getRandom().nextInt(400);
    }

    /** Decide on the next check, skipping the cooldown. */
    void hurry() {
        nextTick = 0;
    }

    /**
     * findPeer checks this so an android already doing a routine is never invited to chat.
     */
    boolean busy() {
        return kind != null;
    }

    String describe() {
        return kind + " left=" + left + " travel=" + travel + " next=" + (nextTick - android.tickCount)
                + " free=" + free();
    }

    private boolean free() {
        // Must be a guard that is printed and active, with no target and no work in progress,
        // before any routine can start or go on.
        if (!(android.isGuard() && android.printed() && android.active()) || android.getTarget() != null || android.isWorking()) {
            return false;
        }
        // No home, or in a mode that keeps it on duty.
        if (android.home() == null || android.mode() == 2 || android.mode() == 0) {
            return false;
        }
        int state = android.state();
        // State 0 or a state that lifeState accepts; any other state belongs to other behaviour
        // and blocks her.
        if (state != 0 && !RuinAndroid.lifeState(state)) {
            return false; // another state is playing out; let that finish
        }
        // Both conditions must hold: hurt by a mob within the last 200 ticks and still below full
        // health.
        if (android.getHealth() < android.getMaxHealth() && android.tickCount - android.getLastHurtByMobTimestamp() < 200) {
            return false; // recently hurt
        }
        // In mode 3 she is free only while her patrol is not active.
        return !(android.level() instanceof ServerLevel level && android.mode() == 3 && android.patrol.active(level));
    }

    @Override
    public boolean canUse() {
        if (!(android.level() instanceof ServerLevel level) || !free()) {
            return false;
        }
        // The neighbour's invite already set kind, spot and left, so returning true here starts
        // the chat as it was arranged.
        if (invited) {
            return true; // the other half of an act someone started; ignore the cooldown
        }
        if (android.tickCount < nextTick) {
            return false;
        }
        // The cooldown is set before choose runs, so a failed choice still waits the full interval
        // before the next try.
        nextTick = android.tickCount + COOLDOWN_MIN + android.getRandom().nextInt(COOLDOWN_MAX - COOLDOWN_MIN);
        return choose(level);
    }

    @Override
    public boolean canContinueToUse() {
        // Re-checking free every tick means a target, damage or a mode change ends the routine at
        // once, and stop then cleans up.
        return kind != null && left > 0 && free();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        invited = false;
        arrived = false;
        travel = 0;
    }

    @Override
    public void stop() {
        // Resets the state only if it is still one of the life states set by sit, tend or sweep,
        // and leaves any other behaviour's state alone.
        if (RuinAndroid.lifeState(android.state())) {
            android.setState(0);
        }
        android.setNapping(false);
        // An interrupted TIDY leaves the carried item on the ground instead of losing it.
        dropHeld();
        // Seated: step forward off the seat, onto the top of the seat's block.
        if (seat != null) {
            // Seat at y 64.5 facing yaw 0: she moves 0.7 blocks along that yaw and up to y 65, the
            // top of the seat's block.
            Vec3 up = seat.add(Vec3.directionFromRotation(0, seatYaw).scale(0.7));
            android.setPos(up.x, Math.ceil(seat.y), up.z);
        }
        kind = null;
        spot = null;
        seat = null;
        item = null;
        chest = null;
        meet = null;
        // Cut the partner's chat short too.
        if (partner != null && partner.life != null && partner.life.partner == android) {
            partner.life.partner = null;
            // With left at 1, the partner's next tick takes it to 0, so its goal stops one tick
            // later through its own stop.
            partner.life.left = Math.min(partner.life.left, 1);
        }
        partner = null;
        invited = false;
    }

    private BlockPos anchor() {
        return android.home() == null ? android.blockPosition() : android.home();
    }

    private boolean choose(ServerLevel level) {
        // The day clock taken modulo 24000, so the sunset window of 11800 to 13199 works on any
        // day.
        long tick = level.getDefaultClockTime() % 24000;
        boolean rainingOnHer = level.isRainingAt(android.blockPosition().above());
        boolean umbrella = android.decor(2).getItem() instanceof AndroidAccessoryItem a && "umbrella".equals(a.style());

        // Weather trumps whim: in the rain without an umbrella she wants a roof overhead.
        if (rainingOnHer && !umbrella) {
            // SHELTER lasts 1200 ticks at most, and the SHELTER case in tick shortens it once she
            // is dry.
            BlockPos under = findSpot(level, pos -> !level.canSeeSky(pos));
            if (under != null) {
                return begin(Kind.SHELTER, under, 20 * 60);
            }
        }
        // A mess beats everything whim has left (rain excepted): floors before leisure.
        if (prepare(level, Kind.TIDY)) {
            return true;
        }

        List<Kind> mood = new ArrayList<>();
        // Repeated entries weight the shuffle; for example, by day SIT, TEND and CHAT each take
        // two of seven slots and SWEEP only one, so SWEEP is the least likely to be tried first.
        if (level.isDarkOutside()) {
            // Night is for sleeping; stargazing only when it isn't raining.
            mood.add(Kind.NAP);
            mood.add(Kind.NAP);
            if (!level.isRaining()) {
                mood.add(Kind.STARGAZE);
            }
        } else if (tick >= 11800 && tick < 13200 && !level.isRaining()) {
            mood.add(Kind.SUNSET);
            mood.add(Kind.SUNSET);
            mood.add(Kind.SIT);
        } else {
            mood.add(Kind.SIT);
            mood.add(Kind.SIT);
            mood.add(Kind.TEND);
            mood.add(Kind.TEND);
            mood.add(Kind.SWEEP);
            mood.add(Kind.CHAT);
            mood.add(Kind.CHAT);
        }
        // The shuffle takes a seed from the android's own random source, and the loop then takes
        // the first routine whose prepare finds something to do.
        Collections.shuffle(mood, new Random(android.getRandom().nextLong()));
        for (Kind next : mood) {
            if (prepare(level, next)) {
                return true;
            }
        }
        return false; // nothing fits; she just stands where she is
    }

    private boolean begin(Kind next, @Nullable BlockPos at, int duration) {
        kind = next;
        spot = at;
        left = duration;
        return true;
    }

    /** Find what a routine needs; false when there is nothing to do it to. */
    private boolean prepare(ServerLevel level, Kind next) {
        RandomSource random = android.getRandom();
        switch (next) {
            case SIT, NAP -> {
                BlockPos furniture = findSeat(level);
                if (furniture == null) {
                    // No furniture: she'll make do with an open patch of floor.
                    furniture = findSpot(level, pos -> true);
                }
                // NAP runs 1200 to 2380 ticks and SIT runs 400 to 780; spot is either a seat block
                // or a floor tile, which sit tells apart later.
                return furniture != null && begin(next, furniture, next == Kind.NAP ? 20 * (60 + random.nextInt(60)) : 20 * (20 + random.nextInt(20)));
            }
            case TEND -> {
                // Any crop counts, and a flower pot only when it holds a plant.
                BlockPos tended = findBlock(level, state -> state.getBlock() instanceof CropBlock || state.getBlock() instanceof FlowerPotBlock f && f.getPotted() != Blocks.AIR);
                return tended != null && begin(Kind.TEND, tended, 20 * (5 + random.nextInt(3)));
            }
            case SWEEP -> {
                BlockPos floor = findSpot(level, pos -> true);
                return floor != null && begin(Kind.SWEEP, floor, 20 * (4 + random.nextInt(3)));
            }
            case TIDY -> {
                // The chest is stored in the field even if no item is found, and it is overwritten
                // on the next TIDY attempt.
                chest = findBlock(level, state -> state.getBlock() instanceof ChestBlock || state.getBlock() instanceof BarrelBlock);
                if (chest == null) {
                    return false;
                }
                // Only items older than ITEM_AGE that can be picked up now; one is picked at
                // random, not the nearest.
                List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(anchor()).inflate(RANGE),
                        e -> e.isAlive() && e.getAge() > ITEM_AGE && !e.hasPickUpDelay());
                if (drops.isEmpty()) {
                    return false;
                }
                item = drops.get(random.nextInt(drops.size()));
                // Gives 800 ticks for the whole walk to the item, then to the chest; the item's
                // current position is the spot.
                return begin(Kind.TIDY, item.blockPosition(), 20 * 40);
            }
            case CHAT -> {
                RuinAndroid neighbour = findPeer(level);
                if (neighbour == null) {
                    return false;
                }
                // The meeting point is the midpoint of the two positions; chat later has each one
                // stand 0.8 blocks to her own side of it.
                Vec3 middle = android.position().add(neighbour.position()).scale(0.5);
                partner = neighbour;
                meet = middle;
                // The neighbour picks the random 200 to 300 tick length, and reading it back gives
                // both sides the same budget.
                neighbour.life.invite(android, middle, 20 * (10 + random.nextInt(6)));
                return begin(Kind.CHAT, BlockPos.containing(middle), neighbour.life.left);
            }
            case SUNSET, STARGAZE -> {
                BlockPos window = findSpot(level, level::canSeeSky);
                return window != null && begin(next, window, 20 * (12 + random.nextInt(10)));
            }
            default -> {
                return false;
            }
        }
    }

    /** A kept neighbour asked to chat: treat her invitation as her next life decision. */
    void invite(RuinAndroid other, Vec3 middle, int duration) {
        partner = other;
        meet = middle;
        invited = true;
        kind = Kind.CHAT;
        spot = BlockPos.containing(middle);
        left = duration;
        // Puts the neighbour's own cooldown 300 ticks ahead; the invited flag lets the chat itself
        // start before that.
        nextTick = android.tickCount + COOLDOWN_MIN;
    }

    private @Nullable RuinAndroid findPeer(ServerLevel level) {
        // Returns the first android the query yields that passes the filter, not the nearest; the
        // same owner is required, and a null owner matches only another null owner.
        for (RuinAndroid other : level.getEntitiesOfClass(RuinAndroid.class, new AABB(anchor()).inflate(RANGE),
                o -> o != android && o.isAlive() && o.isGuard() && Objects.equals(o.owner(), android.owner())
                        && o.life != null && !o.napping() && !o.life.busy() && o.life.free())) {
            return other;
        }
        return null;
    }

    /** Drop whatever she carries back into the world. */
    void dropHeld() {
        if (!held.isEmpty()) {
            ItemStack drop = held;
            held = ItemStack.EMPTY;
            if (android.level() instanceof ServerLevel level) {
                android.spawnAtLocation(level, drop);
            }
        }
    }

    /** Where she sits on a seat block: its collision top, nudged toward the front on stairs and slabs. */
    private Vec3 seatPosition(ServerLevel level, BlockPos at, BlockState state) {
        VoxelShape shape = state.getCollisionShape(level, at);
        // Collision top of the seat block; an empty shape, a non-positive top or one above 0.9 all
        // fall back to 0.5.
        double top = shape.isEmpty() ? 0.5 : shape.max(Direction.Axis.Y);
        if (top <= 0 || top > 0.9) {
            top = 0.5; // odd shapes: fall back to half height
        }
        Direction front = seatFront(state);
        // For example, a bottom stair whose facing is north has its front turned south, so she
        // sits 0.3 blocks toward +Z from the block centre.
        double shift = state.getBlock() instanceof StairBlock || state.getBlock() instanceof SlabBlock ? 0.3 : 0.0;
        return new Vec3(at.getX() + 0.5 + front.getStepX() * shift, at.getY() + top,
                at.getZ() + 0.5 + front.getStepZ() * shift);
    }

    private Direction seatFront(BlockState state) {
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.fromYRot(android.getYRot());
        // Blocks without a horizontal facing use her own yaw; stairs sit the other way round.
        return state.getBlock() instanceof StairBlock ? facing.getOpposite() : facing;
    }

    private boolean seatClear(ServerLevel level, Vec3 at) {
        // Her bounding box moved onto the seat must not collide with anything.
        return level.noCollision(android, android.getBoundingBox().move(at.subtract(android.position())));
    }

    /** Chairs, stools, benches, sofas: a seat block by name, or a bottom-half stair or slab. */
    private @Nullable BlockPos findSeat(ServerLevel level) {
        // Seats somebody else claimed are off the menu.
        Set<BlockPos> claimed = new HashSet<>();
        // A box four blocks wider than the search, so androids sitting at the edge of the range
        // still have their seats counted.
        for (RuinAndroid other : level.getEntitiesOfClass(RuinAndroid.class, new AABB(anchor()).inflate(RANGE + 4),
                o -> o != android && o.life != null)) {
            if ((other.life.kind == Kind.SIT || other.life.kind == Kind.NAP) && other.life.spot != null) {
                // Only SIT and NAP claim a spot, and only seat blocks are filtered against it;
                // floor tiles from findSpot are not checked.
                claimed.add(other.life.spot);
            }
        }
        return findBlock(level, (pos, state) -> {
            if (claimed.contains(pos)) {
                return false;
            }
            if (state.getBlock() instanceof StairBlock) {
                // Only bottom-half stairs and slabs, and only when her box fits at the seat point.
                return state.getValue(StairBlock.HALF) == Half.BOTTOM && seatClear(level, seatPosition(level, pos, state));
            }
            if (state.getBlock() instanceof SlabBlock) {
                return state.getValue(SlabBlock.TYPE) == SlabType.BOTTOM && seatClear(level, seatPosition(level, pos, state));
            }
            // Otherwise judge by the words in the block's registry name.
            boolean named = false;
            for (String part : BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().split("_")) {
                named |= SEAT_WORDS.contains(part);
            }
            if (!named) {
                return false;
            }
            VoxelShape shape = state.getCollisionShape(level, pos);
            // Named seats also need a collision top of at most 0.9 (or no collision shape) so she
            // is not perched on a full block.
            return (shape.isEmpty() || shape.max(Direction.Axis.Y) <= 0.9) && seatClear(level, seatPosition(level, pos, state));
        });
    }

    private @Nullable BlockPos findBlock(ServerLevel level, Predicate<BlockState> test) {
        // Adapts a state-only test to the position-aware scan.
        return findBlock(level, (pos, state) -> test.test(state));
    }

    /** Nearest match around home, measured from where she stands. */
    private @Nullable BlockPos findBlock(ServerLevel level, BiPredicate<BlockPos, BlockState> test) {
        BlockPos center = anchor();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Scans 21 by 7 by 21 blocks around home (3087 positions) on each call; distance is
        // measured from where she stands, and on a tie the first block found is kept.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-RANGE, -3, -RANGE), center.offset(RANGE, 3, RANGE))) {
            if (!test.test(pos, level.getBlockState(pos))) {
                continue;
            }
            double from = pos.distSqr(android.blockPosition());
            if (from < bestDistance) {
                bestDistance = from;
                // betweenClosed reuses one mutable position, so the match must be copied before
                // the loop moves on.
                best = pos.immutable();
            }
        }
        return best;
    }

    /** A random open floor tile (two blocks of clearance) around home that the predicate accepts. */
    private @Nullable BlockPos findSpot(ServerLevel level, Predicate<BlockPos> extra) {
        RandomSource random = android.getRandom();
        BlockPos center = anchor();
        for (int i = 0; i < 24; i++) {
            // Up to 24 random tries in a box 10 blocks out from home horizontally and 2 blocks up
            // or down; null when all 24 fail.
            BlockPos feet = center.offset(random.nextInt(RANGE * 2 + 1) - RANGE, random.nextInt(5) - 2, random.nextInt(RANGE * 2 + 1) - RANGE);
            if (level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP) && level.getBlockState(feet).isAir()
                    && level.getBlockState(feet.above()).isAir() && extra.test(feet) && !feet.equals(center.above())) {
                return feet;
            }
        }
        return null;
    }

    @Override
    public void tick() {
        if (!(android.level() instanceof ServerLevel level) || kind == null) {
            return;
        }
        // The countdown runs even while she walks, so travel time comes out of the routine's
        // budget.
        left--;
        switch (kind) {
            case SIT, NAP -> sit(level);
            case TEND -> tend(level);
            case SWEEP -> sweep(level);
            case TIDY -> tidy(level);
            case CHAT -> chat(level);
            case SHELTER -> {
                // Until she arrives the full budget stands; once there and out of the rain, at
                // most 100 ticks remain.
                if (reach(spot) && !level.isRainingAt(android.blockPosition().above())) {
                    // No rain on her here: wind down soon.
                    left = Math.min(left, 100);
                }
            }
            case SUNSET -> {
                if (reach(spot)) {
                    // Look west, a little above the horizon.
                    android.getLookControl().setLookAt(android.getX() - 20, android.getEyeY() + 2, android.getZ());
                }
            }
            case STARGAZE -> {
                if (reach(spot)) {
                    // A point 20 blocks above her eyes with only a small horizontal offset; the
                    // slow yaw speed and fast pitch speed make her tip her head up sharply.
                    android.getLookControl().setLookAt(android.getX() + 1, android.getEyeY() + 20, android.getZ() + 1, 10, 80);
                }
            }
        }
    }

    /** Walks to the routine's point; true once she's standing on it. Gives up past {@link #GIVE_UP}. */
    private boolean reach(@Nullable BlockPos point) {
        if (point == null) {
            left = 0;
            return false;
        }
        Vec3 target = Vec3.atBottomCenterOf(point);
        // Arrived when within 1.3 blocks horizontally and 1.5 vertically of the block's bottom
        // centre.
        if (android.position().subtract(target).horizontalDistance() < 1.3 && Math.abs(android.getY() - target.y) < 1.5) {
            if (!arrived) {
                arrived = true;
                android.getNavigation().stop();
            }
            return true;
        }
        // Giving up sets left to 0, so the goal ends when canContinueToUse checks it.
        if (++travel > GIVE_UP) {
            left = 0;
            return false;
        }
        // A new path is asked for when the old one ends and also every 20 ticks (travel 1, 21,
        // 41...), so a moving obstacle or a stale path does not stall her.
        if (android.getNavigation().isDone() || travel % 20 == 1) {
            android.getNavigation().moveTo(target.x, target.y, target.z, 0.7);
        }
        return false;
    }

    private void sit(ServerLevel level) {
        if (seat == null) {
            BlockState state = level.getBlockState(spot);
            // A solid, non-replaceable block at the spot means a seat from findSeat; air or a
            // replaceable block means the floor tile from findSpot.
            boolean furniture = !state.isAir() && !state.canBeReplaced();
            if (!near(furniture ? spot : spot, furniture ? 2.0 : 1.6)) {
                return;
            }
            if (furniture) {
                Vec3 perch = seatPosition(level, spot, state);
                // Checked again on arrival because something may now block the seat point.
                if (!seatClear(level, perch)) {
                    left = 0; // the seat got blocked mid-walk: elsewhere
                    return;
                }
                seatYaw = seatFront(state).toYRot();
                seat = perch;
                android.setState(90);
            } else {
                // No furniture: she settles right where she stands.
                seat = android.position();
                seatYaw = android.getYRot();
                android.setState(91);
            }
            android.getNavigation().stop();
            android.setNapping(kind == Kind.NAP);
        }
        // Pinned to the seat and zero motion every tick, because the body would otherwise drift or
        // fall off the raised point.
        android.setPos(seat.x, seat.y, seat.z);
        android.setDeltaMovement(Vec3.ZERO);
        android.setYRot(seatYaw);
        android.setYBodyRot(seatYaw);
        if (kind == Kind.NAP) {
            android.setYHeadRot(seatYaw);
        } else if (left % 80 == 0) {
            // Every 80 ticks a random angle between -90 and 90 degrees, halved to -45 to 45, turns
            // her gaze from the seat's yaw to a point 5 blocks ahead.
            double yaw = (android.getRandom().nextDouble() * Math.PI - Math.PI / 2);
            Vec3 nearby = android.getEyePosition().add(Vec3.directionFromRotation(0, seatYaw + (float) Math.toDegrees(yaw) * 0.5f).scale(5));
            android.getLookControl().setLookAt(nearby.x, nearby.y, nearby.z);
        }
    }

    /**
     * Like reach with an adjustable horizontal range and a 1.6 vertical tolerance, but with no
     * arrived flag and no navigation stop on arrival.
     */
    private boolean near(BlockPos point, double range) {
        Vec3 target = Vec3.atBottomCenterOf(point);
        if (android.position().subtract(target).horizontalDistance() < range && Math.abs(android.getY() - target.y) < 1.6) {
            return true;
        }
        if (++travel > GIVE_UP) {
            left = 0;
            return false;
        }
        if (android.getNavigation().isDone() || travel % 20 == 1) {
            android.getNavigation().moveTo(target.x, target.y, target.z, 0.7);
        }
        return false;
    }

    private void tend(ServerLevel level) {
        if (!near(spot, 1.9)) {
            return;
        }
        android.getNavigation().stop();
        Vec3 target = Vec3.atCenterOf(spot);
        android.getLookControl().setLookAt(target.x, target.y, target.z, 30, 60);
        // atan2 in radians times 180/pi gives degrees, and subtracting 90 fits Minecraft yaw: a
        // target straight along +Z gives 90 - 90 = 0, which faces south.
        android.setYRot((float) (Mth.atan2(target.z - android.getZ(), target.x - android.getX()) * 57.2957763671875) - 90);
        android.setYBodyRot(android.getYRot());
        if (android.state() != 92) {
            android.setState(92);
        }
        // Particles every 10 ticks of the countdown and a sound only when left is also a multiple
        // of 30, so one tick in three of those adds a sound.
        if (left % 10 == 0) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, target.x, target.y + 0.3, target.z, 2, 0.25, 0.2, 0.25, 0);
            if (left % 30 == 0) {
                level.playSound(null, target.x, target.y, target.z, SinguloSounds.get("android.tend"), SoundSource.NEUTRAL, 0.4f, 0.9f + android.getRandom().nextFloat() * 0.3f);
            }
        }
    }

    private void sweep(ServerLevel level) {
        if (!reach(spot)) {
            return;
        }
        if (android.state() != 93) {
            android.setState(93);
        }
        // Every 8 ticks a puff and a sound 0.7 blocks ahead along her yaw; every 40 ticks she
        // turns 25 degrees, so she sweeps in a slow circle.
        if (left % 8 == 0) {
            Vec3 under = android.position().add(Vec3.directionFromRotation(0, android.getYRot()).scale(0.7));
            level.sendParticles(ParticleTypes.POOF, under.x, under.y + 0.1, under.z, 1, 0.2, 0.02, 0.2, 0.005);
            level.playSound(null, under.x, under.y, under.z, SinguloSounds.get("android.sweep"), SoundSource.NEUTRAL, 0.35f, 0.9f + android.getRandom().nextFloat() * 0.25f);
        }
        if (left % 40 == 0) {
            android.setYRot(android.getYRot() + 25);
        }
    }

    private void tidy(ServerLevel level) {
        if (held.isEmpty()) {
            // Runs in two phases: with empty hands she fetches the item, and with an item she
            // walks to the chest.
            if (item == null || !item.isAlive()) {
                left = 0; // someone else picked it up, or it despawned
                return;
            }
            if (!near(item.blockPosition(), 2)) {
                return;
            }
            // The stack is copied before the entity is discarded so the carried item outlives it.
            held = item.getItem().copy();
            item.discard();
            item = null;
            // Restarts the walk counter so the trip to the chest gets its own GIVE_UP budget.
            travel = 0;
            android.gesture(2, null);
            android.playSound(SoundEvents.ITEM_PICKUP, 0.4f, 1.3f);
            return;
        }
        if (chest == null || !near(chest, 1.9)) {
            return;
        }
        IItemHandler store = ItemResourceView.find(level, chest, null);
        // With no item handler at the chest the whole stack counts as leftover and is dropped
        // where she stands.
        ItemStack leftover = store == null ? held : ItemHandlerHelper.insertItemStacked(store, held, false);
        held = ItemStack.EMPTY;
        if (!leftover.isEmpty() && android.level() instanceof ServerLevel setLevel) {
            // Whatever didn't fit goes back on the ground.
            android.spawnAtLocation(setLevel, leftover);
        }
        android.playSound(SoundEvents.CHEST_CLOSE, 0.4f, 1.4f);
        // Ends the routine right after the insert, whether or not everything fit.
        left = 0;
    }

    private void chat(ServerLevel level) {
        if (partner == null || !partner.isAlive() || meet == null) {
            left = 0;
            return;
        }
        // Stand at the meeting point offset from the partner, toward where she herself came from.
        Vec3 from = android.position().subtract(partner.position()).multiply(1, 0, 1);
        Vec3 spot = from.lengthSqr() < 1.0E-4 ? meet : meet.add(from.normalize().scale(0.8));
        // Walks until within one block of her own standing point, with the same GIVE_UP limit and
        // repath rhythm as reach.
        if (android.position().subtract(spot).horizontalDistance() > 1.0) {
            if (++travel > GIVE_UP) {
                left = 0;
                return;
            }
            if (android.getNavigation().isDone() || travel % 20 == 1) {
                android.getNavigation().moveTo(spot.x, spot.y, spot.z, 0.7);
            }
            return;
        }
        android.getNavigation().stop();
        android.getLookControl().setLookAt(partner, 30, 30);
        // Every three seconds, on a beat offset by the partner's id.
        if ((left + (partner.getId() & 15)) % 60 == 0) {
            // Gesture 2 one time in three, otherwise gesture 3, aimed at the partner.
            android.gesture(android.getRandom().nextInt(3) == 0 ? 2 : 3, partner);
            level.sendParticles(ParticleTypes.NOTE, android.getX(), android.getEyeY() + 0.6, android.getZ(), 1, 0, 0, 0,
                    android.getRandom().nextInt(24) / 24.0);
            android.playSound(SinguloSounds.get("android.chatter"), 0.5f, 0.9f + android.getRandom().nextFloat() * 0.3f);
        }
    }

    CompoundTag save() {
        // Only the carried item is saved; kind, spot and the rest are dropped, so any routine ends
        // on reload.
        CompoundTag tag = new CompoundTag();
        if (!held.isEmpty()) {
            tag.put("held", NbtCompat.save(held, android.registryAccess()));
        }
        return tag;
    }

    void load(CompoundTag tag) {
        // A saved item is spawned back into the world at once, so after loading she never holds an
        // item without a routine to store it.
        held = tag.contains("held") ? NbtCompat.parseOptional(android.registryAccess(), tag.getCompoundOrEmpty("held")) : ItemStack.EMPTY;
        if (!held.isEmpty()) {
            if (android.level() instanceof ServerLevel level) {
                android.spawnAtLocation(level, held);
            }
            held = ItemStack.EMPTY;
        }
    }
}
