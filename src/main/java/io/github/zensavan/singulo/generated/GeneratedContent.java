package io.github.zensavan.singulo.generated;

import java.util.List;
import java.util.Map;

/**
 * Generated content tables: the mod's fluids, from which {@code registry.SinguloFluids} registers
 * one fluid type and one fluid each, and the worn form each wearing tool turns into.
 */
public final class GeneratedContent {
    /**
     * One fluid: its id path under {@code singulo:}, its ARGB colour (canisters and renderers use
     * the RGB part), its temperature in kelvin (the thermoelectric generator reads it through the
     * fluid type) and its density (zero or below marks a gas lighter than air).
     */
    public record FluidDef(String id, int color, int temperature, int density) {
    }

    /** Every Singulo fluid, in registration order. */
    public static final List<FluidDef> FLUIDS = List.of(
            new FluidDef("liquid_nitrogen", 0xCCC4E4FF, 77, 808),
            new FluidDef("liquid_helium", 0xCCEAF6FF, 4, 125),
            new FluidDef("hydrogen", 0x80D8ECFF, 300, -1),
            new FluidDef("oxygen", 0x80A6C8F0, 300, 1));

    /**
     * Tool item path → path of the worn item it becomes when its uses run out; a recipe that
     * declares the tool also accepts its worn form coming back.
     */
    public static final Map<String, String> WORN_FORM = Map.of(
            "control_unit", "degraded_control_unit",
            "muon_catalyst", "spent_muon_catalyst");

    /**
     * A static holder only, never instantiated.
     */
    private GeneratedContent() {}
}
