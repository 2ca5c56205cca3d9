/*
 * Builds a snapshot of factory activity around a monitor block on the server and defines how it is
 * sent over the network. scan first counts server racks to fix a cube radius, then walks the block
 * entities of already loaded chunks inside that cube. Drone stations go to drones; everything else
 * goes through report to sum machines, energy flow and storage. Stalled machines and station
 * details go into size-capped queues that keep the entries nearest the monitor. The Snapshot codec
 * then writes the totals and these lists in a fixed field order.
 */
package io.github.zensavan.singulo.monitor;

import com.google.common.collect.MinMaxPriorityQueue;

import io.github.zensavan.singulo.api.machine.MachineReports;
import io.github.zensavan.singulo.cable.CableBlockEntity;
import io.github.zensavan.singulo.drone.DroneStationBlockEntity;
import io.github.zensavan.singulo.machine.CreativeEnergyBlockEntity;
import io.github.zensavan.singulo.machine.MachineReport;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.multiblock.MultiblockPart;
import io.github.zensavan.singulo.pipe.FluidPipeBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jspecify.annotations.Nullable;

/** ファクトリーモニター — 管理端末の設置範囲を走査して工場全体の稼働スナップショットを作る。 */
public final class FactoryMonitor {
    /**
     * Static-only; never instantiated.
     */
    private FactoryMonitor() {}

    /** モニターを中心とした走査範囲の基本半径（サーバーラックゼロでも届く）。 */
    public static final int BASE_RANGE = 16;
    /** サーバーラック1台あたりの追加範囲（積み上げるほど遠くまで監視できる）。 */
    public static final int RACK_RANGE = 8;
    /** 範囲拡張が効くラックの上限（全て揃えて 48 ブロック）。 */
    public static final int MAX_RACKS = 4;
    /** ラック走査のチェビシェフ距離（5×5×5）。 */
    public static final int RACK_REACH = 2;
    /** 要注意機械の列挙上限。 */
    public static final int MAX_STALLED = 64;
    /** ドローン詳細の列挙上限。 */
    public static final int MAX_DRONE_DETAILS = 256;
    /** 管理端末の利用可能距離。 */
    public static final double USE_DISTANCE = 8.0;

    /** 要注意の機械一覧の1行ぶん。 */
    public record Stalled(ItemStack icon, BlockPos pos, MachineReport.State state, Component reason) {
        /**
         * State travels as its ordinal. Decoding wraps any integer into range with floorMod, so a
         * value equal to the number of states reads back as the first state and -1 as the last.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Stalled> CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC, Stalled::icon,
            BlockPos.STREAM_CODEC, Stalled::pos,
            ByteBufCodecs.VAR_INT.map(i -> MachineReport.State.values()[Math.floorMod(i, MachineReport.State.values().length)], Enum::ordinal), Stalled::state,
            ComponentSerialization.TRUSTED_STREAM_CODEC, Stalled::reason,
            Stalled::new);
    }

    /** ドローンステーション1基ぶんの稼働内訳 — 飛行中・待機中・詰まっている数と最初の理由。 */
    public record Drones(BlockPos pos, int flying, int idle, int trouble, Component problem) {
        /**
         * The field order here fixes the wire order for one station row.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Drones> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, Drones::pos,
            ByteBufCodecs.VAR_INT, Drones::flying,
            ByteBufCodecs.VAR_INT, Drones::idle,
            ByteBufCodecs.VAR_INT, Drones::trouble,
            ComponentSerialization.TRUSTED_STREAM_CODEC, Drones::problem,
            Drones::new);
    }

    /** 走査範囲内のドローンステーション統計。 */
    public record DroneTotals(int stations, int flying, int idle, int trouble) {
        static final StreamCodec<RegistryFriendlyByteBuf, DroneTotals> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DroneTotals::stations,
            ByteBufCodecs.VAR_INT, DroneTotals::flying,
            ByteBufCodecs.VAR_INT, DroneTotals::idle,
            ByteBufCodecs.VAR_INT, DroneTotals::trouble,
            DroneTotals::new);
    }

    /** 走査結果のスナップショット — GUI同期ペイロードでもある。 */
    public record Snapshot(BlockPos monitor, int range, int racks, int machines, int running,
                           long produce, long consume, long stored, long capacity,
                           List<Stalled> stalled, DroneTotals droneTotals, List<Drones> drones) {
        /**
         * Decode reads in the order encode writes: position, four var-ints, four var-longs,
         * stalled list, totals, drone list. Java evaluates constructor arguments left to right,
         * which keeps the reads in that order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = new StreamCodec<>() {
            @Override public Snapshot decode(RegistryFriendlyByteBuf buf) {
                return new Snapshot(BlockPos.STREAM_CODEC.decode(buf),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarLong(), buf.readVarLong(), buf.readVarLong(), buf.readVarLong(),
                    Stalled.CODEC.apply(ByteBufCodecs.list(MAX_STALLED)).decode(buf),
                    DroneTotals.CODEC.decode(buf),
                    Drones.CODEC.apply(ByteBufCodecs.list(MAX_DRONE_DETAILS)).decode(buf));
            }

            @Override public void encode(RegistryFriendlyByteBuf buf, Snapshot value) {
                BlockPos.STREAM_CODEC.encode(buf, value.monitor());
                buf.writeVarInt(value.range()).writeVarInt(value.racks()).writeVarInt(value.machines()).writeVarInt(value.running());
                buf.writeVarLong(value.produce()).writeVarLong(value.consume()).writeVarLong(value.stored()).writeVarLong(value.capacity());
                // ByteBufCodecs.list rejects lists longer than its cap; scan's queues share the
                // same caps, so the lists they produce fit.
                Stalled.CODEC.apply(ByteBufCodecs.list(MAX_STALLED)).encode(buf, value.stalled());
                DroneTotals.CODEC.encode(buf, value.droneTotals());
                Drones.CODEC.apply(ByteBufCodecs.list(MAX_DRONE_DETAILS)).encode(buf, value.drones());
            }
        };
    }

    /** 5×5×5 に積まれたサーバーラックの数（最大 {@link #MAX_RACKS}）。 */
    public static int racks(ServerLevel level, BlockPos monitor) {
        int n = 0;
        for (var pos : BlockPos.betweenClosed(monitor.offset(-RACK_REACH, -RACK_REACH, -RACK_REACH),
                monitor.offset(RACK_REACH, RACK_REACH, RACK_REACH))) {
            // && short-circuits, so n only grows on a rack. The loop stops once MAX_RACKS are
            // found, so the result is 0 to 4 even when more racks sit among the 125 positions.
            if (level.getBlockState(pos).is(SinguloBlocks.SERVER_RACK.get()) && ++n >= MAX_RACKS) break;
        }
        return n;
    }

    /** 設置範囲（立方体）を走査し、工場全体のエネルギー収支と要注意機械を集計する。 */
    public static Snapshot scan(ServerLevel level, BlockPos monitor) {
        int racks = racks(level, monitor);
        // Example: 2 racks give 16 + 2 × 8 = 32; the cap of 4 racks gives 48.
        int range = BASE_RANGE + racks * RACK_RANGE;
        int machines = 0, running = 0;
        long produce = 0, consume = 0, stored = 0, capacity = 0;
        // モニターに近い要注意機械・ドローンを優先（同距離は座標順で安定化）。
        var order = Comparator.<BlockPos>comparingDouble(p -> p.distSqr(monitor)).thenComparing(Vec3i::compareTo);
        var byDist = Comparator.comparing(Stalled::pos, order);
        var droneOrder = Comparator.comparing(Drones::pos, order);
        // With maximumSize set, the queue evicts its greatest element when full. Under this
        // ordering that is the entry farthest from the monitor, so only the 64 nearest stalled
        // machines remain.
        var stalled = MinMaxPriorityQueue.orderedBy(byDist).maximumSize(MAX_STALLED).<Stalled>create();
        // Keeps only the 256 nearest stations' details, while the totals below still count every
        // station in range.
        var drones = MinMaxPriorityQueue.orderedBy(droneOrder).maximumSize(MAX_DRONE_DETAILS).<Drones>create();
        int droneStations = 0, flying = 0, idleDrones = 0, troubleDrones = 0;
        // Subtraction binds tighter than >>, and the arithmetic shift floors negatives. Example: x
        // = -5 with range 16 scans chunk columns -21 >> 4 = -2 through 11 >> 4 = 0.
        int minCX = monitor.getX() - range >> 4, maxCX = monitor.getX() + range >> 4;
        int minCZ = monitor.getZ() - range >> 4, maxCZ = monitor.getZ() + range >> 4;
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                // getChunkNow — 読み込み済みチャンクしか見ない（走査で新規生成させない）。
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (var be : chunk.getBlockEntities().values()) {
                    var pos = be.getBlockPos();
                    // Chunk columns cover whole chunks and all heights, so each block entity is
                    // still checked against the cube: every axis must be within range of the
                    // monitor.
                    if (Math.abs(pos.getX() - monitor.getX()) > range
                     || Math.abs(pos.getY() - monitor.getY()) > range
                     || Math.abs(pos.getZ() - monitor.getZ()) > range) continue;
                    // A station counts as a machine and adds its stored energy, but never counts
                    // as running, producing, consuming or stalled; continue keeps it out of
                    // report.
                    if (be instanceof DroneStationBlockEntity station) {
                        var d = drones(station);
                        drones.add(d);
                        droneStations++; flying += d.flying(); idleDrones += d.idle(); troubleDrones += d.trouble();
                        machines++; stored += station.energy().getEnergyStored(); capacity += station.energy().getMaxEnergyStored();
                        continue;
                    }
                    var report = report(level, be);
                    // Null means the block entity is not treated as a machine and adds nothing.
                    if (report == null) continue;
                    machines++;
                    if (report.state() == MachineReport.State.RUN) running++;
                    produce += report.produce(); consume += report.consume();
                    stored += report.energy(); capacity += report.capacity();
                    if (report.state().stalled()) {
                        // The icon is the block's item form.
                        stalled.add(new Stalled(new ItemStack(be.getBlockState().getBlock().asItem()),
                            pos.immutable(), report.state(), report.label()));
                    }
                }
            }
        }
        // The queues do not iterate in sorted order, so each list is sorted again before the
        // snapshot is built.
        return new Snapshot(monitor.immutable(), range, racks, machines, running,
            produce, consume, stored, capacity, stalled.stream().sorted(byDist).toList(),
            new DroneTotals(droneStations, flying, idleDrones, troubleDrones),
            drones.stream().sorted(droneOrder).toList());
    }

    /**
     * 機械とみなせるブロックエンティティの集計行。インフラ（マルチブロック部品・ケーブル・パイプ・
     * クリエイティブ電源）と、設計図にもエネルギー能力にも該当しないものは除外する。
     */
    private static @Nullable MachineReport report(ServerLevel level, BlockEntity be) {
        // A registered report source wins outright, even for blocks that the exclusions below
        // would drop.
        var source = MachineReports.source(be);
        if (source != null) return source.report();
        Block block = be.getBlockState().getBlock();
        if (block instanceof MultiblockPart
         || be instanceof CableBlockEntity
         || be instanceof FluidPipeBlockEntity
         || be instanceof CreativeEnergyBlockEntity) return null;
        var pos = be.getBlockPos();
        // A block is kept if it has a blueprint kind or exposes an energy capability with no side
        // given; only when both are missing is it excluded.
        if (Blueprints.kindOf(block) == null
                && level.getCapability(Capabilities.Energy.BLOCK, pos, null) == null) return null;
        return MachineReport.of(level, pos);
    }

    private static Drones drones(DroneStationBlockEntity station) {
        int flying = 0, idle = 0, trouble = 0;
        Component problem = Component.empty();
        for (int i = 0; i < station.units(); i++) {
            int status = station.status(i);
            switch (status) {
                // Codes 0, 1, 2 and 6 count as trouble, 3 and 4 as idle, and 5 as flying. Any
                // other code is skipped, so the three counts can sum to less than units().
                case 0, 1, 2, 6 -> {
                    trouble++;
                    // The problem is set only while it still reads empty, normally by the first
                    // unit in trouble, through a translation key built from its code. It stays
                    // empty when no unit is in trouble.
                    if (problem.getString().isEmpty()) problem = Component.translatable("gui.singulo.drone_station.row." + status);
                }
                case 3, 4 -> idle++;
                case 5 -> flying++;
                default -> {}
            }
        }
        return new Drones(station.getBlockPos().immutable(), flying, idle, trouble, problem);
    }
}
