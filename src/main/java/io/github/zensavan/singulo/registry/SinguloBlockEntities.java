package io.github.zensavan.singulo.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's block entity types. */
public final class SinguloBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> REGISTER =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "singulo");

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloBlockEntities() {
    }
}
