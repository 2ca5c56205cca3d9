package io.github.zensavan.singulo.forge;

import io.github.zensavan.singulo.multiblock.ShapeSpec;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Where things are in the Accretion Jet Forge: its hull, and the points along its jet axis that
 * the controller, the renderer and the effects all place the same way. The forge is a reinforced
 * box {@value #SIZE} cells wide and tall and {@value #LENGTH} long, extending behind the
 * controller, which sits at the bottom middle of the front wall. The axis runs through the middle
 * of the box: the black hole at {@value #CORE} cells in, the collimator lenses after it and the
 * worked item at {@value #TARGET}.
 *
 * <p>Positions along the axis are given as (along, up, across): cells behind the controller,
 * cells above it, and cells across the front from the left wall.
 */
public final class JetForgeLayout {
    /** Cells across and up the hull; the axis runs on the middle row and column. */
    public static final int SIZE = 17;
    /** Cells from the front wall to the back wall. */
    public static final int LENGTH = 45;
    /** The middle row and column, where the axis runs. */
    private static final int AXIS = SIZE / 2;
    /** Cells behind the controller where the black hole sits. */
    public static final int CORE = 14;
    /** Cells behind the controller where the worked item is held and the jet is aimed. */
    public static final int TARGET = 38;
    /** The three collimator lenses, in cells along the axis. */
    public static final int[] LENS_X = {20, 26, 32};
    /** Each lens's radius, narrowing toward the target. */
    public static final float[] LENS_R = {4.5f, 3.5f, 2.5f};
    /** The two field coils around the core, in cells along the axis. */
    public static final int[] COIL_X = {CORE - 4, CORE + 4};
    /** The stabilizers around the core: cells along, then up and across from the axis. */
    private static final int[][] STABILIZERS = {{CORE, 7, 0}, {CORE, -7, 0}, {CORE, 0, 7}, {CORE, 0, -7}};

    /** The hull: reinforced panel walls all round, the controller in the front wall; inside is free. */
    public static final ShapeSpec SPEC = hull();

    private JetForgeLayout() {
    }

    private static ShapeSpec hull() {
        String[][] layers = new String[SIZE][LENGTH];
        for (int y = 0; y < SIZE; y++) {
            for (int z = 0; z < LENGTH; z++) {
                StringBuilder row = new StringBuilder(SIZE);
                for (int x = 0; x < SIZE; x++) {
                    boolean wall = x == 0 || x == SIZE - 1 || y == 0 || y == SIZE - 1 || z == 0 || z == LENGTH - 1;
                    row.append(x == AXIS && y == 0 && z == 0 ? 'C' : wall ? 'H' : '.');
                }
                layers[y][z] = row.toString();
            }
        }
        return new ShapeSpec(layers, Map.of('H', new ShapeSpec.Slot(ShapeSpec.Kind.PART,
                List.of(SinguloBlocks.BLACK_REINFORCED_PANEL, SinguloBlocks.COLLAPSAR_REINFORCED_PANEL))));
    }

    /** The jet's direction: toward the back. */
    public static Vec3 axis(Direction back) {
        return back.getUnitVec3();
    }

    /**
     * The point {@code along} cells behind the controller at {@code pos}, {@code up} cells above it
     * and {@code across} cells from the left wall, at cell centres for whole numbers.
     */
    public static Vec3 at(BlockPos pos, Direction back, double along, double up, double across) {
        Direction right = back.getClockWise();
        return Vec3.atCenterOf(pos)
                .add(axis(back).scale(along))
                .add(0, up, 0)
                .add(right.getUnitVec3().scale(across - AXIS));
    }

    /** The centre of the core cell, where the black hole sits. */
    public static Vec3 core(BlockPos pos, Direction back) {
        return at(pos, back, CORE, AXIS, AXIS);
    }

    /** Where the worked item is held and the jet is aimed. */
    public static Vec3 target(BlockPos pos, Direction back) {
        return at(pos, back, TARGET, AXIS, AXIS);
    }

    /** The collector on the inside of the back wall, which catches the jet past the target. */
    public static Vec3 collector(BlockPos pos, Direction back) {
        return at(pos, back, LENGTH - 2, AXIS, AXIS);
    }

    /** The stabilizers as (along, up, across) offsets from the axis; a copy. */
    public static int[][] stabilizers() {
        int[][] copy = new int[STABILIZERS.length][];
        for (int i = 0; i < STABILIZERS.length; i++) copy[i] = STABILIZERS[i].clone();
        return copy;
    }
}
