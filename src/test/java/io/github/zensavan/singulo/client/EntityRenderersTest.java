package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.Singulo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The client's entity renderers: one for every entity type, drawing without failure; the wings on players. */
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

    /** Every entity type of the mod has a renderer: the game cannot draw an entity without one. */
    @Test
    void everyEntityTypeHasARenderer() {
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = Launcher.entityRenderersForTests();
        List<Identifier> missing = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            Identifier id = EntityType.getKey(type);
            if (id.getNamespace().equals(Singulo.MODID) && !renderers.containsKey(type)) missing.add(id);
        }
        assertEquals(List.of(), missing);
    }

    /** The player renderer of each skin model carries the afterglow wings' layer. */
    @Test
    void playersCarryTheWingsLayer() throws ReflectiveOperationException {
        Field layers = LivingEntityRenderer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        Map<PlayerModelType, EntityRenderer<?, ?>> players = Launcher.playerRenderersForTests();
        assertFalse(players.isEmpty());
        for (Map.Entry<PlayerModelType, EntityRenderer<?, ?>> entry : players.entrySet()) {
            assertTrue(((List<?>) layers.get(entry.getValue())).stream().anyMatch(AfterglowWingsLayer.class::isInstance),
                    "no wings on the " + entry.getKey() + " player");
        }
    }

    /** Under a Turkish default locale (I lower-cases to a dotless ı) the variants still name their texture sheets. */
    @Test
    void variantTexturesIgnoreTheDefaultLocale() throws Exception {
        String name = AndroidRenderer.Variant.class.getName();
        byte[] bytes = AndroidRenderer.class.getResourceAsStream("AndroidRenderer$Variant.class").readAllBytes();
        // A fresh copy of the enum, set up while the default locale is Turkish.
        ClassLoader fresh = new ClassLoader(AndroidRenderer.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                return n.equals(name) ? defineClass(n, bytes, 0, bytes.length) : super.loadClass(n, resolve);
            }
        };
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            Object whip = Class.forName(name, true, fresh).getField("WHIP").get(null);
            assertEquals("textures/entity/whip_android.png",
                    whip.getClass().getField("texture").get(whip).toString().split(":")[1]);
        } finally {
            Locale.setDefault(before);
        }
    }
}
