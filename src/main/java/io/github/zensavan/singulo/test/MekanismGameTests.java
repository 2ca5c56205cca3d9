/*
 * Runs one game test of chemical handling with Mekanism present: a chemical tank beside a work
 * console, the console's stock view, and a blade android's carry tanks. The console sits at
 * (1,1,1) with the tank directly above it. Checks start five ticks after the blocks are placed.
 * One hydrogen sample serves as the key for every stock and tank query, and each amount asserted
 * follows from the transfers made before it.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.work.ChemicalSamples;
import io.github.zensavan.singulo.android.work.Chemicals;
import io.github.zensavan.singulo.android.work.ItemCount;
import io.github.zensavan.singulo.android.work.LiquidStores;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Mekanism 連携の統合テスト。Mekanism が入っていなければ失敗する（{@code -PwithMekanism} で走らせる）。
 */
@GameTestHolder("singulo_mekanism")
@PrefixGameTestTemplate(false)
public final class MekanismGameTests {
    /**
     * Template name used by the test; passed to the annotation as its template.
     */
    private static final String EMPTY = "empty";

    /**
     * Holds only static tests, so no instances are made.
     */
    private MekanismGameTests() {
    }

    /**
     * Builds a one-item stack from a path in the mod's own namespace, resolved through the item
     * registry.
     */
    private static ItemStack item(String path) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(path)));
    }

    /** ケミカルタンク・素材置き場・ブレードアンドロイドの化学物質タンクでの出し入れ。 */
    @GameTest(template = EMPTY)
    public static void chemicalTanks(GameTestHelper helper) {
        // Fails at once when Mekanism is absent, before any block is placed.
        helper.assertTrue(Chemicals.present(), "Mekanism が入っていない（-PwithMekanism で走らせる）");
        var consolePos = new BlockPos(1, 1, 1);
        var tankPos = consolePos.above();
        helper.setBlock(consolePos, SinguloBlocks.ANDROID_WORK_CONSOLE.get());

        // ケミカルタンクを置き、アイテムのコンポーネントをブロックエンティティに適用する
        Block tankBlock = BuiltInRegistries.BLOCK.getValue(Identifier.parse("mekanism:basic_chemical_tank"));
        // Placing the block alone leaves its entity without the item's component data.
        helper.setBlock(tankPos, tankBlock);
        helper.getLevel().getBlockEntity(helper.absolutePos(tankPos))
                .applyComponentsFromItemStack(new ItemStack(tankBlock));

        // Waits five ticks so the placed blocks and their entities are in place before being
        // queried.
        helper.runAfterDelay(5L, () -> {
            // Looks up the chemical store on the tank's upper face.
            var tank = Chemicals.store(helper.getLevel(), helper.absolutePos(tankPos), Direction.UP);
            helper.assertTrue(tank != null, "ケミカルタンクの化学物質の入れ口が見つからない");
            helper.assertTrue(Chemicals.exists("mekanism:hydrogen"), "水素が見つからない");
            // simulate=true は何も動かさないが、返す量は本番と同じ
            helper.assertTrue(tank.insert("mekanism:hydrogen", 5000L, true) == 5000L
                    && tank.amount("mekanism:hydrogen") == 0L,
                    "化学物質の挿入シミュレーションがタンクを変えた");
            // Only the real insert fills the tank, giving it 5000 of hydrogen.
            long inserted = tank.insert("mekanism:hydrogen", 5000L, false);
            helper.assertTrue(inserted == 5000L, "ケミカルタンクに水素が入らない: " + inserted);

            var console = (WorkConsoleBlockEntity) helper.getBlockEntity(consolePos);
            // Amount 1 only identifies hydrogen; quantities are always passed or read separately.
            var sample = ChemicalSamples.of("mekanism:hydrogen", 1L);
            // The console's stock must count the 5000 held in the tank above it.
            helper.assertTrue(ItemCount.get(console.stock(), sample) == 5000L,
                    "素材置き場の在庫に水素が数えられない");

            // 素材置き場の LiquidStores で化学物質を出し入れ
            var fluids = LiquidStores.at(helper.getLevel(), helper.absolutePos(consolePos));
            // The simulated drain of 1000 reports the full amount but leaves the stock at 5000.
            helper.assertTrue(fluids.drain(sample, 1000L, true) == 1000L
                    && fluids.amount(sample) == 5000L,
                    "素材置き場の抽出シミュレーションが在庫を変えた");
            long drained = LiquidStores.at(helper.getLevel(), helper.absolutePos(consolePos))
                    .drain(sample, 1000L, false);
            // A real drain of 1000 takes the stock from 5000 to 4000.
            helper.assertTrue(drained == 1000L && ItemCount.get(console.stock(), sample) == 4000L,
                    "素材置き場のケミカルタンクから取り出せない: " + drained);

            // ブレードアンドロイド: ガスタンクアップグレードで化学物質のタンク2つになる
            BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            a.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 1, 3))));
            helper.getLevel().addFreshEntity(a);
            // The gas tank upgrade goes into inventory slot 35.
            a.inventory().setItem(35, item("android_gas_tank_upgrade"));
            helper.assertTrue(a.hasChemTank() && !a.hasTank(),
                    "ガスタンクアップグレードで化学物質のタンクにならない");
            // The request is 70,000 but only 64,000 is accepted, so 6,000 is refused.
            helper.assertTrue(a.fillLiquid(sample, 70_000L, false) == 64_000L
                    && a.liquidAmount(sample) == 64_000L,
                    "化学物質のタンク2つに 64,000 mB 入らない: " + a.liquidAmount(sample));
            // 64,000 - 2,000 = 62,000.
            helper.assertTrue(a.drainLiquid(sample, 2000L, false) == 2000L
                    && a.liquidAmount(sample) == 62_000L,
                    "化学物質のタンクから出せない");

            // 再読み込みで化学物質の種類・量とガスタンク装備が保たれる
            BladeAndroid reloaded = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            // Saves the android and loads that data into a new entity.
            TestSaves.load(reloaded, TestSaves.save(a));
            helper.assertTrue(reloaded.hasChemTank() && reloaded.liquidAmount(sample) == 62_000L,
                    "再読み込みで化学物質の種類・量かタンク装備を失った");

            // 運搬タンクの抽出シミュレーションは内容を変えず、
            // 素材置き場への返却で量が失われも増えもしない
            helper.assertTrue(reloaded.drainLiquid(sample, 2000L, true) == 2000L
                    && reloaded.liquidAmount(sample) == 62_000L,
                    "運搬タンクの抽出シミュレーションが内容を変えた");
            // The 2,000 taken here comes from the reloaded copy, so the original android keeps its
            // 62,000.
            long carried = reloaded.drainLiquid(sample, 2000L, false);
            // The earlier LiquidStores is reused: the stock goes from 4,000 to 6,000 and the copy
            // from 62,000 to 60,000.
            helper.assertTrue(fluids.fill(sample, carried, false) == 2000L
                    && fluids.amount(sample) == 6000L
                    && reloaded.liquidAmount(sample) == 60_000L,
                    "運搬タンクから素材置き場への返却で化学物質を失うか増殖した");
            reloaded.discard();

            // 空にしてガス・液体アップグレードに付け替える
            a.drainLiquid(sample, 62_000L, false);
            // The original android was emptied of its 62,000 just before this swap.
            a.inventory().setItem(35, item("android_dual_tank_upgrade"));
            // With the dual upgrade each side holds 16,000.
            helper.assertTrue(a.chemCapacity() == 16_000 && a.fluidCapacity() == 16_000,
                    "ガス・液体アップグレードで、各 16,000 mB にならない");
            // Removes the test android before reporting success.
            a.discard();
            helper.succeed();
        });
    }

}
