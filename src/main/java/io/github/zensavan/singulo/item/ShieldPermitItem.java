package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.compat.Interactions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * A permit that lists trusted players: a shield tower lets them through, and stations, consoles
 * and ports accept them as their owner's team. Members are kept in the stack's custom data.
 */
public class ShieldPermitItem extends SinguloItem {
    private static final String KEY = "permit_members";

    /** One trusted player, with the name shown in lists. */
    public record Member(UUID id, String name) {
    }

    public ShieldPermitItem(Properties properties, int stage) {
        super(properties.stacksTo(1), stage, false);
    }

    /** Using the permit adds the user to it, as {@link #add} does. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack permit = player.getItemInHand(hand);
        if (!level.isClientSide()) {
            add(permit, player);
        }
        return Interactions.sidedSuccess(permit, level.isClientSide());
    }

    /** The permit's members in the order they were added. */
    public static List<Member> members(ItemStack permit) {
        List<Member> members = new ArrayList<>();
        if (!(permit.getItem() instanceof ShieldPermitItem)) {
            return members;
        }
        CustomData data = permit.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return members;
        }
        for (Tag tag : data.copyTag().getListOrEmpty(KEY)) {
            if (tag instanceof CompoundTag entry) {
                entry.read("id", UUIDUtil.CODEC).ifPresent(id -> members.add(new Member(id, entry.getStringOr("name", ""))));
            }
        }
        return members;
    }

    /** Adds the player to the permit once; a member already listed is left as is. */
    public static void add(ItemStack permit, Player player) {
        if (members(permit).stream().anyMatch(member -> member.id().equals(player.getUUID()))) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, permit, tag -> {
            ListTag list = tag.getListOrEmpty(KEY);
            CompoundTag entry = new CompoundTag();
            entry.store("id", UUIDUtil.CODEC, player.getUUID());
            entry.putString("name", player.getName().getString());
            list.add(entry);
            tag.put(KEY, list);
        });
    }
}
