/*
 * Builds and reads chemical sample stacks whose content, a chemical id and an amount in mB, lives
 * in the CHEMICAL_SAMPLE data component rather than in the item. of creates a stack, and is, id
 * and amount read it back with fixed defaults so callers need no null checks.
 */
package io.github.zensavan.singulo.android.work;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.zensavan.singulo.registry.SinguloComponents;
import io.github.zensavan.singulo.registry.SinguloItems;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * 化学物質サンプルのアイテムバリアント。
 *
 * <p>実体（物質 ID と量 [mB]）はアイテム本体ではなくコンポーネント側に置く。
 */
public final class ChemicalSamples {

    private ChemicalSamples() {}

    /** サンプル本体。 */
    public record Content(String id, long amount) {

        /**
         * Saved form with the fields id and amount. STREAM_CODEC sends the same two values over
         * the network, with the amount as a variable-length long.
         */
        public static final Codec<Content> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Content::id),
                Codec.LONG.fieldOf("amount").forGetter(Content::amount)
        ).apply(instance, Content::new));

        public static final StreamCodec<RegistryFriendlyByteBuf, Content> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Content::id,
                ByteBufCodecs.VAR_LONG, Content::amount,
                Content::new);
    }

    /** 物質と量を持つサンプル。ID が空か量が 0 以下なら EMPTY。 */
    public static ItemStack of(String id, long amountMb) {
        // Callers can test the result with isEmpty instead of inspecting the component.
        if (id.isEmpty() || amountMb <= 0L) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack((ItemLike) SinguloItems.CHEMICAL_SAMPLE.get());
        stack.set(SinguloComponents.CHEMICAL_SAMPLE.get(), new Content(id, amountMb));
        return stack;
    }

    public static boolean is(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof ChemicalSampleItem;
    }

    /** 内包物質。空サンプルと非サンプルは空文字列。 */
    public static String id(ItemStack stack) {
        // The component is read only after is confirms a sample item, so the same component on
        // another item is ignored.
        Content content = is(stack) ? stack.get(SinguloComponents.CHEMICAL_SAMPLE.get()) : null;
        return content == null ? "" : content.id();
    }

    /** 内包量 [mB]。空サンプルと非サンプルは 0。 */
    public static long amount(ItemStack stack) {
        Content content = is(stack) ? stack.get(SinguloComponents.CHEMICAL_SAMPLE.get()) : null;
        return content == null ? 0L : content.amount();
    }
}
