/*
 * Tests that a guard's menu opens only for its owner and that its buttons change the guard. A
 * helper spawns a blade android made a guard of a given player. One test right-clicks as the owner
 * and presses each button. The other right-clicks as a stranger, checks that no menu opens, and
 * checks that a menu built directly for the stranger refuses a button press.
 */
package io.github.zensavan.singulo.android;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Right-clicking a guard opens its menu for the owner, and the menu's buttons change the guard. */
class AndroidMenuTest {
    /**
     * Creates a blade android, makes it a guard of the owner's UUID at the given block, places it
     * there and adds it to the level.
     */
    private static BladeAndroid guard(ServerLevel level, BlockPos at, ServerPlayer owner) {
        BladeAndroid android = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        android.makeGuard(owner.getUUID(), at, 2, 30);
        android.snapTo(Vec3.atBottomCenterOf(at));
        level.addFreshEntity(android);
        return android;
    }

    @Test
    void ownerOpensTheMenuAndItsButtonsAct() {
        ServerLevel level = Androids.level();
        BlockPos at = Androids.floor(level).above();
        ServerPlayer owner = Androids.player(level, "menu-owner", at.offset(1, 0, 0));
        BladeAndroid android = guard(level, at, owner);

        // The main-hand interaction must replace the owner's containerMenu with an AndroidMenu,
        // which the assertion below then returns.
        android.interact(owner, InteractionHand.MAIN_HAND);
        AndroidMenu menu = assertInstanceOf(AndroidMenu.class, owner.containerMenu);

        // Each button is judged only by its value changing, so both a toggle and a step through
        // store modes pass. clickMenuButton must also return true for each press.
        boolean work = android.workEnabled();
        assertTrue(menu.clickMenuButton(owner, AndroidMenu.BUTTON_WORK));
        assertNotEquals(work, android.workEnabled());
        boolean collect = android.collects();
        assertTrue(menu.clickMenuButton(owner, AndroidMenu.BUTTON_COLLECT));
        assertNotEquals(collect, android.collects());
        int store = android.storeMode();
        assertTrue(menu.clickMenuButton(owner, AndroidMenu.BUTTON_STORE));
        assertNotEquals(store, android.storeMode());
        android.discard();
    }

    @Test
    void strangerGetsNoMenu() {
        ServerLevel level = Androids.level();
        BlockPos at = Androids.floor(level).above();
        ServerPlayer owner = Androids.player(level, "menu-owner-2", at.offset(1, 0, 0));
        ServerPlayer stranger = Androids.player(level, "menu-stranger", at.offset(-1, 0, 0));
        BladeAndroid android = guard(level, at, owner);

        android.interact(stranger, InteractionHand.MAIN_HAND);

        // The stranger's click must leave the default inventory menu open.
        assertSame(stranger.inventoryMenu, stranger.containerMenu);
        // Building the menu by hand tests the button check on its own, apart from the interaction.
        // A false return means the press was refused.
        assertFalse(new AndroidMenu(1, stranger.getInventory(), android).clickMenuButton(stranger, AndroidMenu.BUTTON_WORK));
        android.discard();
    }
}
