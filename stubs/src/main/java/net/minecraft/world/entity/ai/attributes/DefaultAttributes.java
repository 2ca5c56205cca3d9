// Stand-in for Minecraft's DefaultAttributes; the real class ships with the game.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.jspecify.annotations.Nullable;

/**
 * Attribute suppliers by entity type. The loader fills it from NeoForge's
 * EntityAttributeCreationEvent via {@link #put}.
 */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.ZOMBIE, net.minecraft.world.entity.monster.Zombie.createAttributes().build());
        SUPPLIERS.put(EntityType.HUSK, net.minecraft.world.entity.monster.Zombie.createAttributes().build());
        SUPPLIERS.put(EntityType.SKELETON, net.minecraft.world.entity.monster.Skeleton.createAttributes().build());
        SUPPLIERS.put(EntityType.VILLAGER, net.minecraft.world.entity.npc.Villager.createAttributes().build());
        AttributeSupplier animal = net.minecraft.world.entity.animal.Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.2).build();
        SUPPLIERS.put(EntityType.COW, animal);
        SUPPLIERS.put(EntityType.PIG, animal);
        SUPPLIERS.put(EntityType.SHEEP, animal);
        SUPPLIERS.put(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
    }

    private DefaultAttributes() {
    }

    /** The supplier registered for the type, or the plain living-entity attributes. */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : LivingEntity.createLivingAttributes().build();
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** Stand-in's registering path for the attribute-creation event. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static @Nullable AttributeSupplier get(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }
}
