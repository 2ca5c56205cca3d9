package io.github.zensavan.singulo.reactor;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A black hole left standing on its own, as a jet forge leaves one behind. It keeps its mass, age
 * (ticks) and whether it was left stable, until a forge absorbs it again.
 */
public class RogueBlackHoleBlockEntity extends LegacyBlockEntity {
    private double mass;
    private int age;
    private boolean stable;

    public RogueBlackHoleBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.ROGUE_BLACK_HOLE.get(), pos, state);
    }

    /** The mass a forge absorbing the hole takes over. */
    public double mass() {
        return mass;
    }

    /** Sets the hole's mass and age. */
    public void setCore(double mass, int age) {
        this.mass = mass;
        this.age = age;
        setChanged();
    }

    /** Marks whether the hole was left stable. */
    public void setStable(boolean stable) {
        this.stable = stable;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putDouble("mass", mass);
        tag.putInt("age", age);
        tag.putBoolean("stable", stable);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        mass = tag.getDoubleOr("mass", 0);
        age = tag.getIntOr("age", 0);
        stable = tag.getBooleanOr("stable", false);
    }
}
