package io.github.zensavan.singulo.compat.jei;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.client.ClientRecipes;
import io.github.zensavan.singulo.client.FramedScreen;
import io.github.zensavan.singulo.client.PlainMenuScreen;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.RecipeTweaks;
import io.github.zensavan.singulo.registry.SinguloRecipes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * JEI plug-in, found by JEI through {@link JeiPlugin}: one category per {@link MachineType} with
 * the machine recipes the client received, the {@code +} handlers for the machine menu and the
 * work console, the extra areas of framed and plain menu screens, and the runtime that
 * {@link JeiSearch} reads.
 */
@JeiPlugin
public final class SinguloJeiPlugin implements IModPlugin {

  /** The JEI recipe type of each machine type; the category, its recipes and its handler share it. */
  static final Map<MachineType, RecipeType<MachineRecipe>> TYPES = new EnumMap<>(MachineType.class);

  /**
   * The recipe id of every recipe shown, by the object JEI hands back; the transfer handlers send
   * the id to the server. Looked up by identity, since the shown objects are the registered ones.
   */
  static final Map<MachineRecipe, Identifier> RECIPE_IDS = new IdentityHashMap<>();

  static {
    for (MachineType type : MachineType.values())
      TYPES.put(type, RecipeType.create(Singulo.MODID, type.id(), MachineRecipe.class));
  }

  @Override
  public Identifier getPluginUid() {
    return Singulo.id("jei");
  }

  @Override
  public void registerCategories(IRecipeCategoryRegistration registration) {
    for (MachineType type : MachineType.values())
      registration.addRecipeCategories(new MachineRecipeCategory(type));
  }

  /**
   * Shows the received machine recipes as the server runs them: adjusted by the config, with
   * excluded ones left out, each under the type of its station.
   */
  @Override
  public void registerRecipes(IRecipeRegistration registration) {
    RECIPE_IDS.clear();
    Map<MachineType, List<MachineRecipe>> byType = new EnumMap<>(MachineType.class);
    for (RecipeHolder<MachineRecipe> holder
        : RecipeTweaks.adjustAll(ClientRecipes.recipes().byType(SinguloRecipes.MACHINE.get()))) {
      MachineType type = MachineType.byId(holder.value().station());
      // A recipe naming no known station has no category to show it.
      if (type == null) continue;
      byType.computeIfAbsent(type, t -> new ArrayList<>()).add(holder.value());
      RECIPE_IDS.put(holder.value(), holder.id().identifier());
    }
    byType.forEach((type, recipes) -> registration.addRecipes(TYPES.get(type), recipes));
  }

  @Override
  public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
    IRecipeTransferHandlerHelper helper = registration.getTransferHelper();
    for (MachineType type : MachineType.values())
      registration.addRecipeTransferHandler(new MachineTransferHandler(type, helper), TYPES.get(type));
    registration.addUniversalRecipeTransferHandler(new WorkConsoleTransferHandler(helper));
  }

  /**
   * Keeps JEI's overlay off the side tabs, popups and outside areas of every framed screen, and
   * off the slots a plain menu screen draws outside its image.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void registerGuiHandlers(IGuiHandlerRegistration registration) {
    registration.addGuiContainerHandler((Class<FramedScreen<?>>) (Class<?>) FramedScreen.class, new IGuiContainerHandler<>() {
      @Override
      public List<Rect2i> getGuiExtraAreas(FramedScreen<?> screen) {
        return screen.extraAreas();
      }
    });
    registration.addGuiContainerHandler((Class<PlainMenuScreen<?>>) (Class<?>) PlainMenuScreen.class, new IGuiContainerHandler<>() {
      @Override
      public List<Rect2i> getGuiExtraAreas(PlainMenuScreen<?> screen) {
        return screen.extraAreas();
      }
    });
  }

  @Override
  public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
    JeiSearch.runtime = jeiRuntime;
  }

  @Override
  public void onRuntimeUnavailable() {
    JeiSearch.runtime = null;
  }
}
