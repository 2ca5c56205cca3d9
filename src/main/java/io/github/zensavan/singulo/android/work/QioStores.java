/*
 * Resolves an optional Mekanism QIO bridge once, during class initialisation, and routes every
 * call through it. An Access implementation is created by reflection only when the mekanism mod is
 * loaded, so its classes are never touched otherwise. Any reflection or linkage failure is logged
 * and leaves ACCESS null. The public methods delegate to ACCESS and fall back to null or a fixed
 * id when it is absent.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.Singulo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;

import org.jspecify.annotations.Nullable;

/** QIO（Mekanism）との連携の入口。Mekanism が無ければ何もしない。 */
public final class QioStores {
    private QioStores() {
    }

    /** Mekanism が無いか、連携を読み込めなかった環境では {@code null} のまま。 */
    private static final Access ACCESS = load();

    private static Access load() {
        // A null ModList is treated the same as Mekanism not being loaded.
        if (ModList.get() == null || !ModList.get().isLoaded("mekanism")) {
            return null;
        }
        try {
            return (Access) Class.forName("io.github.zensavan.singulo.compat.mekanism.MekanismQio")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            Singulo.LOGGER.warn("QIO の連携を読み込めなかった", e);
            return null;
        }
    }

    /** 連携が無いときは {@code null}。 */
    public static @Nullable IItemHandler dashboard(Level level, BlockPos pos, Direction side) {
        return ACCESS == null ? null : ACCESS.dashboard(level, pos, side);
    }

    /**
     * Packs the handler's id into z of a position whose x and y are both Integer.MIN_VALUE;
     * without the bridge every handler maps to the same key, with z set to 0.
     */
    public static BlockPos seenKey(IItemHandler handler) {
        return new BlockPos(Integer.MIN_VALUE, Integer.MIN_VALUE,
                ACCESS == null ? 0 : ACCESS.id(handler));
    }

    /** 連携の実装が満たす口。 */
    public interface Access {
        @Nullable
        IItemHandler dashboard(Level level, BlockPos pos, Direction side);

        int id(IItemHandler handler);
    }
}
