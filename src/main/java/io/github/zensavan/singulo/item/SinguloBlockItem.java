package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.compat.BlockTooltip;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * The stage number is shown in the tooltip through SinguloItem.addStageLine.
 */
public class SinguloBlockItem extends BlockItem {
    private final int stage;

    public SinguloBlockItem(Block block, Properties properties, int stage) {
        super(block, properties);
        this.stage = stage;
    }

    /**
     * Whether a stack may be stored inside a container item or a Shulker Box: the item's own
     * rule, so packed crates and vault-filled blocks stay out. The nesting mixins ask this for
     * vanilla containers that do not consult the rule themselves.
     */
    public static boolean mayNest(ItemStack stack) {
        return stack.getItem().canFitInsideContainerItems(stack);
    }

    @Override
    public boolean canFitInsideContainerItems(ItemStack stack) {
        // VAULT_COUNT を持つアイテムはコンテナ系アイテムに入れさせない。
        return !stack.has(SinguloComponents.VAULT_COUNT.get()) && super.canFitInsideContainerItems(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> appender, TooltipFlag flag) {
        // The Consumer overload gathers the List overload's lines and adds them after the base
        // class's own lines.
        super.appendHoverText(stack, context, tooltipDisplay, appender, flag);
        // List 版で行を集めてから出力する。
        List<Component> lines = new ArrayList<>();
        appendHoverText(stack, context, lines, flag);
        lines.forEach(appender);
    }

    /** ツールチップ行を List に追加する本体。 */
    public void appendHoverText(
            ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Line order: lines from the block first, then the stage, then the packed and mixed-source
        // notes.
        if (this.getBlock() instanceof BlockTooltip blockTooltip) {
            blockTooltip.appendHoverText(stack, context, tooltip, flag);
        }
        SinguloItem.addStageLine(tooltip, this.stage);
        // パック済み機械 (中身を BlockEntityData コンポーネントに封入したアイテム) であることを明示する。
        if (stack.has(DataComponents.BLOCK_ENTITY_DATA)
                && Integer.valueOf(1).equals(stack.get(DataComponents.MAX_STACK_SIZE))) {
            tooltip.add(Component.translatable("tooltip.singulo.packed_device").withStyle(ChatFormatting.AQUA));
        }
        // MIXED_SOURCE が立っている場合の注記。
        if (Boolean.TRUE.equals(stack.get(SinguloComponents.MIXED_SOURCE.get()))) {
            tooltip.add(Component.translatable("tooltip.singulo.mixed_source").withStyle(ChatFormatting.GREEN));
        }
    }
}
