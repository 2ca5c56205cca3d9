/*
 * Runs two server game tests that push a machine recipe and a filled fluid canister through their
 * save and sync paths and check that nothing changes on the way back. The recipe test parses JSON
 * into a recipe, writes it into a byte buffer and reads it back with the same serializer. The
 * canister test turns the stack into a compound tag, loads it again, then sends the loaded stack
 * through a byte buffer. Each test first isolates its fixture through Legacy and releases its
 * buffer in a finally block.
 */
package io.github.zensavan.singulo.test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.Legacy;
import io.github.zensavan.singulo.item.FluidCanisterItem;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.registry.SinguloFluids;
import io.github.zensavan.singulo.registry.SinguloItems;
import io.netty.buffer.Unpooled;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the "singulo" namespace with unprefixed template names, so "empty" is looked up
 * as written.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class LegacyRecipeGameTests {
    /**
     * Only holds static test methods, so no instance is ever made.
     */
    private LegacyRecipeGameTests() {
    }

    @GameTest(template = "empty", batch = "legacy_recipe_roundtrip")
    public static void byproductSurvivesJsonAndNetwork(GameTestHelper helper) {
        Legacy.isolateFixture(helper);
        MachineRecipe.Serializer serializer = new MachineRecipe.Serializer();
        // The literal values here (8 raw copper, 6 copper ingots, 1 bismuth ingot, time 100,
        // energy 80) are the same numbers the checks below compare against, so change both
        // together.
        JsonObject json = JsonParser.parseString("""
                {"station":"catalytic_reactor","time":100,"energy":80,
                 "ingredients":[{"ingredient":{"item":"minecraft:raw_copper"},"count":8}],
                 "result":{"id":"minecraft:copper_ingot","count":6},
                 "byproduct":{"id":"singulo:bismuth_ingot","count":1}}
                """).getAsJsonObject();
        MachineRecipe recipe = serializer.m_6729_(Singulo.id("roundtrip"), json);
        // The unpooled buffer must be released, and the finally block does that even when a check
        // throws midway.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            serializer.m_6178_(buf, recipe);
            // The id is passed in separately, so reading takes the recipe's own id plus the buffer
            // contents.
            MachineRecipe decoded = serializer.m_8005_(recipe.id(), buf);
            helper.m_246336_(decoded.result().m_150930_(Items.f_151052_) && decoded.result().m_41613_() == 6,
                    "Recipe result changed during synchronization");
            helper.m_246336_(decoded.byproduct().m_150930_(BuiltInRegistries.f_257033_.m_7745_(Singulo.id("bismuth_ingot"))) && decoded.byproduct().m_41613_() == 1,
                    "Recipe byproduct was lost during synchronization");
            helper.m_246336_(decoded.ingredients().get(0).count() == 8 && decoded.time() == 100 && decoded.energy() == 80,
                    "Recipe costs changed during synchronization");
            // An empty buffer shows the reader consumed exactly what the writer wrote; a field
            // that is written but never read would leave bytes here.
            helper.m_246336_(buf.readableBytes() == 0, "Recipe packet has unread bytes");
        } finally {
            buf.release();
        }
        helper.m_177412_();
    }

    @GameTest(template = "empty", batch = "legacy_canister_roundtrip")
    public static void canisterSurvivesSaveAndNetwork(GameTestHelper helper) {
        Legacy.isolateFixture(helper);
        // The checks below compare against this same 731 amount and hydrogen fluid.
        FluidStack fluid = new FluidStack(SinguloFluids.get("hydrogen"), 731);
        ItemStack canister = FluidCanisterItem.filled(new ItemStack(SinguloItems.FLUID_CANISTER.get()), fluid);
        // The tag save and load comes first, so the network step sends the reloaded stack rather
        // than the original.
        ItemStack loaded = ItemStack.m_41712_(canister.m_41739_(new CompoundTag()));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.m_130055_(loaded);
            ItemStack decoded = buf.m_130267_();
            FluidStack contents = FluidCanisterItem.fluid(decoded);
            helper.m_246336_(contents.isFluidEqual(fluid) && contents.getAmount() == 731,
                    "Canister fluid changed during save/network roundtrip");
            // If the capability is missing, orElse(null) makes the check fail rather than throw.
            IFluidHandlerItem cap = decoded.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).orElse(null);
            helper.m_246336_(cap != null && cap.getFluidInTank(0).getAmount() == 731,
                    "Restored canister capability does not expose its contents");
        } finally {
            buf.release();
        }
        helper.m_177412_();
    }
}
