// Stand-in for Minecraft's EntityDataSerializers (the game's synced value kinds); the real class ships with the game.
package net.minecraft.network.syncher;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Holds ready serializers for synced entity values, each built on a stream codec, and only
 * ITEM_STACK copies a value when a DataValue is made from it. Unlike the game's class, this stub
 * defines fewer kinds and registers none of them under a numeric id.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType(ByteBufCodecs.BOOL);
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8);
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = EntityDataSerializer.forValueType(BlockPos.STREAM_CODEC);
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS =
            EntityDataSerializer.forValueType(ByteBufCodecs.optional(BlockPos.STREAM_CODEC));
    public static final EntityDataSerializer<BlockState> BLOCK_STATE =
            EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT.map(Block::stateById, Block::getId));
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Vector3fc>of((buf, v) -> {
                buf.writeFloat(v.x());
                buf.writeFloat(v.y());
                buf.writeFloat(v.z());
            }, buf -> new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat())));
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>() {
        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, ItemStack> codec() {
            return ItemStack.OPTIONAL_STREAM_CODEC;
        }

        @Override
        public ItemStack copy(ItemStack value) {
            return value.copy();
        }
    };

    private EntityDataSerializers() {
    }
}
