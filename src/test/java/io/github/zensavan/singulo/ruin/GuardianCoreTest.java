/*
 * Exercises the guardian core block entity in three ways: through a player using the block, on a
 * core placed by the research building template, and through an awakening core item. Each test
 * builds its own floor through Ruins. The hall helper pairs a core with a sealed vault tagged
 * research_building, so a test can see the guardian's fall unseal that vault.
 */
package io.github.zensavan.singulo.ruin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GuardianCoreTest {
    /** A research building's core beside its sealed vault; returns the core. */
    private static GuardianCoreBlockEntity hall(ServerLevel level, BlockPos core, BlockPos vault) {
        // The vault starts sealed, so the later isSealed check passes only if the guardian's fall
        // opened it.
        level.setBlockAndUpdate(vault, SinguloBlocks.RUIN_CACHE.get().defaultBlockState().setValue(RuinCacheBlock.SEALED, true));
        ((RuinCacheBlockEntity) level.getBlockEntity(vault)).setRuin("research_building");
        level.setBlockAndUpdate(core, SinguloBlocks.GUARDIAN_CORE.get().defaultBlockState());
        return (GuardianCoreBlockEntity) level.getBlockEntity(core);
    }

    /**
     * Using the core wakes the facility's guardian over it, once; its fall opens the vault, after
     * which the core wakes nobody.
     */
    @Test
    void coreAwakensItsGuardianUntilTheVaultOpens() {
        ServerLevel level = Ruins.level();
        BlockPos pos = Ruins.floor(level).above();
        // The vault is six blocks off on both axes, well inside the floor's 20-block reach from
        // its centre.
        BlockPos vault = pos.offset(-6, 0, -6);
        GuardianCoreBlockEntity core = hall(level, pos, vault);
        ServerPlayer player = Ruins.player(level, "core_user", pos.east(3));
        // Builds the hit a click on the core's top face at the block centre would produce, for use
        // with useWithoutItem.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);

        level.getBlockState(pos).useWithoutItem(level, player, hit);
        GravityRemnant guardian = assertInstanceOf(GravityRemnant.class, core.activeBoss(level));
        assertEquals(pos, guardian.home());
        assertEquals(RuinBoss.spawnAt(pos), guardian.position());
        assertTrue(guardian.emergeTicks() > 0, "the guardian emerges first");
        // A second use while the guardian lives must not add a boss: exactly one RuinBoss may
        // stand within 32 blocks of it.
        level.getBlockState(pos).useWithoutItem(level, player, hit);
        assertEquals(1, level.getEntitiesOfClass(RuinBoss.class, guardian.getBoundingBox().inflate(32)).size());

        guardian.kill(level);
        assertFalse(((RuinCacheBlockEntity) level.getBlockEntity(vault)).isSealed());
        // Once the vault is open, awaken returns null instead of a new boss.
        assertNull(core.awaken(level));
        player.discard();
    }

    /** A research building as its template builds it wakes its guardian at the first use of its core. */
    @Test
    void generatedRuinWakesItsGuardian() {
        ServerLevel level = Ruins.level();
        BlockPos origin = Ruins.floor(level).offset(-16, 1, -16);
        // Places the research building template and returns the position of the first guardian
        // core in it.
        BlockPos pos = Ruins.placeRuin(level, origin, "ruins/research_building", SinguloBlocks.GUARDIAN_CORE.get());
        GuardianCoreBlockEntity core = (GuardianCoreBlockEntity) level.getBlockEntity(pos);

        // awaken hands back the boss itself, so the type check and the discard happen on the same
        // value.
        assertInstanceOf(GravityRemnant.class, core.awaken(level)).discard();
    }

    /** Only the facility's own awakening core calls the awakened guardian, and it is used up. */
    @Test
    void awakeningCoreCallsTheAwakenedGuardian() {
        ServerLevel level = Ruins.level();
        BlockPos pos = Ruins.floor(level).above();
        GuardianCoreBlockEntity core = hall(level, pos, pos.offset(6, 0, 6));
        ServerPlayer player = Ruins.player(level, "core_waker", pos.east(3));

        // A foundry awakening core does not belong to this facility, so nothing is called.
        assertNull(core.awakenAwakened(level, player, new ItemStack(Ruins.item("awakening_foundry_core"))));
        // A stack of two shows that one call uses up exactly one core, leaving a count of 1.
        ItemStack key = new ItemStack(Ruins.item("awakening_gravity_core"), 2);
        RuinBoss boss = core.awakenAwakened(level, player, key);
        assertInstanceOf(GravityRemnant.class, boss);
        assertTrue(boss.awakened());
        assertEquals(1, key.getCount());
        // The expected health is the remnant's base health times the awakened multiplier, compared
        // within 1e-6.
        assertEquals(GravityRemnant.health() * RuinBoss.awakenedHealthMultiplier(),
                boss.effectiveMaxHealth(), 1e-6);
        boss.discard();
        player.discard();
    }
}
