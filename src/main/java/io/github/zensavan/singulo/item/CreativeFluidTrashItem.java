package io.github.zensavan.singulo.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.templates.VoidFluidHandler;

/**
 * Creative Fluid Trash block item. When used on a block that exposes a fluid capability, the
 * item's own use handling runs before the block gets the click. Its item fluid handler is backed
 * by NeoForge's stock {@link VoidFluidHandler}.
 */
public final class CreativeFluidTrashItem extends SinguloBlockItem {
    public CreativeFluidTrashItem(Block block, Properties properties) {
        super(block, properties, 6);
    }

    /**
     * This runs before the block's own click handling. On a face exposing a fluid capability, it
     * places the item instead of letting the block react.
     */
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        var level = context.getLevel();
        var target = context.getClickedPos();
        var face = context.getClickedFace();
        if (level.getCapability(Capabilities.Fluid.BLOCK, target, face) != null) {
            return useOn(context);
        }
        // PASS leaves the usual order (block use, then item use) unchanged for other targets.
        return InteractionResult.PASS;
    }

    /** Item fluid handler that voids everything filled into it. */
    public static final class Handler extends VoidFluidHandler implements IFluidHandlerItem {
        private final ItemStack stack;

        public Handler(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public ItemStack getContainer() {
            // Voiding never alters the container, so the stack is always returned as is.
            return stack;
        }
    }
}
