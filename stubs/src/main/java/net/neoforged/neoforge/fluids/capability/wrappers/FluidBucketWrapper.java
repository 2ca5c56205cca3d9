// Stand-in for NeoForge's FluidBucketWrapper; the real class ships with NeoForge.
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/**
 * A vanilla bucket as a one-tank fluid container: a filled bucket gives up exactly a bucket of its
 * fluid and becomes an empty bucket; an empty bucket takes exactly a bucket of a fluid that has a
 * bucket item and becomes that bucket.
 */
public class FluidBucketWrapper implements IFluidHandlerItem {
    public static final int BUCKET_VOLUME = 1000;

    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    public FluidStack getFluid() {
        return container.getItem() instanceof BucketItem bucket && bucket.getFluid() != Fluids.EMPTY
                ? new FluidStack(bucket.getFluid(), BUCKET_VOLUME) : FluidStack.EMPTY;
    }

    /** The bucket item holding the fluid, or air when the fluid has none. */
    private static Item filledBucket(Fluid fluid) {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BucketItem bucket && bucket.getFluid() != Fluids.EMPTY && bucket.getFluid().isSame(fluid)) {
                return item;
            }
        }
        return Items.AIR;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        return BUCKET_VOLUME;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return !stack.isEmpty() && filledBucket(stack.getFluid()) != Items.AIR;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.getAmount() < BUCKET_VOLUME || !getFluid().isEmpty()
                || !container.is(Items.BUCKET) || !isFluidValid(0, resource)) {
            return 0;
        }
        if (action.execute()) container = new ItemStack(filledBucket(resource.getFluid()));
        return BUCKET_VOLUME;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        FluidStack inside = getFluid();
        if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(inside, resource)) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        FluidStack inside = getFluid();
        if (container.getCount() != 1 || maxDrain < BUCKET_VOLUME || inside.isEmpty()) return FluidStack.EMPTY;
        if (action.execute()) container = new ItemStack(Items.BUCKET);
        return inside;
    }
}
