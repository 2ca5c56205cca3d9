package io.github.zensavan.singulo.api.android;

import io.github.zensavan.singulo.Singulo;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jspecify.annotations.Nullable;

/**
 * Endpoint of an Android workstation, exposed as a block capability.
 */
public interface AndroidWorkEndpoint {
    /**
     * Sided capability, so lookups pass a Direction. Every view may be null. The fluid and
     * chemical views default to null, so item-only endpoints need not override them.
     */
    BlockCapability<AndroidWorkEndpoint, Direction> CAPABILITY =
            BlockCapability.createSided(
                    Singulo.id("android_work_endpoint"), AndroidWorkEndpoint.class);

    /** Endpoint identifier. */
    UUID endpointId();

    /** Owner of the endpoint. */
    UUID endpointOwner();

    /** Inbound item view, or {@code null} when there is none. */
    @Nullable IItemHandler supplyItems();

    /** Outbound item view, or {@code null} when there is none. */
    @Nullable IItemHandler deliveryItems();

    /** Inbound fluid view, none by default. */
    default @Nullable IFluidHandler supplyFluids() { return null; }

    /** Outbound fluid view, none by default. */
    default @Nullable IFluidHandler deliveryFluids() { return null; }

    /** Inbound chemical view, none by default. */
    default @Nullable AndroidChemicalStorage supplyChemicals() { return null; }

    /** Outbound chemical view, none by default. */
    default @Nullable AndroidChemicalStorage deliveryChemicals() { return null; }
}
