// Stand-in for Minecraft's GameTestHelper; the real class ships with the game.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * One running game test over a server level. Positions are relative to the test's origin. The
 * runner calls {@link #tick} once per level tick; the test ends by {@link #succeed}, a failed
 * check, an exception, or its timeout.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final Vec3i size;
    private final int timeoutTicks;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private long tick;
    private boolean done;
    private @Nullable Throwable error;
    /** The last check that did not pass yet; a timeout reports it, as the game does. */
    @Nullable GameTestAssertException lastNotYet;

    public GameTestHelper(ServerLevel level, BlockPos origin, int size, int timeoutTicks) {
        this(level, origin, new Vec3i(size, size, size), timeoutTicks);
    }

    /** A test over the box of the given size whose lowest corner is {@code origin}. */
    public GameTestHelper(ServerLevel level, BlockPos origin, Vec3i size, int timeoutTicks) {
        this.level = level;
        this.origin = origin.immutable();
        this.size = size;
        this.timeoutTicks = timeoutTicks;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public long getTick() {
        return tick;
    }

    public boolean isDone() {
        return done;
    }

    /** Null when the test passed (or is running); the failure otherwise. */
    public @Nullable Throwable getError() {
        return error;
    }

    // ---- positions ----

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public Vec3 absoluteVec(Vec3 relative) {
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public AABB getBounds() {
        return new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + size.getX(),
                origin.getY() + size.getY(), origin.getZ() + size.getZ());
    }

    // ---- blocks ----

    public void setBlock(BlockPos pos, BlockState state) {
        level.setBlock(absolutePos(pos), state, Block.UPDATE_ALL);
    }

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(absolutePos(pos));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(absolutePos(pos));
        if (blockEntity == null) throw new GameTestAssertException("Missing block entity at " + pos);
        return (T) blockEntity;
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        if (!getBlockState(pos).is(block)) throw new GameTestAssertException("Expected " + block + " at " + pos);
    }

    /** Right-clicks the block with the player's main hand. */
    public void useBlock(BlockPos pos, Player player) {
        BlockPos at = absolutePos(pos);
        BlockState state = level.getBlockState(at);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, true);
        var result = state.useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit);
        if (!result.consumesAction()) state.useWithoutItem(level, player, hit);
    }

    // ---- entities ----

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        return spawn(type, Vec3.atBottomCenterOf(pos));
    }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        E entity = type.create(level, EntitySpawnReason.STRUCTURE);
        if (entity == null) throw new GameTestAssertException("Could not create " + type);
        if (entity instanceof Mob mob) mob.setPersistenceRequired();
        Vec3 at = absoluteVec(pos);
        entity.snapTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return entity;
    }

    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos pos) {
        E mob = spawn(type, pos);
        mob.setNoAi(true);
        return mob;
    }

    public ItemEntity spawnItem(Item item, float x, float y, float z) {
        Vec3 at = absoluteVec(new Vec3(x, y, z));
        ItemEntity entity = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(item));
        entity.setDeltaMovement(0.0, 0.0, 0.0);
        level.addFreshEntity(entity);
        return entity;
    }

    /** A player not added to the level, in the given mode. */
    public Player makeMockPlayer(GameType mode) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(), "test-mock-player"));
        player.setGameMode(mode);
        Vec3 at = absoluteVec(Vec3.ZERO);
        player.snapTo(at.x, at.y, at.z);
        return player;
    }

    /** A survival server player added to the level at the test's origin. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(), "test-mock-player"));
        Vec3 at = absoluteVec(Vec3.ZERO);
        player.snapTo(at.x, at.y, at.z);
        level.addFreshEntity(player);
        return player;
    }

    // ---- outcome ----

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        done = true;
    }

    /** Succeeds on the first tick on which the check runs without failing. */
    public void succeedWhen(Runnable check) {
        successConditions.add(check);
    }

    public void runAtTickTime(long tickTime, Runnable action) {
        scheduled.add(new Scheduled(tickTime, action));
    }

    public void runAfterDelay(long delay, Runnable action) {
        runAtTickTime(tick + delay, action);
    }

    public void onEachTick(Runnable action) {
        everyTick.add(action);
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    /** Runs the test body, recording a failure instead of throwing. */
    public void run(java.util.function.Consumer<GameTestHelper> body) {
        guard(() -> body.accept(this));
    }

    /** One tick of the test's own timers and checks (the level ticks separately). */
    public void tick() {
        if (done) return;
        tick++;
        guard(() -> {
            for (Scheduled s : List.copyOf(scheduled)) {
                if (s.tick <= tick) {
                    scheduled.remove(s);
                    s.action.run();
                }
            }
            for (Runnable action : List.copyOf(everyTick)) action.run();
            for (GameTestSequence sequence : List.copyOf(sequences)) sequence.tick(tick);
            for (Runnable check : List.copyOf(successConditions)) {
                try {
                    check.run();
                    succeed();
                    return;
                } catch (GameTestAssertException notYet) {
                    // checked again next tick
                    lastNotYet = notYet;
                }
            }
        });
        if (!done && tick >= timeoutTicks) {
            error = new GameTestAssertException("Test timed out after " + timeoutTicks + " ticks"
                    + (lastNotYet == null ? "" : ": " + lastNotYet.getMessage()));
            done = true;
        }
    }

    private void guard(Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            error = t;
            done = true;
        }
    }

    private record Scheduled(long tick, Runnable action) {
    }
}
