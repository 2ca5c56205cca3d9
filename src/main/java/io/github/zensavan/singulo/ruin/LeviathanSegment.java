package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.compat.ValueIoCompat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

/**
 * A hitbox segment of the ergosphere leviathan. Every hit it takes is passed on to the
 * parent body.
 */
public class LeviathanSegment extends PartEntity<ErgosphereLeviathan> {

	/** Position of this segment in the trail. */
	public final int index;
	/** Damage factor of this segment, read by the parent. */
	public final float damageFactor;

	/**
	 * Fixed at construction; every pose gets the same box.
	 */
	private final EntityDimensions size;

	/**
	 * @param parent The leviathan this segment belongs to.
	 * @param index Position of this segment in the trail.
	 * @param diameter Hitbox width and height, in blocks.
	 * @param damageFactor Damage factor of this segment.
	 */
	public LeviathanSegment(ErgosphereLeviathan parent, int index, float diameter, float damageFactor) {
		super(parent);
		this.index = index;
		this.damageFactor = damageFactor;
		this.size = EntityDimensions.scalable(diameter, diameter);
		// size is assigned only after super, so the hitbox is recomputed from it here.
		refreshDimensions();
	}

	/**
	 * No synced state; everything the segment reports comes from its fields or the parent.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	/**
	 * Nothing is read back; segments are never saved (see shouldBeSaved).
	 */
	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		// Parts are not saved.
		ValueIoCompat.read(input);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		ValueIoCompat.write(output, (tag, lookups) -> tag.merge(new CompoundTag()));
	}

	@Override
	public boolean isPickable() {
		return true;
	}

	@Override
	public @Nullable ItemStack getPickResult() {
		return getParent().getPickResult();
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		// The segment's own base invulnerability is checked first. The parent then decides the
		// damage, knowing which segment was hit.
		return !isInvulnerableToBase(source) && getParent().hurtPart(this, source, damage);
	}

	@Override
	public boolean is(Entity entity) {
		// The parent counts as this entity, so identity checks treat a segment and the leviathan
		// as one.
		return this == entity || getParent() == entity;
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		return size;
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}
}
