/*
 * Two deferred registers share the "singulo" namespace: one holds structure types and the other
 * holds structure piece types, and each static field adds one entry to them. A structure type
 * entry is a lambda that returns the structure's map codec. A piece entry is a constructor
 * reference, which serves as the piece's loader. The holders resolve only after both registers are
 * added to the mod event bus and registration has run.
 */
package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.nature.MeteorCraterPiece;
import io.github.zensavan.singulo.nature.MeteorCraterStructure;
import io.github.zensavan.singulo.ruin.AvoidingStructure;
import io.github.zensavan.singulo.ruin.GradedStructure;
import io.github.zensavan.singulo.ruin.lab.LabPieces;
import io.github.zensavan.singulo.ruin.lab.LabStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Structure types and structure piece types of the mod.
 */
public final class SinguloWorldgen {

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private SinguloWorldgen() {
    }

    /**
     * Entries become "singulo:<name>"; for example, "meteor_crater" here is registered as
     * singulo:meteor_crater.
     */
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "singulo");
    /**
     * This is a separate registry, so the name "meteor_crater" can appear in both registers
     * without a clash.
     */
    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "singulo");

    // --- Nature: meteor crater (see nature/MeteorCraterStructure.java) -------

    public static final DeferredHolder<StructureType<?>, StructureType<MeteorCraterStructure>>
            METEOR_CRATER = STRUCTURE_TYPES.register("meteor_crater", () -> () -> MeteorCraterStructure.CODEC);

    /**
     * StructurePieceType is a functional interface that rebuilds a saved piece from its context
     * and tag, so MeteorCraterPiece needs a constructor that takes exactly those two arguments.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> METEOR_CRATER_PIECE =
            PIECES.register("meteor_crater", () -> MeteorCraterPiece::new);

    // --- Ruin: exclusion rules (see ruin/AvoidingStructure.java) ------------

    public static final DeferredHolder<StructureType<?>, StructureType<AvoidingStructure>>
            AVOIDING = STRUCTURE_TYPES.register("avoiding", () -> () -> AvoidingStructure.CODEC);

    // --- Shared: graded structure (see ruin/GradedStructure.java) -----------

    public static final DeferredHolder<StructureType<?>, StructureType<GradedStructure>>
            GRADED = STRUCTURE_TYPES.register("graded", () -> () -> GradedStructure.CODEC);

    // --- Ruin: the Lab (see ruin/lab) ----------------------------------------

    public static final DeferredHolder<StructureType<?>, StructureType<LabStructure>>
            ANDROID_LAB = STRUCTURE_TYPES.register("android_lab", () -> () -> LabStructure.CODEC);

    /**
     * Each nested lab piece class gets its own piece type, so a saved piece reloads through its
     * own constructor.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> LAB_HULL =
            PIECES.register("lab_hull", () -> LabPieces.Hull::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> LAB_ROOM =
            PIECES.register("lab_room", () -> LabPieces.Room::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> LAB_CORRIDOR =
            PIECES.register("lab_corridor", () -> LabPieces.Corridor::new);

    /**
     * The registry name "lab_door" maps to the class Doors; the two names differ.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> LAB_DOOR =
            PIECES.register("lab_door", () -> LabPieces.Doors::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> LAB_ACCESS =
            PIECES.register("lab_access", () -> LabPieces.AccessShaft::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> LAB_ENTRANCE =
            PIECES.register("lab_entrance", () -> LabPieces.Entrance::new);

    /**
     * Saved pieces are looked up by these names, so renaming one breaks the loading of structures
     * that are already saved.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> LAB_SHAFT =
            PIECES.register("lab_shaft", () -> LabPieces.Shaft::new);
}
