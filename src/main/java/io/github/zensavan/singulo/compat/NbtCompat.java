/*
 * Item, fluid and tank readers fall back to empty values on a tag that does not parse, whereas the
 * encoders and loadUUID throw on codec failure. Tank and item-list writers merge their output into
 * the caller's tag and return it; the other writers return a new tag.
 */
package io.github.zensavan.singulo.compat;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.util.ValueIOSerializable;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Conversions between NBT tags and codec- or value-I/O-serialized game objects, using explicit
 * registry serialization contexts.
 */
public final class NbtCompat {
    private NbtCompat() {
    }

    public static CompoundTag save(ItemStack stack, HolderLookup.Provider registries) {
        // The cast relies on the item codec producing a compound.
        return (CompoundTag) ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow();
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        // Parse errors are dropped, leaving an empty Optional.
        return ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        // An empty tag short-cuts to ItemStack.EMPTY, and an unparsable one ends there too.
        return tag.isEmpty() ? ItemStack.EMPTY : parse(registries, tag).orElse(ItemStack.EMPTY);
    }

    public static CompoundTag serialize(ValueIOSerializable object, HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        object.serialize(output);
        return output.buildResult();
    }

    public static void deserialize(ValueIOSerializable object, HolderLookup.Provider registries, CompoundTag tag) {
        object.deserialize(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }

    public static Tag writeBlockPos(BlockPos pos) {
        return BlockPos.CODEC.encodeStart(NbtOps.INSTANCE, pos).getOrThrow();
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        return tag.read(key, BlockPos.CODEC);
    }

    public static CompoundTag save(FluidStack stack, HolderLookup.Provider registries) {
        return stack.isEmpty() ? new CompoundTag() : (CompoundTag) FluidStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow();
    }

    public static CompoundTag writeTank(FluidTank tank, HolderLookup.Provider registries, CompoundTag tag) {
        // Fluid keys overwrite any same-named keys already in the caller's tag; an empty fluid
        // adds nothing.
        tag.merge(save(tank.getFluid(), registries));
        return tag;
    }

    public static void readTank(FluidTank tank, HolderLookup.Provider registries, CompoundTag tag) {
        // A tag that does not parse, such as the empty compound written for an empty fluid,
        // empties the tank rather than keeping its old contents.
        tank.setFluid(FluidStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result().orElse(FluidStack.EMPTY));
    }

    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        // Items are written to a throwaway value output whose result is then merged into the
        // supplied tag.
        ContainerHelper.saveAllItems(output, items);
        tag.merge(output.buildResult());
        return tag;
    }

    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        // Fills the given list in place from the tag.
        ContainerHelper.loadAllItems(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag), items);
    }

    public static Tag createUUID(UUID id) {
        return UUIDUtil.CODEC.encodeStart(NbtOps.INSTANCE, id).getOrThrow();
    }

    public static UUID loadUUID(Tag tag) {
        // Unlike the item and fluid readers, a malformed UUID tag throws.
        return UUIDUtil.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
    }
}
