// Stand-in for Minecraft's DamageSources; the real class ships with the game.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jspecify.annotations.Nullable;

/** Makes the damage sources of a level; each kind has its fixed damage-type tags. */
public class DamageSources {
    private static final Holder<DamageType> GENERIC = Holder.direct(new DamageType("generic", 0.0F));
    private static final Holder<DamageType> GENERIC_KILL = Holder.direct(new DamageType("genericKill", 0.0F));
    private static final Holder<DamageType> MAGIC = Holder.direct(new DamageType("magic", 0.0F));
    private static final Holder<DamageType> INDIRECT_MAGIC = Holder.direct(new DamageType("indirectMagic", 0.0F));
    private static final Holder<DamageType> FALL = Holder.direct(new DamageType("fall", 0.0F));
    private static final Holder<DamageType> MOB_ATTACK = Holder.direct(new DamageType("mob", 0.1F));
    private static final Holder<DamageType> MOB_PROJECTILE = Holder.direct(new DamageType("mob", 0.1F));
    private static final Holder<DamageType> PLAYER_ATTACK = Holder.direct(new DamageType("player", 0.1F));
    private static final Holder<DamageType> EXPLOSION = Holder.direct(new DamageType("explosion", 0.1F));

    /**
     * The tags are fixed sets here, while the game reads each damage type's tags from data, so
     * is(tag) is false for any tag left out.
     */
    private final DamageSource generic = new DamageSource(GENERIC, Set.of(DamageTypeTags.BYPASSES_ARMOR), null, null, null);
    private final DamageSource genericKill = new DamageSource(GENERIC_KILL,
            Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY, DamageTypeTags.BYPASSES_ARMOR), null, null, null);
    private final DamageSource magic = new DamageSource(MAGIC, Set.of(DamageTypeTags.BYPASSES_ARMOR), null, null, null);
    private final DamageSource fall = new DamageSource(FALL, Set.of(DamageTypeTags.IS_FALL, DamageTypeTags.BYPASSES_ARMOR),
            null, null, null);

    public DamageSources() {
    }

    private static DamageSource source(Holder<DamageType> type, Set<TagKey<DamageType>> tags,
            @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(type, tags, direct, causing, null);
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource magic() {
        return magic;
    }

    public DamageSource fall() {
        return fall;
    }

    public DamageSource indirectMagic(Entity direct, @Nullable Entity causing) {
        return source(INDIRECT_MAGIC, Set.of(DamageTypeTags.BYPASSES_ARMOR), direct, causing);
    }

    /** Hit by a mob's projectile: the projectile is the direct cause, the shooter (if any) the cause. */
    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity shooter) {
        return source(MOB_PROJECTILE, Set.of(), projectile, shooter);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return source(MOB_ATTACK, Set.of(), attacker, attacker);
    }

    public DamageSource playerAttack(Player attacker) {
        return source(PLAYER_ATTACK, Set.of(), attacker, attacker);
    }

    /** Caught in an explosion: the exploding entity (if any) is the direct cause, who set it off the cause. */
    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        // This always uses the plain explosion type with no tags; the game picks its
        // player-explosion type when both entities are given.
        return source(EXPLOSION, Set.of(), direct, causing);
    }
}
