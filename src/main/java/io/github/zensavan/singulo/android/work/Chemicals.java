/*
 * Single gateway to Mekanism chemicals that loads whether or not Mekanism is installed. An Access
 * implementation is created reflectively once, when the class initialises, and is kept in ACCESS.
 * Every static method forwards to it or, when it is null, returns a fixed fallback. Store and
 * Access are the contracts that implementation must fulfil.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.api.android.AndroidChemicalStorage;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.jspecify.annotations.Nullable;

/**
 * 化学物質（Mekanism）のコンパット窓口。
 *
 * <p>Mekanism 導入時にのみ {@code compat.mekanism.MekanismChemicals} を名指しで読み込む。
 * 本ファイルは Mekanism の API クラスを直接参照しないので、未導入環境でも読み込める。
 */
public final class Chemicals {

    private Chemicals() {}

    /** 化学物質の保管先 1 つぶん。 */
    public interface Store extends AndroidChemicalStorage {

        @Override
        long amount(String id);

        @Override
        long insert(String id, long amountMb, boolean dryRun);

        @Override
        long extract(String id, long amountMb, boolean dryRun);

        @Override
        Map<String, Long> contents();
    }

    /** Mekanism 実装が供給する窓口。未導入環境で解決されない形にするための間接。 */
    public interface Access {

        @Nullable Store store(Level level, BlockPos pos, @Nullable Direction face);

        /** 化学物質コンテナが内包する物質と量。非該当は null。 */
        Map.@Nullable Entry<String, Long> contained(ItemStack stack);

        /** 化学物質コンテナを直接操作する保管先。非該当は null。 */
        @Nullable Store itemStore(ItemStack stack);

        boolean exists(String id);

        Component name(String id);

        /** 化学物質の色（0xRRGGBB）。 */
        int tint(String id);

        /** 化学物質のスプライト。持たない化学物質は null。 */
        @Nullable Identifier icon(String id);

        /** 気体か。 */
        boolean gaseous(String id);
    }

    /**
     * Resolved once and never reloaded. It is null when Mekanism is absent or its implementation
     * cannot be loaded.
     */
    private static final Access ACCESS = load();

    private static Access load() {
        // If ModList is not yet available, no implementation is loaded.
        if (ModList.get() == null || !ModList.get().isLoaded("mekanism")) return null;
        try {
            // The class is named only as a string, so Mekanism types are first loaded when this
            // line runs.
            return (Access) Class.forName("io.github.zensavan.singulo.compat.mekanism.MekanismChemicals")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            // 窓口実装が API に対応できない場合も、他の機能は落とさない
            Singulo.LOGGER.warn("Mekanism の化学物質に対応できない（API が合わない）", e);
            // LinkageError is caught as well, because an incompatible API can surface as a missing
            // class or method during loading rather than as a reflective exception.
            return null;
        }
    }

    /** 窓口が使えるなら true。 */
    public static boolean present() {
        return ACCESS != null;
    }

    public static @Nullable Store store(Level level, BlockPos pos, @Nullable Direction face) {
        return ACCESS == null ? null : ACCESS.store(level, pos, face);
    }

    public static Map.@Nullable Entry<String, Long> contained(ItemStack stack) {
        // Empty stacks get null without calling the implementation.
        return ACCESS == null || stack.isEmpty() ? null : ACCESS.contained(stack);
    }

    /** 化学物質コンテナを直接操作する保管先へ。 */
    public static @Nullable Store itemStore(ItemStack stack) {
        return ACCESS == null || stack.isEmpty() ? null : ACCESS.itemStore(stack);
    }

    public static boolean exists(String id) {
        return ACCESS != null && ACCESS.exists(id);
    }

    public static Component name(String id) {
        // Without Mekanism, the raw id is shown as a literal name, and tint returns a fixed
        // default colour.
        return ACCESS == null ? Component.literal(id) : ACCESS.name(id);
    }

    public static int tint(String id) {
        return ACCESS == null ? 0xB0B8C0 : ACCESS.tint(id);
    }

    public static @Nullable Identifier icon(String id) {
        return ACCESS == null ? null : ACCESS.icon(id);
    }

    /** 気体か。窓口不在なら気体として扱う。 */
    public static boolean gaseous(String id) {
        // Defaults to true when there is no implementation.
        return ACCESS == null || ACCESS.gaseous(id);
    }
}
