package io.github.zensavan.singulo.reactor;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** What crossing a black hole's event horizon does: the entity is gone, whatever protects it. */
public final class EventHorizon {
    private EventHorizon() {
    }

    /**
     * Swallows the entity: a living one is killed outright (a kill ignores health, armour and
     * invulnerability), anything else simply leaves the world.
     */
    public static void consume(ServerLevel level, Entity entity) {
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() / 2,
                entity.getZ(), 12, 0.2, 0.2, 0.2, 0.05);
        level.playSound(null, entity.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.5F, 0.5F);
        if (entity instanceof LivingEntity) {
            entity.kill(level);
        } else {
            entity.discard();
        }
    }
}
