// Stand-in for JEI's IFocusGroup; the real interface ships with JEI.
package mezz.jei.api.recipe;

/** The ingredients the player is looking up; a category may lay out a recipe around them. */
public interface IFocusGroup {
}
