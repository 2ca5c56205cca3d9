package io.github.zensavan.singulo.registry;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's advancement criterion triggers. */
public final class SinguloTriggers {
    public static final DeferredRegister<CriterionTrigger<?>> REGISTER =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "singulo");

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloTriggers() {
    }
}
