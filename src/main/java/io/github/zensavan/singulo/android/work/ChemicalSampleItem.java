/*
 * Item form of a chemical sample: its name comes from the chemical id in the sample component, and
 * its tooltip shows the amount in mB.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.LegacyItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * 1 種の化学物質（mB）を内包するサンプル。
 *
 * <p>データの実体はコンポーネント側（{@link ChemicalSamples.Content}）に置く。
 * 表示名は内包する化学物質の名前になる。
 */
public class ChemicalSampleItem extends LegacyItem {

    public ChemicalSampleItem(Properties properties) {
        // Each card carries its own amount, so samples never stack.
        super(properties.stacksTo(1));
    }

    @Override
    public Component getName(ItemStack stack) {
        String id = ChemicalSamples.id(stack);
        // With no stored id, the item's default name is used.
        return id.isEmpty() ? super.getName(stack) : Chemicals.name(id);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        long amount = ChemicalSamples.amount(stack);
        // No amount line is added for a sample without content.
        if (amount > 0L) {
            tooltip.add(Component.translatable("tooltip.singulo.chemical_sample", amount)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
