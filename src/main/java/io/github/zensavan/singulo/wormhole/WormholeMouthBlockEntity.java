package io.github.zensavan.singulo.wormhole;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.drone.DroneWormhole;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.DeviceMenu;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * One placed mouth of a wormhole. It finds its partner (the other mouth with the same
 * {@link WormholeData}) among the loaded mouths and remembers where it stands, burns exotic matter
 * to hold the throat open, and while open lets players, projectiles ({@link WormholeTransit}) and
 * drones ({@link DroneWormhole}) pass to the partner.
 */
public class WormholeMouthBlockEntity extends LegacyBlockEntity
        implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, DeviceMenu.Host {
    /** Ticks one exotic matter holds the throat open (one in-game day). */
    public static final int FUEL_TICKS = 24_000;
    /** Ticks the throat takes to open fully, and to close. */
    public static final int MAX_SIZE = 20;

    private static final Map<Level, Set<WormholeMouthBlockEntity>> LOADED = new HashMap<>();

    private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isExoticMatter(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private @Nullable WormholeData data;
    private @Nullable GlobalPos partnerPos;
    private int fuel;
    private int size;
    private boolean traversable = true;
    private boolean droneGate = true;

    public WormholeMouthBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.WORMHOLE_MOUTH.get(), pos, state);
    }

    static boolean isExoticMatter(ItemStack stack) {
        return stack.is(BuiltInRegistries.ITEM.getValue(Singulo.id("exotic_matter")));
    }

    /** The mouths loaded in the level, as a copy safe to iterate while mouths come and go. */
    public static List<WormholeMouthBlockEntity> loaded(ServerLevel level) {
        return new ArrayList<>(loadedView(level));
    }

    /** A live, read-only view of the mouths loaded in the level. */
    public static Collection<WormholeMouthBlockEntity> loadedView(ServerLevel level) {
        Set<WormholeMouthBlockEntity> set = LOADED.get(level);
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
    }

    /** Drops every mouth of a level that is closing. */
    public static void forgetLevel(Level level) {
        LOADED.remove(level);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) {
            LOADED.computeIfAbsent(level, key -> new LinkedHashSet<>()).add(this);
        }
    }

    @Override
    public void onChunkUnloaded() {
        unregister();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        unregister();
        super.setRemoved();
    }

    private void unregister() {
        if (level != null) {
            Set<WormholeMouthBlockEntity> set = LOADED.get(level);
            if (set != null) {
                set.remove(this);
            }
        }
    }

    /** The wormhole this mouth belongs to, or null for a blank mouth. */
    public @Nullable WormholeData data() {
        return data;
    }

    /** Where the partner mouth stands, once the two have met; null before that. */
    public @Nullable GlobalPos partnerPos() {
        return partnerPos;
    }

    /** The partner mouth if it is loaded and still belongs to this wormhole. */
    public @Nullable WormholeMouthBlockEntity partner() {
        if (partnerPos == null || data == null || !(level instanceof ServerLevel here)) {
            return null;
        }
        ServerLevel there = here.getServer().getLevel(partnerPos.dimension());
        if (there == null || !there.isLoaded(partnerPos.pos())
                || !(there.getBlockEntity(partnerPos.pos()) instanceof WormholeMouthBlockEntity other)
                || other.isRemoved() || other.data == null || !other.data.id().equals(data.id())) {
            return null;
        }
        return other;
    }

    /** Whether the throat is held open by burning exotic matter. */
    public boolean open() {
        return fuel > 0;
    }

    /** How far the throat has opened, 0 (shut) to {@link #MAX_SIZE}. */
    public int size() {
        return size;
    }

    /** Whether players and projectiles may pass (switched in the menu). */
    public boolean traversable() {
        return traversable;
    }

    /** Whether drones may route through this mouth (switched in the menu). */
    public boolean droneGate() {
        return droneGate;
    }

    /** The exotic matter slot, for automation. */
    public ResourceHandler<ItemResource> transferItems() {
        return items;
    }

    /** Each tick: meet the partner, burn exotic matter, open or close the throat, pass travellers and drones. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, WormholeMouthBlockEntity mouth) {
        ServerLevel server = (ServerLevel) level;
        if (mouth.partnerPos == null) {
            mouth.findPartner();
        }
        // A paired mouth lights up another exotic matter when the last one is spent.
        if (mouth.fuel == 0 && mouth.partnerPos != null && !mouth.items.getStackInSlot(0).isEmpty()) {
            mouth.items.extractItem(0, 1, false);
            mouth.fuel = FUEL_TICKS;
        } else if (mouth.fuel > 0) {
            mouth.fuel--;
        }
        int target = mouth.fuel > 0 ? MAX_SIZE : 0;
        if (mouth.size != target) {
            mouth.size += Integer.signum(target - mouth.size);
        }
        if (state.getValue(AbstractMachineBlock.LIT) != mouth.open()) {
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, mouth.open()), Block.UPDATE_CLIENTS);
        }
        mouth.setChanged();
        WormholeTransit.tick(mouth, server);
        DroneWormhole.tickMouth(server, mouth);
    }

    /** Links this mouth and the other loaded mouth of the same wormhole to each other. */
    private void findPartner() {
        if (data == null || level == null) {
            return;
        }
        for (Map.Entry<Level, Set<WormholeMouthBlockEntity>> entry : LOADED.entrySet()) {
            for (WormholeMouthBlockEntity other : entry.getValue()) {
                if (other != this && !other.isRemoved() && other.data != null && other.data.id().equals(data.id())) {
                    partnerPos = GlobalPos.of(entry.getKey().dimension(), other.getBlockPos().immutable());
                    other.partnerPos = GlobalPos.of(level.dimension(), worldPosition.immutable());
                    other.setChanged();
                    setChanged();
                    return;
                }
            }
        }
    }

    @Override
    public void openMenu(ServerPlayer player) {
        DeviceMenu.open(player, this, DeviceMenu.Kind.WORMHOLE_MOUTH, items, this::value, this);
    }

    /** Button 0 switches passage for players and projectiles, button 1 the drone gate. */
    @Override
    public boolean onButton(ServerPlayer player, int id) {
        if (id == 0) {
            traversable = !traversable;
        } else if (id == 1) {
            droneGate = !droneGate;
        } else {
            return false;
        }
        setChanged();
        return true;
    }

    /** The twelve values the mouth's screen shows. */
    private int value(int index) {
        WormholeMouthBlockEntity partner = index == 10 ? partner() : null;
        return switch (index) {
            case 0 -> size;
            case 1 -> MAX_SIZE;
            case 2 -> fuel;
            case 3 -> open() ? 1 : 0;
            case 4 -> traversable ? 1 : 0;
            case 5 -> droneGate ? 1 : 0;
            case 6 -> partnerPos != null ? 1 : 0;
            case 7 -> partnerPos != null ? partnerPos.pos().getX() : 0;
            case 8 -> partnerPos != null ? partnerPos.pos().getY() : 0;
            case 9 -> partnerPos != null ? partnerPos.pos().getZ() : 0;
            case 10 -> partner != null ? 1 : 0;
            case 11 -> partnerPos != null && level != null && partnerPos.dimension().equals(level.dimension()) ? 1 : 0;
            default -> 0;
        };
    }

    /** The mouth goes: its exotic matter drops, and drones headed through it turn back. */
    @Override
    public void onBroken(Level level) {
        Block.popResource(level, worldPosition, items.getStackInSlot(0));
        items.setStackInSlot(0, ItemStack.EMPTY);
        if (level instanceof ServerLevel server) {
            DroneWormhole.mouthRemoved(server, worldPosition);
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        WormholeData carried = components.get(SinguloComponents.WORMHOLE.get());
        if (carried != null) {
            data = carried.asPlaced();
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        if (data != null) {
            builder.set(SinguloComponents.WORMHOLE.get(), data);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (data != null) {
            tag.store("wormhole", WormholeData.CODEC, data);
        }
        if (partnerPos != null) {
            tag.store("partner", GlobalPos.CODEC, partnerPos);
        }
        tag.putInt("fuel", fuel);
        tag.putInt("size", size);
        tag.putBoolean("traversable", traversable);
        tag.putBoolean("drone_gate", droneGate);
        tag.put("items", NbtCompat.serialize(items, registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        data = tag.read("wormhole", WormholeData.CODEC).orElse(null);
        partnerPos = tag.read("partner", GlobalPos.CODEC).orElse(null);
        fuel = tag.getIntOr("fuel", 0);
        size = tag.getIntOr("size", 0);
        traversable = tag.getBooleanOr("traversable", true);
        droneGate = tag.getBooleanOr("drone_gate", true);
        NbtCompat.deserialize(items, registries, tag.getCompoundOrEmpty("items"));
    }
}
