package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.client.HandbookScreen;
import io.github.zensavan.singulo.compat.Interactions;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The handbook, the mod's in-game guide: using it opens its screen. Every player gets one on their
 * first login, so the guide is at hand before they know to craft it.
 */
public class HandbookItem extends Item {
    /** Player data key marking that the handbook was given. */
    static final String GIVEN = "singulo:handbook_given";

    public HandbookItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    /** Using the handbook opens its screen on the client; the server only reports success. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) HandbookScreen.open();
        return Interactions.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    /** Game-bus listener: gives the handbook once per player, on the first login. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompoundOrEmpty(Player.PERSISTED_NBT_TAG);
        if (player.level().isClientSide() || persisted.getBooleanOr(GIVEN, false)) return;
        if (data.getBooleanOr(GIVEN, false)) {
            // Given under the old root flag, which a respawn drops: the flag moves, no second book.
            persisted.putBoolean(GIVEN, true);
            data.put(Player.PERSISTED_NBT_TAG, persisted);
            return;
        }
        if (!(BuiltInRegistries.ITEM.getValue(Singulo.id("handbook")) instanceof HandbookItem handbook)) return;
        persisted.putBoolean(GIVEN, true);
        data.put(Player.PERSISTED_NBT_TAG, persisted);
        ItemStack stack = new ItemStack(handbook);
        // A full inventory drops the book at the player's feet instead.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
