/*
 * Builds the client config spec in a single static block. Each setting is defined on one builder
 * inside a pushed section (effects, notices, workConsole), and its handle is kept in a local. Once
 * every define is done, the handles are copied into the final fields and SPEC is built from the
 * same builder. Callers then read values through those handles.
 */
package io.github.zensavan.singulo.generated;

import java.util.Arrays;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;
import net.neoforged.neoforge.common.ModConfigSpec.ConfigValue;
import net.neoforged.neoforge.common.ModConfigSpec.DoubleValue;

/**
 * Client-side settings holder, registered as the CLIENT config. As in {@link ServerConfig}, each
 * public field is a handle into SPEC; callers read the current value through get(), and the
 * effect settings fall back to full strength while SPEC is not loaded.
 */
public final class ClientConfig {
    public static final DoubleValue FLASH_INTENSITY;
    public static final DoubleValue SCREEN_SHAKE;
    public static final DoubleValue JET_FORGE_FLASH;
    public static final DoubleValue JET_FORGE_SHAKE;
    public static final BooleanValue ARSENAL_NOTICE;
    public static final ConfigValue<String> WORK_ORDER_SORT;
    public static final BooleanValue WORK_ORDER_SORT_REVERSED;
    public static final BooleanValue WORK_ORDER_JEI_SYNC;
    public static final ModConfigSpec SPEC;

    static {
        // The push and pop pairs nest the keys, so the first setting's full path is
        // effects.flashIntensity.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("effects");
        b.comment(
            "閃光の強さ（全体）。0で閃光なし",
            "範囲: 0.0〜1.0"
        );
        // Default 1.0 in a range of 0.0 to 1.0. Per the comment text, 0 turns the flash off.
        var flashIntensity = b.defineInRange("flashIntensity", 1.0, 0.0, 1.0);
        b.comment(
            "画面の揺れの強さ（全体）。0で揺れなし",
            "範囲: 0.0〜1.0"
        );
        var screenShake = b.defineInRange("screenShake", 1.0, 0.0, 1.0);
        b.comment(
            "ジェットフォージの閃光の強さ。全体の閃光の強さに掛ける",
            "範囲: 0.0〜1.0"
        );
        // The comment text says this value is multiplied by the global one. For example,
        // flashIntensity 0.5 with jetForgeFlash 0.5 would give the forge 0.25.
        var jetForgeFlash = b.defineInRange("jetForgeFlash", 1.0, 0.0, 1.0);
        b.comment(
            "ジェットフォージの画面の揺れの強さ。全体の画面の揺れの強さに掛ける",
            "範囲: 0.0〜1.0"
        );
        var jetForgeShake = b.defineInRange("jetForgeShake", 1.0, 0.0, 1.0);
        // Each pop must match its push, or the keys defined next would land in the wrong section.
        b.pop();
        b.push("notices");
        b.comment(
            "Singulo Arsenal の案内をチャットに一度だけ出す。出したあとは自動で false になる",
            "範囲: true / false"
        );
        // Defaults to true.
        var arsenalNotice = b.define("arsenalNotice", true);
        b.pop();
        b.push("workConsole");
        b.comment(
            "作業指令台の注文一覧の並べ方",
            "範囲: \"default\", \"name\", \"count\", \"mod\", \"craftable\""
        );
        // The list must match the sort modes the work console screen cycles through.
        var workOrderSort = b.defineInList("workOrderSort", "default", Arrays.asList("default", "name", "count",
                "mod", "craftable"));
        b.comment(
            "注文一覧を逆順に並べる",
            "範囲: true / false"
        );
        var workOrderSortReversed = b.define("workOrderSortReversed", false);
        b.comment(
            "作業指令台の検索欄を JEI の検索欄と連動させる（JEI があるときだけ）",
            "範囲: true / false"
        );
        // Defaults to false. The comment text says it only matters when JEI is present.
        var workOrderJeiSync = b.define("workOrderJeiSync", false);
        b.pop();
        // The fields are assigned only after every define has run, so each static final field is
        // set exactly once.
        FLASH_INTENSITY = flashIntensity;
        SCREEN_SHAKE = screenShake;
        JET_FORGE_FLASH = jetForgeFlash;
        JET_FORGE_SHAKE = jetForgeShake;
        ARSENAL_NOTICE = arsenalNotice;
        WORK_ORDER_SORT = workOrderSort;
        WORK_ORDER_SORT_REVERSED = workOrderSortReversed;
        WORK_ORDER_JEI_SYNC = workOrderJeiSync;
        // build() must stay last, because a setting defined after it would not be part of SPEC.
        SPEC = b.build();
    }

    /**
     * A static holder only, never instantiated.
     */
    private ClientConfig() {}
}
