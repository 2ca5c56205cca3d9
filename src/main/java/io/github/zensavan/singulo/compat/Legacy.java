/*
 * Static helpers that wrap NBT, fluid, UUID and arithmetic calls for this game version.
 */
package io.github.zensavan.singulo.compat;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;

public final class Legacy {
	/**
	 * The result is empty when the key is missing or holds a non-compound tag.
	 */
	public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
		// 10 is the compound tag type id
		return tag.m_128425_(key, 10)
				? Optional.of(NbtUtils.m_129239_(tag.m_128469_(key)))
				: Optional.empty();
	}

	public static FluidStack copyWithAmount(FluidStack stack, int amount) {
		FluidStack copy = stack.copy();
		copy.setAmount(amount);
		return copy;
	}

	/**
	 * This makes a name-based UUID from the id's string form, so the same id always yields the
	 * same UUID.
	 */
	public static UUID uuid(ResourceLocation id) {
		return UUID.nameUUIDFromBytes(id.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static boolean sameFluid(FluidStack stack, FluidStack other) {
		return stack.isFluidEqual(other);
	}

	/**
	 * The value is clamped as a long before narrowing, so the cast cannot wrap when min and max
	 * are ints; for example, clamp(5_000_000_000L, 0, 100) gives 100.
	 */
	public static int clamp(long value, int min, int max) {
		return (int) Math.max(min, Math.min(max, value));
	}

	public static long clamp(long value, long min, long max) {
		return Math.max(min, Math.min(max, value));
	}

	public static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	public static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Rounds toward positive infinity for either sign: ceilDiv(7, 2) gives 3 + 1 = 4, and
	 * ceilDiv(-7, 2) gives -4 + 1 = -3. A zero divisor throws ArithmeticException.
	 */
	public static long ceilDiv(long left, long right) {
		return Math.floorDiv(left, right) + (left % right == 0 ? 0 : 1);
	}

	private Legacy() {
	}
}
