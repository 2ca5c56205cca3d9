/*
 * Checks that the client start registers a screen for each menu type in the mod's namespace. It
 * goes through the whole menu registry, keeps the ids under Singulo.MODID that have no screen, and
 * expects that list to be empty.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zensavan.singulo.Singulo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.junit.jupiter.api.Test;

class SinguloClientTest {
    /** The client start gives every menu type the mod registers a screen. */
    @Test
    void everyMenuHasAScreen() {
        // clientForTests returns the screen registration event, which has() is asked for each menu
        // type.
        RegisterMenuScreensEvent screens = Launcher.clientForTests();
        List<Identifier> missing = new ArrayList<>();
        for (MenuType<?> type : BuiltInRegistries.MENU) {
            Identifier id = BuiltInRegistries.MENU.getKey(type);
            // Menu types of other namespaces are skipped, so only the mod's own types must have a
            // screen.
            if (id.getNamespace().equals(Singulo.MODID) && !screens.has(type)) missing.add(id);
        }
        // Comparing with an empty list, not a count, makes a failure print the ids that have no
        // screen.
        assertEquals(List.of(), missing);
    }
}
