package io.github.zensavan.singulo.wormhole;

import io.github.zensavan.singulo.item.SinguloItem;
import io.github.zensavan.singulo.registry.SinguloComponents;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * One mouth of a freshly torn wormhole, as the generator makes them in pairs. It only lasts
 * {@link #LIFETIME} ticks: a stabilizer has to turn the pair into placeable mouths before then.
 */
public class UnstableMouthItem extends SinguloItem {
    /** Ticks an unstable mouth lasts after its wormhole was made (one in-game day). */
    public static final long LIFETIME = 24_000L;

    public UnstableMouthItem(Properties properties, int stage) {
        super(properties.stacksTo(2), stage, true);
    }

    /** Whether the stack is an unstable mouth whose wormhole has already collapsed. */
    public static boolean expired(ItemStack stack, Level level) {
        if (!(stack.getItem() instanceof UnstableMouthItem)) {
            return false;
        }
        WormholeData data = stack.get(SinguloComponents.WORMHOLE.get());
        return data != null && level.getGameTime() - data.created() >= LIFETIME;
    }
}
