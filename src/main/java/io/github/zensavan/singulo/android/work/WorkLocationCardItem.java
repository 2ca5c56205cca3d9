/*
 * Records a block location onto an item stack and uses it to link an android work endpoint.
 * Sneak-using the card on a block writes the position, dimension and block id into one custom-data
 * entry and caps the stack size at 1; sneak-using it in the air removes that entry and restores
 * the normal stack size. Using a recorded card without sneaking on an AndroidWorkEndpoint block
 * entity calls AndroidWorkEndpoints.link on the server, passing the recorded position, the
 * player's UUID and the clicked position, then shows the result's name. The static readers decode
 * the same entry for the tooltip and for other callers.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.api.android.AndroidWorkEndpoint;
import io.github.zensavan.singulo.api.android.AndroidWorkEndpoints;
import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.compat.LegacyItem;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

public class WorkLocationCardItem extends LegacyItem {
    /**
     * Custom-data key holding the record compound: record writes it, clear removes it, and data
     * reads it.
     */
    private static final String KEY = "work_location";

    public WorkLocationCardItem(Properties properties) {
        // Blank cards stack to 64, while record sets MAX_STACK_SIZE to 1, so each recorded
        // location sits on its own item.
        super(properties.stacksTo(64));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // This branch is checked first and needs a non-sneaking player; a sneaking player falls
        // through to recording, even on an endpoint.
        if (player != null && !player.isSecondaryUseActive()
                && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof AndroidWorkEndpoint) {
            if (context.getLevel() instanceof ServerLevel level) {
                BlockPos recorded = pos(context.getItemInHand());
                // The recorded-card and dimension checks run only on the server; a blank card or
                // one from another dimension returns PASS there without linking.
                if (recorded == null || !sameDimension(context.getItemInHand(), level)) return InteractionResult.PASS;
                AndroidWorkEndpoints.Result result = AndroidWorkEndpoints.link(level, recorded, player.getUUID(), context.getClickedPos());
                player.sendOverlayMessage(Component.translatable("message.singulo.work_link.endpoint_result", result.name()));
            }
            return Interactions.sidedSuccess(context.getLevel().isClientSide());
        }
        if (player != null && player.isSecondaryUseActive()) {
            Level level = context.getLevel();
            if (!level.isClientSide()) {
                BlockPos pos = context.getClickedPos();
                Block block = level.getBlockState(pos).getBlock();
                ItemStack stack = context.getItemInHand();
                // With several cards in hand, one is split off and recorded so the rest stay
                // blank. For example, a stack of 5 leaves 4 blank cards in hand and 1 recorded
                // card that goes to the inventory, or is dropped if the inventory is full. A
                // single card is recorded in place.
                ItemStack household = stack.getCount() > 1 ? stack.split(1) : stack;
                record(household, level, pos, block);
                // The identity comparison is true only when a card was split off, so a card
                // recorded in place is never added or dropped again.
                if (household != stack && !player.getInventory().add(household)) {
                    player.drop(household, false);
                }
                player.sendOverlayMessage(Component.translatable("message.singulo.work_location.recorded", block.getName(), pos.getX(), pos.getY(), pos.getZ()));
                level.playSound(null, pos, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.PLAYERS, 0.6F, 1.6F);
            }
            return Interactions.sidedSuccess(level.isClientSide());
        }
        return InteractionResult.PASS;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Clearing needs both sneaking and an existing record; in any other case the stack passes.
        if (player.isSecondaryUseActive() && pos(stack) != null) {
            if (!level.isClientSide()) {
                clear(stack);
                player.sendOverlayMessage(Component.translatable("message.singulo.work_location.cleared"));
            }
            return Interactions.sidedSuccess(stack, level.isClientSide());
        }
        return Interactions.pass(stack);
    }

    public static void record(ItemStack stack, Level level, BlockPos pos, Block block) {
        CompoundTag tag = new CompoundTag();
        // The position is packed into one long, which pos and recordedLocation unpack with
        // BlockPos.of.
        tag.putLong("pos", pos.asLong());
        tag.putString("dim", level.dimension().identifier().toString());
        tag.putString("block", BuiltInRegistries.BLOCK.getKey(block).toString());
        // The update writes only this key, so other custom data on the stack is kept, and
        // recording again overwrites the previous location.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, custom -> custom.put(KEY, tag));
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
    }

    public static void clear(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, custom -> custom.remove(KEY));
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // The component is removed once nothing else is left in it, and the default stack size is
        // restored so the card can stack with blank ones again.
        if (data != null && data.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        stack.set(DataComponents.MAX_STACK_SIZE, stack.getItem().getDefaultMaxStackSize());
    }

    private static @Nullable CompoundTag data(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        // Returns null when the stack has no custom data or no record entry; pos, sameDimension
        // and block treat that null as a blank card.
        return tag.contains(KEY) ? tag.getCompoundOrEmpty(KEY) : null;
    }

    public static @Nullable BlockPos pos(ItemStack stack) {
        CompoundTag tag = data(stack);
        // A record without a pos entry unpacks the fallback value 0L rather than returning null.
        return tag == null ? null : BlockPos.of(tag.getLongOr("pos", 0L));
    }

    public static boolean sameDimension(ItemStack stack, Level level) {
        CompoundTag tag = data(stack);
        return tag != null && tag.getStringOr("dim", "").equals(level.dimension().identifier().toString());
    }

    public static Block block(ItemStack stack) {
        CompoundTag tag = data(stack);
        if (tag == null) return Blocks.AIR;
        Identifier id = Identifier.tryParse(tag.getStringOr("block", ""));
        // A block string that cannot be parsed yields AIR, the same result as a blank card.
        return id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.getValue(id);
    }

    public static boolean isCard(ItemStack stack) {
        return stack.getItem() instanceof WorkLocationCardItem;
    }

    public static Optional<GlobalPos> recordedLocation(ItemStack stack) {
        CompoundTag tag = isCard(stack) ? data(stack) : null;
        // This check is stricter than pos: the stack must be a card, pos must be stored as a
        // LongTag, and the dimension id must parse with a non-empty path; otherwise the result is
        // empty.
        if (tag == null || !(tag.get("pos") instanceof LongTag)) return Optional.empty();
        Identifier id = Identifier.tryParse(tag.getStringOr("dim", ""));
        if (id == null || id.getPath().isEmpty()) return Optional.empty();
        return Optional.of(GlobalPos.of(ResourceKey.create(Registries.DIMENSION, id), BlockPos.of(tag.getLongOr("pos", 0L))));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        BlockPos pos = pos(stack);
        if (pos == null) {
            tooltip.add(Component.translatable("tooltip.singulo.work_location.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        // A recorded card shows the block name and coordinates followed by a hint line; a blank
        // card shows only the empty line above.
        tooltip.add(Component.translatable("tooltip.singulo.work_location.block", block(stack).getName(), pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.singulo.work_location.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
