/*
 * Defines one item class for every android accessory: each instance carries a slot index, a style
 * string and a default color, and callers use part, style, color and isAccessory to match stacks
 * to slots and tint them. Stacks are limited to one item. Using a teacup-style accessory on a
 * block places the teacup block and copies the stack's color into its block entity; every other
 * style falls back to the inherited use behaviour.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.compat.LegacyItem;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Android accessories: one class for all of them, with the slot and the look given as data.
 * The "teacup" style can also be placed as a teacup block.
 */
public class AndroidAccessoryItem extends LegacyItem {
    /**
     * Slot indices 0 to 4 are stored in part and form the tooltip key; PARTS is their count, so a
     * loop from 0 to PARTS - 1 visits every slot.
     */
    public static final int HEAD = 0;
    public static final int BACK = 1;
    public static final int HAND = 2;
    public static final int FACE = 3;
    public static final int WAIST = 4;
    public static final int PARTS = 5; // number of accessory slots

    private final int part;
    private final String style;
    private final int defaultColor;

    public AndroidAccessoryItem(Item.Properties properties, int part, String style, int defaultColor) {
        // stacksTo(1) overrides whatever stack size the passed properties carried.
        super(properties.stacksTo(1));
        this.part = part;
        this.style = style;
        this.defaultColor = defaultColor;
    }

    public int part() {
        return part;
    }

    public String style() {
        return style;
    }

    /** The RGB dye color of this stack, or the item's default color when undyed. */
    public int color(ItemStack stack) {
        // The mask drops the top byte so only RGB is returned: 0xFF3366CC becomes 0x3366CC.
        return DyedItemColor.getOrDefault(stack, this.defaultColor) & 0xFFFFFF;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!"teacup".equals(style)) {
            return super.useOn(context);
        }
        BlockPlaceContext place = new BlockPlaceContext(context);
        // Fails when the clicked spot can't take a block, for example when it is occupied by a
        // block that is not replaceable.
        if (!place.canPlace()) {
            return InteractionResult.FAIL;
        }
        Level level = context.getLevel();
        BlockPos pos = place.getClickedPos();
        BlockState state = ((Block) SinguloBlocks.TEACUP.get()).getStateForPlacement(place);
        // The state is null when the teacup refuses placement there, and canSurvive rejects spots
        // where it could not stay.
        if (state == null || !state.canSurvive(level, pos)) {
            return InteractionResult.FAIL;
        }
        // The client changes nothing and just reports success; only the server places the block,
        // plays the sound and uses up the item.
        if (!level.isClientSide()) {
            // Flag 11 is 1 + 2 + 8: notify neighbours, send the change to clients, and re-render
            // on the main thread.
            level.setBlock(pos, state, 11);
            ItemStack stack = context.getItemInHand();
            // The color is copied after setBlock because the block entity only exists once the
            // block is placed.
            if (level.getBlockEntity(pos) instanceof TeacupBlockEntity teacup) {
                teacup.setColor(color(stack));
            }
            SoundType soundType = state.getSoundType(level, pos, context.getPlayer());
            // With the usual volume 1.0 and pitch 1.0 this plays at volume 1.0 and pitch 0.8.
            level.playSound(null, pos, soundType.getPlaceSound(), SoundSource.BLOCKS,
                    (soundType.getVolume() + 1.0F) / 2.0F, soundType.getPitch() * 0.8F);
            // consume takes one item but leaves the stack alone for a player with infinite
            // materials, such as in creative mode.
            stack.consume(1, context.getPlayer());
        }
        return Interactions.sidedSuccess(level.isClientSide());
    }

    public static boolean isAccessory(ItemStack stack, int part) {
        // Any other item, or an accessory for a different slot, gives false.
        return stack.getItem() instanceof AndroidAccessoryItem accessory && accessory.part == part;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        // The key ends in the slot index, e.g. tooltip.singulo.android_accessory.0 for HEAD, so
        // all accessories in one slot share a tooltip.
        tooltip.add(Component.translatable("tooltip.singulo.android_accessory." + part)
                .withStyle(ChatFormatting.GRAY));
    }
}
