// Stand-in for Minecraft's Fluid; the real class ships with the game.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.neoforged.neoforge.fluids.FluidType;

/** A kind of fluid: its states and behaviour. */
public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(FluidState::new);
        this.defaultFluidState = stateDefinition.any();
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    protected final void registerDefaultState(FluidState state) {
        this.defaultFluidState = state;
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public StateDefinition<Fluid, FluidState> getStateDefinition() {
        return stateDefinition;
    }

    /** NeoForge: the fluid's type (name, light, density...). */
    public abstract FluidType getFluidType();

    public Item getBucket() {
        // Every fluid here gives air, water and lava included; in Minecraft, water and lava return
        // their buckets.
        return Items.AIR;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    public int getTickDelay(LevelReader level) {
        // Every fluid waits 5 ticks here, lava too; in Minecraft, lava waits longer outside
        // ultra-warm dimensions.
        return 5;
    }

    protected boolean isSource(FluidState state) {
        return false;
    }

    protected int getAmount(FluidState state) {
        return 0;
    }

    protected float getHeight(FluidState state) {
        return getAmount(state) / 9.0f;
    }

    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    protected boolean isEmpty() {
        return false;
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return (Holder.Reference<Fluid>) BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        var key = BuiltInRegistries.FLUID.getKey(this);
        return key == null ? getClass().getSimpleName() : key.toString();
    }
}
