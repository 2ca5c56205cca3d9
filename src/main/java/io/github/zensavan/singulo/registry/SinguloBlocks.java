package io.github.zensavan.singulo.registry;

import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's blocks; each part adds its entries here as its classes come in. */
public final class SinguloBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("singulo");

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloBlocks() {
    }
}
