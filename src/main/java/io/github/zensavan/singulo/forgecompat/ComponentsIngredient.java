/*
 * A recipe ingredient that accepts stacks of any item in a holder set whose data components
 * satisfy a predicate. In strict mode, the stack's whole component patch must instead equal the
 * predicate's. It is read from JSON through CODEC and sent over the network through SERIALIZER.
 * SERIALIZER is registered under the name components by a deferred register that register attaches
 * to the mod bus.
 */
package io.github.zensavan.singulo.forgecompat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.crafting.ingredients.AbstractIngredient;
import net.minecraftforge.common.crafting.ingredients.IIngredientSerializer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Ingredient matching a set of items whose data components satisfy a predicate.
 */
public final class ComponentsIngredient extends AbstractIngredient {
    private final HolderSet<Item> items;
    private final DataComponentPredicate components;
    private final boolean strict;

    private ComponentsIngredient(HolderSet<Item> items, DataComponentPredicate components, boolean strict) {
        // Each display stack is a listed item with the predicate's components applied, so recipe
        // viewers show a stack that satisfies it.
        super(items.stream().map(item -> {
            var stack = new ItemStack(item);
            stack.applyComponents(components.asPatch());
            return new ItemValue(stack);
        }));
        this.items = items;
        this.components = components;
        this.strict = strict;
    }

    /**
     * strict may be omitted, and then defaults to false.
     */
    public static final MapCodec<ComponentsIngredient> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.homogeneousList(Registries.ITEM).fieldOf("items").forGetter(c -> c.items),
            DataComponentPredicate.CODEC.fieldOf("components").forGetter(c -> c.components),
            Codec.BOOL.optionalFieldOf("strict", false).forGetter(c -> c.strict)
    ).apply(i, ComponentsIngredient::new));

    public static final IIngredientSerializer<ComponentsIngredient> SERIALIZER = new IIngredientSerializer<>() {
        @Override
        public MapCodec<? extends ComponentsIngredient> codec() {
            return CODEC;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buf, ComponentsIngredient value) {
            // read must decode the fields in this same order: holder set, predicate, then the
            // strict flag.
            ByteBufCodecs.holderSet(Registries.ITEM).encode(buf, value.items);
            DataComponentPredicate.STREAM_CODEC.encode(buf, value.components);
            buf.writeBoolean(value.strict);
        }

        @Override
        public ComponentsIngredient read(RegistryFriendlyByteBuf buf) {
            return new ComponentsIngredient(
                    ByteBufCodecs.holderSet(Registries.ITEM).decode(buf),
                    DataComponentPredicate.STREAM_CODEC.decode(buf),
                    buf.readBoolean());
        }
    };

    private static final net.minecraftforge.registries.DeferredRegister<IIngredientSerializer<?>> REGISTER =
            net.minecraftforge.registries.DeferredRegister.create(ForgeRegistries.Keys.INGREDIENT_SERIALIZERS, "singulo");

    static {
        REGISTER.register("components", () -> SERIALIZER);
    }

    /**
     * Must be called with the mod event bus for the serializer entry to be registered.
     */
    public static void register(IEventBus modBus) {
        REGISTER.register(modBus);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null || !items.contains(stack.getItemHolder())) return false;
        // Strict compares the stack's full patch, so extra components fail. With a predicate of
        // only a custom name, a stack with that name plus an enchantment passes the lenient test
        // but not this one.
        if (strict) return stack.getComponentsPatch().equals(components.asPatch());
        return components.test(stack);
    }

    @Override
    public boolean isSimple() {
        // Not simple, because matching depends on components, not only on the item.
        return false;
    }

    @Override
    public net.minecraftforge.common.crafting.ingredients.IIngredientSerializer<? extends Ingredient> serializer() {
        return SERIALIZER;
    }
}
