// Stand-in for NeoForge's LivingChangeTargetEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import org.jspecify.annotations.Nullable;

/** Fired when a mob is about to change its target; cancelling keeps the old one. */
public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    private final @Nullable LivingEntity originalTarget;
    private @Nullable LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, @Nullable LivingEntity originalTarget) {
        super(entity);
        this.originalTarget = originalTarget;
        this.newTarget = originalTarget;
    }

    public @Nullable LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }

    public @Nullable LivingEntity getOriginalAboutToBeSetTarget() {
        return originalTarget;
    }
}
