/*
 * A flying monster that turns on whoever hurt it, otherwise on the nearest player, hovers above
 * its target and fires a bolt at it whenever a countdown runs out. setTier scales health, and
 * customServerAiStep scales bolt damage from the same tier. markFacilitySpawned decides whether
 * getLootTable offers any table at all. The tier and the facility flag are written to and read
 * from save data under matching keys, so both survive a reload.
 */
package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

import java.util.Optional;

/**
 * A hovering security drone of a ruin facility. Its tier raises health and bolt damage. Only
 * drones the facility itself spawned drop the facility loot, so farming a boss's drones gives
 * nothing.
 */
public class SecurityDrone extends Monster {
    /** Loot of drones spawned by the facility. */
    public static final ResourceKey<LootTable> FACILITY_LOOT =
            ResourceKey.create(Registries.LOOT_TABLE, Singulo.id("entities/security_drone_facility"));
    /**
     * Bolt damage at tier 1; customServerAiStep scales it by tier, e.g. tier 3 gives 4 * (1 + 0.5
     * * 2) = 8.
     */
    public static final float BOLT_DAMAGE = 4F;
    /**
     * Starts at 1, and setTier never lets it fall below 1.
     */
    private int tier = 1;
    /**
     * Stays false until markFacilitySpawned is called; getLootTable reads it and it is saved under
     * "facility".
     */
    private boolean facilitySpawned;
    /**
     * AI steps left before the next bolt; it only counts down while there is a live target. It is
     * not saved, so a reloaded drone starts again from 40.
     */
    private int cooldown = 40;

    public SecurityDrone(EntityType<? extends SecurityDrone> type, Level level) {
        super(type, level);
        // Without gravity the drone keeps its height, and all of its motion comes from the delta
        // movement set in customServerAiStep.
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The base health of 16 must match the 16.0 that setTier scales from.
        return createMonsterAttributes().add(Attributes.MAX_HEALTH, 16.0).add(Attributes.FLYING_SPEED, 0.4)
                .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.FOLLOW_RANGE, 24.0);
    }

    /** Sets the tier: each tier above 1 adds half the base health. */
    public void setTier(int tier) {
        // A tier of 0 or below is clamped to 1.
        this.tier = Math.max(1, tier);
        var health = getAttribute(Attributes.MAX_HEALTH);
        // Tier 1 keeps 16 health and tier 3 gets 16 * (1 + 0.5 * 2) = 32; if the drone has no
        // max-health attribute, its health is not changed.
        if (health != null) health.setBaseValue(16.0 * (1 + 0.5 * (this.tier - 1)));
        // Refills to the new maximum, so a drone whose tier was raised starts at full health.
        setHealth(getMaxHealth());
    }

    public int tier() {
        return tier;
    }

    /** Marks the drone as spawned by its facility, so it drops the facility loot. */
    public void markFacilitySpawned() {
        this.facilitySpawned = true;
    }

    @Override
    public Optional<ResourceKey<LootTable>> getLootTable() {
        // An empty Optional means there is no loot table, so a drone that was never marked drops
        // nothing from one.
        return facilitySpawned ? Optional.of(FACILITY_LOOT) : Optional.empty();
    }

    @Override
    protected void registerGoals() {
        // Retaliating against an attacker has priority 1, ahead of picking the nearest player at
        // priority 2.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /** Hovers two blocks above its target and fires bolts at it. */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        LivingEntity target = getTarget();
        // With no live target the velocity is multiplied by 0.8 every step, so the drone slows to
        // a stop where it is.
        if (target == null || !target.isAlive()) {
            setDeltaMovement(getDeltaMovement().scale(0.8));
            return;
        }
        // The vector from the drone to a point two blocks above the target's feet.
        Vec3 want = target.position().add(0, 2.0, 0).subtract(position());
        // The old velocity is damped by 0.8, and a push of 0.06 toward the hover point is added
        // only while that point is more than 3 blocks away; closer than that, the drone only
        // coasts and slows.
        setDeltaMovement(getDeltaMovement().scale(0.8).add(want.normalize().scale(want.length() > 3 ? 0.06 : 0.0)));
        getLookControl().setLookAt(target);
        // It fires on the step where the countdown reaches 0, then resets, so bolts come 40 AI
        // steps apart.
        if (--cooldown > 0) return;
        cooldown = 40;
        // Bolt damage uses the same tier factor as health, e.g. tier 2 gives 4 * 1.5 = 6.
        HorizonBolt bolt = new HorizonBolt(level, this).style(0xFF5050, 0.3F, BOLT_DAMAGE * (1 + 0.5F * (tier - 1)));
        Vec3 to = target.getEyePosition().subtract(getEyePosition());
        // Aims from eye to eye at speed 1.0 with a spread of 2.0.
        bolt.shoot(to.x, to.y, to.z, 1.0F, 2.0F);
        level.addFreshEntity(bolt);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // These keys must match the ones readAdditionalSaveData reads.
        output.putInt("tier", tier);
        output.putBoolean("facility", facilitySpawned);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing keys fall back to tier 1 and to a drone the facility did not spawn.
        tier = input.getIntOr("tier", 1);
        facilitySpawned = input.getBooleanOr("facility", false);
    }
}
