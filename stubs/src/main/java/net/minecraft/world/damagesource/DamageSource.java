// Stand-in for Minecraft's DamageSource; the real class ships with the game.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * One hit: its damage type, the entity that caused it and the one that delivered it (an arrow's
 * shooter and the arrow, say). The tags of the type are fixed by {@link DamageSources}.
 */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Set<TagKey<DamageType>> tags;
    private final @Nullable Entity causingEntity;
    private final @Nullable Entity directEntity;
    private final @Nullable Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Set<TagKey<DamageType>> tags, @Nullable Entity directEntity,
            @Nullable Entity causingEntity, @Nullable Vec3 position) {
        this.type = type;
        this.tags = tags;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, Set.of(), directEntity, causingEntity, null);
    }

    /** A hit dealt by the entity itself: it both causes and delivers it. */
    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    /** The entity responsible (a shooter, the attacker). */
    public @Nullable Entity getEntity() {
        return causingEntity;
    }

    /** The entity that touched the victim (the projectile, or the attacker itself). */
    public @Nullable Entity getDirectEntity() {
        return directEntity;
    }

    public String getMsgId() {
        return type.value().msgId();
    }

    public DamageType type() {
        return type.value();
    }

    public boolean is(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    public boolean is(net.minecraft.resources.ResourceKey<DamageType> key) {
        return type.is(key) || key.identifier().getPath().equals(getMsgId());
    }

    public boolean isCreativePlayer() {
        return causingEntity instanceof Player player && player.getAbilities().instabuild;
    }

    public @Nullable ItemStack getWeaponItem() {
        return directEntity != null ? directEntity.getWeaponItem() : null;
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
