// Stand-in for JEI's IIngredientType; the real interface ships with JEI.
package mezz.jei.api.ingredients;

/** A kind of ingredient JEI shows (items, fluids...). */
public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
