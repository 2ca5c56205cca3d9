/*
 * Connects JEI's recipe transfer button to the machine menu, with one handler instance per machine
 * type. JEI calls the context overload, which unpacks the context into the explicit overload and,
 * on a real transfer, reports success or rejection back through the context. The explicit overload
 * returns internal errors for unsuitable recipes. It returns a tooltip error when
 * MachineRecipeTransfer cannot plan the move, and otherwise sends a payload so the server performs
 * it.
 */
package io.github.zensavan.singulo.compat.jei;

import io.github.zensavan.singulo.machine.MachineMenu;
import io.github.zensavan.singulo.machine.MachineRecipeTransfer;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.machine.RecipeSelection;
import io.github.zensavan.singulo.network.MachineRecipeTransferPayload;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.registry.SinguloMenus;

import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferContext;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.RecipeTransferResult;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * JEI のレシピ転送 ({@code +} ボタン) を Singulo の {@link MachineMenu} に対応付けるハンドラ。
 * 1 つの {@link MachineType} ごとに 1 つ使う。
 *
 * <p>転送できるかどうかは {@link MachineRecipeTransfer} で判定し、実際の移動はサーバー側で行う。</p>
 */
final class MachineTransferHandler
    implements IRecipeTransferHandler<MachineMenu, MachineRecipe> {

  /**
   * The machine type this handler serves; its JEI recipe type comes from SinguloJeiPlugin.TYPES,
   * and menus of any other type are rejected.
   */
  private final MachineType            type;
  private final IRecipeTransferHandlerHelper helper;

  MachineTransferHandler(MachineType type, IRecipeTransferHandlerHelper helper) {
    this.type = type;
    this.helper = helper;
  }

  @Override
  public Class<? extends MachineMenu> getContainerClass() {
    return MachineMenu.class;
  }

  @Override
  public Optional<MenuType<MachineMenu>> getMenuType() {
    return Optional.of(SinguloMenus.MACHINE.get());
  }

  @Override
  public RecipeType<MachineRecipe> getRecipeType() {
    return SinguloJeiPlugin.TYPES.get(type);
  }

  @Override
  public IRecipeTransferError transferRecipe(IRecipeTransferContext<MachineRecipe, MachineMenu> context, boolean doTransfer) {
    // 共通の判定に委任し、実転送時は結果を JEI に伝える。
    IRecipeTransferError err = transferRecipe(context.getContainer(), context.getRecipe(),
        context.getRecipeSlots(), context.getPlayer(), context.isMaxTransfer(), doTransfer);
    // Only the real pass completes the transfer on the context; the preview pass with doTransfer
    // false just returns the error or null.
    if (doTransfer) {
      context.completeRecipeTransfer(err == null
          ? RecipeTransferResult.SUCCESS : RecipeTransferResult.REJECTED);
    }
    return err;
  }

  @Override
  public IRecipeTransferError transferRecipe(MachineMenu menu, MachineRecipe recipe,
      IRecipeSlotsView slots, Player player, boolean maxTransfer, boolean doTransfer) {
    // 別の機械タイプ、ID 不明、質量レシピ、入力のないレシピは転送しない。
    Identifier id = SinguloJeiPlugin.RECIPE_IDS.get(recipe);
    // Internal errors cover a menu of another type, a recipe absent from RECIPE_IDS, a recipe with
    // a mass value, and one with neither ingredients nor a restore entry. Machines that select
    // recipes also need the id to have a non-negative RecipeSelection index in the player's level.
    if (menu.type() != type || id == null || recipe.mass().isPresent()
        || (recipe.ingredients().isEmpty() && recipe.restore().isEmpty()))
      return helper.createInternalError();
    // レシピを選択する機械では、このワールドで選択可能なレシピか確認する。
    if (menu.type().selectsRecipe()
        && RecipeSelection.indexOf(player.level(), menu.type(), id) < 0)
      return helper.createInternalError();

    // 計画できない (材料不足、または入れ先が満杯)。
    if (MachineRecipeTransfer.plan(menu, recipe, maxTransfer) == null)
      return helper.createUserErrorWithTooltip(Component.translatable("jei.tooltip.error.recipe.transfer.missing")
          .append(" / ")
          .append(Component.translatable("jei.tooltip.error.recipe.transfer.inventory.full")));

    // 実際の移動はサーバー側で行う。
    if (doTransfer)
      ClientPacketDistributor.sendToServer(
          new MachineRecipeTransferPayload(menu.containerId, id, maxTransfer));
    // Null means the transfer is allowed. The payload carries only the container id, the recipe id
    // and the max flag, so the server must find the recipe by id itself.
    return null;
  }
}
