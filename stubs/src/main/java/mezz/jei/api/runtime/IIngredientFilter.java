// Stand-in for JEI's IIngredientFilter; the real interface ships with JEI.
package mezz.jei.api.runtime;

/** The search box of JEI's ingredient list. */
public interface IIngredientFilter {
    String getFilterText();

    void setFilterText(String filterText);
}
