package io.github.zensavan.singulo.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's creative mode tab. */
public final class SinguloCreativeTab {
    public static final DeferredRegister<CreativeModeTab> REGISTER =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "singulo");

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloCreativeTab() {
    }
}
