/*
 * Builds, renders and serializes a diagnostics snapshot for a block position: run state, label,
 * detail lines, progress, energy figures, catalyst and structure shortfall. of() redirects a
 * multiblock part to its controller. It then takes the report from a registered Source, or falls
 * back to the block's energy capability. If the structure is unformed, it swaps in a BROKEN copy
 * carrying the cheapest shortfall found by shortfall(). lines() turns the snapshot into display
 * components, and save()/load() round-trip it through a CompoundTag using registry-aware ops.
 */
package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.api.machine.MachineReports;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.energy.EnergyText;
import io.github.zensavan.singulo.item.HoloProjectorItem;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.multiblock.MultiblockPart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jspecify.annotations.Nullable;

/**
 * progress and maxProgress are only ever used as a ratio in lines(); blocking is a block count
 * kept apart from the missing stacks and added to their total when shortfall() ranks sizes.
 */
public record MachineReport(State state, Component label,
        List<Component> details, int progress, int maxProgress,
        long energy, long capacity, int consume, int produce,
        ItemStack catalyst, float catalystFill,
        List<ItemStack> missing, int blocking) {

    /**
     * Cap on missing stacks listed one per line in lines(); any further stacks are folded into a
     * single summary line.
     */
    public static final int MISSING_LINES = 5;

    /**
     * Copies the inputs so later changes to the caller's lists or stacks cannot alter the report;
     * a null details, missing or catalyst argument throws NullPointerException here, and
     * List.copyOf also rejects null elements.
     */
    public MachineReport {
        details = List.copyOf(details);
        catalyst = catalyst.copy();
        missing = missing.stream().map(ItemStack::copy).toList();
    }

    /**
     * Each call returns a fresh copy, so a reader changing the stack leaves the report untouched;
     * lines() reads the field directly and skips this copy.
     */
    @Override
    public ItemStack catalyst() {
        return catalyst.copy();
    }

    /**
     * Copies every stack on every call; the returned list is unmodifiable.
     */
    @Override
    public List<ItemStack> missing() {
        return missing.stream().map(ItemStack::copy).toList();
    }

    /**
     * Each color tints the bullet and label in lines(); save() stores the ordinal, so reordering
     * these constants changes how existing tags load.
     */
    public enum State {
        RUN(ChatFormatting.GREEN),
        IDLE(ChatFormatting.GRAY),
        WARN(ChatFormatting.YELLOW),
        NO_POWER(ChatFormatting.GOLD),
        FULL(ChatFormatting.YELLOW),
        BROKEN(ChatFormatting.RED),
        OFF(ChatFormatting.DARK_GRAY);

        public final ChatFormatting color;

        State(ChatFormatting color) {
            this.color = color;
        }

        /**
         * True when the state is a stall (WARN / NO_POWER / FULL / BROKEN)
         * rather than idle (IDLE / OFF) or running.
         */
        public boolean stalled() {
            return this == WARN || this == NO_POWER || this == FULL || this == BROKEN;
        }
    }

    /**
     * A BlockEntity that can report the diagnostics snapshot. Looked up via
     * {@link io.github.zensavan.singulo.api.machine.MachineReports}.
     */
    public interface Source {
        MachineReport report();

        /** Ticks of work remaining, or -1 when unknown. */
        default int remainingTicks() {
            return -1;
        }
    }

    /**
     * Report with no details, progress, flow rates, catalyst or shortfall; of() uses it for the
     * energy-capability fallback and for the unformed placeholder.
     */
    public static MachineReport simple(State state, Component label, long energy, long capacity) {
        return new MachineReport(state, label, List.of(), 0, 0, energy, capacity,
                0, 0, ItemStack.EMPTY, 0, List.of(), 0);
    }

    /** Copy marked as not formed, carrying a material shortfall. */
    public MachineReport withMissing(List<ItemStack> missing, int blocking) {
        // Keeps only energy, capacity and catalyst from this report; label, details, progress and
        // flow rates are dropped and the state is forced to BROKEN.
        return new MachineReport(State.BROKEN,
                Component.translatable("gui.singulo.status.not_formed"), List.of(),
                0, 0, energy, capacity, 0, 0, catalyst, catalystFill, missing, blocking);
    }

    /**
     * Builds the report of whatever machine/structure lives at this position.
     * Multiblock parts resolve to their controller. Registered sources report
     * themselves; otherwise the energy capability is shown, if any. Unformed
     * structures get their material shortfall attached.
     */
    @Nullable
    public static MachineReport of(Level level, BlockPos pos) {
        BlockPos owner = pos;
        BlockState blockState = level.getBlockState(owner);

        // Only a block that is not itself a blueprint kind is redirected; if controllerOf finds
        // nothing, owner stays at pos and that block's own entity is reported.
        if (Blueprints.kindOf(blockState.getBlock()) == null) {
            BlockPos controller = Blueprints.controllerOf(level, pos);
            if (controller != null) {
                owner = controller;
                blockState = level.getBlockState(owner);
            }
        }

        BlockEntity be = level.getBlockEntity(owner);
        MachineReport report = null;
        var source = MachineReports.source(be);
        if (source != null) {
            report = source.report();
        } else {
            // No report Source: fall back to the block's energy capability.
            var cap = level.getCapability(Capabilities.Energy.BLOCK, owner, null);
            // A capability with zero capacity counts as no storage, leaving report null.
            if (cap != null && cap.getCapacityAsLong() > 0) {
                report = simple(State.IDLE, Component.empty(), cap.getAmountAsLong(), cap.getCapacityAsLong());
            }
        }

        // The kind is taken from the owner's state, so a part redirected to an unformed controller
        // still gets the shortfall attached.
        Blueprints.Kind kind = Blueprints.kindOf(blockState.getBlock());
        if (kind != null && Blueprints.formedSize(level, owner, kind) == 0) {
            // One-element array used as an out-parameter for the blocking count chosen by
            // shortfall().
            int[] blocking = new int[1];
            List<ItemStack> missing = shortfall(level, kind, owner, blockState, blocking);
            // With neither a Source nor energy storage, a zero-energy placeholder is made so the
            // shortfall still has a report to attach to.
            if (report == null) {
                report = simple(State.BROKEN,
                        Component.translatable("gui.singulo.status.not_formed"), 0, 0);
            }
            // A not-formed structure replaces the machine's own status banner.
            report = report.withMissing(missing, blocking[0]);
        }
        // Null only when there is no Source, no positive energy capacity, and the owner is either
        // not a blueprint kind or is formed.
        return report;
    }

    /**
     * Material shortfall of the structure size closest to completion (fewest
     * missing plus blocking blocks), largest counts first. Writes that size's
     * blocking count into {@code blocking[0]}.
     */
    public static List<ItemStack> shortfall(Level level, Blueprints.Kind kind, BlockPos controller,
            BlockState controllerState, int[] blocking) {
        // The facing derived from the controller orients every size's scan below.
        Direction back = HoloProjectorItem.backOf(controllerState);
        List<ItemStack> best = null;
        int bestTotal = Integer.MAX_VALUE;
        int bestBlocking = 0;
        // The comparison is strict, so when two sizes tie, the one earlier in kind.sizes() wins.
        for (int size : kind.sizes()) {
            HoloProjectorItem.Shortfall sf = HoloProjectorItem.shortfall(
                    level, kind, controller, back, size);
            int b = sf.blocking();
            List<ItemStack> list = new ArrayList<>();
            int total = 0;
            for (var e : sf.counts().entrySet()) {
                // The second element of each count pair is read as the missing amount; entries
                // with nothing missing are left out.
                int missing = e.getValue()[1];
                if (missing > 0) {
                    list.add(new ItemStack(e.getKey(), missing));
                    total += missing;
                }
            }
            // Example: size A with 10 missing and 2 blocking scores 12, size B with 8 missing and
            // 5 blocking scores 13, so A is kept and blocking[0] becomes 2.
            if (total + b < bestTotal) {
                bestTotal = total + b;
                best = list;
                bestBlocking = b;
            }
        }
        blocking[0] = bestBlocking;
        // With no sizes at all, best stays null, giving an empty list and blocking 0.
        List<ItemStack> out = best == null ? new ArrayList<>() : best;
        // Sorts descending by count in place; List.sort is stable, so equal counts keep the map's
        // iteration order.
        out.sort((a, b) -> Integer.compare(b.getCount(), a.getCount()));
        return out;
    }

    /** Whether the overlay/scanner has anything to show for this block or entity. */
    public static boolean reports(BlockState state, @Nullable BlockEntity be) {
        return MachineReports.source(be) != null
                || state.getBlock() instanceof MultiblockPart
                || Blueprints.kindOf(state.getBlock()) != null;
    }

    public List<Component> lines(boolean showEnergy) {
        List<Component> out = new ArrayList<>();
        // An empty label, as in the capability fallback, produces no bullet line.
        if (!label.getString().isEmpty()) {
            out.add(Component.literal("● ").withStyle(state.color)
                    .append(label.copy().withStyle(state.color)));
        }
        for (Component d : details) {
            out.add(Component.literal("  ").append(d.copy().withStyle(ChatFormatting.GRAY)));
        }
        // Percent is computed in long so a large progress times 100 cannot overflow int, then
        // capped at 100. For example, 150/200 gives 75, and 250/200 gives 125, shown as 100.
        if (maxProgress > 0 && (progress > 0 || state == State.RUN)) {
            out.add(Component.translatable("report.singulo.progress",
                    Math.min(100, progress * 100L / maxProgress)));
        }
        // The energy line appears only when the caller asks for it and there is positive capacity.
        if (showEnergy && capacity > 0) {
            out.add(Component.translatable("report.singulo.energy",
                    EnergyText.of(energy), EnergyText.of(capacity)));
        }
        if (consume > 0) {
            out.add(Component.translatable("report.singulo.consume",
                    EnergyText.of(consume)));
        }
        if (produce > 0) {
            out.add(Component.translatable("report.singulo.produce",
                    EnergyText.of(produce)));
        }
        if (!catalyst.isEmpty()) {
            // catalystFill is a fraction shown as a rounded percent; 0.426 displays as 43.
            out.add(Component.translatable("report.singulo.catalyst",
                    catalyst.getHoverName(), Math.round(catalystFill * 100)));
        }
        if (!missing.isEmpty() || blocking > 0) {
            out.add(Component.translatable("report.singulo.missing").withStyle(ChatFormatting.RED));
            // When the report comes from of(), the list is sorted largest first, so these are the
            // biggest shortfalls.
            int shown = Math.min(MISSING_LINES, missing.size());
            for (int i = 0; i < shown; i++) {
                ItemStack s = missing.get(i);
                out.add(Component.translatable("report.singulo.missing.line",
                        s.getHoverName(), s.getCount()).withStyle(ChatFormatting.GRAY));
            }
            if (missing.size() > MISSING_LINES) {
                int rest = 0;
                // Example: with 7 stacks, 5 are listed and the summary line gets 2 stacks plus the
                // sum of their counts.
                for (int i = MISSING_LINES; i < missing.size(); i++) rest += missing.get(i).getCount();
                out.add(Component.translatable("report.singulo.missing.more",
                        missing.size() - MISSING_LINES, rest)
                        .withStyle(ChatFormatting.GRAY));
            }
            // The blocking line can appear even when no stacks are missing.
            if (blocking > 0) {
                out.add(Component.translatable("report.singulo.blocking", blocking)
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        return out;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        // Registry-aware ops let components that reference registry entries encode.
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        CompoundTag tag = new CompoundTag();
        tag.putByte("state", (byte) state.ordinal());
        // getOrThrow makes an encoding failure throw and abort the whole save, whereas load()
        // falls back to an empty label.
        tag.put("label", ComponentSerialization.CODEC.encodeStart(ops, label).getOrThrow());
        ListTag detailList = new ListTag();
        for (Component d : details) {
            CompoundTag line = new CompoundTag();
            // Each detail is wrapped in a compound under "c"; load() reads entries back the same
            // way.
            line.put("c", ComponentSerialization.CODEC.encodeStart(ops, d).getOrThrow());
            detailList.add(line);
        }
        tag.put("details", detailList);
        tag.putInt("progress", progress);
        tag.putInt("max", maxProgress);
        tag.putLong("energy", energy);
        tag.putLong("capacity", capacity);
        tag.putInt("consume", consume);
        tag.putInt("produce", produce);
        // Catalyst and fill are written only for a non-empty catalyst; load() then defaults fill
        // to 0.
        if (!catalyst.isEmpty()) {
            tag.put("catalyst", NbtCompat.save(catalyst, registries));
            tag.putFloat("fill", catalystFill);
        }
        ListTag missingList = new ListTag();
        for (ItemStack stack : missing) {
            CompoundTag entry = new CompoundTag();
            // Only the registry id and count are stored, so any item components on these stacks
            // are not saved.
            entry.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            entry.putInt("count", stack.getCount());
            missingList.add(entry);
        }
        tag.put("missing", missingList);
        tag.putInt("blocking", blocking);
        return tag;
    }

    @Nullable
    public static MachineReport load(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag without "state", such as an empty compound, yields no report.
        if (!tag.contains("state")) return null;
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // floorMod wraps any stored byte into range: with seven states, -1 loads as OFF and 9
        // loads as WARN.
        State st = State.values()[Math.floorMod(tag.getByteOr("state", (byte) 0), State.values().length)];
        Component label = ComponentSerialization.CODEC.parse(ops, tag.get("label"))
                .result().orElse(Component.empty());
        List<Component> details = new ArrayList<>();
        for (Tag t : tag.getListOrEmpty("details")) {
            // Entries are cast to CompoundTag as save() writes them; details that fail to parse
            // are silently dropped.
            ComponentSerialization.CODEC.parse(ops, ((CompoundTag) t).get("c"))
                    .result().ifPresent(details::add);
        }
        ItemStack catalyst = tag.contains("catalyst")
                ? NbtCompat.parseOptional(registries, tag.getCompoundOrEmpty("catalyst"))
                : ItemStack.EMPTY;
        List<ItemStack> missing = new ArrayList<>();
        for (Tag t : tag.getListOrEmpty("missing")) {
            CompoundTag entry = (CompoundTag) t;
            // Unparseable ids and ids absent from the item registry are skipped; a missing count
            // defaults to 1.
            var id = Identifier.tryParse(entry.getStringOr("id", ""));
            if (id != null) {
                BuiltInRegistries.ITEM.get(id)
                        .ifPresent(item -> missing.add(new ItemStack(item, entry.getIntOr("count", 1))));
            }
        }
        return new MachineReport(st, label, details,
                tag.getIntOr("progress", 0), tag.getIntOr("max", 0),
                tag.getLongOr("energy", 0), tag.getLongOr("capacity", 0),
                tag.getIntOr("consume", 0), tag.getIntOr("produce", 0),
                catalyst, tag.getFloatOr("fill", 0), missing, tag.getIntOr("blocking", 0));
    }
}
