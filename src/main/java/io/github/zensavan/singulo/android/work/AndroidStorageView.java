package io.github.zensavan.singulo.android.work;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.items.IItemHandler;

import org.jspecify.annotations.Nullable;

/** Provides the item view an android sees from one neighboring side. */
public interface AndroidStorageView {
    /**
     * side may be null.
     */
    IItemHandler androidItems(@Nullable Direction side);
}
