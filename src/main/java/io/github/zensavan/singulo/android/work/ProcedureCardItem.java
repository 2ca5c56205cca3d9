/*
 * Card item whose tooltip lists a recorded procedure: its output, then the dimension of its first
 * step or a warning to record again, then each step as a numbered line. describe builds each line
 * by joining a per-kind translation key with the step's item, option and location text.
 */
package io.github.zensavan.singulo.android.work;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ProcedureCardItem extends RecipeCardItem {
  public ProcedureCardItem(Properties properties) {
    super(properties);
  }

  public static boolean isProcedureCard(ItemStack card) {
    return card.getItem() instanceof ProcedureCardItem;
  }

  @Override
  public void appendHoverText(ItemStack card, Item.TooltipContext context, List<Component> tip, TooltipFlag flag) {
    // Without registries nothing can be decoded, so the card is shown as empty, like one with no
    // recipe.
    var recipe = context.registries() == null ? null : RecipeData.read(card, context.registries());
    if (recipe == null); else {
      tip.add(Component.translatable("tooltip.singulo.recipe_card.output", recipe.output().getHoverName(), recipe.outputCount()).withStyle(ChatFormatting.AQUA));
      // Any step missing a dimension triggers the record-again warning; otherwise the first step's
      // dimension is shown, and no dimension line appears when there are no steps.
      if (recipe.steps().stream().anyMatch(step -> step.dimension() == null)) tip.add(Component.translatable("tooltip.singulo.procedure_card.record_again").withStyle(ChatFormatting.YELLOW)); else if (!recipe.steps().isEmpty()) tip.add(Component.literal(recipe.steps().getFirst().dimension().toString()).withStyle(ChatFormatting.DARK_AQUA));
      int index = 1;
      // Steps are numbered from 1.
      for (var step : recipe.steps()) tip.add(Component.literal(" " + index++ + ". ").append(describe(step)).withStyle(ChatFormatting.GRAY));
      return;
    }
    tip.add(Component.translatable("tooltip.singulo.procedure_card.empty").withStyle(ChatFormatting.GRAY));
  }

  /** Builds the tooltip line for one recorded step. */
  public static Component describe(ProcedureStep step) {
    // An empty step item reads as the product; otherwise the line shows the name and count, such
    // as "Iron Ingot ×3".
    MutableComponent object = step.item().isEmpty() ? Component.translatable("tooltip.singulo.procedure_card.product") : Component.empty().append(step.item().getHoverName()).append(" ×" + step.item().getCount());
    // kind indexes KEYS directly, so it must be a valid index into that array.
    var key = "tooltip.singulo.procedure_card." + ProcedureStep.KEYS[step.kind()];
    return switch (step.kind()) {
      case ProcedureStep.USE -> Component.translatable(key, option(step.kind(), step.option()), where(step));
      // Breed and cull pass the raw option number as an extra argument.
      case ProcedureStep.BREED, ProcedureStep.CULL -> Component.translatable(key, object, step.option(), where(step));
      default -> Component.translatable(key, object, where(step));
    };
  }

  public static Component option(int kind, int value) {
    // floorMod wraps any value, negatives included, into the range of use modes, so -1 gives the
    // last mode.
    if (kind == ProcedureStep.USE) return Component.translatable("gui.singulo.recipe_encoder.use." + Math.floorMod(value, ProcedureStep.USE_MODES));
    // Other kinds show a limit only when hasOption allows it.
    return ProcedureStep.hasOption(kind) ? Component.translatable("gui.singulo.recipe_encoder.limit", value) : Component.empty();
  }

  public static String where(ProcedureStep step) {
    BlockPos location = step.pos();
    String text = location.getX() + ", " + location.getY() + ", " + location.getZ();
    // A corner equal to pos is left out; pos 1, 2, 3 with corner 4, 5, 6 reads "1, 2, 3 ～ 4, 5,
    // 6".
    if (step.corner() != null && !step.corner().equals(location))
      text += " ～ " + step.corner().getX() + ", " + step.corner().getY() + ", " + step.corner().getZ();
    return text;
  }
}
