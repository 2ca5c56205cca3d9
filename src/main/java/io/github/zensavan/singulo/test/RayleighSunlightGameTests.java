/*
 * Game tests that build a small sealed stone room with a lit Rayleigh panel in its ceiling, then
 * check the artificial sunlight field that RayleighSky computes against vanilla skylight
 * behaviour. Each test calls room first and reads light through sunlight, which turns
 * test-relative positions into absolute ones. Together the tests cover attenuation through glass,
 * water, slabs and opaque blocks, sideways diffusion and shadows, panel power, unload and removal,
 * renderer snapshots, daylight detectors and undead burning. They also check that change
 * notifications do not block on RayleighSky's internal per-level lock. Tests that build a tall
 * room or change world time and weather undo those changes in finally blocks.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.ruin.lab.RayleighPanelBlock;
import io.github.zensavan.singulo.ruin.lab.RayleighPanelBlockEntity;
import io.github.zensavan.singulo.ruin.lab.RayleighSky;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("singulo_rayleigh")
@PrefixGameTestTemplate(false)
public final class RayleighSunlightGameTests {
  /**
   * Floor-level air cell in the centre column, directly below the panel that room places at (2,
   * height, 2).
   */
  private static final BlockPos SAMPLE = new BlockPos(2, 1, 2);

  /**
   * Fills x and z from 0 to 4 and y from 0 to height, putting stone on every outer face and air
   * inside. That leaves a 3x3 interior for x and z from 1 to 3 and y from 1 to height-1; with
   * height 6 the interior is 3x3x5.
   */
  private static void room(final GameTestHelper h, final int height) {
    for (int x = 0; x <= 4; x++)
      for (int z = 0; z <= 4; z++)
        for (int y = 0; y <= height; y++)
          h.setBlock(new BlockPos(x, y, z), x == 0 || x == 4 || z == 0 || z == 4 || y == 0 || y == height
              ? Blocks.STONE : Blocks.AIR);
    // Runs after the shell loop so the panel overwrites the stone cell in the middle of the
    // ceiling, making it the room's only source.
    h.setBlock(new BlockPos(2, height, 2),
        SinguloBlocks.LAB_RAYLEIGH_PANEL.get().defaultBlockState()
            .setValue(RayleighPanelBlock.LIT, true));
  }

  /**
   * Reads RayleighSky's computed field rather than the vanilla light engine, so these values show
   * the mod's own propagation.
   */
  private static int sunlight(final GameTestHelper h, final BlockPos pos) {
    return RayleighSky.light(h.getLevel(), h.absolutePos(pos));
  }

  @GameTest(template = "empty")
  public static void lightWorkerNotificationsNeverWaitForSunlightRebuild(final GameTestHelper h)
      throws Exception {
    room(h, 6);
    h.assertTrue(sunlight(h, SAMPLE) == 15, "Missing sunlight fixture");
    // Reflection reaches the private static FIELDS map, whose entry for this level serves as the
    // monitor the rebuild code synchronizes on.
    final Field fields = RayleighSky.class.getDeclaredField("FIELDS");
    fields.setAccessible(true);
    final Object rebuilding = ((Map<?, ?>) fields.get(null)).get(h.getLevel());
    // Hold the level's field lock; notifications from other threads must still return.
    synchronized (rebuilding) {
      // Both notifications run on pool threads while this thread holds the monitor, so if either
      // one waited for that lock it could not finish.
      final CompletableFuture<Void> block = CompletableFuture.runAsync(
          () -> RayleighSky.changed(h.getLevel(), h.absolutePos(SAMPLE)));
      final CompletableFuture<Void> chunk = CompletableFuture.runAsync(() -> RayleighSky
          .chunkChanged(h.getLevel(), ChunkPos.containing(h.absolutePos(SAMPLE))));
      // The two-second timeout turns a blocked notification into a TimeoutException, failing the
      // test instead of hanging it.
      CompletableFuture.allOf(block, chunk).get(2, TimeUnit.SECONDS);
    }
    // After the lock is released, the field must still read full strength, so the notifications
    // did not leave it cleared or half-rebuilt.
    h.assertTrue(sunlight(h, SAMPLE) == 15,
        "Worker notification broke rebuilt sunlight");
    h.succeed();
  }

  @GameTest(template = "empty", timeoutTicks = 400)
  public static void actualSkyAndRawLightEqualClearNoonEvenWithNightDarkening(
      final GameTestHelper h) {
    room(h, 6);
    // succeedWhen re-runs the whole block each tick until every assertion passes or the 400-tick
    // timeout is reached.
    h.succeedWhen(() -> {
      final ServerLevel level = h.getLevel();
      final BlockPos p = h.absolutePos(SAMPLE);
      h.assertTrue(level.getBrightness(LightLayer.SKY, p) == 15,
          "Panel emits block light but no actual sky light");
      // Raw brightness with sky darkening 11 and with darkening 0 must both be 15, so the panel's
      // light ignores the current time and weather.
      h.assertTrue(level.getRawBrightness(p, 11) == 15 && level.getRawBrightness(p, 0) == 15,
          "Night/weather darkens artificial sunlight");
      h.assertTrue(level.canSeeSky(p), "Direct panel sunlight is not recognized as sky exposure");
      h.assertTrue(level.getLightLevelDependentMagicValue(p) == 1f,
          "Gameplay brightness differs from clear-noon outdoor brightness");
      // The panel's block light is expected to fall to 0 at the sample, so this check keeps
      // failing, and the block retries, until the light engine has finished its updates.
      h.assertTrue(level.getBrightness(LightLayer.BLOCK, p) == 0,
          "Waiting for native block-light work to settle: "
              + level.getBrightness(LightLayer.BLOCK, p));
    });
  }

  @GameTest(template = "empty")
  public static void skylightUsesVanillaGlassWaterAndOpaqueOcclusion(final GameTestHelper h) {
    room(h, 6);
    // Filter cell halfway down the centre column, between the panel at y=6 and the sample at y=1.
    final BlockPos filter = new BlockPos(2, 3, 2);
    h.setBlock(filter, Blocks.GLASS);
    h.assertTrue(sunlight(h, SAMPLE) == 15, "Clear glass blocks sunlight");
    h.setBlock(filter, Blocks.WATER);
    // Traced down the column: y=5 and y=4 stay at 15, the water at y=3 drops to 14, and the air
    // cell at y=2 drops again to 13.
    h.assertTrue(sunlight(h, filter) == 14
        && sunlight(h, filter.below()) == 13,
        "Water/downward diffusion differs from vanilla skylight");
    // Tinted glass across the whole 3x3 interior layer at y=3 leaves no air path around it, so the
    // sample must read 0.
    for (int x = 1; x <= 3; x++)
      for (int z = 1; z <= 3; z++)
        h.setBlock(new BlockPos(x, 3, z), Blocks.TINTED_GLASS);
    h.assertTrue(sunlight(h, SAMPLE) == 0, "Sunlight passes through an opaque filter");
    h.succeed();
  }

  @GameTest(template = "empty")
  public static void partialBlockShapesOccludeSunlightLikeVanilla(final GameTestHelper h) {
    room(h, 6);
    // Top slabs fill the upper half of each cell, and covering every interior cell at y=3 leaves
    // no gap for light to go around.
    for (int x = 1; x <= 3; x++)
      for (int z = 1; z <= 3; z++)
        h.setBlock(new BlockPos(x, 3, z), Blocks.STONE_SLAB.defaultBlockState()
            .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP));
    h.assertTrue(sunlight(h, SAMPLE) == 0,
        "A continuous slab ceiling leaks skylight through its full face");
    // Clearing the layer checks that the field is recomputed after shaped blocks are removed, not
    // only when they are placed.
    for (int x = 1; x <= 3; x++)
      for (int z = 1; z <= 3; z++)
        h.setBlock(new BlockPos(x, 3, z), Blocks.AIR);
    h.assertTrue(sunlight(h, SAMPLE) == 15,
        "Removing shaped obstruction does not restore direct sunlight");
    h.succeed();
  }

  @GameTest(template = "empty")
  public static void lightDiffusesAroundShadowsRatherThanPassingThroughBlocks(
      final GameTestHelper h) {
    room(h, 6);
    // (3,1,2) is one step sideways from the fully lit centre column, so it reads 15 minus 1.
    h.assertTrue(sunlight(h, SAMPLE.east()) == 14,
        "Sideways sky diffusion does not attenuate by one");
    // One stone block in the centre column only blocks the straight path; the sample is still
    // reached around it through the neighbouring columns, so it must be strictly between 0 and 15.
    h.setBlock(new BlockPos(2, 3, 2), Blocks.STONE);
    final int shadow = sunlight(h, SAMPLE);
    h.assertTrue(shadow > 0 && shadow < 15,
        "Opaque block does not create a diffused shadow: " + shadow);
    for (int x = 1; x <= 3; x++)
      for (int z = 1; z <= 3; z++)
        h.setBlock(new BlockPos(x, 3, z), Blocks.STONE);
    h.assertTrue(sunlight(h, SAMPLE) == 0, "A sealed floor leaks artificial sunlight");
    h.succeed();
  }

  @GameTest(template = "empty")
  public static void panelPowerRemovalAndReloadDiscardOldSunlight(final GameTestHelper h) {
    room(h, 6);
    final BlockPos panel = new BlockPos(2, 6, 2);
    h.assertTrue(sunlight(h, SAMPLE) == 15, "Missing source");
    final BlockPos sample = h.absolutePos(SAMPLE);
    // A snapshot taken while the field is complete must already cover the sample and hold its
    // value of 15.
    final RayleighSky.LightSnapshot rendered = RayleighSky.snapshot(h.getLevel());
    h.assertTrue(rendered.near(sample)
        && rendered.light(sample.getX(), sample.getY(), sample.getZ()) == 15,
        "Renderer did not capture the completed sunlight field");
    // Replacing the panel with its default state, without LIT set to true, must clear the field at
    // once.
    h.setBlock(panel, SinguloBlocks.LAB_RAYLEIGH_PANEL.get());
    h.assertTrue(sunlight(h, SAMPLE) == 0, "Power loss leaves stale sunlight");
    // The snapshot captured earlier must still report 15, so later field changes do not write into
    // existing snapshots.
    h.assertTrue(rendered.light(sample.getX(), sample.getY(), sample.getZ())
        == 15,
        "A queued renderer snapshot was mutated after capture");
    h.assertTrue(RayleighSky.snapshot(h.getLevel())
        .light(sample.getX(), sample.getY(), sample.getZ()) == 0,
        "A new renderer snapshot retained disabled sunlight");
    h.setBlock(panel, SinguloBlocks.LAB_RAYLEIGH_PANEL.get().defaultBlockState()
        .setValue(RayleighPanelBlock.LIT, true));
    final RayleighPanelBlockEntity be = h.getBlockEntity(panel);
    // Calling the block entity's lifecycle hooks directly mimics a chunk unload and reload without
    // unloading any real chunk.
    be.onChunkUnloaded();
    h.assertTrue(sunlight(h, SAMPLE) == 0, "Unloaded panel retains its sunlight field");
    be.onLoad();
    h.assertTrue(sunlight(h, SAMPLE) == 15,
        "Loaded powered panel does not restore sunlight");
    // Replacing the panel with stone removes the block entity and must clear the field as well.
    h.setBlock(panel, Blocks.STONE);
    h.assertTrue(sunlight(h, SAMPLE) == 0, "Removed panel leaves stale sunlight");
    h.succeed();
  }

  @GameTest(template = "empty")
  public static void unobstructedSunlightIsNotLimitedToThirtyTwoBlocks(final GameTestHelper h) {
    // A 40-high room puts the panel 39 blocks above the sample, farther than the 32-block limit
    // the assertion message names.
    room(h, 40);
    try {
      h.assertTrue(sunlight(h, SAMPLE) == 15,
          "Artificial sunlight stops after 32 blocks");
    } finally {
      // Clears the tall column from y=5 up to 40 across the whole 5x5 footprint, even when the
      // assertion fails, so the tall walls are not left standing.
      for (int x = 0; x <= 4; x++)
        for (int z = 0; z <= 4; z++)
          for (int y = 5; y <= 40; y++)
            h.setBlock(new BlockPos(x, y, z), Blocks.AIR);
    }
    h.succeed();
  }

  @GameTest(template = "empty")
  public static void detectorUsesAttenuatedNoonLightAndCorrectInversion(final GameTestHelper h) {
    room(h, 6);
    // Both detectors stand one step sideways from the lit column, where the sunlight test above
    // expects 14.
    h.setBlock(SAMPLE.east(), Blocks.DAYLIGHT_DETECTOR);
    h.setBlock(SAMPLE.west(), Blocks.DAYLIGHT_DETECTOR.defaultBlockState()
        .setValue(DaylightDetectorBlock.INVERTED, true));
    // Waiting 30 ticks gives the detectors time to refresh their power from the light at their
    // positions.
    h.runAtTickTime(30, () -> {
      h.assertTrue(h.getBlockState(SAMPLE.east()).getValue(DaylightDetectorBlock.POWER) == 14,
          "Shadowed detector is forced to full 15");
      // Inverted power 1 is 15 minus 14, so the inverted detector also reads the attenuated level
      // instead of a forced full value.
      h.assertTrue(h.getBlockState(SAMPLE.west()).getValue(DaylightDetectorBlock.POWER) == 1,
          "Inverted detector ignores attenuated daylight");
      h.succeed();
    });
  }

  @GameTest(template = "empty")
  public static void artificialSunBurnsUndeadAtNightWithoutChangingWorldTimeOrWeather(
      final GameTestHelper h) {
    room(h, 6);
    final ServerLevel level = h.getLevel();
    // Time, weather flags and rain and thunder strengths are saved first so the finally block can
    // restore them.
    final long time = level.getDayTime();
    final boolean rain = level.getLevelData().isRaining();
    final boolean thunder = level.getLevelData().isThundering();
    final float rainStrength = level.getRainLevel(1f);
    final float thunderStrength = level.getThunderLevel(1f);
    final Zombie zombie = EntityType.ZOMBIE.create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
    try {
      // 18000 is night; with rain and thunder also set, vanilla logic alone would keep the zombie
      // from burning.
      level.setDayTime(18_000);
      level.getLevelData().setRaining(true);
      ((ServerLevelData) level.getLevelData()).setThundering(true);
      level.setRainLevel(1f);
      level.setThunderLevel(1f);
      // Recomputes the level's sky darkening from the new time and weather so vanilla brightness
      // reflects the dark, stormy night.
      level.updateSkyBrightness();
      final BlockPos p = h.absolutePos(SAMPLE);
      zombie.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0f, 0f);
      // isSunBurnTick is not public, so it is reached through reflection and called directly on
      // the zombie.
      final Method method = Mob.class.getDeclaredMethod("isSunBurnTick");
      method.setAccessible(true);
      // The sun-burn check is randomized, so poll it until it fires.
      boolean exposed = false;
      for (int i = 0; i < 4096 && !exposed; i++)
        exposed = (boolean) method.invoke(zombie);
      h.assertTrue(exposed, "Undead do not recognize artificial noon during a rainy night");
      h.assertFalse(level.isRainingAt(p), "Artificial sun is treated as rain exposure");
      // Moving 2.5 blocks east puts the zombie at relative x=4, inside the room's stone wall and
      // outside the lit interior.
      zombie.snapTo(p.getX() + 2.5, p.getY(), p.getZ() + 0.5, 0f, 0f);
      h.assertFalse((boolean) method.invoke(zombie), "Night outside the lit area is treated as day");
      h.assertTrue(level.getDayTime() == 18_000 && !level.isBrightOutside() && level.isRaining()
          && level.isThundering(), "Local noon changes global time/weather");
    } catch (final ReflectiveOperationException e) {
      throw new AssertionError(e);
    } finally {
      // Discards the zombie and restores the saved time, weather and sky brightness, whether the
      // test passed or threw.
      zombie.discard();
      level.setDayTime(time);
      level.getLevelData().setRaining(rain);
      ((ServerLevelData) level.getLevelData()).setThundering(thunder);
      level.setRainLevel(rainStrength);
      level.setThunderLevel(thunderStrength);
      level.updateSkyBrightness();
    }
    h.succeed();
  }
}
