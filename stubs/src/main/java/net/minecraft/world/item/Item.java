// Stand-in for Minecraft's Item; the real class ships with the game.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/** An item kind: its default components and its use behaviour. */
public class Item implements net.minecraft.world.level.ItemLike {
    /** Items by their registry holder; the registry's own holder codec. */
    public static final Codec<Holder<Item>> CODEC = BuiltInRegistries.ITEM.holderByNameCodec();

    private final Map<DataComponentType<?>, Object> components;
    private final @Nullable ResourceKey<Item> id;
    private final @Nullable Consumable consumable;
    private final int enchantability;
    private final int maxDamage;
    private final Rarity rarity;
    private final @Nullable Item craftRemainder;
    private final net.minecraft.world.item.component.ItemAttributeModifiers attributeModifiers;
    private @Nullable String descriptionId;
    /** A pickaxe's rules: blocks it may not harvest, and its speed on what it mines; null for no tool. */
    private final net.minecraft.tags.@Nullable TagKey<net.minecraft.world.level.block.Block> incorrectForDrops;
    private final float miningSpeed;

    public Item(Properties properties) {
        this.components = new IdentityHashMap<>(properties.components);
        this.id = properties.id;
        this.consumable = properties.consumable;
        this.enchantability = properties.enchantability;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.craftRemainder = properties.craftRemainder;
        this.attributeModifiers = properties.attributeModifiers;
        this.incorrectForDrops = properties.incorrectForDrops;
        this.miningSpeed = properties.miningSpeed;
    }

    /** The rarity set on the item's properties. */
    public Rarity rarity() {
        return rarity;
    }

    /** What is left in the crafting grid after the stack is used as an ingredient, or null. */
    public @Nullable ItemStackTemplate getCraftingRemainder(ItemStack stack) {
        return craftRemainder == null ? null
                : new ItemStackTemplate(craftRemainder.builtInRegistryHolder(), 1, net.minecraft.core.component.DataComponentPatch.EMPTY);
    }

    /** The default value of a component on stacks of this item, or null. */
    @SuppressWarnings("unchecked")
    <T> @Nullable T defaultComponent(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    Map<DataComponentType<?>, Object> defaultComponents() {
        return components;
    }

    /** The item's default components. */
    public net.minecraft.core.component.DataComponentMap components() {
        var builder = net.minecraft.core.component.DataComponentMap.builder();
        components.forEach((type, value) -> setUnchecked(builder, type, value));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void setUnchecked(net.minecraft.core.component.DataComponentMap.Builder builder,
            DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    /** A pickaxe harvests what it mines unless its tier is too low for the block. */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return incorrectForDrops != null && !state.is(incorrectForDrops)
                && state.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE);
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return (Holder.Reference<Item>) BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            var key = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
            descriptionId = key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public int getDefaultMaxStackSize() {
        Integer size = defaultComponent(DataComponents.MAX_STACK_SIZE);
        return size == null ? 64 : size;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /** A right click with the item: a food or drink starts being eaten, an equippable item is put on; otherwise nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A food or drink is eaten while the use key is held, if the player may eat it now.
        if (consumable != null) {
            net.minecraft.world.food.FoodProperties food = stack.get(DataComponents.FOOD);
            if (food != null && !player.canEat(food.canAlwaysEat())) return InteractionResult.FAIL;
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        net.minecraft.world.item.equipment.Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable != null) return equippable.swapWithEquipmentSlot(stack, player);
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** NeoForge hook: runs before the block is used. */
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Ticks the use key may be held with this item; a consumable takes its consume time, others none. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return consumable != null ? (int) (consumable.consumeSeconds() * 20) : 0;
    }

    /** The use key let go before the use finished; true when the release did something. */
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        return false;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        return consumable != null ? consumable.onConsume(level, entity, stack) : stack;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> output, TooltipFlag flag) {
    }

    /** The consume behaviour given by {@link Properties#food}, or null. */
    public @Nullable Consumable consumable() {
        return consumable;
    }

    public boolean isFoil(ItemStack stack) {
        return false;
    }

    public boolean isBarVisible(ItemStack stack) {
        return false;
    }

    public int getBarWidth(ItemStack stack) {
        return 13;
    }

    public int getBarColor(ItemStack stack) {
        return 0x00FF00;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return isCorrectToolForDrops(stack, state) ? miningSpeed : 1.0F;
    }

    public boolean canFitInsideContainerItems(ItemStack stack) {
        return true;
    }

    @Override
    public String toString() {
        var key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "item@" + Integer.toHexString(hashCode()) : key.toString();
    }

    /** What a tooltip may read while it is built. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        default HolderLookup.@Nullable Provider registries() {
            return null;
        }

        static TooltipContext of(@Nullable Level level) {
            return level == null ? EMPTY : new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() {
                    return level.registryAccess();
                }
            };
        }

        static TooltipContext of(HolderLookup.Provider registries) {
            return new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() {
                    return registries;
                }
            };
        }
    }

    /** Builder of an item's default components. */
    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();
        @Nullable ResourceKey<Item> id;
        @Nullable Consumable consumable;
        int enchantability;
        int maxDamage;
        net.minecraft.world.item.component.ItemAttributeModifiers attributeModifiers =
                net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY;
        Rarity rarity = Rarity.COMMON;
        @Nullable Item craftRemainder;
        net.minecraft.world.entity.@Nullable EntityType<?> spawnEgg;
        net.minecraft.tags.@Nullable TagKey<net.minecraft.world.level.block.Block> incorrectForDrops;
        float miningSpeed = 1.0F;

        public Properties() {
            component(DataComponents.MAX_STACK_SIZE, 64);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            // A null type here means DataComponents was read while it was still being initialised.
            java.util.Objects.requireNonNull(type, "data component type not initialised yet (a static-initialisation cycle)");
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        /** What is left in hand once the item is used up. */
        public Properties usingConvertsTo(Item item) {
            return component(DataComponents.USE_REMAINDER,
                    new net.minecraft.world.item.component.UseRemainder(new ItemStack(item)));
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties food(FoodProperties food, Consumable consumable) {
            this.consumable = consumable;
            return component(DataComponents.FOOD, food);
        }

        /** The attribute modifiers the item gives while worn or held. */
        public Properties attributes(net.minecraft.world.item.component.ItemAttributeModifiers modifiers) {
            this.attributeModifiers = modifiers;
            return this;
        }

        /** The item left in the grid when this one is crafted with. */
        /** A pickaxe of a tier: the blocks too hard for it to harvest, and its mining speed. */
        public Properties pickaxe(net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> incorrectForDrops,
                float miningSpeed) {
            this.incorrectForDrops = incorrectForDrops;
            this.miningSpeed = miningSpeed;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftRemainder = item;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            return this;
        }

        public Properties enchantable(int value) {
            this.enchantability = value;
            return this;
        }

        /** Makes the item a spawn egg of the given entity type. */
        public Properties spawnEgg(net.minecraft.world.entity.EntityType<?> type) {
            this.spawnEgg = type;
            return this;
        }
    }
}
