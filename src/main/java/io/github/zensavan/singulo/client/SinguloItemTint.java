/*
 * Computes item tint colours for models, choosing the rule by the "kind" string decoded through
 * CODEC. Each rule reads the stack's data and returns an opaque ARGB colour by OR-ing 0xFF000000
 * onto an RGB value, or a fixed fallback when the data is missing.
 */
package io.github.zensavan.singulo.client;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.android.AndroidAccessoryItem;
import io.github.zensavan.singulo.android.work.ChemicalSamples;
import io.github.zensavan.singulo.android.work.Chemicals;
import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.food.FoodPaste;
import io.github.zensavan.singulo.item.FluidCanisterItem;

import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jspecify.annotations.Nullable;

public record SinguloItemTint(String kind) implements ItemTintSource {
    public static final MapCodec<SinguloItemTint> CODEC =
            Codec.STRING.fieldOf("kind").xmap(SinguloItemTint::new, SinguloItemTint::kind);

    @Override
    public MapCodec<? extends ItemTintSource> type() {
        return CODEC;
    }

    @Override
    public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner) {
        return switch (this.kind) {
            // Items that are not accessories get opaque white, which leaves a multiplied texture
            // unchanged.
            case "accessory" -> stack.getItem() instanceof AndroidAccessoryItem accessory
                    ? 0xFF000000 | accessory.color(stack) : 0xFFFFFFFF;
            case "fluid_canister" -> {
                FluidStack fluid = FluidCanisterItem.fluid(stack);
                // An empty canister returns 0 rather than white, unlike an empty sample below.
                yield fluid.isEmpty() ? 0 : 0xFF000000 | FluidVisuals.tint(fluid);
            }
            case "fluid_sample" -> {
                FluidStack fluid = FluidSamples.fluid(stack);
                yield fluid.isEmpty() ? 0xFFFFFFFF : 0xFF000000 | FluidVisuals.tint(fluid);
            }
            case "food_cartridge" -> {
                int kind = FoodPaste.kind(stack);
                // A negative kind means no paste; otherwise it indexes FoodPaste.COLORS.
                yield kind < 0 ? 0 : 0xFF000000 | FoodPaste.COLORS[kind];
            }
            case "chemical_sample" -> {
                String id = ChemicalSamples.id(stack);
                yield id.isEmpty() ? 0xFFFFFFFF : 0xFF000000 | Chemicals.tint(id);
            }
            // Unknown kinds throw when the tint is evaluated, not when it is decoded.
            default -> throw new IllegalArgumentException("Unknown Singulo item tint: " + this.kind);
        };
    }
}
