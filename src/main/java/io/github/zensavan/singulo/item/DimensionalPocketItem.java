package io.github.zensavan.singulo.item;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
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

    public DimensionalPocketItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }
}
