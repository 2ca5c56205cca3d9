/*
 * Game tests check that static state held per level or per player is dropped when its owner goes
 * away: a level unloading, a player logging out or changing dimension, and a boss attribution
 * expiring on a server tick. Each test sets up a fixture and proves the fixture is present by
 * reading a private static collection through reflection. It then triggers the cleanup and asserts
 * that the entry is gone. Each test clears its own fixture in a finally block, so a failed
 * assertion does not leave entries behind in static maps that the other tests of the shared
 * lifecycle_cleanup batch read.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.data.RuntimeLifecycle;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.item.GravitonManipulatorItem;
import io.github.zensavan.singulo.machine.TimeFields;
import io.github.zensavan.singulo.multiblock.FormationEffect;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloItems;
import io.github.zensavan.singulo.ruin.ArenaShield;
import io.github.zensavan.singulo.ruin.BossCombatLog;
import io.github.zensavan.singulo.ruin.EchoSentinel;
import io.github.zensavan.singulo.wormhole.WormholePortBlockEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class RuntimeLifecycleGameTests {
    /**
     * Reads a private static field by name and casts it to Map; f.get(null) only works for static
     * fields, and a missing or inaccessible field becomes an AssertionError so the test fails
     * instead of throwing a checked exception.
     */
    private static Map<?, ?> map(Class<?> type, String field) {
        try {
            var f = type.getDeclaredField(field);
            f.setAccessible(true);
            return (Map<?, ?>) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @GameTest(template = "empty", batch = "lifecycle_cleanup")
    public static void closingLevelReleasesLiveDeviceRegistryAndFields(GameTestHelper h) {
        // The Nether is used instead of the test's own level, so the unload hook runs against a
        // level the test harness is not ticking in.
        var level = h.getLevel().getServer().getLevel(Level.NETHER);
        // Keeps the test's absolute x and z but moves to y 200, away from anything the template
        // places.
        var pos = h.absolutePos(new BlockPos(2, 1, 2)).atY(200);
        var port = new WormholePortBlockEntity(pos, SinguloBlocks.WORMHOLE_PORT.get().defaultBlockState());
        port.setLevel(level);
        // The first assertion expects this call to have put the port into the static LOADED map
        // keyed by level.
        port.onLoad();
        TimeFields.set(level, pos, pos, 16, true);
        var owner = UUID.randomUUID();
        ArenaShield.raise(owner, level, Vec3.atCenterOf(pos), 16, pos.getY(), 16);
        try {
            h.assertTrue(map(WormholePortBlockEntity.class, "LOADED").containsKey(level), "Port was not registered");
            // The field is checked at pos.east(), one block from where it was set, so the fixture
            // must cover a neighbour and not just its origin.
            h.assertTrue(TimeFields.state(level, pos.east()) == 1, "Time field fixture missing");
            // The unload handler is called directly with a hand-built event; the event is not
            // posted on the bus.
            RuntimeLifecycle.unload(new LevelEvent.Unload(level));
            h.assertFalse(map(WormholePortBlockEntity.class, "LOADED").containsKey(level),
                    "Closing level keeps live BE -> Level references");
            // A state of 0 at the neighbouring block means no time field remains, and the random
            // owner UUID must no longer have an active shield.
            h.assertTrue(TimeFields.state(level, pos.east()) == 0 && !ArenaShield.active(owner),
                    "Closed level left fields active");
        } finally {
            // These calls run even when unload already cleared everything, so a failure before the
            // unload cannot leave the port, field or shield registered for later tests.
            port.setRemoved();
            TimeFields.remove(level, pos);
            ArenaShield.lower(owner);
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "lifecycle_cleanup")
    public static void closingLevelDiscardsPendingFormationEffects(GameTestHelper h) {
        var level = h.getLevel().getServer().getLevel(Level.NETHER);
        var pos = h.absolutePos(new BlockPos(2, 1, 2)).atY(200);
        // Queues a pending effect for the Nether level; the test reads the private QUEUE list
        // directly to count it.
        FormationEffect.play(level, pos, 0, 0, 0);
        try {
            var field = FormationEffect.class.getDeclaredField("QUEUE");
            field.setAccessible(true);
            var queue = (List<?>) field.get(null);
            int before = queue.size();
            h.assertTrue(before > 0, "No pending particle fixture");
            RuntimeLifecycle.unload(new LevelEvent.Unload(level));
            // Exactly one entry must go, so entries queued for other levels survive; for example a
            // size of 3 before unload must become 2.
            h.assertTrue(queue.size() == before - 1, "Pending particle retains a closed level");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        } finally {
            FormationEffect.forgetLevel(level);
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "lifecycle_cleanup")
    public static void logoutAndDimensionChangeClearHeldInput(GameTestHelper h) {
        var player = h.makeMockServerPlayerInLevel();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SinguloItems.GRAVITON_MANIPULATOR.get()));
        try {
            // Marks the player as charging; the assertion below expects the player's UUID to
            // appear as a key in CHARGING.
            GravitonManipulatorItem.setInput(player, true, true);
            h.assertTrue(map(GravitonManipulatorItem.class, "CHARGING").containsKey(player.getUUID()),
                    "Charge fixture missing");
            // Posted on the real event bus so that whatever handler is subscribed runs, unlike the
            // level tests, which call the handler directly.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            h.assertFalse(map(GravitonManipulatorItem.class, "CHARGING").containsKey(player.getUUID()),
                    "Logout kept charge input");
            // Charging is set again because logout has just cleared it, otherwise the
            // dimension-change check would pass trivially.
            GravitonManipulatorItem.setInput(player, true, true);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(
                    player, Level.OVERWORLD, Level.NETHER));
            h.assertFalse(map(GravitonManipulatorItem.class, "CHARGING").containsKey(player.getUUID()),
                    "Dimension change kept old charge input");
        } finally {
            GravitonManipulatorItem.forgetPlayer(player);
            player.discard();
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "lifecycle_cleanup")
    public static void expiredCombatAttributionReleasesBossReference(GameTestHelper h) {
        // The config value is saved here and written back in finally, so enabling the combat log
        // does not affect other tests.
        boolean old = ServerConfig.BOSS_COMBAT_LOG.get();
        var player = h.makeMockServerPlayerInLevel();
        var boss = (EchoSentinel) h.spawn(SinguloEntities.ECHO_SENTINEL.get(), new BlockPos(4, 1, 4));
        try {
            ServerConfig.BOSS_COMBAT_LOG.set(true);
            BossCombatLog.slammed(player, boss, "test");
            h.assertTrue(map(BossCombatLog.class, "SLAMS").containsKey(player.getUUID()),
                    "Missing attribution fixture");
            var field = BossCombatLog.class.getDeclaredField("SLAMS");
            field.setAccessible(true);
            var slams = (Map<UUID, Object>) field.get(null);
            var entry = slams.get(player.getUUID());
            // Replaces the recorded entry with a copy whose time is one tick before now, built by
            // calling the entry class's first declared constructor with the boss, the reason and a
            // game time; this relies on that constructor taking those arguments in that order.
            var ctor = entry.getClass().getDeclaredConstructors()[0];
            ctor.setAccessible(true);
            slams.put(player.getUUID(), ctor.newInstance(boss, "test", h.getLevel().getGameTime() - 1));
            // One server tick is run by hand with a time check that always returns true, so the
            // expiry pass sees the backdated entry.
            BossCombatLog.onServerTick(new ServerTickEvent.Post(
                    () -> true, h.getLevel().getServer()));
            h.assertFalse(slams.containsKey(player.getUUID()),
                    "Expired attribution retained the boss without fall damage");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        } finally {
            ServerConfig.BOSS_COMBAT_LOG.set(old);
            player.discard();
            boss.discard();
        }
        h.succeed();
    }
}
