package io.github.zensavan.singulo.forgecompat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

/**
 * Fluid-stack helpers: codecs, copying, comparison, item handler lookup and
 * bucket-style interaction with a block's fluid handler.
 */
public final class FluidStacks {

    private FluidStacks() {}

    /** Builds a stored fluid from its registry {@code id} and {@code amount}. */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("id").forGetter(FluidStack::getFluid),
            ExtraCodecs.POSITIVE_INT.fieldOf("amount").forGetter(FluidStack::getAmount))
            .apply(i, FluidStack::new));

    /**
     * Wire format: a presence flag, then the fluid id, the amount as a varint and the NBT tag. An
     * empty stack writes only the flag. Unlike CODEC, this format carries the tag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC =
            StreamCodec.of(
                    (buf, stack) -> {
                        buf.writeBoolean(!stack.isEmpty());
                        if (!stack.isEmpty()) {
                            buf.writeResourceLocation(BuiltInRegistries.FLUID.getKey(stack.getFluid()));
                            buf.writeVarInt(stack.getAmount());
                            buf.writeNbt(stack.getTag());
                        }
                    },
                    buf -> {
                        if (!buf.readBoolean()) return FluidStack.EMPTY;
                        FluidStack stack = new FluidStack(
                                BuiltInRegistries.FLUID.get(buf.readResourceLocation()), buf.readVarInt());
                        CompoundTag tag = buf.readNbt();
                        // A null tag leaves the stack untagged.
                        if (tag != null) stack.setTag(tag);
                        return stack;
                    });

    // ---------------------------------------------------------------------
    // Stack manipulation
    // ---------------------------------------------------------------------

    public static FluidStack copyWithAmount(FluidStack stack, int amount) {
        // An empty stack stays EMPTY whatever the amount, so copying never turns nothing into
        // fluid.
        return stack.isEmpty() ? FluidStack.EMPTY : new FluidStack(stack, amount);
    }

    public static ItemStack copyWithAmount(ItemStack stack, int amount) {
        // A count of 0 yields an empty item stack.
        return stack.copyWithCount(amount);
    }

    /** Fluid and NBT equal; amounts ignored. */
    public static boolean same(FluidStack a, FluidStack b) {
        return a.isFluidEqual(b);
    }

    // ---------------------------------------------------------------------
    // Item handler
    // ---------------------------------------------------------------------

    /** The container handler an item carries, if any. */
    public static Optional<IFluidHandlerItem> itemHandler(ItemStack stack) {
        // Empty stacks skip the capability lookup and report no handler.
        return stack.isEmpty() ? Optional.empty()
                : stack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve();
    }

    // ---------------------------------------------------------------------
    // Block handler
    // ---------------------------------------------------------------------

    /**
     * Moves fluid between the held fluid container and the block's handler on
     * {@code side}. First tries emptying the container into the block; if that
     * moves nothing, tries filling the container from the block. Each transfer
     * is simulated before it is executed. Plays the matching bucket sound and,
     * outside creative, swaps one held item for the resulting container.
     * Returns whether fluid moved.
     */
    public static boolean interact(Player player, InteractionHand hand, Level level,
                                   BlockPos pos, Direction side) {
        ItemStack held = player.getItemInHand(hand);
        IFluidHandler block = io.github.zensavan.singulo.forgecompat.Caps.find(
                level, Capabilities.FluidHandler.BLOCK, pos, side);
        // One container at a time, so a stacked bucket is filled per action.
        IFluidHandlerItem item = itemHandler(held.copyWithCount(1)).orElse(null);
        // Fails when either side has no fluid handler.
        if (block == null || item == null) return false;

        IFluidHandler.FluidAction sim = IFluidHandler.FluidAction.SIMULATE;
        IFluidHandler.FluidAction exec = IFluidHandler.FluidAction.EXECUTE;

        boolean emptying = false;
        // Simulated, so this only reads what the container holds.
        FluidStack inside = item.drain(Integer.MAX_VALUE, sim);
        if (!inside.isEmpty()) {
            // Only execute when the block accepts everything the item can give.
            int room = block.fill(inside, sim);
            // Asks for only as much as the block has room for. For example, with 1000 held and
            // room for 250, it drains 250 in simulation.
            FluidStack moved = room > 0 ? item.drain(new FluidStack(inside, room), sim) : FluidStack.EMPTY;
            // Fill is simulated again with the drained stack, because a drain can return less than
            // requested. If the block does not take all of it, this falls through to filling.
            emptying = !moved.isEmpty() && block.fill(moved, sim) == moved.getAmount();
            if (emptying) {
                // The block receives exactly what the executed drain removed from the item.
                block.fill(item.drain(moved, exec), exec);
            }
        }
        if (!emptying) {
            // Fill the item with as much of the block's fluid as it accepts.
            FluidStack available = block.drain(Integer.MAX_VALUE, sim);
            int accepted = available.isEmpty() ? 0 : item.fill(available, sim);
            if (accepted <= 0) return false;
            // Drains only what the item accepted, and the item is then filled with what the block
            // actually gave.
            FluidStack got = block.drain(new FluidStack(available, accepted), exec);
            item.fill(got, exec);
        }
        if (emptying) {
            level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1.0F, 1.0F);
        } else {
            level.playSound(null, pos, SoundEvents.BUCKET_FILL, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        // In creative the held stack is left unchanged, and the modified one-item copy is
        // discarded.
        if (!player.getAbilities().instabuild) {
            // The container after the transfer, for example a filled bucket.
            ItemStack result = item.getContainer();
            held.shrink(1);
            // A single held item is replaced in the hand. Otherwise the result goes to the
            // inventory, or is dropped when the inventory is full.
            if (held.isEmpty()) {
                player.setItemInHand(hand, result);
            } else if (!player.getInventory().add(result)) {
                player.drop(result, false);
            }
        }
        return true;
    }

}
