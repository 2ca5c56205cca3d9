package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.compat.FluidResourceView;
import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * The fluid flavour of {@link DroneCrateItem}: a range tier <em>and</em> a stored fluid,
 * up to {@link #capacityMb()}.
 *
 * <p>The moment fluid is put in it the capsule becomes <b>unstackable</b>
 * ({@code MAX_STACK_SIZE = 1}); emptying it restores the item's base stack size.
 */
public class FluidCapsuleItem extends DroneCrateItem {

    /** The display/config baseline; the live capacity is {@link #capacityMb()} (config). */
    public static final int CAPACITY = 64_000;

    /** The config-driven capsule capacity in mB. */
    public static int capacityMb() {
        // The live capacity comes from server config, so capsules and port tanks resize when the
        // config changes; CAPACITY is only the baseline.
        return PackBalance.value(ServerConfig.FLUID_CAPSULE_CAPACITY);
    }

    public FluidCapsuleItem(int tier, Properties properties) {
        super(tier, properties);
    }

    /** The carried fluid (empty if no fluid is stored). */
    public static FluidStack fluid(ItemStack stack) {
        // A missing component reads as empty. The copy lets callers change the result without
        // touching the stored content.
        return stack.getOrDefault(SinguloComponents.CAPSULE_FLUID.get(),
                SimpleFluidContent.EMPTY).copy();
    }

    /** A single capsule (tier preserved) holding {@code fluid}, for shipping. */
    public static ItemStack pack(ItemStack stack, FluidStack fluid) {
        // Only one capsule is produced whatever the input count. Fluid above capacity is not
        // carried, so 100_000 mB with a 64_000 capacity packs 64_000.
        ItemStack out = stack.copyWithCount(1);
        setFluid(out, fluid.copyWithAmount(Math.min(capacityMb(), fluid.getAmount())));
        return out;
    }

    /**
     * Store {@code fluid} on the stack, clamped to capacity. An empty resource
     * <b>removes</b> the data component and restores the item's base stack size; a
     * non-empty one pins the stack size to 1.
     */
    public static void setFluid(ItemStack stack, FluidStack fluid) {
        if (fluid.isEmpty()) {
            stack.remove(SinguloComponents.CAPSULE_FLUID.get());
            // Restore the item's own base stack size rather than a hardcoded value.
            stack.set(DataComponents.MAX_STACK_SIZE,
                    stack.getItem().components().get(DataComponents.MAX_STACK_SIZE));
            return;
        }
        FluidStack before = fluid(stack);
        /* A capsule already holding more than the capacity of the same fluid keeps that
         * amount as its cap, so it can drain down; anything else is clamped to capacity. */
        int cap = FluidStack.isSameFluidSameComponents(fluid, before)
                ? Math.max(capacityMb(), before.getAmount()) : capacityMb();
        stack.set(SinguloComponents.CAPSULE_FLUID.get(),
                SimpleFluidContent.copyOf(fluid.copyWithAmount(Math.min(cap, fluid.getAmount()))));
        // The fluid lives on the stack, so a count above 1 would multiply it; a filled capsule
        // therefore never stacks.
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
    }

    /** Using the capsule in the air does nothing. */
    @Override
    public InteractionResult use(Level level, Player player,
            InteractionHand hand) {
        return Interactions.pass(player.getItemInHand(hand));
    }

    /** Handled before the targeted block reacts, the same way as {@link #useOn}. */
    public InteractionResult onItemUseFirst(ItemStack stack,
            UseOnContext context) {
        // This runs the fill before the clicked block's own use action can consume the click.
        return useOn(context);
    }

    /** Placing against a block fills that block's fluid storage, if it has one. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        FluidStack fluid = fluid(stack);
        if (fluid.isEmpty()) {
            return InteractionResult.PASS;
        }
        Level level = context.getLevel();
        var handler = FluidResourceView.find(level, context.getClickedPos(),
                context.getClickedFace());
        // Both sides check with a simulated fill, so they agree on PASS versus success; only the
        // server executes.
        if (handler == null || handler.fill(fluid, IFluidHandler.FluidAction.SIMULATE) <= 0) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            int moved = handler.fill(fluid, IFluidHandler.FluidAction.EXECUTE);
            if (moved > 0) {
                // With a player, a single-count copy is updated and put back in the hand;
                // without one, the stack itself is updated.
                ItemStack mutated = context.getPlayer() == null ? stack : stack.copyWithCount(1);
                // When everything is poured, the fluid is empty, which removes the component and
                // makes the capsule stackable again.
                setFluid(mutated, fluid.copyWithAmount(fluid.getAmount() - moved));
                if (context.getPlayer() != null) {
                    context.getPlayer().setItemInHand(context.getHand(), mutated);
                }
                level.playSound(null, context.getClickedPos(), SoundEvents.BUCKET_EMPTY,
                        SoundSource.BLOCKS, 0.8f, 0.9f);
            }
        }
        return Interactions.sidedSuccess(level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(rangeTooltip(tier(stack)));
        FluidStack fluid = fluid(stack);
        if (fluid.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.singulo.fluid_capsule.empty",
                    capacityMb()).withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.singulo.fluid_capsule.contents",
                    fluid.getHoverName(), fluid.getAmount(), capacityMb())
                    .withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tooltip.singulo.fluid_capsule.pour")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
