package io.github.zensavan.singulo.registry;

import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's items, including the block items. */
public final class SinguloItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("singulo");

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloItems() {
    }
}
