/*
 * Lets RayleighSky local light drive daylight detectors. In server levels without sky light, the
 * detector's block entity ticker is replaced by one that recomputes signal strength every 20 game
 * ticks. The head injection on updateSignalStrength redoes the vanilla sun calculation whenever
 * the position has nonzero Rayleigh light. It then applies that light as a floor for normal
 * detectors and a ceiling for inverted ones, and cancels the original.
 */
package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.ruin.lab.RayleighSky;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DaylightDetectorBlock.class)
public abstract class DaylightDetectorBlockMixin {
    /**
     * Calls through this shadow reach the real static method, so the ticker below still passes
     * through the head injection on updateSignalStrength.
     */
    @Shadow
    private static void updateSignalStrength(BlockState state, Level level, BlockPos pos) {
        throw new AssertionError();
    }

    /**
     * Runs at RETURN, so only the daylight detector type in a non-client, skyless level gets a new
     * ticker; every other case keeps what vanilla returned.
     */
    @Inject(method = "getTicker", at = @At("RETURN"), cancellable = true)
    private <T extends BlockEntity> void singulo$skylessTicker(
            Level level, BlockState state, BlockEntityType<T> type,
            CallbackInfoReturnable<BlockEntityTicker<T>> returnValue
    ) {
        if (level.isClientSide() || level.dimensionType().hasSkyLight()) {
            return;
        }
        if (type == BlockEntityType.DAYLIGHT_DETECTOR) {
            returnValue.setReturnValue((tickLevel, pos, tickState, entity) -> {
                // The check uses total game time, so all such detectors in a level update on the
                // same tick.
                if (tickLevel.getGameTime() % 20L == 0L) {
                    updateSignalStrength(tickState, tickLevel, pos);
                }
            });
        }
    }

    @Inject(method = "updateSignalStrength", at = @At("HEAD"), cancellable = true)
    private static void singulo$rayleighNoon(BlockState state, Level level, BlockPos pos, CallbackInfo ci) {
        int local = RayleighSky.light(level, pos);
        // Zero local light leaves vanilla behaviour untouched.
        if (local == 0) {
            return;
        }
        boolean inverted = state.getValue(DaylightDetectorBlock.INVERTED);
        int power = level.getEffectiveSkyBrightness(pos);
        if (inverted) {
            power = 15 - power;
        } else if (power > 0) {
            // Degrees become radians, then the angle is pulled 20% toward 0 or 2π, whichever half
            // it lies in, and its cosine scales power. For example, 90 degrees becomes about 1.257
            // rad, cos gives 0.31, and 15 rounds to 5.
            float angle = level.environmentAttributes().getValue(EnvironmentAttributes.SUN_ANGLE, pos) * (float) (Math.PI / 180.0);
            float offset = angle < (float) Math.PI ? 0.0F : (float) (Math.PI * 2);
            angle += (offset - angle) * 0.2F;
            power = Math.round(power * Mth.cos(angle));
        }
        power = Mth.clamp(power, 0, 15);
        // For example, local light 12 raises a computed 3 to 12, while an inverted detector is
        // capped at 15 - 12 = 3.
        power = inverted ? Math.min(power, 15 - local) : Math.max(power, local);
        if (state.getValue(DaylightDetectorBlock.POWER) != power) {
            level.setBlock(pos, state.setValue(DaylightDetectorBlock.POWER, power), Block.UPDATE_ALL);
        }
        // Cancelling stops the vanilla method from recomputing and overwriting the power just set.
        ci.cancel();
    }
}
