package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloItems;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Using the handbook opens its screen, whose pages are read from their files and draw their blueprints. */
class HandbookScreenTest {
    @Test
    void usingTheHandbookOpensItsBlueprintPages() {
        ClientScreens.level();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SinguloItems.HANDBOOK.get()));

        minecraft.player.getMainHandItem().getItem().use(minecraft.level, minecraft.player, InteractionHand.MAIN_HAND);

        HandbookScreen screen = assertInstanceOf(HandbookScreen.class, minecraft.screen);
        List<String> drawn = ClientScreens.frame(screen).drawnText();
        minecraft.setScreen(null);
        assertEquals(Arrays.stream(Blueprints.Kind.values()).toList(),
                HandbookScreen.pages().stream().map(HandbookVisual::blueprint).toList());
        // The cooling tower's first storey: its controller and the casing around it, counted.
        assertTrue(drawn.contains("×1") && drawn.contains("×24"), "no blueprint counts drawn: " + drawn);
    }
}
