/*
 * Checks the gravity machines in two ways: one test runs a fixed set of game test classes on its
 * own game test server, and the others place blocks in a level and call block entity logic
 * directly. The game test run must find the tests, keep the current server, load mods, start, run,
 * stop, and put the old server back, in that order. The direct tests check that the impact
 * generator gives away only its surplus above a reserve, that a fall stores energy per block, and
 * that using the controller steps its height.
 */
package io.github.zensavan.singulo.gravity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.test.ZeroGravityGameTests;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/** Panel groups are paid for by their receiver, as the gravity game tests assert. */
class GravityPanelsTest {
    /** The game tests of panels, receivers and controllers. */
    private static final Set<Class<?>> GAME_TESTS = Set.of(PanelReceiverRegressionGameTests.class, ZeroGravityGameTests.class);

    /** The gravity game tests, run on a game test server started as {@link GameTestServer#runAll} starts one. */
    @Test
    void gravityGameTestsPass() {
        // The same loader is used to find the tests and to run them.
        ClassLoader loader = GravityPanelsTest.class.getClassLoader();
        List<GameTestServer.Result> results = new ArrayList<>();
        // The shared results list is passed to findTests as well, so anything it records there is
        // counted with the runs below; the filter keeps only methods declared in one of the
        // classes in GAME_TESTS.
        List<GameTestServer.TestFunction> tests = GameTestServer.findTests(loader, results, "io.github.zensavan.singulo.gravity")
                .stream().filter(test -> GAME_TESTS.contains(test.method().getDeclaringClass())).toList();
        // The server that was current before this test is kept so it can be restored after the
        // game test server stops.
        MinecraftServer previous = ServerLifecycleHooks.getCurrentServer();
        Launcher.loadModsForTests();
        GameTestServer server = new GameTestServer();
        Launcher.startServerForTests(server);
        try {
            results.addAll(server.runTests(loader, tests));
        } finally {
            server.stopServer();
            // The previous server is put back only when none is current after stopping, so a
            // server set during the run is not overwritten.
            if (ServerLifecycleHooks.getCurrentServer() == null) {
                ServerLifecycleHooks.setCurrentServer(previous);
            }
        }
        results.forEach(System.out::println);
        // Nine results are expected from the two classes; any other count fails even if every test
        // passed, so adding or removing a game test means changing this number.
        assertEquals(9, results.size(), "gravity game tests found");
        // Each failing result is turned into text and joined into the assertion message, so all
        // failures show at once.
        List<String> failed = results.stream().filter(result -> !result.passed())
                .map(GameTestServer.Result::toString).toList();
        assertTrue(failed.isEmpty(), String.join("\n", failed));
    }

    /** Neighbours may draw only the surplus; the reserve for the group stays in the generator. */
    @Test
    void impactGeneratorGivesOnlyItsSurplus() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(-900, 60, -900);
        // The zero gravity block is placed east of the generator before the generator is placed.
        level.setBlockAndUpdate(pos.east(), SinguloBlocks.ZERO_GRAVITY_BLOCK.get().defaultBlockState());
        level.setBlockAndUpdate(pos, SinguloBlocks.IMPACT_GENERATOR.get().defaultBlockState());
        ImpactGeneratorBlockEntity generator = (ImpactGeneratorBlockEntity) level.getBlockEntity(pos);
        // The generator is filled through absorb, then one receiver tick is called directly rather
        // than through a server tick.
        generator.absorb(20);
        GravityReceiverBlockEntity.serverTick(level, pos, level.getBlockState(pos), generator);

        // The reserve is the per-block cost at the default height times the reserve ticks; with a
        // cost of 5 and 20 reserve ticks, 100 would stay behind.
        long reserve = ZeroGravity.costPerBlock(ZeroGravity.DEFAULT_HEIGHT) * ImpactGeneratorBlockEntity.RESERVE_TICKS;
        long surplus = generator.surplus();
        assertEquals(generator.stored() - reserve, surplus);
        // Asking for Long.MAX_VALUE takes exactly the surplus, leaving the reserve stored, and a
        // further request for 1 gets nothing.
        assertEquals(surplus, generator.output().extractLong(Long.MAX_VALUE, false));
        assertEquals(reserve, generator.stored());
        assertEquals(0L, generator.output().extractLong(1, false));
    }

    /** A fall onto the generator is stored at the configured energy per block fallen. */
    @Test
    void fallOntoImpactGeneratorIsStored() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(-950, 60, -950);
        level.setBlockAndUpdate(pos, SinguloBlocks.IMPACT_GENERATOR.get().defaultBlockState());
        ImpactGeneratorBlockEntity generator = (ImpactGeneratorBlockEntity) level.getBlockEntity(pos);
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.setPos(pos.getX() + 0.5, pos.getY() + 3, pos.getZ() + 0.5);
        level.addFreshEntity(zombie);
        // The fall distance is set to 12 by hand, and the zombie moves only about three blocks
        // down, so the stored energy follows the fallDistance value rather than the distance
        // actually moved.
        zombie.fallDistance = 12;
        zombie.move(MoverType.SELF, new Vec3(0, -4, 0));
        // The comparison assumes the generator was empty before the landing: 12 blocks times the
        // configured energy per block.
        assertEquals(12L * ServerConfig.IMPACT_ENERGY_PER_BLOCK.get(), generator.stored());
        zombie.discard();
    }

    /** A player using the controller raises its height by one, sneaking lowers it, down to one block. */
    @Test
    void controllerUseStepsTheHeight() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(-7000, 10, 7000);
        level.setBlockAndUpdate(pos, SinguloBlocks.ZERO_GRAVITY_CONTROLLER.get().defaultBlockState());
        ZeroGravityControllerBlockEntity controller = (ZeroGravityControllerBlockEntity) level.getBlockEntity(pos);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "setter"));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);

        // One use without sneaking raises the height from the default by one; the player is never
        // added to the level.
        level.getBlockState(pos).useWithoutItem(level, player, hit);
        assertEquals(ZeroGravity.DEFAULT_HEIGHT + 1, controller.height());
        player.setShiftKeyDown(true);
        // Sneaking, the height needs one use per block to get from the default plus one down to 1,
        // and two more uses check it stays at 1; with a default of 8 it goes 9, then down to 1
        // after 8 uses, and stays there for the last 2.
        for (int i = 0; i < ZeroGravity.DEFAULT_HEIGHT + 2; i++) {
            level.getBlockState(pos).useWithoutItem(level, player, hit);
        }
        assertEquals(1, controller.height());
    }
}
