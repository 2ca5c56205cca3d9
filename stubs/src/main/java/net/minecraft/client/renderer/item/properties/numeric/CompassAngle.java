// Stand-in for Minecraft's CompassAngle; the real class ships with the game.
package net.minecraft.client.renderer.item.properties.numeric;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The compass needle angle (0 to 1 of a turn). No target position is tracked here, so the needle
 * rests at 0.
 */
public class CompassAngle implements RangeSelectItemModelProperty {
    public static final MapCodec<CompassAngle> MAP_CODEC =
            MapCodec.unit(() -> new CompassAngle(true, CompassAngleState.CompassTarget.NONE));
    private final boolean wobble;
    private final CompassAngleState.CompassTarget target;

    public CompassAngle(boolean wobble, CompassAngleState.CompassTarget target) {
        this.wobble = wobble;
        this.target = target;
    }

    @Override
    public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
        return 0.0F;
    }

    @Override
    public MapCodec<CompassAngle> type() {
        return MAP_CODEC;
    }
}
