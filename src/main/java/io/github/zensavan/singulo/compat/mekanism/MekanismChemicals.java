/*
 * Adapts Mekanism chemical handlers, reached through block and item capabilities, to
 * Chemicals.Access by translating between string ids and entries in Mekanism's chemical registry.
 * Every id-based call first goes through chemical(id), so unparsable ids, unregistered ids and the
 * empty chemical's id all behave alike as unknown. Block and item handlers are wrapped by wrap
 * into Chemicals.Store views that sum tanks and forward inserts and extracts, mapping the simulate
 * flag to Action. Nothing is cached, so each call asks the registry and the handler afresh.
 */
package io.github.zensavan.singulo.compat.mekanism;

import com.google.common.math.LongMath;

import io.github.zensavan.singulo.android.work.Chemicals;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.ItemCapability;

/** Mekanism の化学物質ハンドラを Chemicals.Access として提供する。 */
public final class MekanismChemicals implements Chemicals.Access {

    private static final Identifier NAME =
            Identifier.fromNamespaceAndPath("mekanism", "chemical_handler");
    /**
     * The block capability takes a Direction context so store can query one face, while the item
     * capability takes none; both share the one name above.
     */
    private static final BlockCapability<IChemicalHandler, Direction> BLOCK =
            BlockCapability.createSided(NAME, IChemicalHandler.class);
    private static final ItemCapability<IChemicalHandler, Void> ITEM =
            ItemCapability.createVoid(NAME, IChemicalHandler.class);

    /**
     * Returns null in three cases: the id does not parse, the registry gives no entry, or the id
     * is the empty chemical's key. Callers treat all three as an unknown chemical.
     */
    private static @Nullable Chemical chemical(String id) {
        Identifier location = Identifier.tryParse(id);
        if (location == null) return null;

        Chemical result = MekanismAPI.CHEMICAL_REGISTRY.getValue(location);
        return result != null
                && !MekanismAPI.EMPTY_CHEMICAL_KEY.identifier().equals(location)
                ? result
                : null;
    }

    /**
     * A chemical with no registry key is reported under an empty string, so contents and contained
     * still return an entry for it.
     */
    private static String id(Chemical chemical) {
        Identifier location = MekanismAPI.CHEMICAL_REGISTRY.getKey(chemical);
        return location == null ? "" : location.toString();
    }

    private static Chemicals.Store wrap(IChemicalHandler handler) {
        return new Chemicals.Store() {
            // Compares chemicals by identity and adds with saturation, so totals stop at
            // Long.MAX_VALUE instead of wrapping; tanks of 1000 and 500 give 1500. An unknown id
            // ends the loop at once through the c != null condition and yields 0.
            public long amount(String id) {
                Chemical c = chemical(id);
                long total = 0;
                for (int t = 0; c != null && t < handler.getChemicalTanks(); t++) {
                    ChemicalStack s = handler.getChemicalInTank(t);
                    if (!s.isEmpty() && s.getChemical() == c) {
                        total = LongMath.saturatedAdd(total, s.getAmount());
                    }
                }
                return total;
            }

            // The accepted amount is the request minus the remainder the handler returns: offering
            // 1000 with 300 left over reports 700. Non-positive amounts and unknown ids return 0
            // without touching the handler.
            public long insert(String id, long amount, boolean simulate) {
                Chemical c = chemical(id);
                if (c == null || amount <= 0) return 0;
                ChemicalStack left = handler.insertChemical(
                        new ChemicalStack(c, amount),
                        simulate ? Action.SIMULATE : Action.EXECUTE);
                return amount - left.getAmount();
            }

            public long extract(String id, long amount, boolean simulate) {
                Chemical c = chemical(id);
                if (c == null || amount <= 0) return 0;
                // The result is whatever the handler hands back, which can be less than requested.
                ChemicalStack got = handler.extractChemical(
                        new ChemicalStack(c, amount),
                        simulate ? Action.SIMULATE : Action.EXECUTE);
                return got.getAmount();
            }

            // Tanks holding the same id are merged with saturating addition, and the LinkedHashMap
            // keeps the order in which tanks were first seen.
            public Map<String, Long> contents() {
                Map<String, Long> result = new LinkedHashMap<>();
                for (int t = 0; t < handler.getChemicalTanks(); t++) {
                    ChemicalStack s = handler.getChemicalInTank(t);
                    if (s.isEmpty()) continue;
                    result.merge(id(s.getChemical()), s.getAmount(), LongMath::saturatedAdd);
                }
                return result;
            }
        };
    }


    @Override
    public @Nullable Chemicals.Store store(Level level, BlockPos pos, @Nullable Direction side) {
        IChemicalHandler handler = level.getCapability(BLOCK, pos, side);
        return handler == null ? null : wrap(handler);
    }

    @Override
    public @Nullable Map.Entry<String, Long> contained(ItemStack stack) {
        IChemicalHandler handler = stack.getCapability(ITEM);
        if (handler == null) return null;

        for (int t = 0; t < handler.getChemicalTanks(); t++) {
            ChemicalStack s = handler.getChemicalInTank(t);
            if (!s.isEmpty()) return Map.entry(id(s.getChemical()), s.getAmount());
        }
        return null;
    }

    @Override
    public @Nullable Chemicals.Store itemStore(ItemStack stack) {
        IChemicalHandler handler = stack.getCapability(ITEM);
        return handler == null ? null : wrap(handler);
    }

    @Override
    public boolean exists(String id) {
        return chemical(id) != null;
    }

    @Override
    public Component name(String id) {
        // An unknown id is shown as its raw text.
        Chemical chemical = chemical(id);
        return chemical == null
                ? Component.literal(id)
                : chemical.getTextComponent();
    }

    @Override
    public int tint(String id) {
        // Masking drops the alpha byte so only the RGB part of the tint is returned; unknown ids
        // get a fixed fallback colour.
        Chemical chemical = chemical(id);
        return chemical == null
                ? 0xB0B8C0
                : chemical.getTint() & 0xFFFFFF;
    }

    @Override
    public @Nullable Identifier icon(String id) {
        Chemical chemical = chemical(id);
        return chemical == null ? null : chemical.getIcon();
    }

    @Override
    public boolean gaseous(String id) {
        // Unknown ids count as gaseous.
        Chemical chemical = chemical(id);
        return chemical == null || chemical.isGaseous();
    }
}
