package io.github.zensavan.singulo.client;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Knows, while the first-person hands are drawn, which projection they use and which stack is
 * being drawn in which display context: the two mixins bracket the hand pass and each held item
 * with these calls, so a staff's tip can be placed in the hand projection rather than the world's.
 */
public final class StaffTipTracker {
    private static @Nullable Matrix4f handProjection;
    private static ItemStack item = ItemStack.EMPTY;
    private static @Nullable ItemDisplayContext display;

    private StaffTipTracker() {}

    /** The hand pass starts, drawn with this projection. */
    public static void beginHands(Matrix4f projection) {
        handProjection = projection;
    }

    /** The hand pass is over; nothing drawn from now on is in hand. */
    public static void endHands() {
        handProjection = null;
    }

    /** A held item starts to be drawn in the given display context. */
    public static void beginItem(ItemStack stack, ItemDisplayContext context) {
        item = stack;
        display = context;
    }

    /** The held item is drawn. */
    public static void endItem() {
        item = ItemStack.EMPTY;
        display = null;
    }
}
