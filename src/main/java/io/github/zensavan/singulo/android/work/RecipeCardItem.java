/*
 * Defines an item, stackable to 64, that stores recipe data on the stack itself and reads it
 * through RecipeData. Using the card with secondary use active wipes its data on the server and
 * shows an overlay message; otherwise the use passes. The tooltip first tells an empty card from a
 * filled one. A filled card lists its output and extras, then the variant and processing flags. It
 * continues with faces when they differ from the default, then fuel, and ends with each input.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.compat.LegacyItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * レシピのデータをアイテム自身に持つカード。スニークしながら使うと中身を消す。
 */
public class RecipeCardItem extends LegacyItem {
    public RecipeCardItem(Properties properties) {
        super(properties.stacksTo(64));
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only a card that currently holds readable data reacts; an empty card passes, so the use
        // falls through to normal handling.
        if (player.isSecondaryUseActive() && RecipeData.read(stack, level.registryAccess()) != null) {
            // The clear and the message happen on the server only, while both sides still report
            // success through sidedSuccess with the client flag.
            if (!level.isClientSide()) {
                RecipeData.clear(stack);
                player.sendOverlayMessage(
                        Component.translatable("message.singulo.recipe_card.cleared"));
            }
            return Interactions.sidedSuccess(stack, level.isClientSide());
        }
        return Interactions.pass(stack);
    }

    public static boolean isCard(ItemStack stack) {
        return stack.getItem() instanceof RecipeCardItem;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Without registries the data cannot be read, so the card is shown as empty.
        RecipeData data = context.registries() == null
                ? null
                : RecipeData.read(stack, context.registries());
        if (data == null) {
            tooltip.add(Component.translatable("tooltip.singulo.recipe_card.empty")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.translatable("tooltip.singulo.recipe_card.output",
                data.output().getHoverName(), data.outputCount()).withStyle(ChatFormatting.AQUA));
        for (ItemStack extra : data.extras()) {
            tooltip.add(Component.translatable("tooltip.singulo.recipe_card.extra",
                    extra.getHoverName(), extra.getCount()).withStyle(ChatFormatting.DARK_AQUA));
        }
        if (data.variants()) {
            tooltip.add(Component.translatable("tooltip.singulo.recipe_card.variants")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        if (data.processing()) {
            tooltip.add(Component.translatable("tooltip.singulo.recipe_card.processing")
                    .withStyle(ChatFormatting.DARK_AQUA));
            // 0x200 のビットを除いた向きが定位置と違うときだけ出す。
            if ((data.faces() & ~0x200) != RecipeData.DEFAULT_FACES) {
                // The three face labels are built from the input, output and fuel face keys, in
                // that order, as arguments to one translated line.
                tooltip.add(Component.translatable("tooltip.singulo.recipe_card.faces",
                        Component.translatable("gui.singulo.recipe_encoder.face." + data.inputFaceKey()),
                        Component.translatable("gui.singulo.recipe_encoder.face." + data.outputFaceKey()),
                        Component.translatable("gui.singulo.recipe_encoder.face." + data.fuelFaceKey()))
                        .withStyle(ChatFormatting.DARK_AQUA));
            }
            if (!data.fuel().isEmpty()) {
                // With fuelFill the line names only the fuel item; otherwise the fuel stack's
                // count is shown as well.
                tooltip.add((data.fuelFill()
                        ? Component.translatable("tooltip.singulo.recipe_card.fuel_fill",
                        data.fuel().getHoverName())
                        : Component.translatable("tooltip.singulo.recipe_card.fuel",
                        data.fuel().getHoverName(), data.fuel().getCount()))
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        // Inputs come last, each as a gray bullet line with its count, for example " ・Iron Ingot
        // ×3".
        for (ItemCount input : data.inputs()) {
            tooltip.add(Component.literal(" ・").append(input.item.getHoverName())
                    .append(" ×" + input.count).withStyle(ChatFormatting.GRAY));
        }
    }
}
