/*
 * Declares a sided NeoForge block capability under the singulo namespace, through which blocks
 * expose Android shared storage as an item handler that other code can query per side.
 */
package io.github.zensavan.singulo.api.android;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Block capabilities for Android storage.
 */
public final class AndroidStorageCapabilities {
    private AndroidStorageCapabilities() {}

    /** Sided item-handler view of Android shared storage. */
    public static final BlockCapability<IItemHandler, Direction> SHARED_ITEMS =
            BlockCapability.createSided(
                    Identifier.fromNamespaceAndPath("singulo", "android_shared_storage"),
                    IItemHandler.class);
}
