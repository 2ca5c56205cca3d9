// Stand-in for Minecraft's ItemStack; the real class ships with the game.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.ItemLike;
import org.jspecify.annotations.Nullable;

/**
 * An item, a count and the components that differ from the item's defaults.
 * A stack whose count drops to zero, or whose item is air, is empty.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** A non-empty stack as {@code {id, count, components}}. */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Item.CODEC.fieldOf("id").forGetter(ItemStack::getItemHolder),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                    .forGetter(ItemStack::getComponentsPatch))
            .apply(instance, ItemStack::new));

    /** Empty stacks as a count of zero; else count, then the stack through {@link #CODEC}. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        private final StreamCodec<RegistryFriendlyByteBuf, ItemStack> full = ByteBufCodecs.fromCodecWithRegistries(CODEC);

        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            return ByteBufCodecs.VAR_INT.decode(buf) <= 0 ? EMPTY : full.decode(buf);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            ByteBufCodecs.VAR_INT.encode(buf, stack.getCount());
            // After the count, the stub writes the whole stack through the NBT-style record codec,
            // so the count is written twice; the game writes the count, then the item holder, then
            // the component patch with their own stream codecs, so the two wire formats differ.
            if (!stack.isEmpty()) full.encode(buf, stack);
        }
    };

    private final @Nullable Item item;
    private int count;
    /** Components set or removed on this stack: an empty Optional marks a removed default. */
    private final Map<DataComponentType<?>, Optional<Object>> patch = new IdentityHashMap<>();

    private ItemStack(@Nullable Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch components) {
        this(item.value(), count);
        applyComponents(components);
    }

    /** The stack stored in the tag, or empty when it cannot be read. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, Tag tag) {
        return parse(registries, tag).orElse(EMPTY);
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Lowers the count to at most the given size. */
    public void limitSize(int size) {
        if (!isEmpty() && count > size) count = size;
    }

    /** Takes up to amount off this stack and returns it as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    /** Uses up amount items (players in creative mode keep them). */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) shrink(amount);
    }

    /** NeoForge's lookup of a capability without context on this stack; null when the item has none. */
    public <T> @Nullable T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, @Nullable Void> capability) {
        return capability.getCapability(this, null);
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.patch.putAll(patch);
        return out;
    }

    public ItemStack copyAndClear() {
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        Optional<Object> own = patch.get(type);
        if (own != null) return (T) own.orElse(null);
        return item == null ? null : item.defaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets the component and returns its previous value. */
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        if (value == null) return remove(type);
        T old = get(type);
        if (item != null && Objects.equals(item.defaultComponent(type), value)) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return old;
    }

    public <T> @Nullable T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    /** Removes the component and returns its previous value. */
    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (item != null && item.defaultComponent(type) != null) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    /** The item's defaults with this stack's changes applied. */
    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        if (item != null) item.defaultComponents().forEach((type, value) -> {
            if (!patch.containsKey(type)) setUnchecked(builder, type, value);
        });
        patch.forEach((type, value) -> value.ifPresent(v -> setUnchecked(builder, type, v)));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void setUnchecked(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    /** The differences from the item's defaults. */
    @SuppressWarnings("unchecked")
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        patch.forEach((type, value) -> {
            if (value.isPresent()) builder.set((DataComponentType<Object>) type, value.get());
            else builder.remove(type);
        });
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    public void applyComponents(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : changes.entrySet()) {
            DataComponentType<Object> type = (DataComponentType<Object>) entry.getKey();
            if (entry.getValue().isPresent()) set(type, entry.getValue().get());
            else remove(type);
        }
    }

    public int getDamageValue() {
        // The stub clamps only at zero, unlike the game, which also caps damage at the stack's max
        // damage.
        return Math.max(0, getOrDefault(DataComponents.DAMAGE, 0));
    }

    /**
     * This stores any damage of zero or more, where the game clamps it to the range from zero to
     * the max damage.
     */
    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, damage));
    }

    public boolean isDamageableItem() {
        // The stub only checks for a max damage above zero and ignores an unbreakable component,
        // unlike the game, which also needs the damage component and no unbreakable component.
        return getMaxDamage() > 0;
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    /** The most damage the stack takes before breaking; 0 when it cannot be damaged. */
    public int getMaxDamage() {
        // The stub reads the item's own max damage from its properties and ignores a max-damage
        // component set on the stack, unlike the game, which reads that component.
        return getItem().getMaxDamage();
    }

    /** The stack's tick while an entity carries it (on the server). */
    public void inventoryTick(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity,
            net.minecraft.world.entity.@Nullable EquipmentSlot slot) {
        if (!isEmpty() && level instanceof net.minecraft.server.level.ServerLevel server) getItem().inventoryTick(this, server, entity, slot);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        set(DataComponents.ENCHANTMENTS, getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY)
                .with(enchantment, level));
    }

    public boolean isEnchanted() {
        return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public Rarity getRarity() {
        // The stub takes the base rarity from the item's properties and ignores a rarity component
        // on the stack, unlike the game, which reads the component.
        Rarity base = isEmpty() ? Rarity.COMMON : getItem().rarity();
        if (!isEnchanted()) return base;
        return switch (base) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            case EPIC -> Rarity.EPIC;
        };
    }

    /** Whether the stack may go inside a container item (a bundle or shulker box). */
    public boolean canFitInsideContainerItems() {
        return getItem().canFitInsideContainerItems(this);
    }

    /** Finishes using (eating, drinking) the stack; returns what is left in hand. */
    public ItemStack finishUsingItem(net.minecraft.world.level.Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.getComponents().equals(b.getComponents());
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
