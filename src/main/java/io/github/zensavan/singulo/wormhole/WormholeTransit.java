/*
 * Moves players and projectiles from one wormhole mouth to its paired mouth, which may be in
 * another dimension. A block-entity tick teleports players standing in a mouth's opening, and an
 * entity pre-tick handler intercepts projectiles whose next step crosses a mouth face. Both paths
 * require the two mouths to name each other as partners, and both wake an unloaded partner through
 * DroneWormhole. They map the offset from the entry mouth's center onto the exit mouth by rotating
 * it a whole number of quarter turns. Players fall back to a searched safe exit when the mapped
 * spot is blocked.
 */
package io.github.zensavan.singulo.wormhole;

import io.github.zensavan.singulo.drone.DroneWormhole;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.mixin.ProjectileAccessor;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jspecify.annotations.Nullable;

/** Teleportation of players and projectiles between two paired wormhole mouths. */
public final class WormholeTransit {
    /** How many blocks below an arrival point are searched for support. */
    static final int FLOOR_DEPTH = 4;

    private WormholeTransit() {}

    public static Vec3 center(WormholeMouthBlockEntity self) {
        // The reference point is two blocks above the block's center; openings, crossings and
        // offsets are all measured from it.
        return Vec3.atCenterOf(self.getBlockPos()).add(0, 2, 0);
    }
    /** The passable opening of the mouth: slim in depth, frame-sized in width and height. */
    public static AABB opening(WormholeMouthBlockEntity self) {
        var out = facing(self);
        var c = center(self);
        // Thin along the facing axis and wide across it. A mouth facing east or west gets
        // half-extents 0.28, 1.45 and 1.35 in x, y and z, a box 0.56 deep, 2.9 tall and 2.7 wide.
        double depth = out.getAxis() == Direction.Axis.X ? 0.28 : 1.35;
        double halfWidth = out.getAxis() == Direction.Axis.Z ? 0.28 : 1.35;
        return new AABB(c, c).inflate(depth, 1.45, halfWidth);
    }

    public record Arrival(Vec3 pos, float yRot, Vec3 motion) {}

    public static void tick(WormholeMouthBlockEntity self, ServerLevel level) {
        if (!self.traversable() || self.size() <= 0) return;
        var other = self.partner();
        if (other == null) {
            // Partner not loaded: wake it while a player stands in the opening.
            var entry = self.partnerPos();
            // The partner is woken only while a living non-spectator player stands in the opening;
            // that player is teleported on a later tick, once partner() resolves.
            var target = entry == null ? null : level.getServer().getLevel(entry.dimension());
            if (target != null && !level.getEntitiesOfClass(ServerPlayer.class, opening(self),
                    p -> p.isAlive() && !p.isSpectator()).isEmpty())
                DroneWormhole.wake(target, entry.pos());
            return;
        }
        if (other == null || !other.traversable() || !other.open()
            || !(other.getLevel() instanceof ServerLevel to)) return;
        // Pairing must be mutual; a partner that now points at another mouth accepts no
        // travellers.
        if (other.partner() != self) return;

        for (var player : level.getEntitiesOfClass(ServerPlayer.class, opening(self),
            LivingEntity::isAlive)) {
            if (player.isSpectator() || player.isPassenger() || player.isVehicle() || player.isSleeping()) continue;
            // A player who just arrived stands in the partner's opening on cooldown, and
            // refreshing it there keeps them from being sent straight back until they step out.
            if (player.isOnPortalCooldown()) { player.setPortalCooldown(); continue; }
            var arrival = arrival(self, other, to, player);
            if (arrival == null) continue;
            player.closeContainer();
            player.teleportTo(to, arrival.pos().x, arrival.pos().y, arrival.pos().z,
                Set.of(), arrival.yRot(), player.getXRot(), false);
            // The rotated velocity is applied after the teleport and sent to the client explicitly
            // with a motion packet.
            player.setDeltaMovement(arrival.motion());
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
            // Resetting fall distance keeps a fall before entry from counting at the exit.
            player.fallDistance = 0;
            player.setPortalCooldown();
        }
    }

    /** Keep the player's lateral and vertical offset, rotated onto the paired face; otherwise use a safe exit. */
    public static @Nullable Arrival arrival(WormholeMouthBlockEntity self, WormholeMouthBlockEntity other,
                                ServerLevel to, Player player) {
        var out = facing(self);
        var outIn = facing(other).getOpposite();
        // Rotating out onto the opposite of the partner's facing turns movement into this face
        // into movement out of the partner's face. For example, self facing north and partner
        // facing west give outIn east, one quarter turn, and southward motion becomes westward.
        int turns = quarterTurns(out, outIn);
        var fromOffset = player.position().subtract(center(self));
        // depth is the offset's component along out; removing it leaves only the lateral and
        // vertical offset, so the player lands on the partner's plane at the matching side and
        // height.
        double depth = fromOffset.x * out.getStepX() + fromOffset.z * out.getStepZ();
        var side = fromOffset.subtract(out.getStepX() * depth, 0, out.getStepZ() * depth);
        var target = center(other).add(rotate(side, turns));
        if (clear(to, player, target, true))
            return new Arrival(target, player.getYRot() + 90f * turns, rotate(player.getDeltaMovement(), turns));
        // If the mapped spot fails clear, the player goes to a searched exit facing out of the
        // partner with motion dropped; null makes tick skip the player.
        var exit = findSafeExit(other, to, player);
        return exit == null ? null : new Arrival(exit, facing(other).toYRot(), Vec3.ZERO);
    }

    /** Convert in-flight projectile momentum when its current position and next step cross an
     *  active face, letting it emerge from the paired face in the same tick. */
    public static void onEntityTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Projectile projectile)
            || !(projectile.level() instanceof ServerLevel level)
            || projectile.isRemoved() || projectile.isPassenger()) return;
        var motion = projectile.getDeltaMovement();
        // Speeds below 0.001 blocks per tick are ignored.
        if (motion.lengthSqr() < 1.0E-6) return;
        var mouths = WormholeMouthBlockEntity.loadedView(level);
        if (mouths.isEmpty()) return;

        // The crossing is tested on the segment from the projectile's mid-height point to where
        // this tick's motion would carry it.
        var previous = projectile.position().add(0, projectile.getBbHeight() / 2.0F, 0);
        var next = previous.add(motion);
        // Distance prefilter: mouths whose center is farther than the step length plus 3 blocks
        // are skipped before the exact crossing test.
        double travelled = motion.length() + 3.0;
        WormholeMouthBlockEntity entry = null;
        // Valid crossings lie in (0, 1], so the starting value 2 means none was found; when
        // several mouths lie in the path, the earliest crossing wins.
        double when = 2;
        for (var candidate : mouths) {
            if (candidate.isRemoved() || !candidate.traversable() || candidate.size() <= 0
                || center(candidate).distanceToSqr(previous) > travelled * travelled) continue;
            double t = crossing(candidate, previous, next);
            if (t >= 0 && t < when) { when = t; entry = candidate; }
        }
        if (entry == null) return;
        // Only pass through when neither terrain nor an entity is hit before the crossing point.
        var hit = previous.add(motion.scale(when));
        if (level.clip(new ClipContext(previous, hit,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, projectile))
                .getType() != HitResult.Type.MISS) return;
        // The entity sweep starts from the position rather than the mid-height point and covers
        // the same swept distance. It uses a box inflated by 1 and the projectile's own hit
        // filter.
        var swept = motion.scale(when);
        if (ProjectileUtil.getEntityHitResult(
                level, projectile, projectile.position(), projectile.position().add(swept),
                projectile.getBoundingBox().expandTowards(swept).inflate(1),
                ((ProjectileAccessor) projectile)::singulo$canHitEntity) != null) return;
        var exit = entry.partner();
        if (exit == null) {
            // Partner not loaded: wake it and load its chunk so the projectile can pass this tick.
            var exitPos = entry.partnerPos();
            var target = exitPos == null ? null : level.getServer().getLevel(exitPos.dimension());
            if (target == null) return;
            DroneWormhole.wake(target, exitPos.pos());
            // Loading the partner's chunk here lets the partner() retry just below resolve in this
            // same tick.
            target.getChunk(exitPos.pos());
            exit = entry.partner();
        }
        if (exit == null || !exit.traversable() || !exit.open() || exit.partner() != entry
            || !(exit.getLevel() instanceof ServerLevel target)) return;

        var out = facing(entry);
        var outIn = facing(exit).getOpposite();
        int turns = quarterTurns(out, outIn);
        // The lateral and vertical mapping matches arrival but starts from the exact crossing
        // point.
        var fromHit = hit.subtract(center(entry));
        double depth = fromHit.x * out.getStepX() + fromHit.z * out.getStepZ();
        var side = fromHit.subtract(out.getStepX() * depth, 0, out.getStepZ() * depth);
        var newMotion = rotate(motion, turns);
        // The projectile reappears 0.05 blocks past the exit plane along its new heading;
        // subtracting half its height turns the mid-height point back into its position.
        var newPos = center(exit).add(rotate(side, turns)).add(newMotion.normalize().scale(0.05))
                .subtract(0, projectile.getBbHeight() / 2.0F, 0);
        // Yaw comes from the rotated horizontal motion via atan2(x, z), converted to degrees.
        float newYaw = (float) (Mth.atan2(newMotion.x, newMotion.z) * (180.0 / Math.PI));
        projectile.teleport(new TeleportTransition(target, newPos, newMotion, newYaw,
                projectile.getXRot(), TeleportTransition.PLACE_PORTAL_TICKET));
        // Cancelling the pre-tick event skips the projectile's regular tick, so the old motion is
        // not applied again at the new position.
        event.setCanceled(true);
    }

    /** Fraction along the segment where it crosses the face plane, or -1 if it misses the panel face. */
    static double crossing(WormholeMouthBlockEntity mouth, Vec3 from, Vec3 to) {
        // startDepth and endDepth are signed distances from the face plane along the facing. The
        // segment counts only if it starts off the plane and ends on it or beyond, from either
        // side; depths 0.5 and -0.5 give t = 0.5. The crossing point must then lie within 1.35
        // sideways and 1.45 vertically, the same extents as opening.
        var out = facing(mouth);
        var center = center(mouth);
        double startDepth = (from.x - center.x) * out.getStepX() + (from.z - center.z) * out.getStepZ();
        double endDepth = (to.x - center.x) * out.getStepX() + (to.z - center.z) * out.getStepZ();
        if (startDepth == 0 || (startDepth > 0) == (endDepth > 0) && endDepth != 0) return -1;
        double t = startDepth / (startDepth - endDepth);
        var at = from.add(to.subtract(from).scale(t)).subtract(center);
        var side = out.getClockWise();
        double lateral = at.x * side.getStepX() + at.z * side.getStepZ();
        return Math.abs(lateral) <= 1.35 && Math.abs(at.y) <= 1.45 ? t : -1;
    }

    private static Direction facing(WormholeMouthBlockEntity mouth) {
        return mouth.getBlockState().getValue(AbstractMachineBlock.FACING);
    }
    /**
     * Counts clockwise steps from one direction to the other, giving 0 to 3; north to west is 3.
     * The cap of 4 ends the loop if the target is never reached.
     */
    static int quarterTurns(Direction from, Direction to) {
        int turns = 0; Direction d = from;
        while (d != to && turns < 4) { d = d.getClockWise(); turns++; }
        return turns % 4;
    }
    /**
     * Each step maps (x, y, z) to (-z, y, x), a quarter turn about the vertical axis in the same
     * sense as getClockWise: north (0, 0, -1) becomes east (1, 0, 0).
     */
    static Vec3 rotate(Vec3 v, int turns) {
        for (int i = 0; i < turns; i++) v = new Vec3(-v.z, v.y, v.x);
        return v;
    }

    /** Searches spots in front of the mouth for a supported, hazard-free exit; null if none fits. */
    public static Vec3 findSafeExit(WormholeMouthBlockEntity self, ServerLevel to, Player player) {
        var facing = self.getBlockState().getValue(AbstractMachineBlock.FACING);
        var side = facing.getClockWise();
        // Tries two blocks out first, then three, then one; centred before either side; and 1 to 3
        // blocks above the mouth block, lowest first. The first of these 27 spots that passes safe
        // wins.
        int[] depths = new int[] { 2, 3, 1 };
        int[] offsets = new int[] { 0, -1, 1 };
        for (int depth : depths) for (int offset : offsets) for (int up = 1; up <= 3; up++) {
            var at = self.getBlockPos().relative(facing, depth).relative(side, offset).above(up);
            // Feet go at the cell's bottom center, lifted 0.01 above its floor.
            var pos = Vec3.atBottomCenterOf(at).add(0, 0.01, 0);
            // At least a standard 0.6×1.8 box, larger if the player is wider or taller.
            double radius = Math.max(0.3, player.getBbWidth() / 2.0);
            double height = Math.max(1.8, player.getBbHeight());
            var box = new AABB(pos.x - radius, pos.y, pos.z - radius,
                            pos.x + radius, pos.y + height, pos.z + radius);
            if (safe(to, player, at, box)) return pos;
        }
        return null;
    }

    /** @param requireSupport whether ground within FLOOR_DEPTH blocks below the feet is required. */
    private static boolean clear(ServerLevel level, Player player, Vec3 pos, boolean requireSupport) {
        // Unlike safe, the box has the player's exact size, and lava is the only fluid that
        // rejects the body cells.
        double horizontal = player.getBbWidth() / 2.0;
        var box = new AABB(pos.x - horizontal, pos.y, pos.z - horizontal,
                        pos.x + horizontal, pos.y + player.getBbHeight(), pos.z + horizontal);
        if (!level.getWorldBorder().isWithinBounds(box) || box.minY < level.getMinY()
            || box.maxY >= level.getMaxY() + 1) return false;
        for (var cell : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!level.isLoaded(cell) || hazard(level.getBlockState(cell))
                || level.getFluidState(cell).is(FluidTags.LAVA)) return false;
        }
        if (!level.noCollision(player, box)) return false;
        if (!requireSupport) return true;
        var feet = BlockPos.containing(pos.x, pos.y, pos.z);
        // Checks the feet cell and FLOOR_DEPTH cells below it, five in total. The first cell with
        // a collision shape or any fluid counts as support, so water below is accepted, while a
        // hazard or lava above that point rejects the spot.
        for (int depth = 0; depth <= FLOOR_DEPTH; depth++) {
            var cell = feet.below(depth);
            if (!level.isLoaded(cell)) return false;
            var state = level.getBlockState(cell);
            if (hazard(state) || level.getFluidState(cell).is(FluidTags.LAVA)) return false;
            if (!state.getCollisionShape(level, cell).isEmpty() || !level.getFluidState(cell).isEmpty()) return true;
        }
        return false;
    }

    private static boolean hazard(BlockState state) {
        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CACTUS)
            || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
            || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.WITHER_ROSE)
            || state.is(Blocks.LAVA);
    }

    private static boolean safe(ServerLevel level, Player player, BlockPos at, AABB box) {
        if (!level.getWorldBorder().isWithinBounds(box)
                || box.minY < level.getMinY()
                || box.maxY >= level.getMaxY() + 1) return false;
        // Hitbox footprint, plus the layer below, for hazards/fluids.
        for (var cell : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY - 1, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!level.isLoaded(cell)) return false;
            var state = level.getBlockState(cell);
            // Unlike clear, any fluid rejects the spot here, water included.
            if (!state.getFluidState().isEmpty() || hazard(state)) return false;
        }
        // Every block under the feet must have a sturdy top face.
        for (var foot : BlockPos.betweenClosed(BlockPos.containing(box.minX, at.getY()-1, box.minZ),
                BlockPos.containing(Math.nextDown(box.maxX), at.getY()-1, Math.nextDown(box.maxZ)))) {
            if (!level.getBlockState(foot).isFaceSturdy(level, foot, Direction.UP)) return false;
        }
        // The spot is also rejected when another entity is inside the box.
        return level.noCollision(player, box) && level.getEntities(player, box).isEmpty();
    }
}
