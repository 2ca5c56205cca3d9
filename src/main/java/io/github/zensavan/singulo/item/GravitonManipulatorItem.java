package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.energy.SinguloItemEnergy;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.gravity.GravityEffects;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The graviton manipulator: hold the use key to charge a graviton pulse from the tool's energy,
 * release it to pull (or push) the living entities in front of the player, harder the longer it
 * charged. The item's use and release report the key through {@link #setInput} (sneaking makes
 * the pulse push); the charge lives server-side per player until release, logout, a dimension
 * change or respawn ({@link #forgetPlayer}).
 */
public class GravitonManipulatorItem extends GravityGauntletItem {
    /** Energy (FE) each tick of charging takes. */
    static final int ENERGY_PER_TICK = 250;
    /** Ticks of charging that give a full-strength pulse. */
    static final int MAX_CHARGE_TICKS = 40;
    /** Speed (blocks per tick) a full pulse gives its targets. */
    static final double MAX_PULSE_SPEED = 1.6;
    /** Cosine of the half-angle of the cone in front of the player that a pulse reaches (about 30°). */
    static final double CONE_COS = 0.866;

    /** A pulse being charged: ticks charged so far, and whether it pulls (true) or pushes. */
    private record Charge(int ticks, boolean attract) {}

    /** The players charging a pulse right now, by UUID. */
    private static final Map<UUID, Charge> CHARGING = new ConcurrentHashMap<>();

    public GravitonManipulatorItem(Item.Properties properties, int capacity) {
        super(properties, capacity);
    }

    /**
     * The use key charges a pulse, reported through {@link #setInput}, instead of the gauntlet's
     * grab: a pull, or a push while sneaking. The player keeps using the item until the key is let go.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) setInput(serverPlayer, true, !player.isSecondaryUseActive());
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /** The use key may be held for as long as the player likes (an hour of ticks). */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72_000;
    }

    /** Letting go of the use key fires the charged pulse. */
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (entity instanceof ServerPlayer player) setInput(player, false, false);
        return true;
    }

    /**
     * The client's key state: {@code charging} while the use key is held (a release fires the
     * charged pulse), {@code attract} for a pull rather than a push. Ignored unless the player
     * holds a manipulator.
     */
    public static void setInput(ServerPlayer player, boolean charging, boolean attract) {
        UUID id = player.getUUID();
        if (charging) {
            if (held(player).isEmpty()) return;
            // Holding on keeps the charge gathered so far; switching direction keeps it too.
            CHARGING.merge(id, new Charge(0, attract), (old, fresh) -> new Charge(old.ticks(), attract));
        } else {
            Charge charge = CHARGING.remove(id);
            if (charge != null && charge.ticks() > 0 && !held(player).isEmpty()) {
                release(player, charge);
            }
        }
    }

    /** Game-bus listener: a charging player's held manipulator turns energy into charge each tick. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Charge charge = CHARGING.get(player.getUUID());
        if (charge == null || charge.ticks() >= MAX_CHARGE_TICKS) return;
        ItemStack stack = held(player);
        if (stack.isEmpty()) {
            // Putting the manipulator away drops the charge.
            CHARGING.remove(player.getUUID());
            return;
        }
        var energy = new SinguloItemEnergy(stack, ((GravityGauntletItem) stack.getItem()).capacity());
        // Charging stalls, without losing what it has, once the buffer cannot pay a whole tick.
        if (energy.extractEnergy(ENERGY_PER_TICK, true) < ENERGY_PER_TICK) return;
        energy.extractEnergy(ENERGY_PER_TICK, false);
        CHARGING.put(player.getUUID(), new Charge(charge.ticks() + 1, charge.attract()));
    }

    /** Drops the player's charge without firing it. */
    public static void forgetPlayer(ServerPlayer player) {
        CHARGING.remove(player.getUUID());
    }

    /** Drops every charge, so none carries into the next world started in the same JVM. */
    public static void clearRuntime() {
        CHARGING.clear();
    }

    /** Fires the pulse at the living entities within range in the cone ahead of the player. */
    private static void release(ServerPlayer player, Charge charge) {
        double range = ServerConfig.MANIPULATOR_RANGE.get();
        double speed = MAX_PULSE_SPEED * Math.min(charge.ticks(), MAX_CHARGE_TICKS) / MAX_CHARGE_TICKS;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(range),
                e -> e != player && e.isAlive() && !GravityEffects.selfPropelled(e))) {
            Vec3 to = target.position().add(0, target.getBbHeight() / 2, 0).subtract(eye);
            double distance = to.length();
            if (distance > range || distance < 1.0E-3 || to.scale(1 / distance).dot(look) < CONE_COS) continue;
            // A pull moves the target toward the player, a push away from it.
            target.setDeltaMovement(target.getDeltaMovement().add(to.scale((charge.attract() ? -speed : speed) / distance)));
            // Sends the new velocity to clients.
            target.hurtMarked = true;
        }
    }

    /** The manipulator in the player's main hand, else in the off hand, else empty. */
    private static ItemStack held(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof GravitonManipulatorItem) return stack;
        }
        return ItemStack.EMPTY;
    }
}
