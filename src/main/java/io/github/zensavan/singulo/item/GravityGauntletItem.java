package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.energy.SinguloItemEnergy;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.gravity.GravityEffects;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The inertial control gauntlet, and the base of the graviton manipulator: a held gravity tool
 * that runs on its own energy buffer, exposed as the item's energy capability with
 * {@link #capacity()}. Using the gauntlet grabs the living entity looked at within the
 * configured range: its own momentum is cancelled and replaced by a pull toward a spot just in
 * front of the player.
 */
public class GravityGauntletItem extends Item {
    /** Energy (FE) one grab takes. */
    static final int ENERGY_PER_USE = 1_000;
    /** How far ahead of the player's eyes (blocks) a grabbed entity is pulled to. */
    static final double HOLD_DISTANCE = 2.0;
    /** The share of the way to the hold spot a grabbed entity is given as speed per tick. */
    static final double PULL_FACTOR = 0.25;

    private final int capacity;

    public GravityGauntletItem(Item.Properties properties, int capacity) {
        super(properties.stacksTo(1));
        this.capacity = capacity;
    }

    /** The most energy (FE) one gauntlet holds. */
    public int capacity() {
        return capacity;
    }

    /**
     * Grabs the living entity the player looks at, up to {@code gauntletRange} blocks away and not
     * behind terrain, paying {@link #ENERGY_PER_USE} from the gauntlet's buffer. Fails with nothing
     * in sight or too little energy.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) return Interactions.success(stack);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 reach = eye.add(look.scale(ServerConfig.GAUNTLET_RANGE.get()));
        // A wall in the way ends the reach where it stands.
        HitResult wall = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.getType() != HitResult.Type.MISS) reach = wall.getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, player, eye, reach,
                player.getBoundingBox().expandTowards(reach.subtract(eye)).inflate(1),
                e -> e instanceof LivingEntity living && living.isAlive() && !GravityEffects.selfPropelled(living));
        if (hit == null) return Interactions.fail(stack);
        var energy = new SinguloItemEnergy(stack, capacity);
        if (energy.extractEnergy(ENERGY_PER_USE, true) < ENERGY_PER_USE) return Interactions.fail(stack);
        energy.extractEnergy(ENERGY_PER_USE, false);
        Entity target = hit.getEntity();
        Vec3 to = eye.add(look.scale(HOLD_DISTANCE)).subtract(target.position().add(0, target.getBbHeight() / 2, 0));
        // Replaces, rather than adds to, the target's motion: that is the inertia it controls.
        target.setDeltaMovement(to.scale(PULL_FACTOR));
        // Sends the new velocity to clients.
        target.hurtMarked = true;
        return Interactions.success(stack);
    }
}
