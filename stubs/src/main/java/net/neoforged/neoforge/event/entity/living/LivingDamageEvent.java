// Stand-in for NeoForge's LivingDamageEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

/** Fired around applying a hit's damage after reductions; listeners take Pre or Post. */
public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageContainer container;

    protected LivingDamageEvent(LivingEntity entity, DamageContainer container) {
        super(entity);
        this.container = container;
    }

    public DamageContainer getContainer() {
        return container;
    }

    public DamageSource getSource() {
        return container.getSource();
    }

    public float getOriginalDamage() {
        return container.getOriginalDamage();
    }

    /** Before health is lowered: the damage can still be changed. */
    public static class Pre extends LivingDamageEvent {
        public Pre(LivingEntity entity, DamageContainer container) {
            super(entity, container);
        }

        public float getNewDamage() {
            return getContainer().getNewDamage();
        }

        public void setNewDamage(float damage) {
            getContainer().setNewDamage(damage);
        }
    }

    /** After health was lowered: what the hit did. */
    public static class Post extends LivingDamageEvent {
        public Post(LivingEntity entity, DamageContainer container) {
            super(entity, container);
        }

        /** The damage taken off health (and absorption). */
        public float getInflictedDamage() {
            return getContainer().getNewDamage();
        }

        public float getNewDamage() {
            return getContainer().getNewDamage();
        }

        public float getBlockedDamage() {
            return getContainer().getBlockedDamage();
        }

        public float getReduction(DamageContainer.Reduction type) {
            return getContainer().getReduction(type);
        }
    }
}
