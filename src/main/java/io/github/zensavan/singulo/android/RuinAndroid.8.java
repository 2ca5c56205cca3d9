package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class RuinAndroid extends Monster {
    private boolean yielding;
    private static final EntityDataAccessor<Integer> CHARGER_LINK = SynchedEntityData.defineId(RuinAndroid.class,
            EntityDataSerializers.INT);
    private @Nullable GlobalPos homeAddress;
    private boolean guard;
    private int mode = 0;
    private int retreatCooldown;
    protected int stateTicks;
    private @Nullable BlockPos landTarget;
    private boolean landGaveUp;

    private final class PowerGoal extends Goal {

        PowerGoal() { setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }

        @Override public boolean canUse() {
            return !printed() || state() == 1 || state() == 5
                    || state() == 7
                    || charging(state()); }

        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override public void tick() {
        if (!printed() || !(level() instanceof ServerLevel level)) return;
        var pos = home();
        // 拿着充电器的主人比坞更近（或坞太远）时改去跟主人充电
        if (state() == 1) {
            Player own = chargerOwner();
            double dist = pos == null ? Double.MAX_VALUE
                    : Math.sqrt(Vec3.atBottomCenterOf(pos.above()).distanceToSqr(position()));
            boolean targeted = (guard && mode == 2)
                    || (own != null && distanceTo(own) < 24);
            // Switch to following the owner when the owner is targeted and the dock is over 32
            // blocks away or farther than the owner. With no dock, dist is MAX_VALUE, so a
            // targeted owner always wins.
            if (own != null && targeted && (dist > 32 || distanceTo(own) < dist)) {
                setState(6);
                return;                                       // 改道，这一拍不回坞
            }
        }
        if (state() == 6) { followCharge(level); return; }
        if (state() == 7) {
            getNavigation().stop();
            // After solar charging, stand still 20 ticks before resuming.
            if (stateTicks >= 20) setState(0);
            return;
        }
        // 水下且头顶有水面：先往上浮
        if (state() == 1 && isInWater()
                && getY() < floatY() - 0.6 && hasWaterSurface()) {
            getNavigation().stop();
            Vec3 ddm = getDeltaMovement();
            setDeltaMovement(ddm.x * 0.5, 0.3, ddm.z * 0.5);
            return;
        }
        if (state() == 1 || state() == 5) {
            Vec3 home2 = pos == null ? null : Vec3.atBottomCenterOf(pos.above());
            // A retreat that drifts over 96 blocks from the dock is dropped, with a 600-tick
            // cooldown.
            if (state() == 5 && home2 != null && home2.distanceToSqr(position()) > 96.0 * 96.0) {
                retreatCooldown = 600;
                setState(0);
                return;
            }

            double K = state() == 5 ? 96 : 32;
            boolean jammed = guard && pos != null && dockTaken(level, pos);
            // Charge in place when there is no dock, the dock pays nothing while in state 1, the
            // dock is out of reach (32 blocks, or 96 in state 5), or the search has timed out
            // (1200 ticks for guards, 400 otherwise). A jammed guard never times out, because &&
            // binds tighter than ||.
            if (
                    home2 == null
                    ||   (PackBalance.value(ServerConfig.DOCK_CHARGE_PER_TICK) == 0 && state() == 1)
                    || home2.distanceToSqr(position()) > K * K
                    ||   stateTicks > (guard ? 1200 : 400) && !jammed                // 找不到坞就原地充电
            ) {
                if (isInWater()) { chargeFromWater(level); return; }
                getNavigation().stop();
                setState(sunlit(level) ? 3 : 4);
                playSound(SinguloSounds.get("android.charge_start"), 0.6f, 1.2f);
                return;
            }
            // Jammed and within 2.6 blocks: hold still and face the dock instead of pacing at it.
            if (jammed && home2.distanceToSqr(position()) < 2.6 * 2.6) {          // 坞被占着：站住，
                getNavigation().stop();                                           // 不在门口来回踱步
                getLookControl().setLookAt(home2.x, home2.y + 1, home2.z);
                return;
            }
            if (!jammed && home2.distanceToSqr(position()) < 1.6 * 1.6) {
                getNavigation().stop();
                setState(2);
                playSound(SinguloSounds.get("android.charge_start"), 0.6f, 1.4f);
                // 入坞的向一个正在让路的同坞守卫报到
                if (guard) {
                    for (RuinAndroid runner : level.getEntitiesOfClass(RuinAndroid.class,
                            getBoundingBox().inflate(4),
                            o -> o != RuinAndroid.this && o.isAlive() && o.guard
                                    && pos.equals(o.home()) && o.yielding)) {
                        chirp(level, runner, 1.3f);       // 上行音：到了
                        break;
                    }
                }
                return;
            }
            // Re-path only every 10 ticks, not each tick.
            if (stateTicks % 10 == 1) {
                getNavigation().moveTo(home2.x, home2.y, home2.z, 0.75);
            }
            return;
        }
        if (!charging(state())) return;
        // ── 充电中 ──
        getNavigation().stop();
        int state = state();
        // State 95 sinks slowly so it stays on the bottom.
        if (state == 95) {
            Vec3 ddm = getDeltaMovement();
            setDeltaMovement(ddm.x * 0.5, -0.05, ddm.z * 0.5);
        } else if (isInWater() && state != 6) {
            holdAtSurface();
        }
        // 在坞里：水平方向拉到坞格中心
        if (state == 2 && pos != null) {
            Vec3 dock = Vec3.atBottomCenterOf(pos.above());
            Vec3 pull = dock.subtract(position()).multiply(1, 0, 1);
            // Pull at 30% of the offset per tick. Within 0.04, snap to the center.
            if (pull.length() > 0.04) {
                setDeltaMovement(pull.x * 0.3, getDeltaMovement().y, pull.z * 0.3);
            } else {
                setPos(dock.x, getY(), dock.z);
            }
        }
        // 每两秒按日照在太阳能与休眠充电之间切换
        if (state != 2 && state != 6 && stateTicks % 40 == 0) {
            boolean sunlit = sunlit(level);
            if (state == 3 && !sunlit) {
                state = isInWater() ? 94 : 4;
                setState(state);
            } else if ((state == 4 || state == 94) && sunlit) {
                setState(3);
                state = 3;
            }
        }
        // Every state except 2 and 3 uses the rest rate.
        int perTick = PackBalance.value(state == 2 ? ServerConfig.DOCK_CHARGE_PER_TICK
                : state == 3 ? ServerConfig.SOLAR_CHARGE_PER_TICK
                : ServerConfig.REST_CHARGE_PER_TICK);
        if (state == 2 && guard && stateTicks % 10 == 0 && pos != null
                && level.getBlockEntity(pos) instanceof AndroidStationBlockEntity station) {
            station.refill(RuinAndroid.this);
        }
        // If the dock pays nothing, go back to state 1, where the zero dock rate makes it charge
        // in place instead of docking again. A guard that is still hurt stays docked to heal.
        if (state == 2 && perTick == 0 && charge() < maxCharge()
                && (!guard || getHealth() >= getMaxHealth())) {
            setState(1);
            return;
        }
        if (state == 2 && guard
                && (pos == null || !(level.getBlockEntity(pos) instanceof AndroidStationBlockEntity))) {
            setState(sunlit(level) ? 3 : 4);
            return;
        }
        // 守卫在坞里从桩取电，顺带回血；桩没电就停摆
        if (state == 2 && guard && (perTick > 0 || getHealth() < getMaxHealth())) {
            if (level.getBlockEntity(pos) instanceof AndroidStationBlockEntity station && station.drawCharge(100)) {
                if (stateTicks % (station.hasPrintUnit() ? 2 : 4) == 0 && getHealth() < getMaxHealth()) {
                    heal(1.0f);
                }
            } else {
                perTick = 0;
                setStall(1);
            }
        }
        addCharge(perTick);
        if (stateTicks % 8 == 0) sparks(level, position().add(0, state == 3 ? 2.2 : 0.2, 0), 2, 0.3);
        // A guard in the dock leaves only at full health as well as full charge. Everyone else
        // leaves on full charge alone.
        boolean healed = !(guard && state == 2 && !(getHealth() >= getMaxHealth()));
        if (charge() >= maxCharge() && healed) {
            setState(state == 3 ? 7 : 0);
            playSound(SinguloSounds.get("android.charged"), 0.7f, 1.9f);
        }
        }

        /** 水里：往最近的站得住的岸上走，上岸再充；没岸就浮到水面充 */
        private void chargeFromWater(ServerLevel level) {
                // With no open surface overhead, sink to the bottom, then enter state 95.
                if (!hasWaterSurface()) {                       // 头顶没有水面：沉到底再充
                    getNavigation().stop();
                    if (!onGround()) {
                        Vec3 ddm = getDeltaMovement();
                        setDeltaMovement(ddm.x * 0.5, -0.15, ddm.z * 0.5);
                        return;
                    }
                    setState(95);
                    playSound(SinguloSounds.get("android.charge_start"), 0.6f, 1);
                    return;
                }
                // landGaveUp is cleared only at the start of a state, so a rejected detour holds
                // for the rest of that state.
                if (stateTicks <= 1) { landGaveUp = false; }
                // After 100 ticks, stop looking for land and float or charge where it is.
                if (stateTicks > 100 || landGaveUp) landTarget = null;     // 找岸超时或放弃：原地充
                else {
                    // Re-scan every 40 ticks, because the land target goes stale as it drifts.
                    if ( landTarget == null || stateTicks % 40 == 1) {
                        landTarget = findLand(level);
                        if (landTarget != null && !nearlyStraight(landTarget)) {
                            landTarget = null;          // 路太绕，放弃上岸
                            landGaveUp = true;
                        }

                    }
                }
                if (landTarget != null) {
                    if (stateTicks % 10 == 1)

                        getNavigation().moveTo(landTarget.getX() + 0.5, landTarget.getY(),
                                landTarget.getZ() + 0.5, 0.75);
                    return;
                }
                getNavigation().stop();
                // Rise until within 0.15 of the float height before starting to charge.
                if (getY() < floatY() - 0.15) {                   // 还没浮到水面：往上浮
                    setDeltaMovement(getDeltaMovement().multiply(0.5, 0, 0.5).add(0, 0.12, 0));
                    return;
                }
                setState(sunlit(level) ? 3 : 94);
                playSound(SinguloSounds.get("android.charge_start"), 0.6f, 1.2f);
        }

        /** 能走到且路程不超过直线距离的 1.5 倍加 2 */
        private boolean nearlyStraight(BlockPos land) {
            var path = getNavigation().createPath(land, 0);
            if (path == null || !path.canReach()) return false;
            double length = 0;
            for (int i = 1; i < path.getNodeCount(); i++)
                length += Math.sqrt(path.getNode(i).distanceToSqr(path.getNode(i - 1)));
            // Limit is 1.5 times the straight distance plus 2. For example, land 10 blocks away
            // allows a path of up to 17.
            return length <= 1.5 * Math.sqrt(land.distToCenterSqr(position())) + 2;
        }

        /** 岸：水平 12 格内、水面上下 2 层里最近的站得住点，每列取最高的一层 */
        private @Nullable BlockPos findLand(ServerLevel level) {
            int top = (int) Math.floor(floatY()) + 1;
            BlockPos landTarget = null;
            double landDistance = Double.MAX_VALUE;
            var probePos = new BlockPos.MutableBlockPos();
            // Scans 25 by 25 columns, top layer down over 5 layers, and keeps only the highest
            // standable block per column. Candidates are compared by squared distance to the
            // nearest one.
            for (int dxWorld = -12; dxWorld <= 12; dxWorld++) for (int dzWorld = -12; dzWorld <= 12; dzWorld++) {
                for (int y = top + 2; y >= top - 2; y--) {
                    probePos.set(getBlockX() + dxWorld, y, getBlockZ() + dzWorld);
                    if (!standable(level, probePos)) continue;
                    double distance = probePos.distToCenterSqr(position());
                    if (distance < landDistance) {
                        landDistance = distance;
                        landTarget = probePos.immutable();
                    }
                    break;
                }
            }
            return landTarget;
        }
        /** 站得住的地面：脚位、头顶通且无液体，脚下是实心方块 */
        private boolean standable(ServerLevel level, BlockPos pos) {
            BlockPos pos2 = pos.below();
            // Feet and head blocks must be passable and the block below solid. There must be no
            // fluid at the feet or below.
            return level.getFluidState(pos).isEmpty()
                    && !AndroidPathing.blocks(level, pos,RuinAndroid.this)
                    && !AndroidPathing.blocks(level, pos.above(),RuinAndroid.this)
                    && level.getFluidState(pos2).isEmpty() && AndroidPathing.blocks(level, pos2,RuinAndroid.this);
        }

        /** 坞格里已有别的在充电或未出土的机体 */
        private boolean dockTaken(ServerLevel level, BlockPos home) {
            Vec3 dock = Vec3.atBottomCenterOf(home.above());
            // Box is 1.8 wide and 2 tall around the dock cell. Other androids that are charging or
            // unprinted count as occupying it.
            return !level.getEntitiesOfClass(RuinAndroid.class,
                    new AABB(dock.x, dock.y, dock.z, dock.x, dock.y, dock.z).inflate(0.9, 1, 0.9),
                    o -> o != RuinAndroid.this && o.isAlive()
                            && (charging(o.state()) || !o.printed())).isEmpty();
        }

        /** 64 格内、活着且带着充电器的主人 */
        private @Nullable Player chargerOwner() {
            Player own = ownerPlayer();
            // Owner must be alive, within 64 blocks and carrying a charger.
            if (own == null || !own.isAlive() || own.distanceToSqr(RuinAndroid.this) >= 64 * 64) return null;
            if (AndroidChargerItem.find(own).isEmpty()) return null;
            return own;
        }

        /** 跟主人充电：走进充电器的范围内，充满就停 */
        private void followCharge(ServerLevel level) {
            Player own = chargerOwner();
            if (own == null) { setState(1); return; }
            // Sync the owner's entity id through CHARGER_LINK.
            entityData.set(CHARGER_LINK, own.getId());
            double d = distanceTo(own);
            var charger = AndroidChargerItem.find(own);
            var tier = AndroidChargerItem.tierOf(charger);
            // Hold position 1.5 inside the charger's range, but no closer than 2.5. A range of 6
            // gives 4.5.
            double keep = Math.max(2.5, tier.range - 1.5);
            if (d > keep) {
                if (stateTicks % 5 == 0) getNavigation().moveTo(own, 1.15);
            } else {
                getNavigation().stop();
                getLookControl().setLookAt(own, 30f, 30f);
            }
            // Charge flows only while strictly inside the range, so standing at keep distance
            // still charges.
            if (d < tier.range) {     // 只在充电器范围内走电
                receiveWireless(charger, 1, tier.speed);
                if (stateTicks % 8 == 0) sparks(level, position().add(0, 1, 0), 2, 0.25);
            }
            if (charge() >= maxCharge()) {
                setState(0);
                playSound(SinguloSounds.get("android.charged"), 0.7f, 1.9f);
            }
        }

        private boolean sunlit(ServerLevel level) {
            // Only counts when solar pays something, it is daytime and not raining, and the sky is
            // visible above the head.
            return PackBalance.value(ServerConfig.SOLAR_CHARGE_PER_TICK) > 0
                && level.isBrightOutside() && !level.isRaining()
                && level.canSeeSky(blockPosition().above());
        }
    }

    private @Nullable RuinAndroid dockKeeper(ServerLevel level) {
        // homeAddress must be non-null before calling.
        Vec3 d0 = Vec3.atBottomCenterOf(homeAddress.pos().above());
        RuinAndroid ch = null;
        for (RuinAndroid o : idlePeers(level)) {
            // A peer within 0.8 horizontally and 1 vertically of the dock cell is the keeper.
            // Otherwise the smallest UUID is picked, so every caller gets the same answer.
            boolean yes = o.position().subtract(d0).horizontalDistanceSqr() < 0.8 * 0.8 && Math.abs(o.getY() - d0.y) < 1;
            if (yes) return o;                     // 真占着坞格的优先
            if (ch == null || o.getUUID().compareTo(ch.getUUID()) < 0) ch = o;
        }                                          // 否则取 UUID 最小的
        return ch;
    }

    private @Nullable RuinAndroid dockNeeder(ServerLevel level) {
        var hp = homeAddress.pos().above();
        var d0 = Vec3.atBottomCenterOf(hp);
        for (RuinAndroid o : level.getEntitiesOfClass(RuinAndroid.class, new AABB(d0, d0).inflate(32),
                    o -> o != this && o.isAlive() && o.guard
                            && homeAddress.equals(o.homeAddress))) {
            var st = o.state();               // 未出土或正要去坞、在坞里的
            // Returns the first same-home guard within 32 blocks that is unprinted, heading to the
            // dock, or docked.
            if (o.printed() && st != 1 && st != 5
                    && st != 2) continue;
            return o;
        }
        return null;
    }

    void chirp(ServerLevel level, @Nullable RuinAndroid other, float pitch) {
        playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, pitch);
        level.sendParticles(ParticleTypes.NOTE, getX(), getY() + getBbHeight() + 0.4, getZ(), 1, 0, 0, 0,
                pitch / 2.0f);
        if (other != null) {                  // 两个互相看一眼
            getLookControl().setLookAt(other, 60f, 60f);
            other.getLookControl().setLookAt(this, 60f, 60f);
        }
    }
}
