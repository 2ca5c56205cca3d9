// Stand-in for Minecraft's BlockEntity; the real class ships with the game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** Data and logic attached to one block position. */
public abstract class BlockEntity extends net.neoforged.neoforge.attachment.AttachmentHolder {
    private final BlockEntityType<?> type;
    protected @Nullable Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public @Nullable Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    /** NeoForge: a changed attachment marks the block entity changed. */
    @Override
    protected void onAttachmentChanged() {
        setChanged();
    }

    /** Marks the data dirty; neighbours with comparators are told about it. */
    public void setChanged() {
        if (level != null) {
            setChanged(level, worldPosition, blockState);
        }
    }

    protected static void setChanged(Level level, BlockPos pos, BlockState state) {
        if (!state.isAir()) {
            level.updateNeighbourForOutputSignal(pos, state.getBlock());
        }
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    /** Runs when the block is replaced, before this entity is removed. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    /** NeoForge: runs when the entity joins a level. */
    public void onLoad() {
    }

    /** NeoForge: runs when the chunk holding the entity unloads. */
    public void onChunkUnloaded() {
    }

    protected void loadAdditional(ValueInput input) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    public final void loadWithComponents(ValueInput input) {
        input.child(ATTACHMENTS_NBT_KEY).ifPresent(this::deserializeAttachments);
        loadAdditional(input);
    }

    /** Loads from a saved tag (as written by the save methods). */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }

    public final void loadCustomOnly(ValueInput input) {
        loadAdditional(input);
    }

    /** The entity's own data, without id or position. */
    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    /** Applies the data components of an item (the block's item when placed); none are read here. */
    public final void applyComponentsFromItemStack(net.minecraft.world.item.ItemStack stack) {
        applyImplicitComponents(stack::get);
    }

    /** Reads the components the entity keeps on its item (a placed item's data). */
    protected void applyImplicitComponents(net.minecraft.core.component.DataComponentGetter components) {
    }

    /** Writes the components the entity keeps on its item (when dropped as an item). */
    protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder components) {
    }

    /** The components the entity keeps on its item, as a loot table's {@code copy_components} reads them. */
    public final net.minecraft.core.component.DataComponentMap collectComponents() {
        net.minecraft.core.component.DataComponentMap.Builder components = net.minecraft.core.component.DataComponentMap.builder();
        collectImplicitComponents(components);
        return components.build();
    }

    /** The position saved in a tag by {@link #saveWithFullMetadata}, or the chunk's corner if it has none. */
    public static BlockPos getPosFromTag(net.minecraft.world.level.ChunkPos chunk, CompoundTag tag) {
        int x = tag.getIntOr("x", chunk.getMinBlockX());
        int y = tag.getIntOr("y", 0);
        int z = tag.getIntOr("z", chunk.getMinBlockZ());
        return new BlockPos(x, y, z);
    }

    /** NeoForge: data handed to the block's model. */
    public net.neoforged.neoforge.model.data.ModelData getModelData() {
        return net.neoforged.neoforge.model.data.ModelData.EMPTY;
    }

    /** NeoForge: asks the renderer to fetch the model data again; nothing renders here. */
    public void requestModelDataUpdate() {
    }

    public void removeComponentsFromTag(ValueOutput output) {
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        if (hasAttachments()) serializeAttachments(output.child(ATTACHMENTS_NBT_KEY));
        return output.buildResult();
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) {
            tag.putString("id", id.toString());
        }
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + worldPosition;
    }
}
