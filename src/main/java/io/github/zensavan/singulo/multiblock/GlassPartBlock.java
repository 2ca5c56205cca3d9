/*
 * Defines a transparent block that counts as a multiblock part and reports a role fixed at
 * construction. The one-argument constructor makes that role STRUCTURE.
 */
package io.github.zensavan.singulo.multiblock;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The barrel's glass shell: a transparent multiblock part, a plain structure part by default. */
public class GlassPartBlock extends TransparentBlock implements MultiblockPart {
    private final Role role;

    public GlassPartBlock(BlockBehaviour.Properties props) {
        this(props, Role.STRUCTURE);
    }

    public GlassPartBlock(BlockBehaviour.Properties props, Role role) {
        super(props);
        this.role = role;
    }

    @Override
    public Role role() {
        return role;
    }

    @Override
    protected MapCodec<? extends TransparentBlock> codec() {
        // The codec rebuilds the block from properties only, so the lambda reuses this instance's
        // role to keep it across decoding.
        return simpleCodec(p -> new GlassPartBlock(p, role));
    }
}
