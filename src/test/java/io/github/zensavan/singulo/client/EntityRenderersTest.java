package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class EntityRenderersTest {
    /** Each entity the client has a renderer for draws itself into a render state without failing. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyRendererExtractsItsEntity() {
        ServerLevel level = ClientScreens.level();
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = Launcher.entityRenderersForTests();
        assertFalse(renderers.isEmpty());
        for (Map.Entry<EntityType<?>, EntityRenderer<?, ?>> entry : renderers.entrySet()) {
            Entity entity = entry.getKey().create(level, EntitySpawnReason.COMMAND);
            entity.snapTo(9300.5, 5, 9000.5);
            level.addFreshEntity(entity);
            entity.tickCount = 30;
            EntityRenderer renderer = entry.getValue();
            EntityRenderState state = renderer.createRenderState();
            try {
                renderer.extractRenderState(entity, state, 0.5F);
            } catch (RuntimeException e) {
                throw new AssertionError(EntityType.getKey(entry.getKey()) + " failed to render", e);
            }
            entity.discard();
        }
    }
}
