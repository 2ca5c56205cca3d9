/*
 * Holds the parsing rules for numbers and stacks in recipe JSON, plus the energy scaling used by
 * machines. NONNEGATIVE encodes as a plain int but decodes any JSON number through an exact
 * BigDecimal conversion, so a fraction or an out-of-range value is an error and never rounded.
 * POSITIVE narrows it to values above zero. STACK and FLUID use POSITIVE for their count and
 * amount and reject air or the empty fluid. STACK defaults a missing count to 1, while FLUID
 * requires its amount. Components are optional in both and default to an empty patch.
 */
package io.github.zensavan.singulo.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.zensavan.singulo.generated.ServerConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidInstance;
import net.neoforged.neoforge.fluids.FluidStackTemplate;

/**
 * レシピ定義の JSON が書く数値とスタックのコーデック。整数でない値や範囲外の値は丸めずにエラーにする。
 */
public final class RecipeNumbers {
  private RecipeNumbers() {}

  /** 設定のエネルギー倍率を掛けて切り上げたエネルギー量。設定が未読込なら倍率は 1。 */
  public static int energy(final int base) {
    // The configured multiplier is used only once the spec is loaded; before that the base passes
    // through unchanged.
    final var multiplier =
        ServerConfig.SPEC.isLoaded() ? ServerConfig.MACHINE_ENERGY_MULTIPLIER.get() : 1.0D;
    // BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 times 10 is exactly 1 and
    // is not pushed up to 2. For example 1.5 times 7 is 10.5, which the ceiling makes 11, while -7
    // gives -10. The int cast of doubleValue saturates, so a huge product becomes
    // Integer.MAX_VALUE.
    return (int) BigDecimal.valueOf(multiplier).multiply(BigDecimal.valueOf(base))
        .setScale(0, RoundingMode.CEILING).doubleValue();
  }

  /** 非負整数。 */
  static final Codec<Integer> NONNEGATIVE =
      Codec.of(
          Codec.INT,
          Codec.PASSTHROUGH.flatMap(
              dynamic ->
                  dynamic
                      .asNumber()
                      .flatMap(
                          number -> {
                            // Both failures below end in the same error as a negative value.
                            try {
                              // Going through the number's text makes 3.0 decode as 3. Values such
                              // as 2.5 and 3000000000 throw ArithmeticException from
                              // intValueExact, and the text "NaN" throws NumberFormatException.
                              final var value =
                                  new BigDecimal(number.toString()).intValueExact();
                              // A whole negative number such as -1 passes the conversion but falls
                              // through to the error.
                              if (value >= 0) {
                                return DataResult.success(value);
                              }
                            } catch (final ArithmeticException | NumberFormatException ignored) {
                              // 整数化できない値は下のエラーに落とす。
                            }
                            // The message supplier runs only when the error text is requested;
                            // POSITIVE adds its own message for 0.
                            return DataResult.error(
                                () ->
                                    "Expected a whole number from 0 to 2147483647, got " + number);
                          })));

  /** 正の整数。 */
  static final Codec<Integer> POSITIVE =
      NONNEGATIVE.validate(
          count -> count > 0 ? DataResult.success(count) : DataResult.error(() -> "Expected a positive quantity"));

  /** 個数つきのアイテム。空気は不可で、{@code count} 省略は 1 個。 */
  static final Codec<ItemStackTemplate> STACK =
      RecordCodecBuilder.create(
          instance ->
              instance
                  .group(
                      Item.CODEC
                          .validate(
                              item ->
                                  item.is(Items.AIR.builtInRegistryHolder())
                                      ? DataResult.error(() -> "Expected a non-air item")
                                      : DataResult.success(item))
                          .fieldOf("id")
                          .forGetter(ItemStackTemplate::item),
                      POSITIVE.optionalFieldOf("count", 1).forGetter(ItemStackTemplate::count),
                      DataComponentPatch.CODEC
                          .optionalFieldOf("components", DataComponentPatch.EMPTY)
                          .forGetter(ItemStackTemplate::components))
                  .apply(instance, ItemStackTemplate::new));

  /** 量つきの流体。空の流体は不可。 */
  static final Codec<FluidStackTemplate> FLUID =
      RecordCodecBuilder.create(
          instance ->
              instance
                  .group(
                      FluidInstance.FLUID_HOLDER_CODEC
                          .validate(
                              fluid ->
                                  fluid.is(Fluids.EMPTY.builtInRegistryHolder())
                                      ? DataResult.error(() -> "Expected a non-empty fluid")
                                      : DataResult.success(fluid))
                          .fieldOf("id")
                          .forGetter(FluidStackTemplate::fluid),
                      POSITIVE.fieldOf("amount").forGetter(FluidStackTemplate::amount),
                      DataComponentPatch.CODEC
                          .optionalFieldOf("components", DataComponentPatch.EMPTY)
                          .forGetter(FluidStackTemplate::components))
                  .apply(instance, FluidStackTemplate::new));
}
