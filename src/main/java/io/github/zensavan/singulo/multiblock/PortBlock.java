/*
 * Defines a multiblock part block that also owns a block entity: each placed port gets its own
 * PortBlockEntity. getRenderShape returns MODEL so the block is drawn with its normal block model.
 * The role given at construction is carried through role() and the codec.
 */
package io.github.zensavan.singulo.multiblock;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * バレルの面に置くポートの積み木。{@link PortBlockEntity} を持ち、通常のモデルで描画される。
 */
public class PortBlock extends BaseEntityBlock implements MultiblockPart {
    private final Role role;

    public PortBlock(BlockBehaviour.Properties props, Role role) {
        super(props);
        this.role = role;
    }

    @Override
    public Role role() {
        return role;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The decoded block copies this instance's role, since the codec supplies only properties.
        return simpleCodec(p -> new PortBlock(p, role));
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // A fresh PortBlockEntity is made for every position holding this block; this override
        // never returns null.
        return new PortBlockEntity(pos, state);
    }
}
