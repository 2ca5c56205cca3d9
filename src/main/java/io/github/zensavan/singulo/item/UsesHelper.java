package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.data.Difficulty;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloComponents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Reads and wears the uses of {@link UsesItem}s. A fresh item carries no uses data, so it stacks
 * with its kind; once used it holds its {@link UsesData} and stacks to 1. A restore (repair) sets
 * the uses back to full at a lowered maximum and counts the repair.
 */
public final class UsesHelper {
    /** Catalyst lifetimes are set in minutes and worn by the tick. */
    public static final int TICKS_PER_MINUTE = 1200;

    private UsesHelper() {
    }

    /** Whether the stack is an item with uses. */
    public static boolean hasUses(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof UsesItem;
    }

    /**
     * A fresh item's uses: its default scaled by the server's uses multiplier; 0 without uses. A
     * catalyst of tiers 1 to 4 instead lasts its tier's configured lifetime in ticks, scaled by
     * the catalyst lifetime multiplier and the difficulty preset.
     */
    public static int baseMax(ItemStack stack) {
        if (!(stack.getItem() instanceof UsesItem item)) {
            return 0;
        }
        ModConfigSpec.IntValue minutes = switch (item.tier()) {
            case 1 -> ServerConfig.MUON_LIFETIME_MINUTES;
            case 2 -> ServerConfig.BOSE_LIFETIME_MINUTES;
            case 3 -> ServerConfig.TIME_CRYSTAL_LIFETIME_MINUTES;
            case 4 -> ServerConfig.SINGULARITY_LIFETIME_MINUTES;
            default -> null;
        };
        if (minutes != null) {
            return Math.max(1, (int) Math.min(Integer.MAX_VALUE, Math.round(
                    PackBalance.value(minutes) * TICKS_PER_MINUTE * PackBalance.value(ServerConfig.LIFETIME_MULTIPLIER)
                    * Difficulty.catalystLifetime())));
        }
        return Math.max(1, (int) Math.round(item.defaultMax() * PackBalance.value(ServerConfig.USES_MULTIPLIER)));
    }

    /** The stack's uses data; a fresh item reads as unused at its base maximum. */
    public static UsesData get(ItemStack stack) {
        UsesData data = stack.get(SinguloComponents.USES.get());
        return data != null ? data : new UsesData(0, baseMax(stack), 0);
    }

    public static int remaining(ItemStack stack) {
        return get(stack).remaining();
    }

    public static int repairsOf(ItemStack stack) {
        return get(stack).repairs();
    }

    /** Whether a single item can give {@code uses} uses; a stack of several is never used as one. */
    public static boolean canUse(ItemStack stack, int uses) {
        return hasUses(stack) && stack.getCount() == 1 && remaining(stack) >= uses;
    }

    /**
     * A copy with {@code uses} more uses spent (capped at the maximum). A used item no longer
     * stacks; creative catalysts never wear.
     */
    public static ItemStack consume(ItemStack stack, int uses) {
        if (stack.isEmpty() || stack.getItem() instanceof CreativeCatalystItem || uses <= 0) {
            return stack.copy();
        }
        UsesData data = get(stack);
        ItemStack worn = stack.copy();
        worn.set(SinguloComponents.USES.get(),
                new UsesData(Math.min(data.max(), data.used() + uses), data.max(), data.repairs()));
        worn.set(DataComponents.MAX_STACK_SIZE, 1);
        return worn;
    }

    /** A spent item with uses that has repairs left may be restored. */
    public static boolean canRestore(ItemStack stack) {
        return hasUses(stack) && remaining(stack) <= 0
                && repairsOf(stack) < Difficulty.maxRepairs(PackBalance.value(ServerConfig.MAX_REPAIRS));
    }

    /** Whether the stack is a catalyst with no uses left. */
    public static boolean isSpentCatalyst(ItemStack stack) {
        return CatalystHelper.tierOf(stack) > 0 && !(stack.getItem() instanceof CreativeCatalystItem)
                && remaining(stack) <= 0;
    }

    /**
     * The restored form of {@code exhausted}, built on {@code result}: unused, one repair more, its
     * maximum worn down by the repair factor once per repair. Being unused it stacks again, but
     * with other restored items only.
     */
    public static ItemStack restore(ItemStack exhausted, ItemStack result) {
        int repairs = repairsOf(exhausted) + 1;
        int base = baseMax(result);
        int max = Math.max(1, (int) Math.floor(base * Math.pow(PackBalance.value(ServerConfig.REPAIR_WEAR), repairs)));
        ItemStack restored = result.copy();
        restored.set(SinguloComponents.USES.get(), new UsesData(0, max, repairs));
        // Back to the item's own stack size: removing the component would leave it unstackable.
        restored.set(DataComponents.MAX_STACK_SIZE, result.getItem().getDefaultMaxStackSize());
        return restored;
    }
}
