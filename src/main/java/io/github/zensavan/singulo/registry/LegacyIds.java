/*
 * Holds the old-to-new path renames for Singulo's blocks, items, block entities and recipes, and
 * applies them in two ways. apply() registers each pair as an alias on the matching deferred
 * register, so content saved under an old id resolves to its current entry. recipe() rewrites one
 * recipe id through the RECIPES table for callers that look recipes up by id. Every table is keyed
 * by the old path and holds the new path, without a namespace.
 */
package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.Singulo;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/** Maps old ids to their current names for registry aliases and recipe lookups. */
public final class LegacyIds {
    private LegacyIds() {}

    /**
     * Block renames. apply() feeds this table to both the block and the item register, because
     * each renamed block also has an item under the same path.
     */
    public static final Map<String, String> BLOCKS = Map.ofEntries(
        Map.entry("ruin_glass", "broken_ruin_glass"), Map.entry("core_controller", "reactor_core_controller"),
        Map.entry("gyro_drive", "reactor_gyro_drive"), Map.entry("extraction_port", "reactor_extraction_port"),
        Map.entry("reactor_core", "lab_reactor_core"), Map.entry("reactor_console", "lab_reactor_console"),
        Map.entry("mirror_plate", "casimir_cavity_mirror_plate"), Map.entry("focusing_magnet", "accelerator_focusing_magnet"),
        Map.entry("heat_exchange_core", "cooling_tower_heat_exchange_core"), Map.entry("spindle_cradle", "tidal_spindle_cradle"),
        Map.entry("worldline_anchor_small", "worldline_anchor"), Map.entry("worldline_anchor_advanced", "advanced_worldline_anchor"));
    /**
     * Renames for items that have no block. These are applied only to the item register.
     */
    public static final Map<String, String> ITEMS = Map.ofEntries(
        Map.entry("record_fragment", "crystal_memory"), Map.entry("bh_container", "empty_black_hole_vessel"),
        Map.entry("micro_black_hole", "micro_black_hole_vessel"), Map.entry("scanner_module_2", "neutrino_scanner_module_2"),
        Map.entry("scanner_module_3", "neutrino_scanner_module_3"));
    /**
     * Block entity type renames. "reactor_console" also appears in BLOCKS; that does not clash,
     * because each table goes to a different register.
     */
    public static final Map<String, String> BLOCK_ENTITIES = Map.ofEntries(
        Map.entry("penrose_reactor", "reactor_core_controller"), Map.entry("degenerate_furnace", "degenerate_furnace_controller"),
        Map.entry("worldline_anchor_advanced", "advanced_worldline_anchor"), Map.entry("shield_tower", "shield_tower_core"),
        Map.entry("tipler_cylinder", "tipler_core"), Map.entry("containment_tank", "gravitational_containment_tank"),
        Map.entry("wormhole_generator", "wormhole_generator_core"), Map.entry("jet_forge", "jet_forge_core"),
        Map.entry("creative_energy", "creative_energy_source"), Map.entry("guard_dock", "ruin_guard_dock"),
        Map.entry("android_fabricator", "ruin_android_fabricator"), Map.entry("reactor_console", "lab_reactor_console"));
    /**
     * Recipe paths keep their folder prefix (for example "crafting/" or "precision_assembler/"),
     * so an old path only matches a recipe in the same folder. Map.ofEntries rejects duplicate
     * keys when the class initialises and returns a map that cannot be changed.
     */
    public static final Map<String, String> RECIPES = Map.ofEntries(
        Map.entry("crafting/focusing_magnet", "crafting/accelerator_focusing_magnet"),
        Map.entry("crafting/heat_exchange_core", "crafting/cooling_tower_heat_exchange_core"),
        Map.entry("crafting/heat_exchange_core_from_packed_ice", "crafting/cooling_tower_heat_exchange_core_from_packed_ice"),
        Map.entry("crafting/ruin_glass", "crafting/broken_ruin_glass"), Map.entry("crafting/spindle_cradle", "crafting/tidal_spindle_cradle"),
        Map.entry("crafting/worldline_anchor_small", "crafting/worldline_anchor"),
        Map.entry("precision_assembler/bh_container", "precision_assembler/empty_black_hole_vessel"),
        Map.entry("precision_assembler/core_controller", "precision_assembler/reactor_core_controller"),
        Map.entry("precision_assembler/extraction_port", "precision_assembler/reactor_extraction_port"),
        Map.entry("precision_assembler/gyro_drive", "precision_assembler/reactor_gyro_drive"),
        Map.entry("precision_assembler/mirror_plate", "precision_assembler/casimir_cavity_mirror_plate"),
        Map.entry("precision_assembler/scanner_module_2", "precision_assembler/neutrino_scanner_module_2"),
        Map.entry("precision_assembler/scanner_module_3", "precision_assembler/neutrino_scanner_module_3"),
        Map.entry("precision_assembler/worldline_anchor_advanced", "precision_assembler/advanced_worldline_anchor"),
        Map.entry("singularity_encapsulator/micro_black_hole", "singularity_encapsulator/micro_black_hole_vessel"));

    /**
     * Returns the current id for a renamed Singulo recipe, or the argument unchanged. For example,
     * singulo:crafting/ruin_glass becomes Singulo.id("crafting/broken_ruin_glass"), while
     * singulo:crafting/foo and minecraft:crafting/ruin_glass come back as they were.
     */
    public static @Nullable Identifier recipe(@Nullable Identifier id) {
        // Null passes through as null, and ids from other namespaces are never rewritten.
        if (id == null || !"singulo".equals(id.getNamespace())) return id;
        String path = RECIPES.get(id.getPath());
        // Only one lookup is made, so a chain of renames is not followed.
        return path == null ? id : Singulo.id(path);
    }

    /**
     * Adds the aliases from every table to the register for its kind of content.
     */
    public static void apply() {
        alias(SinguloBlocks.BLOCKS, BLOCKS); alias(SinguloItems.ITEMS, BLOCKS); alias(SinguloItems.ITEMS, ITEMS); alias(SinguloBlockEntities.REGISTER, BLOCK_ENTITIES);
    }
    /**
     * Turns each old and new path into an id with Singulo.id and adds it as one alias on the given
     * register.
     */
    private static void alias(DeferredRegister<?> register, Map<String,String> ids) {
        ids.forEach((oldPath, newPath) -> register.addAlias(Singulo.id(oldPath), Singulo.id(newPath)));
    }
}
