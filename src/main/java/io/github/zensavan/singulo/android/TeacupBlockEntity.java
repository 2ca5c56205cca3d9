package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A placed teacup ({@link TeacupBlock}). It keeps the dye colour of the accessory it was placed
 * from, so the cup is drawn in that colour and drops as the same cup.
 */
public class TeacupBlockEntity extends LegacyBlockEntity {
    /** RGB colour of the cup, without alpha. */
    private int color;

    public TeacupBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.TEACUP.get(), pos, state);
    }

    /** The cup's RGB colour. */
    public int color() {
        return color;
    }

    /** Takes the colour of the accessory the cup was placed from, and shows it to clients. */
    public void setColor(int rgb) {
        this.color = rgb & 0xFFFFFF;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("color", color);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.color = tag.getIntOr("color", 0);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients only need the colour.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putInt("color", color);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
