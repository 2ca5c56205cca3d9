/*
 * Defines three drone machine blocks, each built on SimpleMachineBlock with its own block entity
 * type, constructor and server ticker. When placed on the server by a player, each one stores that
 * player's UUID as owner on its block entity. Both ports drive comparator output from what they
 * have received: the fluid port from its receive tank, the item port from its receive slots. The
 * fluid port also lists its stored send and receive fluids in the item tooltip, read from data
 * components on the stack.
 */
package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.compat.BlockTooltip;
import io.github.zensavan.singulo.machine.SimpleMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;

import org.jspecify.annotations.Nullable;

/**
 * Drone blocks: the {@link Station}, the item {@link Port} and the {@link FluidPort}. Each one
 * records the placing player as its owner.
 */
public final class DroneBlocks {
    private DroneBlocks() {}

    public static class Station extends SimpleMachineBlock<DroneStationBlockEntity> {
        public Station(BlockBehaviour.Properties properties) {
            super(properties, SinguloBlockEntities.DRONE_STATION, DroneStationBlockEntity::new, DroneStationBlockEntity::serverTick);
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            // No owner is set when the placer is not a player (a mob, or null), and the block
            // entity type is checked before the cast-free call.
            if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof DroneStationBlockEntity station) {
                station.setOwner(player.getUUID());
            }
        }

    }

    /** Fluid drone port: send and receive tanks, with the stored fluids shown in the item tooltip. */
    public static class FluidPort extends SimpleMachineBlock<FluidDronePortBlockEntity>
        implements BlockTooltip {
        public FluidPort(BlockBehaviour.Properties properties) {
            // The fluid port reuses the item port's server tick method rather than one of its own.
            super(properties, SinguloBlockEntities.FLUID_DRONE_PORT, FluidDronePortBlockEntity::new,
                DronePortBlockEntity::serverTick);
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof FluidDronePortBlockEntity port) {
                port.setOwner(player.getUUID());
            }
        }

        // The receive tank's fill, quantized to 1..15.
        @Override
        protected boolean hasAnalogOutputSignal(BlockState state) {
            return true;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
            SimpleFluidContent send = stack.get(SinguloComponents.PORT_SEND_FLUID.get());
            SimpleFluidContent receive = stack.get(SinguloComponents.PORT_RECEIVE_FLUID.get());
            // Both tanks share one formatting path: entry[0] becomes the translation key suffix.
            // An absent component is null and fails the instanceof test, so it is skipped.
            for (Object[] entry : new Object[][] {{"send", send}, {"receive", receive}}) {
                if (entry[1] instanceof SimpleFluidContent content && !content.isEmpty()) {
                    FluidStack fluid = content.copy();
                    // The amount is formatted with thousands grouping, e.g. 12500 becomes "12,500"
                    // in the default locale.
                    tooltip.add(Component.translatable("tooltip.singulo.fluid_drone_port." + entry[0],
                        fluid.getHoverName(), String.format("%,d", fluid.getAmount())).withStyle(ChatFormatting.GRAY));
                }
            }
        }

        @Override
        protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
            // An empty or missing tank gives 0, so any stored fluid yields at least 1.
            if (!(level.getBlockEntity(pos) instanceof FluidDronePortBlockEntity port)
                || port.receiveTank().isEmpty()) return 0;
            // Example: 2000 of 8000 gives 14 × 0.25 = 3.5, which rounds to 4, so the signal is 5;
            // a full tank gives 15. The min keeps an amount above capacity from exceeding 15.
            return Math.min(15, 1 + Math.round(14F * port.receiveTank().getFluidAmount()
                / port.receiveTank().getCapacity()));
        }
    }

    /** Item drone port. */
    public static class Port extends SimpleMachineBlock<DronePortBlockEntity> {
        public Port(BlockBehaviour.Properties properties) {
            super(properties, SinguloBlockEntities.DRONE_PORT, DronePortBlockEntity::new, DronePortBlockEntity::serverTick);
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof DronePortBlockEntity port) {
                port.setOwner(player.getUUID());
            }
        }

        // 1..15 by the average fill of slots 13..21.
        @Override
        protected boolean hasAnalogOutputSignal(BlockState state) {
            return true;
        }

        @Override
        protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
            if (!(level.getBlockEntity(pos) instanceof DronePortBlockEntity port)) return 0;
            float fill = 0F;
            // Each receive slot adds its count divided by its max stack size, a value from 0 to 1,
            // so a half-full 64-stack adds 0.5.
            for (int i = 0; i < DronePortBlockEntity.RECEIVE; i++) {
                ItemStack crate = port.items().getStackInSlot(DronePortBlockEntity.SLOT_RECEIVE + i);
                fill += crate.isEmpty() ? 0F : (float) crate.getCount() / crate.getMaxStackSize();
            }
            // Any non-empty slot makes fill positive, so only fully empty receive slots give 0.
            if (fill <= 0F) return 0;
            // Example with RECEIVE = 9: one full stack gives 14 × 1 / 9 ≈ 1.56, which rounds to 2,
            // so the signal is 3. With all slots full the result is 15, as long as counts stay
            // within their max stack size.
            return 1 + Math.round(14F * fill / DronePortBlockEntity.RECEIVE);
        }
    }
}
