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

    /** Registers item tint source types by id, for item model files to name. */
    public static class ItemTintSources extends RegisterColorHandlersEvent {
        private final java.util.Map<net.minecraft.resources.Identifier,
                com.mojang.serialization.MapCodec<? extends net.minecraft.client.color.item.ItemTintSource>> codecs =
                new java.util.LinkedHashMap<>();

        public void register(net.minecraft.resources.Identifier id,
                com.mojang.serialization.MapCodec<? extends net.minecraft.client.color.item.ItemTintSource> codec) {
            codecs.put(id, codec);
        }

        public java.util.Map<net.minecraft.resources.Identifier,
                com.mojang.serialization.MapCodec<? extends net.minecraft.client.color.item.ItemTintSource>> codecs() {
            return codecs;
        }
    }
}
