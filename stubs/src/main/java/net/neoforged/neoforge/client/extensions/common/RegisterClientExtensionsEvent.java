// Stand-in for NeoForge's RegisterClientExtensionsEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Attaches client-only behaviour (particles, looks) to blocks. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Block, IClientBlockExtensions> blocks = new LinkedHashMap<>();

    public void registerBlock(IClientBlockExtensions extensions, Block... blocks) {
        for (Block block : blocks) {
            this.blocks.put(block, extensions);
        }
    }
}
