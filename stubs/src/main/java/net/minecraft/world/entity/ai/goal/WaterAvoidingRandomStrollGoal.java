// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal; the real class ships with the game.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** A random stroll whose spots are never in water. */
public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    @Override
    protected @Nullable Vec3 getPosition() {
        for (int attempt = 0; attempt < 10; attempt++) {
            Vec3 pos = super.getPosition();
            if (pos != null && !mob.level().getFluidState(BlockPos.containing(pos)).is(FluidTags.WATER)) return pos;
        }
        return null;
    }
}
