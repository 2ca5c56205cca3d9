package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jspecify.annotations.Nullable;

/**
 * A ruin anomaly emitter. The block state says which field it casts; its block entity sweeps the
 * column above it on the server (see {@link AnomalyEmitterBlockEntity}).
 */
public class AnomalyEmitterBlock extends BaseEntityBlock {
    /** The field this emitter casts; structures place it with the field they want. */
    public static final EnumProperty<Field> FIELD = EnumProperty.create("field", Field.class);

    public AnomalyEmitterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FIELD, Field.LIFT));
    }

    @Override
    protected MapCodec<AnomalyEmitterBlock> codec() {
        return simpleCodec(AnomalyEmitterBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FIELD);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AnomalyEmitterBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The sweep applies effects, which is server work only.
        return level.isClientSide() ? null : createTickerHelper(type, SinguloBlockEntities.ANOMALY_EMITTER.get(),
                AnomalyEmitterBlockEntity::serverTick);
    }

    /** The four fields an emitter can cast. */
    public enum Field implements StringRepresentable {
        LIFT("lift", true),
        HEAVY("heavy", true),
        SLOW("slow", false),
        FAST("fast", false);

        private final String name;
        private final boolean gravity;

        Field(String name, boolean gravity) {
            this.name = name;
            this.gravity = gravity;
        }

        /** Whether the field acts on gravity, which gravity-immune mobs and flying players ignore. */
        public boolean gravity() {
            return gravity;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
