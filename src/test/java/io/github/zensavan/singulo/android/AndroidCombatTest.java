/*
 * Runs once for each android kind. It places a guard and a zombie on a fresh floor, then ticks the
 * server in steps of ten until the zombie is hurt or dead or 600 ticks pass, and finally asserts
 * that the zombie took harm.
 */
package io.github.zensavan.singulo.android;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Every android kind, printed as a guard, finds a hostile mob and hurts it with its own moves. */
class AndroidCombatTest {
    @ParameterizedTest
    @EnumSource(AndroidKind.class)
    void guardOfEachKindAttacksAHostile(AndroidKind kind) {
        ServerLevel level = Androids.level();
        BlockPos centre = Androids.floor(level);
        RuinAndroid android = kind.type().create(level, EntitySpawnReason.MOB_SUMMONED);
        android.makeGuard(null, centre.above(), 0, 0);
        android.snapTo(Vec3.atBottomCenterOf(centre.above()));
        level.addFreshEntity(android);
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.MOB_SUMMONED);
        // The zombie stands four blocks east of the guard's spot at the same height, close enough
        // for the guard to find it.
        zombie.snapTo(Vec3.atBottomCenterOf(centre.offset(4, 1, 0)));
        level.addFreshEntity(zombie);

        // At most 60 rounds of 10 ticks. The loop stops as soon as the zombie loses any health.
        for (int t = 0; t < 600 && zombie.isAlive() && zombie.getHealth() >= zombie.getMaxHealth(); t += 10) {
            Androids.tick(level, 10);
        }
        // The message is built only on failure and reports the android's state and target, which
        // shows whether the zombie was ever chosen.
        assertTrue(!zombie.isAlive() || zombie.getHealth() < zombie.getMaxHealth(),
                () -> kind + " never hurt the zombie; state " + android.state() + ", target " + android.getTarget());
        android.discard();
        zombie.discard();
    }
}
