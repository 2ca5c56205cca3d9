/*
 * A single-tank fluid container item whose contents live entirely in the CANISTER_FLUID data
 * component: readers copy that component and writers replace it. Two handlers expose the contents
 * to fluid transfer, the legacy FluidHandlerItemStack and an ItemAccess-based ResourceHandler that
 * only moves fluid when the slot holds exactly one canister. The same component drives the display
 * name, the fill bar and its colour, and the tooltip.
 */
package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.generated.GeneratedContent;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.templates.FluidHandlerItemStack;
import net.neoforged.neoforge.transfer.ItemAccessResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class FluidCanisterItem extends SinguloItem {
    /**
     * In millibuckets, so one bucket per canister.
     */
    public static final int CAPACITY = 1000;
    public static final int STACK = 16;
    public FluidCanisterItem(Properties props, int stage) { super(props.stacksTo(STACK), stage, false); }
    /**
     * Builds a new handler on each call, bound to the given stack and this capacity.
     */
    public static FluidHandlerItemStack handler(ItemStack stack) {
        return new FluidHandlerItemStack(SinguloComponents.CANISTER_FLUID, stack, CAPACITY);
    }

    /**
     * The 1 is the tank count; getCapacity rejects any other index.
     */
    public static ResourceHandler<FluidResource> resourceHandler(ItemAccess access) {
        return new ItemAccessResourceHandler<>(access, 1) {
            @Override
            protected FluidResource getResourceFrom(ItemResource resource, int tank) {
                // A missing component reads as empty, and copying keeps the stored content from
                // being changed through the returned resource.
                return FluidResource.of(resource.getOrDefault(SinguloComponents.CANISTER_FLUID.get(), SimpleFluidContent.EMPTY).copy());
            }

            @Override
            protected int getAmountFrom(ItemResource resource, int tank) {
                return resource.getOrDefault(SinguloComponents.CANISTER_FLUID.get(), SimpleFluidContent.EMPTY).copy().getAmount();
            }

            @Override
            protected ItemResource update(ItemResource resource, int tank, FluidResource fluid, int amount) {
                // Returns a new resource carrying the fluid at the given amount instead of
                // changing the old one.
                return resource.with(SinguloComponents.CANISTER_FLUID.get(), SimpleFluidContent.copyOf(fluid.toStack(amount)));
            }

            @Override
            protected int getCapacity(int tank, FluidResource fluid) {
                // Throws IndexOutOfBoundsException for any tank other than 0.
                Objects.checkIndex(tank, 1);
                return CAPACITY;
            }

            @Override
            public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
                // Only fillable as a single item.
                return itemAccess.getAmount() == 1 ? super.insert(index, resource, amount, transaction) : 0;
            }

            @Override
            public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
                // As with insert, a slot holding two or more canisters returns 0, because they
                // share one component value.
                return itemAccess.getAmount() == 1 ? super.extract(index, resource, amount, transaction) : 0;
            }
        };
    }

    /**
     * Reads the fluid stored in a canister stack. Empty if it carries none.
     * A fresh copy, so callers may scale/mutate it freely.
     */
    public static FluidStack fluid(ItemStack stack) {
        // Copying keeps mutations by callers away from the component stored on the stack.
        return stack.getOrDefault(SinguloComponents.CANISTER_FLUID.get(), SimpleFluidContent.EMPTY).copy();
    }

    /**
     * A one-item stack of {@code base} carrying {@code fluid} (clamped to this canister's capacity)
     * in the canister fluid component.
     */
    public static ItemStack filled(ItemStack base, FluidStack fluid) {
        ItemStack stack = base.copyWithCount(1);
        // Clamps to capacity, so a 1500 mB input yields a canister holding 1000. The count is
        // forced to 1 whatever base holds.
        stack.set(SinguloComponents.CANISTER_FLUID.get(), SimpleFluidContent.copyOf(fluid.copyWithAmount(Math.min(CAPACITY, fluid.getAmount()))));
        return stack;
    }

    @Override
    public Component getName(ItemStack stack) {
        FluidStack fluid = fluid(stack);
        // An empty canister keeps its plain item name.
        if (fluid.isEmpty()) return super.getName(stack);
        return Component.translatable("item.singulo.fluid_canister.filled", fluid.getHoverName());
    }

    @Override
    public boolean isBarVisible(ItemStack stack) { return !fluid(stack).isEmpty(); }
    @Override
    public int getBarWidth(ItemStack stack) {
        FluidStack fluid = fluid(stack);
        // Computed in float so partial fills round: 250 of 1000 gives 3.25, drawn as 3 of 13
        // pixels, and a full canister gives 13.
        return Math.round(13.0F * fluid.getAmount() / CAPACITY);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        FluidStack fluid = fluid(stack);
        return color(fluid);
    }

    /**
     * Water and lava get fixed colours. Other fluids match a generated definition only when
     * registered under the singulo namespace with that definition's id as path, and the definition
     * colour has its alpha byte masked off. Anything else gets the fallback colour.
     */
    static int color(FluidStack fluid) {
        if (fluid.getFluid().isSame(Fluids.WATER)) return 0x3F76E4;
        if (fluid.getFluid().isSame(Fluids.LAVA)) return 0xFF6A00;
        Identifier key = BuiltInRegistries.FLUID.getKey(fluid.getFluid());
        for (GeneratedContent.FluidDef def : GeneratedContent.FLUIDS) {
            if (key.getNamespace().equals("singulo") && key.getPath().equals(def.id())) return def.color() & 0x00FFFFFF;
        }
        return 0x9AD0FF;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        FluidStack fluid = fluid(stack);
        // Shows only the capacity when empty; otherwise shows fluid name, amount and capacity.
        tooltip.add(fluid.isEmpty()
                ? Component.translatable("tooltip.singulo.fluid_canister.empty", CAPACITY).withStyle(ChatFormatting.GRAY)
                : Component.translatable("tooltip.singulo.fluid_canister.amount", fluid.getHoverName(), fluid.getAmount(), CAPACITY).withStyle(ChatFormatting.GRAY));
    }
}
