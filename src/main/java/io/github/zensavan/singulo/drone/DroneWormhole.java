/*
 * Carries drone flights through wormhole mouths, both between dimensions and as shortcuts inside
 * one dimension. routes and route scan the mouths loaded in this level and keep those whose gate
 * is on and whose partner lies in another dimension. Each destination port is scored as the
 * distance to the mouth plus the distance from the partner mouth to the port. tickMouth and watch
 * find flights that have reached their target mouth. cross then moves them into the partner
 * level's DroneNetwork and removes them here, and emerge spawns a drone or keeps the flight
 * virtual. mouthRemoved, turnBack and sendHome redirect flights whose mouth or port has vanished.
 */
package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.drone.DroneNetwork.Flight;
import io.github.zensavan.singulo.wormhole.WormholeMouthBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * ワームホールの口を経由するドローン物流。次元をまたぐ経路の探索と受け渡し、
 * 同次元の口ペアによる近道を扱う。
 */
public final class DroneWormhole {
    private DroneWormhole() {}

    /**
     * to is the destination port, mouthHere the entry mouth in the searching level, mouthThere its
     * partner in dim, and distance the total in blocks rounded up. name is the port's name, or
     * empty when the port lookup returns null.
     */
    public record Route(BlockPos to, ResourceKey<Level> dim, BlockPos mouthHere, BlockPos mouthThere,
                        int distance, String name) {}

    /** 口のブロック上面からゲート位置までの高さ。 */
    static final double GATE_LIFT = 0.6;

    /** 近道を使うには直線よりこれだけ短くなければならない。 */
    static final double SHORTCUT_MARGIN = 8.0;

    /**
     * Keeps one route per destination port, taking the smallest distance over all eligible mouths,
     * then sorts ascending. The sort is stable, so equal distances keep the order in which ports
     * were first seen.
     */
    public static List<Route> routes(ServerLevel here, @Nullable UUID owner, BlockPos origin, boolean fluid) {
        Map<String, Route> best = new LinkedHashMap<>();
        for (var mouth : WormholeMouthBlockEntity.loaded(here)) {
            var remote = remoteGate(here, mouth);
            if (remote == null) continue;
            ServerLevel there = here.getServer().getLevel(remote.dimension());
            if (there == null) continue;  // 相手次元が無い
            BlockPos partnerPos = remote.pos();
            DroneNetwork network = DroneNetwork.get(there);
            // The leg to the mouth is computed once per mouth and reused for every port behind it.
            double toMouth = Math.sqrt(origin.distSqr(mouth.getBlockPos()));
            // For example, 30.0 blocks to the mouth plus 12.4 from the partner to a port gives
            // ceil(42.4) = 43.
            for (BlockPos target : network.portsOf(owner, partnerPos, fluid)) {
                // 距離 = 出発地から口まで + 相方の口から港まで。
                int distance = (int) Math.ceil(toMouth + Math.sqrt(partnerPos.distSqr(target)));
                // Keying by dimension and packed position merges several mouths that reach the
                // same port into one entry.
                var key = there.dimension().identifier() + "|" + target.asLong();
                var prev = best.get(key);
                // The strict comparison keeps the first mouth found when two give the same
                // distance.
                if (prev == null || distance < prev.distance()) {
                    var port = network.port(target);
                    best.put(key, new Route(target.immutable(), there.dimension(), mouth.getBlockPos().immutable(),
                            partnerPos.immutable(), distance, port == null ? "" : port.name()));
                }
            }
        }
        var list = new ArrayList<>(best.values());
        list.sort(Comparator.comparingInt(Route::distance));
        return list;
    }

    /** 次元をまたぐ有効なドローンゲートなら相方の位置。相方がロード済みでゲート無効なら null。 */
    private static @Nullable GlobalPos remoteGate(ServerLevel here, WormholeMouthBlockEntity mouth) {
        var remote = mouth.partnerPos();
        if (remote == null || remote.dimension().equals(here.dimension()) || mouth.isRemoved()
                || !mouth.droneGate()) return null;
        var partner = mouth.partner();
        return partner != null && !partner.droneGate() ? null : remote;
    }

    /** 指定した次元の港へ向かう最短のワームホール経路。港が受け付けないか経路が無ければ null。 */
    public static @Nullable Route route(ServerLevel here, @Nullable UUID owner, BlockPos origin,
                                        ResourceKey<Level> dim, BlockPos target, boolean fluid) {
        ServerLevel there = here.getServer().getLevel(dim);
        // Same-level targets are refused, since this search covers only crossings between
        // dimensions.
        if (there == null || there == here) return null;
        var port = DroneNetwork.get(there).port(target);
        // The port is checked once up front, because the target is the same for every mouth tried.
        if (port == null || !port.accepts(owner, fluid)) return null;
        Route best = null;
        for (var mouth : WormholeMouthBlockEntity.loaded(here)) {
            var remote = remoteGate(here, mouth);
            // Mouths whose partner sits exactly at the target position are skipped.
            if (remote == null || !remote.dimension().equals(dim) || remote.pos().equals(target)) continue;
            int distance = (int) Math.ceil(Math.sqrt(origin.distSqr(mouth.getBlockPos()))
                    + Math.sqrt(remote.pos().distSqr(target)));
            if (best == null || distance < best.distance()) {
                best = new Route(target.immutable(), dim, mouth.getBlockPos().immutable(),
                        remote.pos().immutable(), distance, port.name());
            }
        }
        return best;
    }

    /**
     * 同次元の口ペアを通るほうが直線より SHORTCUT_MARGIN 以上短ければ、最も短くなる入口の口を返す。
     * 該当が無ければ null。
     */
    public static @Nullable BlockPos shortcut(ServerLevel side, Vec3 localFrom, Vec3 localTo) {
        double direct = localFrom.distanceTo(localTo);
        double limit = direct - SHORTCUT_MARGIN;
        BlockPos best = null;
        double bestVia = limit;
        for (var mouth : WormholeMouthBlockEntity.loaded(side)) {
            var partner = mouth.isRemoved() ? null : mouth.partner();
            // The partner must be in this very level object and both gates must be on. Distances
            // are measured to the gate points above the mouths.
            if (partner == null || partner.getLevel() != side || !mouth.droneGate() || !partner.droneGate()) continue;
            double viaA = localFrom.distanceTo(gate(mouth.getBlockPos()));
            double viaB = gate(partner.getBlockPos()).distanceTo(localTo);
            double via = viaA + viaB;
            if (via < bestVia) { bestVia = via; best = mouth.getBlockPos(); }
        }
        return best;
    }

    /** 近道が得なら近道経由の距離、でなければ直線距離。同次元のみで使う。 */
    public static double distance(ServerLevel here, Vec3 from, Vec3 to) {
        var entrance = shortcut(here, from, to);
        // The block entity and its partner are fetched again, and if either is gone the straight
        // distance is used.
        if (entrance != null && here.getBlockEntity(entrance) instanceof WormholeMouthBlockEntity mouth && mouth.partner() != null) {
            return from.distanceTo(gate(entrance))
                    + gate(mouth.partner().getBlockPos()).distanceTo(to);
        }
        return from.distanceTo(to);
    }

    /** ブロック座標版。ブロック中心間の距離を切り上げる。 */
    public static int distance(ServerLevel here, BlockPos from, BlockPos to) {
        // From (0,64,0) to (3,64,4) the centers are 5.0 apart, so the limit is negative, no
        // shortcut applies, and the result is 5.
        return (int) Math.ceil(distance(here, Vec3.atCenterOf(from), Vec3.atCenterOf(to)));
    }

    /** 近道の出口（相方の口のゲート位置）。同次元で両口ともゲートが有効なときだけ。 */
    static @Nullable Vec3 shortcutExit(ServerLevel side, BlockPos mouth) {
        // Applies the same gate and same-level rules as shortcut, but to a single entry mouth.
        if (!(side.getBlockEntity(mouth) instanceof WormholeMouthBlockEntity a) || !a.droneGate()) return null;
        var b = a.partner();
        return b == null || b.getLevel() != side || !b.droneGate() ? null : gate(b.getBlockPos());
    }

    static void shortcutEffects(ServerLevel side, BlockPos mouth, Vec3 enter) {
        // Particles play at both ends: at the gate above the given mouth and at the point where
        // the drone entered.
        var exit = gate(mouth);
        side.sendParticles(ParticleTypes.REVERSE_PORTAL, exit.x, exit.y, exit.z, 24, 0.25, 0.25, 0.25, 0.05);
        side.sendParticles(ParticleTypes.REVERSE_PORTAL, enter.x, enter.y, enter.z, 24, 0.25, 0.25, 0.25, 0.05);
        side.playSound(null, mouth, SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.6F, 1.4F);
        side.playSound(null, BlockPos.containing(enter), SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.6F, 1.2F);
    }

    /** 往路で中継先へ向けて口へ向かう区間か、復路で元の次元へ戻る口へ向かう区間か。 */
    public static boolean crossing(Flight flight) {
        // Any other combination of stage and away returns false, which makes cross refuse the
        // flight.
        return (flight.stage == 1 && flight.relayTo != null && !flight.away())
                || (flight.stage == 2 && flight.away());
    }

    /** ドローンが口を通過する位置（口の上）。 */
    public static Vec3 gate(BlockPos mouth) {
        // A mouth at (10, 64, -3) gives (10.5, 65.6, -2.5).
        return new Vec3(mouth.getX() + 0.5, mouth.getY() + 1 + GATE_LIFT, mouth.getZ() + 0.5);
    }

    /**
     * 口に着いた flight を相方の次元へ渡す。渡せた、または折り返した／終えたなら true。
     */
    public static boolean cross(ServerLevel side, DroneNetwork local, Flight flight,
                                @Nullable CargoDrone drone) {
        // Returns false without changes when the flight is not crossing, has no target, or its
        // target is not a mouth with its gate on. The flight then stays where it is.
        BlockPos mouth = flight.target();
        if (!crossing(flight) || mouth == null || !(side.getBlockEntity(mouth) instanceof WormholeMouthBlockEntity self)
                || !self.droneGate()) return false;
        var partner = self.partner();
        if (partner == null) {
            // 相方が未ロードなら、その口のチャンクを起こして次の機会を待つ。
            var remote = self.partnerPos();
            var there = remote == null ? null : side.getServer().getLevel(remote.dimension());
            // Waking the partner chunk and returning false lets a later tick retry once the
            // partner is loaded.
            if (there != null) wake(there, remote.pos());
            return false;
        }
        if (!(partner.getLevel() instanceof ServerLevel other) || !partner.droneGate()) return false;
        long at = side.getGameTime();
        if (!flight.away()) {
            // 往路：相方の次元が予定の中継先次元でなければ折り返す。
            if (!other.dimension().equals(flight.relayDim)) {
                turnBack(local, flight, at);
                return true;
            }
            var remote = DroneNetwork.get(other);
            var to = remote.port(flight.relayTo);
            // Whether the cargo is fluid comes from the crate, and the port must accept it for
            // this owner.
            if (to == null || !to.accepts(flight.owner, DroneCrateItem.isFluid(flight.crate))) {
                // 到着側の港が無いか受け付けない。
                turnBack(local, flight, at);
                return true;
            }
            // The home fields record the way back. homeGate is the partner mouth, which the return
            // leg aims at and which mouthRemoved matches, and homeFrom keeps the original
            // departure point for returning cargo.
            var adopted = remote.adopt(flight);
            adopted.homeDim = side.dimension();
            adopted.homeGate = partner.getBlockPos().immutable();
            adopted.homeFrom = flight.from;
            adopted.from = partner.getBlockPos().immutable();
            adopted.to = flight.relayTo;
            adopted.stage = 1;
            // Removal and markAway come after adopt, so the partner network has already taken the
            // flight.
            local.remove(flight);
            if (flight.station != null) local.markAway(flight.station, flight.unit, other.dimension());
            leave(side, self.getBlockPos(), drone);
            emerge(other, remote, adopted, partner.getBlockPos(), side.dimension());
            return true;
        }
        // 復路：元の次元へ戻す。
        if (!other.dimension().equals(flight.homeDim)) return false;
        // A loaded crate needs homeFrom as somewhere to return to; without it the flight stays
        // put.
        if (!flight.crate.isEmpty() && flight.homeFrom == null) return false;
        var remote = DroneNetwork.get(other);
        // clearAway's result decides whether the flight still returns to its station.
        boolean station = flight.station != null && remote.clearAway(flight.station, flight.unit);
        local.remove(flight);
        leave(side, self.getBlockPos(), drone);
        // ステーションに戻る先が無く積荷も無ければ、ここで終わる。
        if (!station && flight.crate.isEmpty()) return true;
        // With an empty crate the flight targets the partner mouth itself at stage 2; with cargo
        // it heads for homeFrom at stage 1. fromDim is null on this leg.
        var adopted = remote.adopt(flight);
        if (!station) adopted.station = null;
        adopted.from = partner.getBlockPos().immutable();
        adopted.to = flight.crate.isEmpty() ? partner.getBlockPos().immutable() : flight.homeFrom;
        adopted.stage = flight.crate.isEmpty() ? 2 : 1;
        emerge(other, remote, adopted, partner.getBlockPos(), null);
        return true;
    }

    /** 往路を折り返す：from と to を入れ替え、中継先を消す。 */
    static void turnBack(DroneNetwork local, Flight flight, long at) {
        // For an outbound flight, from is the departure port and to is the mouth, so after the
        // swap it flies from the mouth back to the port.
        var homeFrom = flight.from;
        flight.from = flight.to;
        flight.to = homeFrom;
        flight.relayDim = null;
        flight.relayTo = null;
        // Only virtual flights are redirected here, starting from the gate above the new from at
        // time at.
        if (flight.virtual) local.redirectVirtual(flight, gate(flight.from), at);
        local.changed();
    }

    private static void leave(ServerLevel side, BlockPos mouth, @Nullable CargoDrone drone) {
        var exit = gate(mouth);
        side.sendParticles(ParticleTypes.REVERSE_PORTAL, exit.x, exit.y, exit.z, 24, 0.25, 0.25, 0.25, 0.05);
        side.playSound(null, mouth, SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.6F, 1.4F);
        // Virtual flights pass no drone, so for them only the effects play.
        if (drone != null) drone.discard();
    }

    /**
     * 相方の口から flight を出す。口の上がエンティティを動かせればドローンを出し、
     * できなければ仮想飛行として続ける。
     */
    private static void emerge(ServerLevel side, DroneNetwork local, Flight flight, BlockPos mouth,
                               @Nullable ResourceKey<Level> fromDim) {
        var enter = gate(mouth);
        long at = side.getGameTime();
        side.sendParticles(ParticleTypes.REVERSE_PORTAL, enter.x, enter.y, enter.z, 24, 0.25, 0.25, 0.25, 0.05);
        side.playSound(null, mouth, SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.6F, 1.2F);
        // The gate point becomes the flight's last known position on this side.
        flight.last = enter;
        // A real drone is tried only when the spot above the mouth is entity-ticking and
        // CargoDrone.emerge succeeds. Otherwise the flight continues virtually from the gate, on
        // this level's clock.
        if (side.isPositionEntityTicking(mouth.above()) && CargoDrone.emerge(side, local, flight, enter, fromDim)) return;
        flight.virtual = true;
        flight.drone = null;
        local.redirectVirtual(flight, enter, at);
    }

    /** その位置がロード済みでワームホールの口か。 */
    public static boolean isMouth(Level level, BlockPos pos) {
        // isLoaded is checked first, so an unloaded position answers false.
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof WormholeMouthBlockEntity;
    }

    /** 口の tick：この口に着いた越境中の flight を実体化するか、相方へ渡す。 */
    public static void tickMouth(ServerLevel side, WormholeMouthBlockEntity mouth) {
        DroneNetwork local = DroneNetwork.get(side);
        var here = mouth.getBlockPos();
        long at = side.getGameTime();
        // Iterates a copy because materialize and cross change this network's flights.
        for (Flight flight : List.copyOf(local.flightsAt(here, at))) {
            if (flight.arrived(at) && crossing(flight) && here.equals(flight.target())) {
                // Without an entity-ticking spot or a successful materialize, the flight crosses
                // at once with no entity.
                if (!side.isPositionEntityTicking(here.above()) || !CargoDrone.materialize(side, local, flight)) cross(side, local, flight, null);
            }
        }
    }

    /** 元の次元へ仮想飛行で送り返す。積荷があれば homeFrom へ、無ければステーションへ。 */
    static void sendHome(ServerLevel side, DroneNetwork local, Flight flight, BlockPos arrival) {
        var home = flight.homeDim == null ? null : side.getServer().getLevel(flight.homeDim);
        // This reads as "home missing, or cargo without homeFrom", and in either case the flight
        // is left untouched.
        if (home == null || !flight.crate.isEmpty() && flight.homeFrom == null) return;
        var other = DroneNetwork.get(home);
        boolean station = flight.station != null && other.clearAway(flight.station, flight.unit);
        local.remove(flight);
        // Flights that belong to no station and carry nothing end here.
        if (!station && flight.crate.isEmpty()) return;
        var adopted = other.adopt(flight);
        if (!station) adopted.station = null;
        // dest is never null here. An empty crate reaches this line only with station true, so
        // flight.station is set, and a loaded crate has already passed the homeFrom check.
        var dest = flight.crate.isEmpty() ? flight.station : flight.homeFrom;
        adopted.from = dest;
        adopted.to = dest;
        adopted.stage = flight.crate.isEmpty() ? 2 : 1;
        adopted.virtual = true;
        // The flight restarts 16 blocks above the center of dest, using the home level's clock.
        other.redirectVirtual(adopted, Vec3.atCenterOf(dest).add(0, 16.0, 0), home.getGameTime());
    }

    /** 口が無くなった：この口へ向かう往路は折り返すか積荷を落とし、この口から来た復路は送り返す。 */
    public static void mouthRemoved(ServerLevel side, BlockPos mouth) {
        DroneNetwork local = DroneNetwork.get(side);
        long at = side.getGameTime();
        // Iterates a copy because turnBack, advance and sendHome change the flights.
        for (Flight flight : List.copyOf(local.flights())) {
            // An outbound flight headed for this mouth drops its crate at the mouth and advances
            // to stage 2 if its departure port is gone or is the mouth itself. Otherwise it turns
            // back. A flight whose homeGate is this mouth came through it and is sent home
            // directly.
            if (flight.stage == 1 && flight.relayTo != null && !flight.away() && mouth.equals(flight.to)) {
                // 戻れる港が無ければ、積荷をその場に落として帰還させる。
                if (local.port(flight.from) == null || flight.from.equals(mouth)) {
                    Block.popResource(side, mouth, flight.crate);
                    flight.crate = ItemStack.EMPTY;
                    flight.relayDim = null;
                    flight.relayTo = null;
                    local.advance(flight, 2, at);
                } else {
                    turnBack(local, flight, at);
                }
            } else if (flight.away() && mouth.equals(flight.homeGate)) sendHome(side, local, flight, mouth);
        }
    }

    private static final TicketType TICKET = DroneTickets.WORMHOLE_DRONE;

    /** 口のまわりのチャンクにチケットを付けてロードさせる。 */
    public static void wake(ServerLevel side, BlockPos mouth) {
        var chunk = ChunkPos.containing(mouth);
        // Tickets the chunk containing the mouth with radius 3.
        side.getChunkSource().addTicketWithRadius(TICKET, chunk, 3);
    }

    /** 仮想飛行で目的地に着いた flight を見張る：口のチャンクを起こし、口や港が消えていれば行き先を直す。 */
    static void watch(ServerLevel side, Flight flight) {
        // Only virtual flights that have reached their target and are crossing or away are
        // checked.
        if (!flight.virtual || !flight.arrived(side.getGameTime()) || !(crossing(flight) || flight.away())) return;
        var mouth = flight.target();
        if (mouth == null) return;
        // If blocks at the target do not tick, the chunk is woken and the check waits for a later
        // call.
        if (!side.shouldTickBlocksAt(mouth)) { wake(side, mouth); return; }
        // 向かう先がもう口でない。
        if (crossing(flight) && !isMouth(side, mouth)) {
            // A target that is no longer a mouth sends an away flight home and turns an outbound
            // one back. An away stage 1 flight whose target is no longer a port advances to stage
            // 2.
            if (flight.away()) sendHome(side, DroneNetwork.get(side), flight, mouth);
            else turnBack(DroneNetwork.get(side), flight, side.getGameTime());
        } else if (flight.away() && flight.stage == 1 && !(side.getBlockEntity(mouth) instanceof DronePortBlockEntity)) {
            // 届け先の港が無い。
            DroneNetwork.get(side).advance(flight, 2, side.getGameTime());
        }
    }
}
