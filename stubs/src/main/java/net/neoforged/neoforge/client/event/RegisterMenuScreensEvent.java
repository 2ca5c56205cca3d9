// Stand-in for NeoForge's RegisterMenuScreensEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import org.jspecify.annotations.Nullable;

/** Registers which screen opens for each menu type. */
public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    private final Map<MenuType<?>, ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
            ScreenConstructor<M, U> factory) {
        if (screens.putIfAbsent(type, factory) != null) {
            throw new IllegalArgumentException("A screen is already registered for " + type);
        }
    }

    /** Makes the screen for an open menu, or null when its type has none. */
    @SuppressWarnings("unchecked")
    public <M extends AbstractContainerMenu> @Nullable Screen create(M menu, Inventory inventory, Component title) {
        ScreenConstructor<M, ?> factory = (ScreenConstructor<M, ?>) screens.get(menu.getType());
        return factory == null ? null : factory.create(menu, inventory, title);
    }

    /** Whether a screen is registered for the menu type. */
    public boolean has(MenuType<?> type) {
        return screens.containsKey(type);
    }

    /** Makes a screen for a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }
}
