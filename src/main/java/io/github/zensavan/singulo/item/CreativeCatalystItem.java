package io.github.zensavan.singulo.item;

/**
 * A catalyst that never wears out and stands in for every tier, for creative testing.
 */
public class CreativeCatalystItem extends SinguloItem {
    /** The tier it counts as: above every survival catalyst. */
    public static final int TIER = Integer.MAX_VALUE;

    public CreativeCatalystItem(Properties properties) {
        super(properties.stacksTo(1), 0, true);
    }
}
