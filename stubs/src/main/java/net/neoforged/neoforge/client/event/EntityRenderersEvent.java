// Stand-in for NeoForge's EntityRenderersEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus events that register entity and block entity renderers and model layers. */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    /** Registers the renderer providers by type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers =
                new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
                EntityRendererProvider<T> provider) {
            // This stub keeps each provider in its own map, read back through entityRenderers().
            // NeoForge's event instead passes the provider straight on to the vanilla
            // EntityRenderers registry.
            entityRenderers.put(type, provider);
        }

        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
                BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
            // Like the entity case, the provider only lands in this event's map. NeoForge hands it
            // to the vanilla BlockEntityRenderers registry instead.
            blockEntityRenderers.put(type, provider);
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
            return entityRenderers;
        }

        public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers() {
            return blockEntityRenderers;
        }
    }

    /** Registers model layer definitions into the client's model set. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final EntityModelSet modelSet;

        public RegisterLayerDefinitions(EntityModelSet modelSet) {
            this.modelSet = modelSet;
        }

        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
            modelSet.register(location, definition);
        }
    }

    /** Lets mods add layers to the built entity renderers, and to the player renderers of each skin model. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> renderers;
        private final Map<net.minecraft.world.entity.player.PlayerModelType,
                net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> players;

        public AddLayers(Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> renderers,
                Map<net.minecraft.world.entity.player.PlayerModelType,
                        net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> players) {
            this.renderers = renderers;
            this.players = players;
        }

        /** The skin models the client has a player renderer for. */
        public java.util.Set<net.minecraft.world.entity.player.PlayerModelType> getSkins() {
            return players.keySet();
        }

        public net.minecraft.client.renderer.entity.@org.jspecify.annotations.Nullable EntityRenderer<?, ?> getPlayerRenderer(
                net.minecraft.world.entity.player.PlayerModelType skin) {
            return players.get(skin);
        }

        public java.util.Set<EntityType<?>> getEntityTypes() {
            return renderers.keySet();
        }

        public net.minecraft.client.renderer.entity.@org.jspecify.annotations.Nullable EntityRenderer<?, ?> getRenderer(
                EntityType<?> type) {
            return renderers.get(type);
        }
    }
}
