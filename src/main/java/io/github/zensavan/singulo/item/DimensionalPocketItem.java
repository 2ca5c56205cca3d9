package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.compat.Interactions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The dimensional pocket: a personal store that lives on the player rather than in the item, so
 * every pocket a player carries opens the same contents and they survive death.
 */
public class DimensionalPocketItem extends Item {
    public static final DeferredRegister<AttachmentType<?>> REGISTER =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "singulo");

    /**
     * The pocket's contents. The saved form, a list under "items", is what old saves are migrated
     * to (see {@code compat.PocketAttachmentMigration}).
     */
    public static final Supplier<AttachmentType<List<ItemStack>>> POCKET = REGISTER
            .register("dimensional_pocket", () -> AttachmentType.builder(() -> List.<ItemStack>of())
                    .serialize(ItemStack.CODEC.listOf().fieldOf("items"))
                    .copyOnDeath()
                    .build());

    /** Slots the pocket shows: one chest's worth. */
    static final int SIZE = 27;

    public DimensionalPocketItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    /** Opens the player's pocket as a chest menu. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) return Interactions.success(stack);
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.threeRows(id, inventory, new Contents(p)),
                stack.getHoverName()));
        return Interactions.success(stack);
    }

    /** The slots of a player's pocket: filled from {@link #POCKET}, written back on every change. */
    private static final class Contents extends SimpleContainer {
        private final Player owner;

        Contents(Player owner) {
            super(SIZE);
            this.owner = owner;
            List<ItemStack> saved = owner.getData(POCKET);
            for (int i = 0; i < saved.size(); i++) getItems().set(i, saved.get(i).copy());
        }

        @Override
        public void setChanged() {
            // The saved list holds stacks only, so empty slots close up on the next opening.
            List<ItemStack> items = new ArrayList<>();
            for (ItemStack stack : getItems()) {
                if (!stack.isEmpty()) items.add(stack.copy());
            }
            owner.setData(POCKET, List.copyOf(items));
        }
    }
}
