package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A relay of a ruin facility. Each relay is held by a guard boss, which the relay wakes; while any
 * relay near a room is still held, the facility is locked and its pressure rooms raise the
 * intrusion alarm. Defeating the guard frees its relay.
 */
public class RuinRelayBlockEntity extends BlockEntity {
    /** Relays within this distance of a room belong to its facility. */
    static final int FACILITY_RADIUS = 48;
    private static final Map<Level, Set<RuinRelayBlockEntity>> LOADED = new WeakHashMap<>();

    private boolean defeated;
    /** The entity type of the guard boss that holds this relay, as the ruin's template names it. */
    private String guard = "";
    private @Nullable UUID boss;

    public RuinRelayBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.RUIN_RELAY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) loaded(level).add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null) loaded(level).remove(this);
    }

    private static synchronized Set<RuinRelayBlockEntity> loaded(Level level) {
        return LOADED.computeIfAbsent(level, l -> ConcurrentHashMap.newKeySet());
    }

    /** Whether this relay's guard has been defeated. */
    public boolean defeated() {
        return defeated;
    }

    /** Wakes the relay's guard; null while the relay is freed, its guard lives, or it names none. */
    public @Nullable RuinBoss awaken(ServerLevel level) {
        if (defeated || boss != null && level.getEntity(boss) instanceof RuinBoss living && living.isAlive()) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(guard)).orElse(null);
        if (type == null || !(type.create(level, EntitySpawnReason.TRIGGERED) instanceof RuinBoss created)) return null;
        Vec3 at = RuinBoss.spawnAt(worldPosition);
        created.snapTo(at.x, at.y + created.spawnHeight(), at.z, 0.0F, 0.0F);
        created.awaken(worldPosition);
        level.addFreshEntity(created);
        boss = created.getUUID();
        setChanged();
        return created;
    }

    /**
     * A guard reports on its relay at home: defeated frees the relay, abandoned leaves it held.
     */
    public static void notifyGuard(ServerLevel level, @Nullable BlockPos home, boolean defeated) {
        if (home == null || !(level.getBlockEntity(home) instanceof RuinRelayBlockEntity relay)) return;
        relay.defeated = defeated;
        relay.setChanged();
    }

    /** A relay near the origin that still locks the facility, or null when none does. */
    public static @Nullable Object facilityLock(ServerLevel level, BlockPos origin) {
        for (RuinRelayBlockEntity relay : loaded(level)) {
            if (!relay.defeated && near(relay, origin)) return relay;
        }
        return null;
    }

    /** Whether every relay near the origin is freed (and there is at least one). */
    public static boolean relaysComplete(ServerLevel level, BlockPos origin) {
        boolean any = false;
        for (RuinRelayBlockEntity relay : loaded(level)) {
            if (!near(relay, origin)) continue;
            if (!relay.defeated) return false;
            any = true;
        }
        return any;
    }

    private static boolean near(RuinRelayBlockEntity relay, BlockPos origin) {
        return !relay.isRemoved() && relay.getBlockPos().closerThan(origin, FACILITY_RADIUS);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("defeated", defeated);
        output.putString("guard", guard);
        if (boss != null) output.store("boss", UUIDUtil.CODEC, boss);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        defeated = input.getBooleanOr("defeated", false);
        guard = input.getStringOr("guard", "");
        boss = input.read("boss", UUIDUtil.CODEC).orElse(null);
    }
}
