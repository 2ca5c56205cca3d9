package io.github.zensavan.singulo.multiblock;

/** Implemented by blocks that may appear inside the barrel shape. */
public interface MultiblockPart {
    /**
     * Each part reports one role, fixed when the block is constructed in the shown
     * implementations.
     */
    Role role();

    enum Role {
        STRUCTURE,
        ACCELERATOR_TUBE,
        FOCUSING_MAGNET,
        REACTOR_SHELL,
        GYRO_DRIVE,
        EXTRACTION_PORT,
        REACTOR_STABILIZER,
        MASS_ALARM,
        /** ポートとなる積み木 */
        MULTIBLOCK_PORT
    }
}
