/*
 * Wraps one recipe as an item: the recipe's food and consumable components are set on the
 * properties before the base constructor runs, and printedFood returns the recipe.
 */
package io.github.zensavan.singulo.food;

import io.github.zensavan.singulo.item.SinguloItem;

import net.minecraft.world.item.Item;

/** Item for a printed recipe, carrying its food data. */
public class PrintedFoodItem extends SinguloItem {
    private final PrintedFood food;

    public PrintedFoodItem(Item.Properties properties, int rotationStates, PrintedFood food) {
        super(properties.food(food.food(), food.consumable()), rotationStates, false);
        this.food = food;
    }

    public PrintedFood printedFood() {
        return food;
    }
}
