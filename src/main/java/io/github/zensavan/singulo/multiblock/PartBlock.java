/*
 * Defines an opaque multiblock part block whose role is set once in the constructor and returned
 * unchanged by role().
 */
package io.github.zensavan.singulo.multiblock;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Generic barrel part with a configurable role. */
public class PartBlock extends Block implements MultiblockPart {
    private final Role role;

    public PartBlock(BlockBehaviour.Properties props, Role role) {
        super(props);
        this.role = role;
    }

    @Override
    public Role role() {
        return role;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // Only properties come from the codec, so the rebuilt block takes its role from this
        // instance.
        return simpleCodec(p -> new PartBlock(p, role));
    }
}
