package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.item.ShieldPermitItem;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.jspecify.annotations.Nullable;

/**
 * Raises a sphere of {@code shieldRadius} blocks around the tower while it runs. Inside it no
 * explosion starts or reaches, no mob griefs and no hostile mob spawns, and only the owner and the
 * players on the permit in its second slot may break or use blocks ({@link #locked}). The power
 * grows with the square of the radius.
 */
public class ShieldTowerBlockEntity extends CatalystDeviceBlockEntity {
    /** FE per tick at the default radius of 32. */
    public static final int BASE_COST = 20_000;
    /** The running towers of each level. */
    private static final Map<Level, Set<ShieldTowerBlockEntity>> ACTIVE = new HashMap<>();

    public ShieldTowerBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.SHIELD_TOWER.get(), Kind.SHIELD_TOWER, 2_000_000, pos, state);
    }

    private static int radius() {
        return PackBalance.value(ServerConfig.SHIELD_RADIUS);
    }

    @Override
    protected int energyPerTick() {
        double scale = radius() / 32.0;
        return (int) Math.ceil(BASE_COST * scale * scale);
    }

    @Override
    protected boolean acceptsExtra(ItemStack stack) {
        return stack.getItem() instanceof ShieldPermitItem;
    }

    @Override
    protected void apply(ServerLevel level, boolean running) {
        if (running) {
            ACTIVE.computeIfAbsent(level, l -> new LinkedHashSet<>()).add(this);
        } else {
            stop(level);
        }
    }

    @Override
    protected void stop(Level level) {
        Set<ShieldTowerBlockEntity> running = ACTIVE.get(level);
        if (running != null && running.remove(this) && running.isEmpty()) {
            ACTIVE.remove(level);
        }
    }

    /** Whether the point lies {@code margin} blocks or more inside this tower's sphere. */
    private boolean covers(Vec3 point, double margin) {
        double reach = radius() - margin;
        return reach >= 0 && Vec3.atCenterOf(worldPosition).distanceToSqr(point) <= reach * reach;
    }

    /** The owner and the permit's members pass the shield. */
    private boolean trusts(Player player) {
        if (player.getUUID().equals(owner())) {
            return true;
        }
        return ShieldPermitItem.members(items.getStackInSlot(EXTRA_SLOT)).stream()
                .anyMatch(member -> member.id().equals(player.getUUID()));
    }

    private static boolean inside(Level level, Vec3 point) {
        Set<ShieldTowerBlockEntity> running = ACTIVE.get(level);
        return running != null && running.stream().anyMatch(tower -> tower.covers(point, 0));
    }

    /** Whether {@code pos} lies at least {@code margin} blocks inside a running shield. */
    public static boolean shielded(Level level, Vec3 pos, int margin) {
        Set<ShieldTowerBlockEntity> running = ACTIVE.get(level);
        return running != null && running.stream().anyMatch(tower -> tower.covers(pos, margin));
    }

    /**
     * Whether a running shield keeps {@code player} from touching {@code pos}; with no player (an
     * android acting alone) every shield does.
     */
    public static boolean locked(Level level, BlockPos pos, @Nullable Player player) {
        Set<ShieldTowerBlockEntity> running = ACTIVE.get(level);
        if (running == null) {
            return false;
        }
        Vec3 point = Vec3.atCenterOf(pos);
        return running.stream().anyMatch(tower -> tower.covers(point, 0) && (player == null || !tower.trusts(player)));
    }

    /** Whether a running tower stands at {@code pos}: the crown of a live shield cannot be taken down. */
    public static boolean isActiveCrown(Level level, BlockPos pos) {
        Set<ShieldTowerBlockEntity> running = ACTIVE.get(level);
        return running != null && running.stream().anyMatch(tower -> tower.worldPosition.equals(pos));
    }

    /** Game bus: no explosion starts inside a shield. */
    public static void onExplosionStart(ExplosionEvent.Start event) {
        if (inside(event.getLevel(), event.getExplosion().center())) {
            event.setCanceled(true);
        }
    }

    /** Game bus: an explosion from outside spares the blocks and entities inside a shield. */
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (!ACTIVE.containsKey(level)) {
            return;
        }
        event.getAffectedBlocks().removeIf(pos -> inside(level, Vec3.atCenterOf(pos)));
        event.getAffectedEntities().removeIf(entity -> inside(level, entity.position()));
    }

    /** Game bus: mobs inside a shield do not change blocks. */
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        if (event.getEntity() != null && inside(event.getEntity().level(), event.getEntity().position())) {
            event.setCanGrief(false);
        }
    }

    /** Game bus: hostile mobs do not spawn inside a shield. */
    public static void onSpawnCheck(MobSpawnEvent.PositionCheck event) {
        if (event.getEntity() instanceof Enemy && inside(event.getEntity().level(), event.getEntity().position())) {
            event.setResult(MobSpawnEvent.Result.FAIL);
        }
    }

    /** Drops the towers of a level that closes. */
    public static void forgetLevel(Level level) {
        ACTIVE.remove(level);
    }
}
