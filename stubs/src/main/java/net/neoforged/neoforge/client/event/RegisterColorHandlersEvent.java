// Stand-in for NeoForge's RegisterColorHandlersEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus events that register tint handlers. */
public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    /** Registers block tint layers. */
    public static class BlockTintSources extends RegisterColorHandlersEvent {
        private final BlockColors blockColors;

        public BlockTintSources(BlockColors blockColors) {
            this.blockColors = blockColors;
        }

        public BlockColors getBlockColors() {
            return blockColors;
        }

        public void register(List<BlockTintSource> layers, Block... blocks) {
            blockColors.register(layers, blocks);
        }
    }
}
