/*
 * Registers the station's block entity type, factory and server ticker through SimpleMachineBlock,
 * and answers both redstone queries by looking up the block entity at the queried position each
 * time; the block itself stores no signal state.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.machine.SimpleMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The android station block ({@link AndroidStationBlockEntity}). While a guard's alarm runs it
 * powers redstone at full strength on every side; comparators read the weakest unit's health.
 */
public class AndroidStationBlock extends SimpleMachineBlock<AndroidStationBlockEntity> {
    public AndroidStationBlock(BlockBehaviour.Properties properties) {
        // Passing serverTick here is what makes the station's block entity tick on the server;
        // SimpleMachineBlock supplies the ticker from it.
        super(properties, SinguloBlockEntities.ANDROID_STATION, AndroidStationBlockEntity::new,
                AndroidStationBlockEntity::serverTick);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Without this the game never asks getSignal, so the alarm would power nothing.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The direction is ignored, so every face gives the same answer; a missing or foreign
        // block entity gives 0.
        return level.getBlockEntity(pos) instanceof AndroidStationBlockEntity station && station.alarming() ? 15 : 0;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // The comparator value is whatever the station reports; 0 while no station entity is
        // present.
        return level.getBlockEntity(pos) instanceof AndroidStationBlockEntity station ? station.signal() : 0;
    }
}
