package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.Singulo;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The handbook, the mod's in-game guide. Every player gets one on their first login, so the guide
 * is at hand before they know to craft it.
 */
public class HandbookItem extends Item {
    /** Player data key marking that the handbook was given. */
    static final String GIVEN = "singulo:handbook_given";

    public HandbookItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    /** Game-bus listener: gives the handbook once per player, on the first login. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        CompoundTag data = player.getPersistentData();
        if (player.level().isClientSide() || data.getBooleanOr(GIVEN, false)) return;
        if (!(BuiltInRegistries.ITEM.getValue(Singulo.id("handbook")) instanceof HandbookItem handbook)) return;
        data.putBoolean(GIVEN, true);
        ItemStack stack = new ItemStack(handbook);
        // A full inventory drops the book at the player's feet instead.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
