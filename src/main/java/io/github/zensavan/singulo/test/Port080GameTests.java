/*
 * Checks that progression data survives a reload, using a fresh entity or stack loaded from a
 * saved compound tag. The first test covers an android's patrol route and a foundry boss's line
 * and conveyor positions. The second covers area cards and chemical sample items, including how
 * their stack limit changes with their stored data. Each test isolates its fixture through Legacy
 * before building anything.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.BitAndroid;
import io.github.zensavan.singulo.android.work.AreaCardItem;
import io.github.zensavan.singulo.android.work.ChemicalSamples;
import io.github.zensavan.singulo.compat.Legacy;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.ruin.FactoryConveyorBlock;
import io.github.zensavan.singulo.ruin.FoundryOverseer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the "singulo_progression" namespace, and template names are used without a
 * class prefix.
 */
@GameTestHolder("singulo_progression")
@PrefixGameTestTemplate(false)
public final class Port080GameTests {
    @GameTest(template = "empty", batch = "port_080_saves")
    public static void patrolAndFoundryPositionsSurviveReload(GameTestHelper helper) {
        Legacy.isolateFixture(helper);
        ServerLevel level = helper.m_177100_();
        BitAndroid android = SinguloEntities.BIT_ANDROID.get().m_20615_(level);
        android.makeGuard(null, helper.m_177449_(new BlockPos(1, 1, 1)), 3, 30);
        List<BlockPos> route = List.of(helper.m_177449_(new BlockPos(2, 1, 2)), helper.m_177449_(new BlockPos(5, 1, 5)));
        android.setPatrol(route, true, true, 60);

        BitAndroid loaded = SinguloEntities.BIT_ANDROID.get().m_20615_(level);
        // Reload is simulated by saving the first android into a new tag and loading that tag into
        // a second, fresh entity.
        loaded.m_20258_(android.m_20240_(new CompoundTag()));
        // 10 is the compound tag type id
        ListTag locations = loaded.m_20240_(new CompoundTag()).m_128469_("patrol").m_128437_("route", 10);
        helper.m_246336_(locations.size() == 2, "Patrol route disappeared across old-format BlockPos NBT");
        // Index 1 is the second point, (5,1,5), so this checks the actual coordinates and not just
        // the count.
        helper.m_246336_(NbtUtils.m_129239_(locations.m_128728_(1)).equals(route.get(1)), "Patrol route coordinates changed");

        BlockPos line = new BlockPos(3, 1, 3);
        BlockPos belt = new BlockPos(4, 1, 3);
        // Both blocks are placed before the boss exists, so the conveyor has a RUNNING property to
        // read back after the reload.
        helper.m_177245_(line, SinguloBlocks.FACTORY_LINE.get());
        helper.m_177245_(belt, SinguloBlocks.FACTORY_CONVEYOR.get());
        FoundryOverseer boss = SinguloEntities.FOUNDRY_OVERSEER.get().m_20615_(level);
        boss.setLines(List.of(helper.m_177449_(line)));
        boss.setConveyors(List.of(helper.m_177449_(belt)));
        FoundryOverseer restored = SinguloEntities.FOUNDRY_OVERSEER.get().m_20615_(level);
        restored.m_20258_(boss.m_20240_(new CompoundTag()));
        helper.m_246336_(restored.intactLines().equals(List.of(helper.m_177449_(line))), "Foundry line positions disappeared on reload");
        // Conveyor positions are checked indirectly: setConveyors(true) acts on the restored
        // positions, so if they were lost the belt block would not change state.
        restored.setConveyors(true);
        helper.m_246336_(level.m_8055_(helper.m_177449_(belt)).m_61143_(FactoryConveyorBlock.RUNNING),
                "Foundry conveyor positions disappeared on reload");
        // Switches the conveyor back off before the test finishes.
        restored.setConveyors(false);
        helper.m_177412_();
    }

    @GameTest(template = "empty", batch = "port_080_cards")
    public static void areaAndChemicalCardsKeepNbtAndStackRules(GameTestHelper helper) {
        Legacy.isolateFixture(helper);
        ItemStack card = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(Singulo.id("area_card")));
        // A blank card stacks to 64. After the area from (1,2,3) to (5,6,7) is recorded, the limit
        // must drop to 1.
        helper.m_246336_(card.m_41741_() == 64, "Blank area cards do not stack");
        AreaCardItem.record(card, helper.m_177100_(), new BlockPos(1, 2, 3), new BlockPos(5, 6, 7));
        // The card is saved and reloaded, so the checks read the stored data rather than the
        // in-memory stack.
        card = ItemStack.m_41712_(card.m_41739_(new CompoundTag()));
        helper.m_246336_(card.m_41741_() == 1 && AreaCardItem.second(card).equals(new BlockPos(5, 6, 7)),
                "Recorded area cards lost their NBT or stack limit");
        AreaCardItem.clear(card);
        // After clearing, the card must stack to 64 again and match a freshly made blank card, so
        // any leftover recorded data fails this check.
        helper.m_246336_(card.m_41741_() == 64 && ItemStack.m_150942_(card, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(Singulo.id("area_card")))),
                "Cleared area card does not match a blank card");

        // The id joins a family and a resource id with "|", and the amount is a long (64000). Both
        // must come back unchanged after the tag reload.
        ItemStack chemical = ChemicalSamples.of("infusion|mekanism:carbon", 64000L);
        ItemStack reloaded = ItemStack.m_41712_(chemical.m_41739_(new CompoundTag()));
        helper.m_246336_(ChemicalSamples.id(reloaded).equals("infusion|mekanism:carbon") && ChemicalSamples.amount(reloaded) == 64000L,
                "Chemical family or amount disappeared from the sample NBT");
        helper.m_177412_();
    }
}
