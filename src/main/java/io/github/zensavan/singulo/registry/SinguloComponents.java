/*
 * Registers the mod's item data component types under the "singulo" namespace. Each public
 * Supplier field is created as the class loads by handing an id and a builder lambda to REGISTER.
 * Every builder sets two codecs: a persistent codec, used when item data is saved and loaded, and
 * a stream codec, used to sync the value between server and client. Plain numbers travel as
 * VAR_INT or VAR_LONG and flags as BOOL, while the mod's own types and the fluid and container
 * values supply their own codec pairs. The fields resolve only after REGISTER is attached to the
 * mod event bus and registration has run.
 */
package io.github.zensavan.singulo.registry;

import com.mojang.serialization.Codec;

import io.github.zensavan.singulo.android.work.ChemicalSamples;
import io.github.zensavan.singulo.food.FoodPaste;
import io.github.zensavan.singulo.item.UsesData;
import io.github.zensavan.singulo.wormhole.WormholeData;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Singulo の独自 {@link DataComponentType} を登録するレジストリ。
 */
public final class SinguloComponents {
    /**
     * Static fields initialize top to bottom, so REGISTER must stay above every field that uses
     * it; otherwise registerComponentType would be called on null and class loading would fail.
     * Each id becomes "singulo:<id>", so "vault_count" becomes "singulo:vault_count", and that
     * full id keys the saved component, so renaming one leaves values saved under the old key
     * unread as this component. Ids must be unique within this register. For the VAR_INT fields,
     * small non-negative values stay compact (300 takes two bytes), while any negative value takes
     * five.
     */
    public static final DeferredRegister.DataComponents REGISTER = DeferredRegister.createDataComponents(
            Registries.DATA_COMPONENT_TYPE, "singulo");

    /**
     * The private constructor keeps this final holder from being instantiated. Its only state is
     * the static REGISTER and the component Supplier fields, so every caller shares the same
     * registered entries. Code elsewhere reaches a component type through the field's get method
     * once registration has completed.
     */
    private SinguloComponents() {
    }

    /**
     * アイテムの使用状態。
     */
    public static final Supplier<DataComponentType<UsesData>> USES = REGISTER.registerComponentType(
            "uses", builder -> builder.persistent(UsesData.CODEC).networkSynchronized(UsesData.STREAM_CODEC));

    /**
     * 電力バッファ。
     */
    public static final Supplier<DataComponentType<Integer>> ENERGY = REGISTER.registerComponentType(
            "energy", builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * プリンターの次の位置。
     */
    public static final Supplier<DataComponentType<Integer>> PRINTER_NEXT = REGISTER.registerComponentType(
            "printer_next", builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * アイテムが混合由来かを示すフラグ。
     */
    public static final Supplier<DataComponentType<Boolean>> MIXED_SOURCE = REGISTER.registerComponentType(
            "mixed_source", builder -> builder.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

    /**
     * 引力モード。
     */
    public static final Supplier<DataComponentType<Integer>> GRAVITY_MODE = REGISTER.registerComponentType(
            "gravity_mode", builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * エキゾチック充電量。
     */
    public static final Supplier<DataComponentType<Integer>> EXOTIC_CHARGE = REGISTER.registerComponentType(
            "exotic_charge", builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * 暗黒物質の充電量。
     */
    public static final Supplier<DataComponentType<Integer>> DARK_MATTER = REGISTER.registerComponentType(
            "dark_matter", builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * ワームホールの接続データ。
     */
    public static final Supplier<DataComponentType<WormholeData>> WORMHOLE = REGISTER.registerComponentType(
            "wormhole", builder -> builder.persistent(WormholeData.CODEC).networkSynchronized(WormholeData.STREAM_CODEC));

    /**
     * コーンの有無。
     */
    public static final Supplier<DataComponentType<Boolean>> CONE = REGISTER.registerComponentType(
            "cone", builder -> builder.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

    /**
     * サンプリングされた流体。
     */
    public static final Supplier<DataComponentType<SimpleFluidContent>> FLUID_SAMPLE = REGISTER.registerComponentType(
            "fluid_sample", builder -> builder.persistent(SimpleFluidContent.CODEC).networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /**
     * ポートの送信側流体スロット。
     */
    public static final Supplier<DataComponentType<SimpleFluidContent>> PORT_SEND_FLUID = REGISTER.registerComponentType(
            "port_send_fluid", builder -> builder.persistent(SimpleFluidContent.CODEC).networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /**
     * {@link #PORT_SEND_FLUID} の受信側流体スロット。
     */
    public static final Supplier<DataComponentType<SimpleFluidContent>> PORT_RECEIVE_FLUID = REGISTER.registerComponentType(
            "port_receive_fluid", builder -> builder.persistent(SimpleFluidContent.CODEC).networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /**
     * ヴォルトに格納されたアイテム種。
     */
    public static final Supplier<DataComponentType<ItemContainerContents>> VAULT_ITEM = REGISTER.registerComponentType(
            "vault_item", builder -> builder.persistent(ItemContainerContents.CODEC)
                    .networkSynchronized(ItemContainerContents.STREAM_CODEC));

    /**
     * ヴォルトの格納数。
     */
    public static final Supplier<DataComponentType<Long>> VAULT_COUNT = REGISTER.registerComponentType(
            "vault_count", builder -> builder.persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));

    /**
     * カプセルに格納された流体。
     */
    public static final Supplier<DataComponentType<SimpleFluidContent>> CAPSULE_FLUID = REGISTER.registerComponentType(
            "capsule_fluid", builder -> builder.persistent(SimpleFluidContent.CODEC).networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /**
     * キャニスターに格納された流体。
     */
    public static final Supplier<DataComponentType<SimpleFluidContent>> CANISTER_FLUID = REGISTER.registerComponentType(
            "canister_fluid", builder -> builder.persistent(SimpleFluidContent.CODEC).networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /**
     * {@link ChemicalSamples} の化学サンプル内容。
     */
    public static final Supplier<DataComponentType<ChemicalSamples.Content>> CHEMICAL_SAMPLE = REGISTER.registerComponentType(
            "chemical_sample", builder -> builder.persistent(ChemicalSamples.Content.CODEC)
                    .networkSynchronized(ChemicalSamples.Content.STREAM_CODEC));

    /**
     * ホログラムの大きさ。
     */
    public static final Supplier<DataComponentType<Integer>> HOLO_SIZE = REGISTER.registerComponentType(
            "holo_size", builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * コンパスのレベル。
     */
    public static final Supplier<DataComponentType<Integer>> COMPASS_LEVEL = REGISTER.registerComponentType(
            "compass_level", builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * スキャナーのティア。
     */
    public static final Supplier<DataComponentType<Integer>> SCANNER_TIER = REGISTER.registerComponentType(
            "scanner_tier", builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * 安定化済みかどうか。
     */
    public static final Supplier<DataComponentType<Boolean>> STABILIZED = REGISTER.registerComponentType(
            "stabilized", builder -> builder.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

    /**
     * 触媒のティア。
     */
    public static final Supplier<DataComponentType<Integer>> CATALYST_TIER = REGISTER.registerComponentType(
            "catalyst_tier", builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * {@link FoodPaste} の内容。
     */
    public static final Supplier<DataComponentType<FoodPaste.Content>> FOOD_PASTE = REGISTER.registerComponentType(
            "food_paste", builder -> builder.persistent(FoodPaste.Content.CODEC).networkSynchronized(FoodPaste.Content.STREAM_CODEC));
}
