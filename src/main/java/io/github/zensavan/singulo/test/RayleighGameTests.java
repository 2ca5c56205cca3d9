/*
 * Game tests that place Rayleigh panels, energy blocks and daylight detectors, then check lighting
 * and redstone output at set ticks. The first test builds a stone box whose ceiling holds a
 * powered panel. At tick 60 it checks the lit states, the sky light and both detectors, then
 * removes the energy source; at tick 120 it compares the plain detector with vanillaSignal's
 * recomputation. The second test checks that a lab panel takes no energy, lights from
 * LabPower.restore and drops nothing. The third runs the detector ticker by hand in the Nether and
 * puts back every block it changed.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.ruin.lab.LabPower;
import io.github.zensavan.singulo.ruin.lab.RayleighPanelBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.DaylightDetectorBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * レイリーパネルが給電中に真下を真昼にすることのゲームテスト。
 * <ul>
 *   <li>受電器から給電されたパネルは点き、給電が切れると消える。</li>
 *   <li>点灯中のパネルの真下では空の明るさが 15 になり、日照センサーが真昼の値を出す。</li>
 *   <li>隣り合うパネルにも電力が届く。</li>
 * </ul>
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class RayleighGameTests {

    /** テスト用の空のテンプレート名。 */
    private static final String EMPTY = "empty";

    /**
     * Holds only static test methods, so no instance is ever made.
     */
    private RayleighGameTests() {
    }

    /**
     * The 400-tick timeout leaves room past the tick-120 check, which is where succeed is called.
     */
    @GameTest(template = EMPTY, timeoutTicks = 400)
    public static void poweredPanelMakesNoonBelow(GameTestHelper helper) {
        // At y 5 the panel sits in the ceiling layer and replaces one of its stone blocks.
        BlockPos panel = new BlockPos(2, 5, 2);    // 受電器から給電されるパネル
        // The receiver rests on top of the panel, and the source rests on top of the receiver, so
        // energy runs straight down from source to receiver to panel.
        BlockPos receiver = new BlockPos(2, 6, 2);
        BlockPos source = new BlockPos(2, 7, 2);
        // At y 1 the sensor is on the floor inside the box, four blocks below the panel.
        BlockPos sensor = new BlockPos(2, 1, 2);   // 普通の日照センサー
        // This sensor sits directly under adjacentPanel, so its check also depends on adjacentPanel being lit.
        BlockPos inverted = new BlockPos(3, 1, 2); // 反転させた日照センサー
        // One step east of the main panel, also in the ceiling; it touches the main panel but not
        // the receiver.
        BlockPos adjacentPanel = new BlockPos(3, 5, 2);   // 隣接する副パネル。本体から電力が届くはず

        // 周囲と天井を石で囲い、空の光を遮る（天井の一部はパネルに置き換わる）。
        for (int x = 0; x <= 5; x++) {
            for (int z = 0; z <= 5; z++) {
                for (int y = 1; y <= 5; y++) {
                    // y == 5 fills the whole 6x6 ceiling, while y 1 to 4 fill only the border
                    // walls; this leaves the 4x4 interior enclosed so any sky light inside must
                    // come from the panels.
                    if (y == 5 || x == 0 || x == 5 || z == 0 || z == 5) {
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                }
            }
        }
        // Panels are placed after the stone loop so that they overwrite ceiling stone.
        helper.setBlock(panel, SinguloBlocks.RAYLEIGH_PANEL.get());
        helper.setBlock(adjacentPanel, SinguloBlocks.RAYLEIGH_PANEL.get());
        helper.setBlock(receiver, SinguloBlocks.GRAVITY_PANEL_RECEIVER.get());
        helper.setBlock(source, SinguloBlocks.CREATIVE_ENERGY_SOURCE.get());
        helper.setBlock(sensor, Blocks.DAYLIGHT_DETECTOR);
        helper.setBlock(inverted,
                Blocks.DAYLIGHT_DETECTOR.defaultBlockState().setValue(DaylightDetectorBlock.INVERTED, true));

        helper.runAtTickTime(60, () -> {
            helper.assertTrue(helper.getBlockState(panel).getValue(RayleighPanelBlock.LIT),
                    "受電器から電力を送っているのに点かない");
            helper.assertTrue(helper.getBlockState(adjacentPanel).getValue(RayleighPanelBlock.LIT),
                    "つながったパネルに電力が届かない");
            // absolutePos is needed because level queries take world coordinates, while helper
            // positions are relative to the test structure.
            helper.assertTrue(helper.getLevel().getBrightness(LightLayer.SKY, helper.absolutePos(sensor)) == 15,
                    "真下が明るくならない");
            helper.assertTrue(helper.getBlockState(sensor).getValue(DaylightDetectorBlock.POWER) == 15,
                    "日照センサーが真昼の値にならない: " + helper.getBlockState(sensor).getValue(DaylightDetectorBlock.POWER));
            // 反転センサーは真昼なら 0 になる
            helper.assertTrue(helper.getBlockState(inverted).getValue(DaylightDetectorBlock.POWER) == 0,
                    "反転した日照センサーが0にならない");
            // Removing the source at the end of the tick-60 checks starts the power-off phase that
            // tick 120 examines.
            helper.setBlock(source, Blocks.AIR);
        });

        // 電源を外してから時間を置き、パネルが消えたあとの状態を確かめる。
        helper.runAtTickTime(120, () -> {
            helper.assertFalse(helper.getBlockState(panel).getValue(RayleighPanelBlock.LIT),
                    "電力が切れても点いたまま");
            // センサーはバニラと同じ計算の値に戻っているはず
            int expected = vanillaSignal(helper, sensor);
            // The expected value is computed at this same tick instead of being fixed, because the
            // enclosed sensor's reading depends on the current sun angle and sky darkening.
            helper.assertTrue(helper.getBlockState(sensor).getValue(DaylightDetectorBlock.POWER) == expected,
                    "消えたあと、ふつうの日照センサーの値に戻らない: "
                            + helper.getBlockState(sensor).getValue(DaylightDetectorBlock.POWER) + " (expected " + expected + ")");
            helper.succeed();
        });
    }

    /**
     * バニラの（反転していない）日照センサーと同じ計算で、期待される出力を求める。
     */
    private static int vanillaSignal(GameTestHelper helper, BlockPos pos) {
        ServerLevel level = helper.getLevel();
        // Sky darkening rises at night, so brightness can drop to zero or below here.
        int brightness = level.getBrightness(LightLayer.SKY, helper.absolutePos(pos)) - level.getSkyDarken();
        float angle = level.getSunAngle(1.0F);
        if (brightness > 0) {
            // The angle is pulled toward whichever end of the 0 to 2π range is nearer: 0 when it
            // is below π, and 2π otherwise.
            float toward = angle < (float) Math.PI ? 0.0F : (float) (Math.PI * 2);
            // This pulls the sun angle 20% toward 0 or 2π. For example, angle = π/2 becomes 0.4π, cos
            // is about 0.309, and a brightness of 15 gives round(4.64) = 5.
            angle += (toward - angle) * 0.2F;
            brightness = Math.round(brightness * Mth.cos(angle));
        }
        // Clamping keeps the result in the 0 to 15 redstone range; a negative brightness becomes
        // 0.
        return Mth.clamp(brightness, 0, 15);
    }

    @GameTest(template = EMPTY)
    public static void labPanelFollowsFacilityPowerAndDropsNothing(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 3, 2);
        helper.setBlock(pos, SinguloBlocks.LAB_RAYLEIGH_PANEL.get());
        // The absolute position is needed for the capability and drop queries below, which go
        // directly to the level.
        BlockPos abs = helper.absolutePos(pos);

        // 研究所のパネルは FE の受け口を持たない
        helper.assertTrue(helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, abs, null) == null,
                "研究所のパネルが FE を受ける");

        // 施設の電力を戻すとパネルが点く
        LabPower.restore(helper.getLevel(),
                new BoundingBox(abs.getX() - 1, abs.getY() - 1, abs.getZ() - 1,
                        abs.getX() + 1, abs.getY() + 1, abs.getZ() + 1));
        // The check comes right after restore with no tick delay, so the test needs restore to
        // change the block state immediately.
        helper.assertTrue(helper.getBlockState(pos).getValue(RayleighPanelBlock.LIT),
                "研究所の電力で点かない");

        // 研究所のパネルは何も落とさず、作ったパネルは自分を落とす
        List<ItemStack> drops = Block.getDrops(helper.getBlockState(pos), helper.getLevel(), abs, null);
        // Drops are computed without an entity or tool.
        helper.assertTrue(drops.isEmpty(),
                "研究所のパネルが何かを落とす: " + drops);
        // This evaluates the crafted panel's default state at the same position with an iron
        // pickaxe as the tool, without placing the block.
        List<ItemStack> made = Block.getDrops(SinguloBlocks.RAYLEIGH_PANEL.get().defaultBlockState(),
                helper.getLevel(), abs, null, null, new ItemStack(Items.IRON_PICKAXE));
        // The drop must be exactly one stack of the panel's own item.
        helper.assertTrue(made.size() == 1 && made.get(0).is(SinguloBlocks.RAYLEIGH_PANEL.get().asItem()),
                "作ったパネルが自分を落とさない");

        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void skylessDetectorTickerFollowsPanelPower(GameTestHelper helper) {
        // The Nether is taken from the server; the test's own level is not used for any blocks in
        // this test.
        ServerLevel level = helper.getLevel().getServer().getLevel(Level.NETHER);
        helper.assertTrue(level != null && !level.dimensionType().hasSkyLight(), "Missing skyless dimension fixture");
        DaylightDetectorBlock block = (DaylightDetectorBlock) Blocks.DAYLIGHT_DETECTOR;
        // A null ticker means the detector never ticks in this level.
        BlockEntityTicker<DaylightDetectorBlockEntity> ticker =
                block.getTicker(level, block.defaultBlockState(), BlockEntityType.DAYLIGHT_DETECTOR);
        helper.assertTrue(ticker != null,
                "Daylight detector never updates beneath a panel in a skyless dimension");
        // succeedWhen runs the lambda again each tick until it stops throwing, so any failed
        // assertion inside it just waits for a later tick.
        helper.succeedWhen(() -> {
            // The detector only updates on 20-tick boundaries of the Nether's game time,
            // so wait until that level reaches one.
            helper.assertTrue(level.getGameTime() % 20 == 0, "Waiting for detector update tick");
            // The test's x and z carry over into the Nether, at height 200.
            BlockPos sensor = helper.absolutePos(new BlockPos(2, 1, 2)).atY(200);
            // The panel sits two blocks above the sensor, with an air gap between them.
            BlockPos panel = sensor.above(2);
            BlockState oldSensor = level.getBlockState(sensor);
            BlockState oldGap = level.getBlockState(sensor.above());
            BlockState oldPanel = level.getBlockState(panel);
            try {
                level.setBlockAndUpdate(sensor, block.defaultBlockState());
                level.setBlockAndUpdate(sensor.above(), Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(panel, SinguloBlocks.RAYLEIGH_PANEL.get().defaultBlockState()
                        .setValue(RayleighPanelBlock.LIT, true));
                DaylightDetectorBlockEntity be = (DaylightDetectorBlockEntity) level.getBlockEntity(sensor);
                // The ticker is called directly so the check does not wait for the level's own
                // block entity ticking.
                ticker.tick(level, sensor, level.getBlockState(sensor), be);
                helper.assertTrue(level.getBlockState(sensor).getValue(DaylightDetectorBlock.POWER) == 15,
                        "Powered panel does not update skyless detector");
                // getRawBrightness with a darkening of 11 must still give 15, so the panel's light
                // is not reduced by sky darkening.
                helper.assertTrue(level.getBrightness(LightLayer.SKY, sensor) == 15
                                && level.getRawBrightness(sensor, 11) == 15,
                        "Artificial skylight is absent/darkened in a skyless dimension");
                // The default state is unlit, which switches the panel off.
                level.setBlockAndUpdate(panel, SinguloBlocks.RAYLEIGH_PANEL.get().defaultBlockState());
                ticker.tick(level, sensor, level.getBlockState(sensor), be);
                helper.assertTrue(level.getBlockState(sensor).getValue(DaylightDetectorBlock.POWER) == 0,
                        "Skyless detector stays powered after panel turns off");
            } finally {
                // The finally block restores the saved states even when an assertion throws, so
                // later retries start from the original Nether blocks.
                level.setBlockAndUpdate(sensor, oldSensor);
                level.setBlockAndUpdate(sensor.above(), oldGap);
                level.setBlockAndUpdate(panel, oldPanel);
            }
        });
    }
}
