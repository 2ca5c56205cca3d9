package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;

/**
 * The recipe machines. Each type is one station: its id is the {@code station} that its recipes
 * name, and its slot layout is inputs first, then the catalyst slot where it has one, then the
 * output and byproduct slots.
 */
public enum MachineType {
    PRECISION_ASSEMBLER("precision_assembler", 6, true, 0, true),
    KILN("kiln", 2, false, 1, false),
    COMPRESSOR("compressor", 1, false, 0, false),
    CATALYTIC_REACTOR("catalytic_reactor", 2, false, 1, false),
    TIME_CRYSTAL_INCUBATOR("time_crystal_incubator", 2, true, 1, false),
    ARCHIVE_TERMINAL("archive_terminal", 4, false, 0, true),
    COOLING_TOWER("cooling_tower", 5, false, 1, false),
    PARTICLE_ACCELERATOR("particle_accelerator", 3, false, 1, false),
    DEGENERATE_COMPACTOR("degenerate_compactor", 4, false, 1, false),
    CASIMIR_CAVITY("casimir_cavity", 4, false, 0, false),
    SINGULARITY_ENCAPSULATOR("singularity_encapsulator", 4, false, 0, false),
    ECHO_RESONATOR("echo_resonator", 2, false, 0, false);

    private final String id;
    private final int inputSlots;
    private final boolean catalyst;
    private final int fluidInputs;
    private final boolean selectsRecipe;

    MachineType(String id, int inputSlots, boolean catalyst, int fluidInputs, boolean selectsRecipe) {
        this.id = id;
        this.inputSlots = inputSlots;
        this.catalyst = catalyst;
        this.fluidInputs = fluidInputs;
        this.selectsRecipe = selectsRecipe;
    }

    /** The station id that this type's recipes name, also its block id. */
    public String id() {
        return id;
    }

    public int inputSlots() {
        return inputSlots;
    }

    public boolean hasCatalystSlot() {
        return catalyst;
    }

    /** The catalyst slot, right after the inputs; -1 for types without one. */
    public int catalystSlot() {
        return catalyst ? inputSlots : -1;
    }

    public int outputSlot() {
        return inputSlots + (catalyst ? 1 : 0);
    }

    /** The slot a recipe's byproduct goes to. */
    public int byproductSlot() {
        return outputSlot() + 1;
    }

    /** The machine's item slot count, which is also the menu index of the first player slot. */
    public int itemSlots() {
        return byproductSlot() + 1;
    }

    /** Input tanks; one output tank follows them. */
    public int fluidInputs() {
        return fluidInputs;
    }

    /** Whether the player may pick this type's recipe instead of leaving it to the inputs. */
    public boolean selectsRecipe() {
        return selectsRecipe;
    }

    /** Every machine tank's capacity, from the server config. */
    public static int tankCapacity() {
        return PackBalance.value(ServerConfig.MACHINE_TANK_CAPACITY);
    }

    /** The type whose station is {@code station}, or null. */
    public static @org.jspecify.annotations.Nullable MachineType byId(String station) {
        for (MachineType type : values()) {
            if (type.id.equals(station)) {
                return type;
            }
        }
        return null;
    }
}
