package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * An opt-in startup check of the ruin templates (-Dsingulo.ruinSelfCheck=true): each facility
 * template, and the antechamber of those rebuilt from one, must hold exactly one anchor (seal
 * console for the final lab, guardian core elsewhere) and exactly one vault, or neither the boss
 * nor a reconstruction can find them. Problems are logged; the server starts either way.
 */
public final class RuinSelfCheck {
    private RuinSelfCheck() {
    }

    /** Whether the check was asked for with the system property. */
    public static boolean enabled() {
        return Boolean.getBoolean("singulo.ruinSelfCheck");
    }

    public static void onServerStarted(ServerStartedEvent event) {
        List<String> problems = check(event.getServer());
        if (problems.isEmpty()) {
            Singulo.LOGGER.info("Ruin self-check passed");
        } else {
            problems.forEach(problem -> Singulo.LOGGER.warn("Ruin self-check: {}", problem));
        }
    }

    /** The problems found, one line each. The procedural android lab has no template to check. */
    static List<String> check(MinecraftServer server) {
        List<String> problems = new ArrayList<>();
        for (String facility : RuinReconstruction.FACILITIES) {
            if (facility.equals("android_lab")) continue;
            Block anchor = facility.equals("final_lab") ? SinguloBlocks.SEAL_CONSOLE.get() : SinguloBlocks.GUARDIAN_CORE.get();
            List<String> templates = facility.equals("final_lab") || facility.equals("sunken_reactor")
                    ? List.of(facility, facility + "_antechamber") : List.of(facility);
            for (String name : templates) {
                StructureTemplate template = server.getStructureManager().get(Singulo.id("ruins/" + name)).orElse(null);
                if (template == null) {
                    problems.add("missing template singulo:ruins/" + name);
                    continue;
                }
                count(problems, name, template, anchor);
                count(problems, name, template, SinguloBlocks.RUIN_CACHE.get());
            }
        }
        return problems;
    }

    private static void count(List<String> problems, String name, StructureTemplate template, Block block) {
        int found = template.filterBlocks(net.minecraft.core.BlockPos.ZERO, new StructurePlaceSettings(), block).size();
        if (found != 1) problems.add("singulo:ruins/" + name + " holds " + found + " of " + block + ", expected 1");
    }
}
