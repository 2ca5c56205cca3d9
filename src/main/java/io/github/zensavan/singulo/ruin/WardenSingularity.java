/*
 * A short-lived, non-colliding entity that acts only on the server, pulling nearby living entities
 * toward its centre and hurting them every 10 ticks until LIFETIME runs out. Each tick first
 * discards it if its time is up or its living owner is gone. In normal mode the first
 * ARM_TICKS_NORMAL ticks only show a ring of particles. After that, damage goes through the
 * owner's hurtWith when the owner is a HorizonWarden or RuinBoss. shouldBeSaved returns false and
 * no extra data is written, so it is not kept across reloads.
 */
package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.compat.ValueIoCompat;
import io.github.zensavan.singulo.registry.SinguloDamageTypes;
import io.github.zensavan.singulo.registry.SinguloEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class WardenSingularity extends Entity {
	public static final int LIFETIME = 100;
	public static final double RADIUS = 3.5;
	public static final float DAMAGE = 5.0F;
	/**
	 * Only applies to RuinBoss owners in normal mode: 5 × 0.4 gives 2 damage per hit; a
	 * HorizonWarden owner always deals the full DAMAGE.
	 */
	public static final float NORMAL_DAMAGE_FACTOR = 0.4F;
	public static final int GROW = 10;
	public static final int ARM_TICKS_NORMAL = 20;
	/**
	 * Velocity added per tick toward the centre, in hard and normal mode respectively.
	 */
	static final double PULL = 0.08, PULL_NORMAL = 0.04;
	private @Nullable Entity owner;

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	public WardenSingularity(EntityType<? extends WardenSingularity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
	}

	public WardenSingularity(Level level, Entity owner, Vec3 pos) {
		this(SinguloEntities.WARDEN_SINGULARITY.get(), level);
		this.owner = owner;
		setPos(pos);
	}

	public float size(float partialTicks) {
		float elapsed = tickCount + partialTicks;
		// Ramps up over GROW ticks at each end and is clamped to [0,1]; for example, tick 5 gives
		// 0.5, tick 50 gives 1 and tick 95 gives 0.5.
		return Math.max(0, Math.min(1, Math.min(elapsed / GROW, (LIFETIME - elapsed) / GROW)));
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel level)) return;
		// With a null owner, as from the type-only constructor, only the lifetime check can end
		// it.
		if (tickCount >= LIFETIME || owner instanceof LivingEntity living
				&& (living.isRemoved() || living.isDeadOrDying())) {
			discard();
			return;
		}
		Vec3 center = position();
		if (tickCount % 4 == 0)
			level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z, 6,
					RADIUS * .5, .6, RADIUS * .5, .02);
		boolean hard = BossScaling.hardMode();
		if (!hard && tickCount < ARM_TICKS_NORMAL) {
			if (tickCount % 2 == 0) {
				double angle = random.nextDouble() * Math.PI * 2;
				level.sendParticles(ParticleTypes.END_ROD,
						center.x + Math.cos(angle) * RADIUS, center.y - .8,
						center.z + Math.sin(angle) * RADIUS, 1, 0, .02, 0, 0);
			}
			return;
		}
		// The box query is narrowed to a sphere by the distance check below; the owner and ruin
		// guards are never affected.
		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(center, center).inflate(RADIUS),
				e -> e != owner && e.isAlive()
						&& !RuinGuards.isGuard(e))) {
			Vec3 pull = center.subtract(entity.position());
			if (pull.lengthSqr() > RADIUS * RADIUS) continue;
			double strength = hard ? PULL : PULL_NORMAL;
			entity.setDeltaMovement(entity.getDeltaMovement().add(pull.normalize().scale(strength)));
			entity.hurtMarked = true;
			if (tickCount % 10 == 0) {
				if (owner instanceof HorizonWarden warden)
					warden.hurtWith("singularity", entity,
							SinguloDamageTypes.tidal(level, owner), DAMAGE);
				else if (owner instanceof RuinBoss boss)
					boss.hurtWith("singularity", entity,
							SinguloDamageTypes.tidal(level, owner),
							DAMAGE * (hard ? 1 : NORMAL_DAMAGE_FACTOR));
				else entity.hurtOrSimulate(SinguloDamageTypes.tidal(level, owner), DAMAGE);
			}
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		ValueIoCompat.read(input);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		// Merging an empty tag means nothing beyond the base entity data is written.
		ValueIoCompat.write(output, (tag, lookups) -> tag.merge(new CompoundTag()));
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}
}
