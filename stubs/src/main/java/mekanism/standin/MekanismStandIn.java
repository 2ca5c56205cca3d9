// Stand-in for the Mekanism mod itself (its chemicals, basic chemical tank and QIO dashboard); the real mod ships apart.
package mekanism.standin;

import java.util.function.Supplier;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The {@code mekanism} mod as the compat code meets it: two gases, a basic chemical tank (block and item)
 * behind the {@code mekanism:chemical_handler} capabilities, and a QIO dashboard on its own frequency.
 * Its jar (classifier {@code mekanism}) is on the class path only under the Maven profile {@code withMekanism}.
 */
@Mod("mekanism")
public final class MekanismStandIn {
    private static final Identifier HANDLER = Identifier.fromNamespaceAndPath("mekanism", "chemical_handler");
    /** The capabilities the compat code looks up by the same name. */
    public static final BlockCapability<IChemicalHandler, Direction> CHEMICAL_BLOCK =
            BlockCapability.createSided(HANDLER, IChemicalHandler.class);
    public static final ItemCapability<IChemicalHandler, Void> CHEMICAL_ITEM =
            ItemCapability.createVoid(HANDLER, IChemicalHandler.class);

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("mekanism");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("mekanism");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "mekanism");
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "mekanism");

    public static final DeferredBlock<ChemicalTankBlock> TANK = BLOCKS.registerBlock("basic_chemical_tank",
            ChemicalTankBlock::new, BlockBehaviour.Properties.of().strength(3.5f));
    public static final DeferredBlock<QioDashboardBlock> DASHBOARD = BLOCKS.registerBlock("qio_dashboard",
            QioDashboardBlock::new, BlockBehaviour.Properties.of().strength(3.5f));
    public static final DeferredItem<BlockItem> TANK_ITEM = ITEMS.registerSimpleBlockItem(TANK);
    public static final DeferredItem<BlockItem> DASHBOARD_ITEM = ITEMS.registerSimpleBlockItem(DASHBOARD);
    public static final Supplier<BlockEntityType<ChemicalTankBlock.Entity>> TANK_ENTITY = BLOCK_ENTITIES.register(
            "basic_chemical_tank", () -> new BlockEntityType<>(ChemicalTankBlock.Entity::new, TANK.get()));
    public static final Supplier<BlockEntityType<QioDashboardBlock.Entity>> DASHBOARD_ENTITY = BLOCK_ENTITIES.register(
            "qio_dashboard", () -> new BlockEntityType<>(QioDashboardBlock.Entity::new, DASHBOARD.get()));
    /** What a tank item holds, kept when it is placed. */
    public static final Supplier<DataComponentType<ChemicalTank.Stored>> STORED = COMPONENTS.registerComponentType(
            "chemical", builder -> builder.persistent(ChemicalTank.Stored.CODEC));

    public MekanismStandIn(IEventBus modBus) {
        // Mekanism's own registry, which no register event of the host fills: the mod fills it as it is built.
        gas("hydrogen", 0xFFE8F4FF);
        gas("oxygen", 0xFF6CC8F0);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener(RegisterCapabilitiesEvent.class, event -> {
            event.registerBlockEntity(CHEMICAL_BLOCK, TANK_ENTITY.get(), (tank, side) -> tank.tank);
            event.registerItem(CHEMICAL_ITEM, (stack, context) -> new ChemicalTank.OnItem(stack), TANK_ITEM);
        });
    }

    private static void gas(String name, int tint) {
        Identifier id = Identifier.fromNamespaceAndPath("mekanism", name);
        Registry.register(MekanismAPI.CHEMICAL_REGISTRY, id, new Chemical(
                Component.translatable("chemical.mekanism." + name), tint, id.withPrefix("chemical/"), true));
    }
}
