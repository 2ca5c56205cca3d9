/*
 * Declares every container menu type the mod adds, each as a deferred entry in the game's menu
 * registry under the "singulo" namespace. Each entry pairs a registry path with a client-side
 * factory. When the server opens one of these menus it sends an extra data buffer along, and the
 * game calls the matching client method with the window id, the player inventory and that buffer
 * to build the client copy. The holders stay unresolved until REGISTER is attached to the mod
 * event bus, so calling get() on one before registry loading fails.
 */
package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.machine.MachineMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's menu types. */
public final class SinguloMenus {
    /**
     * The one register that every holder below is added to; its "singulo" namespace is joined to
     * each path, so MACHINE ends up as "singulo:machine" and DEVICE as "singulo:device".
     */
    public static final DeferredRegister<MenuType<?>> REGISTER =
            DeferredRegister.create(Registries.MENU, "singulo");

    /**
     * The supplier runs only while the menu registry is being filled, not when this class loads;
     * the client method it names must take the window id, the player inventory and the extra-data
     * buffer, in that order.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> MACHINE =
            REGISTER.register("machine", () -> IMenuTypeExtension.create(MachineMenu::client));

    // --- machine devices ---
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.machine.DeviceMenu>> DEVICE =
            REGISTER.register("device", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.machine.DeviceMenu::client));
    /**
     * The generic argument ties this holder to CatalystDeviceMenu, so get() on it returns a
     * MenuType of exactly that class without a cast.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.machine.CatalystDeviceMenu>> CATALYST_DEVICE =
            REGISTER.register("catalyst_device", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.machine.CatalystDeviceMenu::client));
    /**
     * On the client the factory has only the inventory and the buffer to work from, so whatever
     * identifies the SMES being opened has to travel in that buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.machine.SmesMenu>> SMES =
            REGISTER.register("smes", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.machine.SmesMenu::client));
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.machine.ThermoelectricGeneratorMenu>> THERMOELECTRIC_GENERATOR =
            REGISTER.register("thermoelectric_generator", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.machine.ThermoelectricGeneratorMenu::client));
    /**
     * Each path in this register has to be distinct, since the path alone is the key within the
     * "singulo" namespace.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.machine.GeneratorSlotsMenu>> GENERATOR_SLOTS =
            REGISTER.register("generator_slots", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.machine.GeneratorSlotsMenu::client));

    // --- logistics ---
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.drone.DronePortMenu>> DRONE_PORT =
            REGISTER.register("drone_port", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.drone.DronePortMenu::client));
    /**
     * Like the drone port above, the client side is built by a static client method that reads
     * back the buffer the server wrote when opening the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.drone.DroneStationMenu>> DRONE_STATION =
            REGISTER.register("drone_station", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.drone.DroneStationMenu::client));
    /**
     * Registered as "singulo:food_printer"; the path string, not the field name, is the id the
     * game stores and sends.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.food.FoodPrinterMenu>> FOOD_PRINTER =
            REGISTER.register("food_printer", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.food.FoodPrinterMenu::client));
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.dye.RgbDyeStationMenu>> RGB_DYE_STATION =
            REGISTER.register("rgb_dye_station", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.dye.RgbDyeStationMenu::client));

    // --- androids: the android's own menu (buffer: entity id), the station (buffer: position), the printer in hand (buffer: hand) ---
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.android.AndroidMenu>> ANDROID =
            REGISTER.register("android", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.android.AndroidMenu::client));
    /**
     * The client factory must read the buffer fields in the same order and types the server wrote
     * them, or the client menu is built from the wrong values.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.android.AndroidStationMenu>> ANDROID_STATION =
            REGISTER.register("android_station", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.android.AndroidStationMenu::client));
    /**
     * The hand is read from the buffer rather than from the player's current selection, so the
     * client copy follows the hand the server chose when opening.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.android.PortablePrinterMenu>> PORTABLE_PRINTER =
            REGISTER.register("portable_printer", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.android.PortablePrinterMenu::client));

    // --- android work ---
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.android.work.WorkConsoleMenu>> ANDROID_WORK_CONSOLE =
            REGISTER.register("android_work_console", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.android.work.WorkConsoleMenu::client));
    /**
     * The three work-block menus use the "android_" prefix in their paths even though their fields
     * also carry it.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.android.work.SupplyPortMenu>> ANDROID_SUPPLY_PORT =
            REGISTER.register("android_supply_port", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.android.work.SupplyPortMenu::client));
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.android.work.DeliveryPortMenu>> ANDROID_DELIVERY_PORT =
            REGISTER.register("android_delivery_port", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.android.work.DeliveryPortMenu::client));
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.android.work.RecipeRackMenu>> ANDROID_RECIPE_RACK =
            REGISTER.register("android_recipe_rack", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.android.work.RecipeRackMenu::client));

    // --- reactor, wormholes, cosmic chambers, Genesis ---
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.reactor.PenroseReactorMenu>> PENROSE_REACTOR =
            REGISTER.register("penrose_reactor", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.reactor.PenroseReactorMenu::client));
    /**
     * Lazy creation inside the supplier also keeps WormholeStabilizerMenu from loading until the
     * registry event asks for it.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.wormhole.WormholeStabilizerMenu>> WORMHOLE_STABILIZER =
            REGISTER.register("wormhole_stabilizer", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.wormhole.WormholeStabilizerMenu::client));
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.cosmic.CosmicMenu>> COSMIC =
            REGISTER.register("cosmic", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.cosmic.CosmicMenu::client));
    /**
     * The last entry; adding a menu means adding a holder here with a unique path and a client
     * method of the same shape.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<io.github.zensavan.singulo.genesis.GenesisCoreMenu>> GENESIS_CORE =
            REGISTER.register("genesis_core", () -> IMenuTypeExtension.create(io.github.zensavan.singulo.genesis.GenesisCoreMenu::client));

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloMenus() {
    }
}
