package io.github.zensavan.singulo.multiblock;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The shapes of the structures a controller forms, at each size they come in. The game tests,
 * the holo projector and the handbook build from the same layouts the controllers check.
 */
public final class Blueprints {
    /** How far from a structure's controller its menu stays usable, in blocks. */
    private static final double MENU_REACH = 16.0;
    /** How far from a block its controller is searched for. */
    private static final int SEARCH = 8;

    /** A structure kind: its id, its controller block and the sizes it forms at. */
    public enum Kind {
        /** Casing walls around an open shaft; the size is its height. */
        COOLING_TOWER("cooling_tower", new int[] {5, 7, 9}, 7, Blueprints::coolingTower),
        /** A flat square ring of focusing magnets; the size is its side. */
        PARTICLE_ACCELERATOR("particle_accelerator", new int[] {5, 7, 9}, 5, Blueprints::particleAccelerator),
        /** A hollow cube of reactor shell around an empty chamber; the size is its side. */
        DEGENERATE_COMPACTOR("degenerate_compactor", new int[] {3, 5}, 3, Blueprints::degenerateCompactor),
        /** Two square mirror plates facing each other across a one-block vacuum gap; the size is their side. */
        CASIMIR_CAVITY("casimir_cavity", new int[] {3, 5}, 3, Blueprints::casimirCavity);

        private final String id;
        private final int[] sizes;
        private final int defaultSize;
        private final IntFunction<ShapeSpec> specs;
        private final Map<Integer, ShapeSpec> cache = new HashMap<>();

        Kind(String id, int[] sizes, int defaultSize, IntFunction<ShapeSpec> specs) {
            this.id = id;
            this.sizes = sizes;
            this.defaultSize = defaultSize;
            this.specs = specs;
        }

        public String id() {
            return id;
        }

        /** The sizes, smallest first. */
        public int[] sizes() {
            return sizes.clone();
        }

        public int defaultSize() {
            return defaultSize;
        }

        /** The controller block, registered under the kind's id. */
        public Block controller() {
            return BuiltInRegistries.BLOCK.getValue(Singulo.id(id));
        }

        public synchronized ShapeSpec spec(int size) {
            return cache.computeIfAbsent(size, specs::apply);
        }

        public static @Nullable Kind byId(String id) {
            for (Kind kind : values()) {
                if (kind.id.equals(id)) return kind;
            }
            return null;
        }
    }

    private Blueprints() {
    }

    private static final Supplier<Block> CASING = () -> BuiltInRegistries.BLOCK.getValue(Singulo.id("cooling_tower_heat_exchange_core"));

    /** 5 by 5 casing, floor below, open shaft inside; the controller sits mid-front at the bottom. */
    private static ShapeSpec coolingTower(int height) {
        String[][] layers = new String[height][];
        layers[0] = new String[] {"HHCHH", "HHHHH", "HHHHH", "HHHHH", "HHHHH"};
        for (int y = 1; y < height; y++) {
            layers[y] = new String[] {"HHHHH", "HAAAH", "HAAAH", "HAAAH", "HHHHH"};
        }
        return new ShapeSpec(layers, Map.of(
                'H', new ShapeSpec.Slot(ShapeSpec.Kind.PART, List.of(CASING)),
                'A', new ShapeSpec.Slot(ShapeSpec.Kind.AIR, List.of())));
    }

    private static final Supplier<Block> MAGNET = () -> BuiltInRegistries.BLOCK.getValue(Singulo.id("accelerator_focusing_magnet"));
    private static final Supplier<Block> SHELL = () -> BuiltInRegistries.BLOCK.getValue(Singulo.id("reactor_shell"));
    private static final Supplier<Block> MIRROR = () -> BuiltInRegistries.BLOCK.getValue(Singulo.id("casimir_cavity_mirror_plate"));

    /** One layer: magnets all round, the controller mid-front, the inside left as it is. */
    private static ShapeSpec particleAccelerator(int side) {
        String[] rows = new String[side];
        String edge = "M".repeat(side);
        rows[0] = edge.substring(0, side / 2) + "C" + edge.substring(side / 2 + 1);
        for (int z = 1; z < side - 1; z++) {
            rows[z] = "M" + ".".repeat(side - 2) + "M";
        }
        rows[side - 1] = edge;
        return new ShapeSpec(new String[][] {rows}, Map.of(
                'M', new ShapeSpec.Slot(ShapeSpec.Kind.PART, List.of(MAGNET))));
    }

    /** Shell on every face, empty inside; the controller sits mid-front at the bottom. */
    private static ShapeSpec degenerateCompactor(int side) {
        String[][] layers = new String[side][side];
        for (int y = 0; y < side; y++) {
            for (int z = 0; z < side; z++) {
                boolean face = y == 0 || y == side - 1 || z == 0 || z == side - 1;
                String row = face ? "S".repeat(side) : "S" + "A".repeat(side - 2) + "S";
                if (y == 0 && z == 0) row = row.substring(0, side / 2) + "C" + row.substring(side / 2 + 1);
                layers[y][z] = row;
            }
        }
        return new ShapeSpec(layers, Map.of(
                'S', new ShapeSpec.Slot(ShapeSpec.Kind.PART, List.of(SHELL)),
                'A', new ShapeSpec.Slot(ShapeSpec.Kind.AIR, List.of())));
    }

    /** Front plate, vacuum gap, back plate; the controller sits mid-front at the bottom of the front plate. */
    private static ShapeSpec casimirCavity(int side) {
        String[][] layers = new String[side][];
        String plate = "P".repeat(side);
        for (int y = 0; y < side; y++) {
            String front = y == 0 ? plate.substring(0, side / 2) + "C" + plate.substring(side / 2 + 1) : plate;
            layers[y] = new String[] {front, "A".repeat(side), plate};
        }
        return new ShapeSpec(layers, Map.of(
                'P', new ShapeSpec.Slot(ShapeSpec.Kind.PART, List.of(MIRROR)),
                'A', new ShapeSpec.Slot(ShapeSpec.Kind.AIR, List.of())));
    }

    /** The kind whose controller this block is, or null. */
    public static @Nullable Kind kindOf(Block block) {
        for (Kind kind : Kind.values()) {
            if (block == kind.controller() && block != Blocks.AIR) return kind;
        }
        return null;
    }

    /** The side a controller's structure extends to: behind its front. */
    public static Direction backOf(BlockState controller) {
        return controller.hasProperty(AbstractMachineBlock.FACING)
                ? controller.getValue(AbstractMachineBlock.FACING).getOpposite() : Direction.NORTH;
    }

    /** The blocks of a structure of {@code size} whose controller at {@code origin} has {@code back}. */
    public static Map<BlockPos, BlockState> layout(Kind kind, BlockPos origin, Direction back, int size) {
        ShapeSpec spec = kind.spec(size);
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        for (int y = 0; y < spec.height(); y++) {
            for (int z = 0; z < spec.depth(); z++) {
                for (int x = 0; x < spec.width(); x++) {
                    ShapeSpec.Slot slot = spec.slot(x, y, z);
                    BlockState state = switch (slot.kind()) {
                        case CONTROLLER -> {
                            BlockState controller = kind.controller().defaultBlockState();
                            yield controller.hasProperty(AbstractMachineBlock.FACING)
                                    ? controller.setValue(AbstractMachineBlock.FACING, back.getOpposite()) : controller;
                        }
                        case PART, PANEL -> slot.blocks().getFirst().get().defaultBlockState();
                        case AIR -> Blocks.AIR.defaultBlockState();
                        case ANY -> null;
                    };
                    if (state != null) blocks.put(spec.pos(origin, back, x, y, z), state);
                }
            }
        }
        return blocks;
    }

    /** The largest size the structure at {@code controller} is formed at, or 0 when unformed. */
    public static int formedSize(Level level, BlockPos controller, Kind kind) {
        BlockState state = level.getBlockState(controller);
        if (state.getBlock() != kind.controller()) return 0;
        Direction back = backOf(state);
        int[] sizes = kind.sizes();
        for (int i = sizes.length - 1; i >= 0; i--) {
            if (kind.spec(sizes[i]).matches(level, controller, back, state.getBlock(), new ArrayList<>())) return sizes[i];
        }
        return 0;
    }

    /**
     * The controller of the formed structure {@code pos} belongs to, or null: a linked port
     * names it; any other block is looked up among the controllers nearby.
     */
    public static @Nullable BlockPos controllerOf(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof PortBlockEntity port && port.controllerPos() != null) {
            return port.controllerPos();
        }
        return formedControllerNear(level, pos);
    }

    /** The controller nearby whose formed structure holds {@code pos}, or null; links are not read. */
    public static @Nullable BlockPos formedControllerNear(Level level, BlockPos pos) {
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-SEARCH, -SEARCH, -SEARCH), pos.offset(SEARCH, SEARCH, SEARCH))) {
            if (!level.isLoaded(at)) continue;
            BlockState state = level.getBlockState(at);
            Kind kind = kindOf(state.getBlock());
            if (kind == null) continue;
            int size = formedSize(level, at, kind);
            if (size > 0 && layout(kind, at, backOf(state), size).containsKey(pos)) return at.immutable();
        }
        return null;
    }

    /** Whether the player is near enough to keep using a structure's menu at {@code pos}. */
    public static boolean withinMenuReach(Player player, BlockPos pos) {
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= MENU_REACH * MENU_REACH;
    }
}
