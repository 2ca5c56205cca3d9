// Stand-in for JEI's start-up: the host's part that finds the plug-ins and calls them; the real one ships with JEI.
package mezz.jei.host;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferContext;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.RecipeTransferResult;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.AnnotationScan;

import org.jspecify.annotations.Nullable;

/**
 * Plays JEI's part in one call: {@link #start} constructs every {@code @JeiPlugin} class on the
 * class path and calls its registration steps in JEI's order (categories, recipes, transfer
 * handlers, gui handlers), then hands over the runtime. What the plug-ins registered comes back as a
 * {@link Started}, which also lays out a recipe the way JEI's recipe view does.
 */
public final class JeiHost {
    private JeiHost() {
    }

    /** What the plug-ins registered, and the runtime they were given. */
    public record Started(List<IModPlugin> plugins, Map<RecipeType<?>, IRecipeCategory<?>> categories,
            Map<RecipeType<?>, List<Object>> recipes, Map<RecipeType<?>, IRecipeTransferHandler<?, ?>> transferHandlers,
            List<IUniversalRecipeTransferHandler<?>> universalTransferHandlers, IJeiRuntime runtime,
            Map<Class<?>, List<IGuiContainerHandler<?>>> guiContainerHandlers) {

        /** The areas the screen draws outside its image, as the gui container handlers for its class give them. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public List<Rect2i> extraAreas(AbstractContainerScreen<?> screen) {
            List<Rect2i> areas = new ArrayList<>();
            guiContainerHandlers.forEach((guiClass, handlers) -> {
                if (guiClass.isInstance(screen)) handlers.forEach(handler -> areas.addAll(((IGuiContainerHandler) handler).getGuiExtraAreas(screen)));
            });
            return areas;
        }

        /** The slots of a recipe as its category lays it out. */
        @SuppressWarnings("unchecked")
        public <T> IRecipeSlotsView layout(RecipeType<T> type, T recipe) {
            // The category is always handed an empty focus group here, whereas JEI passes the
            // ingredients the player looked up, so only the unfocused layout of a recipe is
            // produced.
            List<IRecipeSlotView> slots = new ArrayList<>();
            IRecipeLayoutBuilder builder = (role, x, y) -> {
                Slot slot = new Slot(role);
                slots.add(slot);
                return slot;
            };
            ((IRecipeCategory<T>) categories.get(type)).setRecipe(builder, recipe, new IFocusGroup() {
            });
            return new IRecipeSlotsView() {
                @Override
                public List<IRecipeSlotView> getSlotViews() {
                    return slots;
                }

                @Override
                public Optional<IRecipeSlotView> findSlotByName(String name) {
                    return slots.stream().filter(slot -> name.equals(((Slot) slot).name)).findFirst();
                }
            };
        }

        /**
         * The recipe view's {@code +} on the open menu, as JEI runs it: the handler registered for
         * the recipe's type and the menu (else a universal one for the menu) is asked first
         * without moving anything; only if it names no error (or a cosmetic one) is it asked to
         * move. Null when no handler fits the menu.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public @Nullable Transfer transfer(RecipeType<?> type, Object recipe, AbstractContainerMenu menu, Player player,
                boolean max) {
            IRecipeSlotsView slots = layout((RecipeType) type, recipe);
            IRecipeTransferHandler handler = transferHandlers.get(type);
            if (handler != null && fits(handler.getContainerClass(), handler.getMenuType(), menu)) {
                RecipeTransferResult[] completed = {null};
                IRecipeTransferContext context = new IRecipeTransferContext() {
                    @Override
                    public AbstractContainerMenu getContainer() {
                        return menu;
                    }

                    @Override
                    public Object getRecipe() {
                        return recipe;
                    }

                    @Override
                    public IRecipeSlotsView getRecipeSlots() {
                        return slots;
                    }

                    @Override
                    public Player getPlayer() {
                        return player;
                    }

                    @Override
                    public boolean isMaxTransfer() {
                        return max;
                    }

                    @Override
                    public void completeRecipeTransfer(RecipeTransferResult result) {
                        completed[0] = result;
                    }
                };
                IRecipeTransferError check = handler.transferRecipe(context, false);
                if (check != null && check.getType() != IRecipeTransferError.Type.COSMETIC) {
                    return new Transfer(check, false, null);
                }
                return new Transfer(handler.transferRecipe(context, true), true, completed[0]);
            }
            for (IUniversalRecipeTransferHandler universal : universalTransferHandlers) {
                if (!fits(universal.getContainerClass(), universal.getMenuType(), menu)) continue;
                IRecipeTransferError check = universal.transferRecipe(menu, recipe, slots, player, max, false);
                if (check != null && check.getType() != IRecipeTransferError.Type.COSMETIC) {
                    return new Transfer(check, false, null);
                }
                return new Transfer(universal.transferRecipe(menu, recipe, slots, player, max, true), true, null);
            }
            return null;
        }

        private static boolean fits(Class<?> containerClass, Optional<? extends MenuType<?>> menuType,
                AbstractContainerMenu menu) {
            return containerClass.isInstance(menu) && menuType.map(type -> type == menu.getType()).orElse(true);
        }

        /** Ends the runtime, as JEI does when the player leaves the world. */
        public void stop() {
            plugins.forEach(IModPlugin::onRuntimeUnavailable);
        }
    }

    /**
     * One press of {@code +}: the error the handler named (null for none), whether it was asked to
     * move the ingredients, and the result it reported to JEI, if any.
     */
    public record Transfer(@Nullable IRecipeTransferError error, boolean moved, @Nullable RecipeTransferResult result) {
    }

    /** Finds the plug-ins and runs their registration, as JEI does when the client joins a world. */
    public static Started start() {
        List<IModPlugin> plugins = new ArrayList<>();
        for (Class<?> type : AnnotationScan.classesWith(JeiPlugin.class)) {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                plugins.add((IModPlugin) constructor.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot construct JEI plug-in " + type.getName(), e);
            }
        }
        Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
        Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
        Map<RecipeType<?>, IRecipeTransferHandler<?, ?>> handlers = new LinkedHashMap<>();
        List<IUniversalRecipeTransferHandler<?>> universal = new ArrayList<>();
        IRecipeCategoryRegistration categoryRegistration = added -> {
            for (IRecipeCategory<?> category : added) {
                if (categories.putIfAbsent(category.getRecipeType(), category) != null) {
                    throw new IllegalArgumentException("two categories for " + category.getRecipeType().getUid());
                }
            }
        };
        IRecipeRegistration recipeRegistration = new IRecipeRegistration() {
            @Override
            public <T> void addRecipes(RecipeType<T> type, List<T> added) {
                if (!categories.containsKey(type)) throw new IllegalArgumentException("no category for " + type.getUid());
                recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(added);
            }
        };
        IRecipeTransferHandlerHelper helper = new IRecipeTransferHandlerHelper() {
            @Override
            public IRecipeTransferError createInternalError() {
                return () -> IRecipeTransferError.Type.INTERNAL;
            }

            @Override
            public IRecipeTransferError createUserErrorWithTooltip(Component tooltip) {
                // The tooltip is ignored and only the error type is kept, unlike JEI, which shows
                // the tooltip to the player when the transfer is refused.
                return () -> IRecipeTransferError.Type.USER_FACING;
            }
        };
        IRecipeTransferRegistration transferRegistration = new IRecipeTransferRegistration() {
            @Override
            public IRecipeTransferHandlerHelper getTransferHelper() {
                return helper;
            }

            @Override
            public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
                    RecipeType<R> type) {
                // This map is keyed by recipe type alone, so a second handler for the same type
                // replaces the first even when it serves another menu class. JEI keeps one handler
                // per menu class and recipe type.
                handlers.put(type, handler);
            }

            @Override
            public <C extends AbstractContainerMenu> void addUniversalRecipeTransferHandler(IUniversalRecipeTransferHandler<C> handler) {
                universal.add(handler);
            }
        };
        plugins.forEach(plugin -> plugin.registerCategories(categoryRegistration));
        plugins.forEach(plugin -> plugin.registerRecipes(recipeRegistration));
        plugins.forEach(plugin -> plugin.registerRecipeTransferHandlers(transferRegistration));
        Map<Class<?>, List<IGuiContainerHandler<?>>> guiHandlers = new LinkedHashMap<>();
        IGuiHandlerRegistration guiRegistration = new IGuiHandlerRegistration() {
            @Override
            public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
                    IGuiContainerHandler<T> guiHandler) {
                guiHandlers.computeIfAbsent(guiClass, c -> new ArrayList<>()).add(guiHandler);
            }
        };
        plugins.forEach(plugin -> plugin.registerGuiHandlers(guiRegistration));
        IJeiRuntime runtime = new Runtime();
        plugins.forEach(plugin -> plugin.onRuntimeAvailable(runtime));
        return new Started(plugins, categories, recipes, handlers, universal, runtime, guiHandlers);
    }

    /** A built slot: its role, name and the ingredients it shows, the first one displayed. */
    private static final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        private final RecipeIngredientRole role;
        private final List<Object> ingredients = new ArrayList<>();
        private String name;

        Slot(RecipeIngredientRole role) {
            this.role = role;
        }

        @Override
        public IRecipeSlotBuilder setSlotName(String slotName) {
            name = slotName;
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack itemStack) {
            ingredients.add(itemStack);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) {
            ingredients.addAll(itemStacks);
            return this;
        }

        @Override
        public <I> IRecipeSlotBuilder addIngredient(IIngredientType<I> type, I ingredient) {
            ingredients.add(ingredient);
            return this;
        }

        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }

        @Override
        public Optional<ItemStack> getDisplayedItemStack() {
            return getDisplayedIngredient(() -> ItemStack.class);
        }

        @Override
        public <T> Optional<T> getDisplayedIngredient(IIngredientType<T> type) {
            // The first ingredient added is always the one displayed, whereas JEI cycles a slot
            // through its ingredients over time. A type whose class does not match that first
            // ingredient gives empty.
            return ingredients.isEmpty() || !type.getIngredientClass().isInstance(ingredients.getFirst())
                    ? Optional.empty() : Optional.of(type.getIngredientClass().cast(ingredients.getFirst()));
        }
    }

    /** The runtime: here only the search box of the ingredient list. */
    private static final class Runtime implements IJeiRuntime, IIngredientFilter {
        private String filterText = "";

        @Override
        public IIngredientFilter getIngredientFilter() {
            return this;
        }

        @Override
        public String getFilterText() {
            return filterText;
        }

        @Override
        public void setFilterText(String filterText) {
            this.filterText = filterText;
        }
    }
}
