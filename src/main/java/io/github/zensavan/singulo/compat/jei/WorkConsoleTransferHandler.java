/*
 * Turns a JEI recipe into a work console action payload sent to the server. Crafting recipes
 * become a nine-entry grid of displayed input stacks. Other recipes become lists of input and
 * output samples, where a fluid-only slot contributes a sample item built from the fluid.
 * Assembly-board machine recipes read inputs from named slots in ingredient order, and registered
 * machine recipes attach their id. After a send, an open work console screen switches to its
 * record tab.
 */
package io.github.zensavan.singulo.compat.jei;

import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.android.work.WorkConsoleActionPayload;
import io.github.zensavan.singulo.android.work.WorkConsoleMenu;
import io.github.zensavan.singulo.client.WorkConsoleScreen;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.registry.SinguloMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * JEI のレシピ転送 ({@code +} ボタン) を {@link WorkConsoleMenu} に対応付けるハンドラ。
 *
 * <ul>
 *   <li><b>crafting</b> ({@code RecipeHolder<CraftingRecipe>}): 入力を 3x3 グリッドとして送信する。</li>
 *   <li>それ以外 ({@link MachineRecipe} など): スロットの表示内容から入力・出力のサンプルを集めて送信する。
 *       機械レシピであればそのレシピ ID も添える。</li>
 * </ul>
 *
 * <p>送信後、作業コンソール画面が開いていれば記録タブに切り替える。</p>
 */
final class WorkConsoleTransferHandler implements IUniversalRecipeTransferHandler<WorkConsoleMenu> {

  private final IRecipeTransferHandlerHelper helper;

  WorkConsoleTransferHandler(IRecipeTransferHandlerHelper helper) {
    this.helper = helper;
  }

  @Override
  public Class<? extends WorkConsoleMenu> getContainerClass() {
    return WorkConsoleMenu.class;
  }

  @Override
  public Optional<MenuType<WorkConsoleMenu>> getMenuType() {
    return Optional.of(SinguloMenus.ANDROID_WORK_CONSOLE.get());
  }

  /** スロットの表示アイテム。なければ表示中の流体をサンプルアイテムにして返す。 */
  private static java.util.Optional<ItemStack> sample(IRecipeSlotView view) {
      // Prefers the displayed item; the fluid fallback is dropped when FluidSamples yields an
      // empty stack, so a slot can contribute nothing.
      java.util.Optional<ItemStack> stack = view.getDisplayedItemStack();
      if (stack.isPresent()) return stack;
      return view.getDisplayedIngredient(NeoForgeTypes.FLUID_STACK)
              .map(FluidSamples::of)
              .filter(fluid -> !fluid.isEmpty());
  }

  @Override
  public @Nullable IRecipeTransferError transferRecipe(WorkConsoleMenu menu, Object recipe,
        IRecipeSlotsView slots, Player player, boolean maxTransfer, boolean doTransfer) {
    // Only a RecipeHolder wrapping a CraftingRecipe takes the grid path at the end; anything else,
    // including a bare CraftingRecipe, goes through sampling.
    boolean craftable = recipe instanceof RecipeHolder<?> h && h.value() instanceof CraftingRecipe;
    if (!craftable) {
        List<ItemStack> inputs = new ArrayList<>();
        List<ItemStack> outputs = new ArrayList<>();
        if (recipe instanceof MachineRecipe mr && mr.fitsAssemblyBoard()) {
            // Positions are kept: one entry per ingredient index, EMPTY when the named slot is
            // absent or gives no sample, then one more for the restore slot.
            for (int i = 0; i < mr.ingredients().size(); ++i) {
                inputs.add(slots.findSlotByName(MachineRecipeCategory.ingredientName(i))
                        .flatMap(WorkConsoleTransferHandler::sample).orElse(ItemStack.EMPTY));
            }
            if (mr.restore().isPresent())
                inputs.add(slots.findSlotByName("restore")
                        .flatMap(WorkConsoleTransferHandler::sample).orElse(ItemStack.EMPTY));
        } else {
            // Here only slots that produce a sample are added, so empty slots are skipped and
            // positions are not preserved.
            for (IRecipeSlotView s : slots.getSlotViews(RecipeIngredientRole.INPUT))
                sample(s).ifPresent(inputs::add);
        }
        for (IRecipeSlotView s : slots.getSlotViews(RecipeIngredientRole.OUTPUT))
            sample(s).ifPresent(outputs::add);
        // Null for non-machine recipes and for machine recipes missing from RECIPE_IDS.
        Identifier machineId = recipe instanceof MachineRecipe mr ? SinguloJeiPlugin.RECIPE_IDS.get(mr) : null;
        // 出力が必須。入力が無くても機械レシピ ID があれば転送できる。
        if (outputs.isEmpty() || (inputs.isEmpty() && machineId == null))
            return helper.createInternalError();
        // Validation runs on both passes, so the preview fails the same way; only the real pass
        // builds and sends the tag.
        if (doTransfer) {
            CompoundTag tag = WorkConsoleActionPayload.process(inputs, outputs, player.level().registryAccess());
            if (machineId != null) tag.putString("machine_recipe", machineId.toString());
            ClientPacketDistributor.sendToServer(new WorkConsoleActionPayload(menu.containerId, tag));
            if (Minecraft.getInstance().screen instanceof WorkConsoleScreen consoleScreen) {
                consoleScreen.showRecordTab();
            }
        }
        return null;
    }
    // Crafting recipes are never rejected, and the preview pass returns null without reading any
    // slots.
    if (!doTransfer) return null;
    List<ItemStack> inputs = new ArrayList<>();
    // Only displayed item stacks are used here, so fluid slots give EMPTY. With 4 input slots, 5
    // EMPTY stacks pad the list to 9. With more than 9 input slots, subList keeps the first 9.
    for (IRecipeSlotView slot : slots.getSlotViews(RecipeIngredientRole.INPUT))
      inputs.add(slot.getDisplayedItemStack().orElse(ItemStack.EMPTY));
    while (inputs.size() < 9) inputs.add(ItemStack.EMPTY); // 3x3 グリッドに満たない分は空で埋める
    var tag = WorkConsoleActionPayload.grid(inputs.subList(0, 9), player.level().registryAccess());
    ClientPacketDistributor.sendToServer(new WorkConsoleActionPayload(menu.containerId, tag));
    if (Minecraft.getInstance().screen instanceof WorkConsoleScreen consoleScreen) {
        consoleScreen.showRecordTab();
    }
    return null;
  }
}
