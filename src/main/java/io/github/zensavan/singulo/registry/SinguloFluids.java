package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.generated.GeneratedContent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Singulo's fluid types and fluids. */
public final class SinguloFluids {
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "singulo");
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "singulo");

    /** One registered fluid, by its source form. */
    public record Entry(Supplier<FlowingFluid> source) {
    }

    /**
     * Every fluid of {@link GeneratedContent#FLUIDS}, by id path, in table order. The fluids live
     * in tanks, pipes and canisters only, so their source state places no block.
     */
    public static final Map<String, Entry> ALL = register();

    private static Map<String, Entry> register() {
        Map<String, Entry> all = new LinkedHashMap<>();
        for (GeneratedContent.FluidDef def : GeneratedContent.FLUIDS) {
            Supplier<FluidType> type = FLUID_TYPES.register(def.id(), () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("fluid_type.singulo." + def.id())
                    .temperature(def.temperature())
                    .density(def.density())));
            Supplier<Fluid> self = () -> all.get(def.id()).source().get();
            Supplier<FlowingFluid> source = FLUIDS.register(def.id(),
                    () -> new BaseFlowingFluid.Source(new BaseFlowingFluid.Properties(type, self, self)));
            all.put(def.id(), new Entry(source));
        }
        return Collections.unmodifiableMap(all);
    }

    /** The source fluid registered under {@code singulo:<id>}. */
    public static Fluid get(String id) {
        return ALL.get(id).source().get();
    }

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloFluids() {
    }
}
