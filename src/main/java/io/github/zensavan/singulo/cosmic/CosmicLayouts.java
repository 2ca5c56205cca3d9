package io.github.zensavan.singulo.cosmic;

import io.github.zensavan.singulo.multiblock.ShapeSpec;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.List;
import java.util.Map;

/**
 * The shapes of the three cosmic chambers: a 3 by 3 by 3 shell of collapsar panels (ports may
 * take their place) around an empty core, with the controller mid-front. The reservoir shows
 * collapsar glass on its sides, the accumulator collapsar star glass, and the tidal spindle black
 * glass over the spindle cradle in its floor.
 */
public final class CosmicLayouts {
    private static final String[] SOLID = {"HHH", "HHH", "HHH"};

    private static final ShapeSpec RESERVOIR = new ShapeSpec(new String[][] {
            SOLID, {"HCH", "WAW", "HWH"}, SOLID}, Map.of(
            'H', new ShapeSpec.Slot(ShapeSpec.Kind.PART, List.of(SinguloBlocks.COLLAPSAR_REINFORCED_PANEL)),
            'W', new ShapeSpec.Slot(ShapeSpec.Kind.PANEL, List.of(SinguloBlocks.COLLAPSAR_REINFORCED_GLASS)),
            'A', new ShapeSpec.Slot(ShapeSpec.Kind.AIR, List.of())));

    private static final ShapeSpec ACCUMULATOR = new ShapeSpec(new String[][] {
            SOLID, {"HCH", "WAW", "HWH"}, SOLID}, Map.of(
            'H', new ShapeSpec.Slot(ShapeSpec.Kind.PART, List.of(SinguloBlocks.COLLAPSAR_REINFORCED_PANEL)),
            'W', new ShapeSpec.Slot(ShapeSpec.Kind.PANEL, List.of(SinguloBlocks.COLLAPSAR_STAR_GLASS)),
            'A', new ShapeSpec.Slot(ShapeSpec.Kind.AIR, List.of())));

    private static final ShapeSpec SPINDLE = new ShapeSpec(new String[][] {
            {"HHH", "HRH", "HHH"}, {"HCH", "WAW", "HWH"}, SOLID}, Map.of(
            'H', new ShapeSpec.Slot(ShapeSpec.Kind.PART, List.of(SinguloBlocks.COLLAPSAR_REINFORCED_PANEL)),
            'R', new ShapeSpec.Slot(ShapeSpec.Kind.PANEL, List.of(SinguloBlocks.TIDAL_SPINDLE_CRADLE)),
            'W', new ShapeSpec.Slot(ShapeSpec.Kind.PANEL, List.of(SinguloBlocks.BLACK_REINFORCED_GLASS)),
            'A', new ShapeSpec.Slot(ShapeSpec.Kind.AIR, List.of())));

    private CosmicLayouts() {
    }

    /** The shape of a chamber kind ({@link CosmicChamberBlockEntity#RESERVOIR} and so on). */
    public static ShapeSpec of(int kind) {
        return switch (kind) {
            case CosmicChamberBlockEntity.RESERVOIR -> RESERVOIR;
            case CosmicChamberBlockEntity.ACCUMULATOR -> ACCUMULATOR;
            default -> SPINDLE;
        };
    }
}
