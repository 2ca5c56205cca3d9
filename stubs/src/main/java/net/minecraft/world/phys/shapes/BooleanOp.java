// Stand-in for Minecraft's BooleanOp; the real interface ships with the game.
package net.minecraft.world.phys.shapes;

/** How two shapes combine, cell by cell. */
@FunctionalInterface
public interface BooleanOp {
    BooleanOp FALSE = (a, b) -> false;
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp OR = (a, b) -> a || b;
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp ONLY_SECOND = (a, b) -> !a && b;
    BooleanOp NOT_SAME = (a, b) -> a != b;
    BooleanOp TRUE = (a, b) -> true;

    boolean apply(boolean first, boolean second);
}
