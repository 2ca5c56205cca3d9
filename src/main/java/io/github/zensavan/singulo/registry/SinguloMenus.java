package io.github.zensavan.singulo.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's menu types. */
public final class SinguloMenus {
    public static final DeferredRegister<MenuType<?>> REGISTER =
            DeferredRegister.create(Registries.MENU, "singulo");

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloMenus() {
    }
}
