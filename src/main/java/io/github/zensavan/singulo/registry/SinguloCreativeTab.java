/*
 * Registers the mod's single creative tab through a deferred register under the "singulo"
 * namespace. Its icon and item list are suppliers, so SinguloItems is read only when the game
 * builds or shows the tab, and those items must be registered by then.
 */
package io.github.zensavan.singulo.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's creative mode tab. */
public final class SinguloCreativeTab {
    /**
     * The MAIN tab exists only once this register has been processed.
     */
    public static final DeferredRegister<CreativeModeTab> REGISTER =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "singulo");

    /** Every item of {@link SinguloItems#TAB_ORDER}, in that order; the hidden ones stay out. */
    public static final Supplier<CreativeModeTab> MAIN = REGISTER.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.singulo"))
            .icon(() -> new ItemStack(SinguloItems.HANDBOOK.get()))
            .displayItems((parameters, output) -> SinguloItems.TAB_ORDER.forEach(item -> output.accept(item.get())))
            .build());

    private SinguloCreativeTab() {
    }
}
