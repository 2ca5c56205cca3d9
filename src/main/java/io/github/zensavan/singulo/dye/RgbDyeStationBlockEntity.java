/*
 * Runs a dye station that turns dye items into ink charges, mixes a chosen RGB colour from those
 * charges and writes the colour onto a dyeable item. Each server tick, serverTick converts dyes in
 * slots 0-4 into charges. The menu reads the charges and the selector through the shared
 * ContainerData and sends button clicks that end in setColor or apply. apply deducts cost(color)
 * from the reservoirs before it sets DYED_COLOR on the target. Saving and loading persist the
 * items, ink and colour, and breaking the block drops the items plus ink rounded down to whole
 * dyes.
 */
package io.github.zensavan.singulo.dye;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

/**
 * Holds five dye reservoirs (red / green / blue / white / black), each capped
 * at {@value #MAX_INK} charges, and a colour selector. The selected colour is
 * split into shares of the five inks, and each applied item consumes up to
 * {@value #MAX_COST} charges per ink.
 */
public class RgbDyeStationBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener {
    // Container slot layout: 0-4 ink input dyes, 5 target.
    public static final int RED = 0;
    public static final int GREEN = 1;
    public static final int BLUE = 2;
    public static final int WHITE = 3;
    public static final int BLACK = 4;
    public static final int TARGET = 5;
    public static final int SLOTS = 6;
    public static final int INKS = 5;
    /** Ink charges granted per consumed dye item. */
    public static final int PER_DYE = 8;
    public static final int MAX_INK = 64;
    /** Largest per-ink cost of one application. */
    public static final int MAX_COST = 4;

    static final TagKey<Item>[] DYE_TAGS = new TagKey[]{
        Tags.Items.DYES_RED, Tags.Items.DYES_GREEN, Tags.Items.DYES_BLUE,
        Tags.Items.DYES_WHITE, Tags.Items.DYES_BLACK
    };
    static final DyeColor[] DYES = new DyeColor[]{
        DyeColor.RED, DyeColor.GREEN, DyeColor.BLUE, DyeColor.WHITE, DyeColor.BLACK
    };

    /**
     * The container's setChanged also marks the block entity dirty, so every slot edit is saved,
     * including serverTick's shrink. canPlaceItem applies the same accepts rules as the menu
     * slots.
     */
    private final SimpleContainer items = new SimpleContainer(SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            RgbDyeStationBlockEntity.this.setChanged();
        }

        @Override
        public boolean canPlaceItem(int index, ItemStack stack) {
            return accepts(index, stack);
        }
    };
    /**
     * Charges per channel, indexed like the ink slots RED..BLACK. serverTick's fit check and
     * loadAdditional's clamp keep each value within 0..MAX_INK.
     */
    private final int[] ink = new int[INKS];
    /** The colour selector; packed RGB. */
    private int color = 0xE0607E;

    private final ContainerData data = new ContainerData() {
        // 0-4 = ink, 5-7 = selector RGB — one shared stream for the screen.
        @Override
        public int get(int index) {
            // Index 5 reads bits 16-23, 6 reads bits 8-15 and 7 reads bits 0-7, so the default
            // 0xE0607E reads as 224, 96 and 126.
            return index < INKS
                ? ink[index]
                : color >> (16 - 8 * (index - INKS)) & 0xff;
        }

        @Override
        public void set(int index, int value) {
            if (index < INKS) {
                ink[index] = value;
            } else {
                int shift = 16 - 8 * (index - INKS);
                // Only the addressed byte is cleared before the low 8 bits of value are OR-ed in,
                // so set(6, 0x1FF) on 0xE0607E gives 0xE0FF7E.
                color = color & ~(0xff << shift) | (value & 0xff) << shift;
            }
        }

        @Override
        public int getCount() {
            return INKS + 3;
        }
    };

    public RgbDyeStationBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.RGB_DYE_STATION.get(), pos, state);
    }

    public SimpleContainer items() {
        return items;
    }

    public ContainerData data() {
        return data;
    }

    public int ink(int channel) {
        return ink[channel];
    }

    public int color() {
        return color;
    }

    /** Ink slots take that channel's dyes; the target takes anything dyeable. */
    public static boolean accepts(int slot, ItemStack stack) {
        if (slot < INKS) {
            return stack.is(DYE_TAGS[slot]);
        }
        // Any index outside 0-5 is rejected.
        return slot == TARGET && isDyeable(stack);
    }

    /** Per-channel reservoir units needed to mix the packed colour. */
    public static int[] cost(int color) {
        float r = (color >> 16 & 0xff) / 255f;
        float g = (color >> 8 & 0xff) / 255f;
        float b = (color & 0xff) / 255f;
        // The part shared by all three channels becomes white and the gap below full brightness
        // becomes black; the rest stays chromatic, and each share lies in 0..1.
        float white = Math.min(r, Math.min(g, b));
        float black = 1 - Math.max(r, Math.max(g, b));
        float[] shares = {r - white, g - white, b - white, white, black};
        int[] ink = new int[INKS];
        // Each share is scaled to 0..MAX_COST and rounded up, and the -0.01 lets a product up to
        // 0.01 above a whole number round down to it. The default 0xE0607E gives shares 0.502, 0,
        // 0.118, 0.376 and 0.122, so the cost is {2, 0, 1, 2, 1}; pure red costs {4, 0, 0, 0, 0}.
        for (int i = 0; i < INKS; i++) {
            // Tiny shares round to zero so near-primaries stay pure.
            ink[i] = shares[i] < 0.02f ? 0 : (int) Math.ceil(shares[i] * MAX_COST - 0.01f);
        }
        return ink;
    }

    /**
     * True only when the target is dyeable and every reservoir holds at least its cost(color)
     * share.
     */
    public boolean canApply() {
        ItemStack target = items.getItem(TARGET);
        if (target.isEmpty() || !isDyeable(target)) {
            return false;
        }
        int[] cost = cost(color);
        for (int i = 0; i < INKS; i++) {
            if (ink[i] < cost[i]) {
                return false;
            }
        }
        return true;
    }

    /** Consumes the mix cost and writes the selector colour into the target. */
    public boolean apply() {
        // Because of this recheck, a click without a target or without enough ink changes nothing
        // and returns false to the menu.
        if (!canApply()) {
            return false;
        }
        int[] cost = cost(color);
        for (int i = 0; i < INKS; i++) {
            ink[i] -= cost[i];
        }
        // The copy keeps the target's other components and gets the exact selector colour, not the
        // rounded ink mix.
        ItemStack target = items.getItem(TARGET).copy();
        target.set(DataComponents.DYED_COLOR, new DyedItemColor(color));
        items.setItem(TARGET, target);
        if (level != null) {
            // With a null player the sound reaches every nearby player, including the one who
            // clicked.
            level.playSound(null, worldPosition, SoundEvents.DYE_USE, SoundSource.BLOCKS, 1f, 1f);
        }
        setChanged();
        return true;
    }

    public void setColor(int color) {
        // The mask keeps only 24 bits, so the menu's SET_COLOR flag bit and any higher bits never
        // reach the stored colour.
        this.color = color & 0xffffff;
        setChanged();
    }

    /**
     * Each tick, every ink slot holding a dye converts one item into PER_DYE charges, but only
     * while the channel stays at or below MAX_INK; a channel at 57 or more waits. Filling an empty
     * channel takes eight ticks.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state,
        RgbDyeStationBlockEntity be) {
        for (int i = 0; i < INKS; i++) {
            ItemStack stack = be.items.getItem(i);
            if (stack.isEmpty() || be.ink[i] + PER_DYE > MAX_INK) {
                continue;
            }
            // Consume only when it fits: overflow stays put instead of voiding.
            stack.shrink(1);
            be.ink[i] += PER_DYE;
            be.items.setChanged();
        }
    }

    @Override
    public void openMenu(ServerPlayer player) {
        player.openMenu(
            new SimpleMenuProvider(
                (id, inv, p) -> new RgbDyeStationMenu(id, inv, worldPosition, items, data),
                Component.translatable(getBlockState().getBlock().getDescriptionId())
            ),
            buf -> buf.writeBlockPos(worldPosition)
        );
    }

    @Override
    public void onBroken(Level level) {
        for (int i = 0; i < SLOTS; i++) {
            Block.popResource(level, worldPosition, items.getItem(i));
        }
        // Reservoir channels drop as whole dye items.
        for (int channel = 0; channel < INKS; channel++) {
            // Integer division drops any remainder below one PER_DYE, so 15 red charges return one
            // red dye and the other 7 are lost.
            int count = ink[channel] / PER_DYE;
            if (count > 0) {
                // The item id is the colour name plus "_dye" in the default namespace, for example
                // "red_dye" for channel RED.
                Block.popResource(level, worldPosition,
                    new ItemStack(BuiltInRegistries.ITEM.getValue(
                        Identifier.withDefaultNamespace(DYES[channel].getName() + "_dye")),
                        count));
            }
        }
    }

    public boolean stillValid(Player player) {
        // Requires this same entity to still sit at its position and the player's squared distance
        // to the block centre to be under 64, that is, within 8 blocks.
        return level != null && level.getBlockEntity(worldPosition) == this
            && player.distanceToSqr(worldPosition.getCenter()) < 64;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        NonNullList<ItemStack> stacks = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        for (int i = 0; i < SLOTS; i++) {
            stacks.set(i, items.getItem(i));
        }
        // loadAdditional reads back the same three keys: a nested "items" compound, an "ink" int
        // array and a "color" int.
        tag.put("items", NbtCompat.saveAllItems(new CompoundTag(), stacks, provider));
        tag.putIntArray("ink", ink);
        tag.putInt("color", color);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        NonNullList<ItemStack> stacks = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        NbtCompat.loadAllItems(tag.getCompoundOrEmpty("items"), stacks, provider);
        for (int i = 0; i < SLOTS; i++) {
            items.setItem(i, stacks.get(i));
        }
        // A missing "ink" array reads as empty, so every channel absent from it is set to 0
        // instead of keeping its earlier value.
        int[] saved = tag.getIntArray("ink").orElse(new int[0]);
        for (int i = 0; i < INKS; i++) {
            // Clamp to the reservoir range.
            ink[i] = i < saved.length ? Math.max(0, Math.min(MAX_INK, saved[i])) : 0;
        }
        // Without a "color" key the current selector value is kept; for a new entity that is
        // 0xE0607E.
        if (tag.contains("color")) {
            color = tag.getIntOr("color", 0) & 0xffffff;
        }
    }

    private static boolean isDyeable(ItemStack stack) {
        // An item counts as dyeable if it has either the vanilla cauldron dye-removal tag or a
        // "dyeable" item tag in the default namespace.
        return stack.is(ItemTags.CAULDRON_CAN_REMOVE_DYE)
            || stack.is(TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("dyeable")));
    }
}
