package io.github.zensavan.singulo.gravity;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sets how tall the weightless columns of its panel group are. Every controller touching the same
 * group (linked through any of its panels, Rayleigh panels included) holds the same height, so a
 * change made at one of them reaches all. The height travels with the dropped controller as its
 * saved data.
 */
public class ZeroGravityControllerBlockEntity extends LegacyBlockEntity {
    private int height = ZeroGravity.DEFAULT_HEIGHT;

    public ZeroGravityControllerBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.ZERO_GRAVITY_CONTROLLER.get(), pos, state);
    }

    /** The group's column height in blocks. */
    public int height() {
        return height;
    }

    /** Sets the height here and at every other controller of the group. */
    public void setHeight(int height) {
        this.height = height;
        setChanged();
        if (level == null) {
            return;
        }
        List<BlockPos> panels = GravityPanelBlock.group(level, List.of(worldPosition));
        for (ZeroGravityControllerBlockEntity other : GravityPanelBlock.controllers(level, panels)) {
            if (other != this && other.height != height) {
                other.height = height;
                other.setChanged();
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("height", height);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        height = tag.getIntOr("height", ZeroGravity.DEFAULT_HEIGHT);
    }
}
