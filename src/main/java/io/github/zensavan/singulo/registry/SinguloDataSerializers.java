/*
 * Creates a NeoForge deferred register for entity data serializers and one serializer that lets
 * entities keep a CompoundTag in their synced data. The static block adds it under "compound_tag"
 * when the class initialises, and REGISTER is what has to be attached for that entry to be
 * registered.
 */
package io.github.zensavan.singulo.registry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Entity data serializers registered by Singulo. */
public final class SinguloDataSerializers {
    private SinguloDataSerializers() {}
    public static final DeferredRegister<EntityDataSerializer<?>> REGISTER =
        DeferredRegister.create(NeoForgeRegistries.Keys.ENTITY_DATA_SERIALIZERS, "singulo");

    /**
     * Sends the tag over the network with the standard compound-tag stream codec.
     */
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = new EntityDataSerializer<>() {
        public StreamCodec<? super RegistryFriendlyByteBuf, CompoundTag> codec() {
            return ByteBufCodecs.COMPOUND_TAG;
        }
        @Override
        public CompoundTag copy(CompoundTag value) {
            // Returns a deep copy, so later edits to the tag that was passed in do not change the
            // value held in the entity data.
            return value.copy();
        }
    };

    static { REGISTER.register("compound_tag", () -> COMPOUND_TAG); }
}
