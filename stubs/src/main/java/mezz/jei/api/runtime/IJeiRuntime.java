// Stand-in for JEI's IJeiRuntime; the real interface ships with JEI.
package mezz.jei.api.runtime;

/** JEI's live state, handed to plug-ins once JEI has started. */
public interface IJeiRuntime {
    IIngredientFilter getIngredientFilter();
}
