/*
 * Game tests checking that a Caps provider invalidates the optionals it handed out when the energy
 * handler it serves is removed or replaced. Each test builds a provider around an AtomicReference,
 * takes an optional, changes the reference and queries again. Nothing else calls into the
 * provider, so the old optional goes invalid only on that second query.
 */
package io.github.zensavan.singulo.forgecompat;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.gametest.GameTestDontPrefix;
import net.minecraftforge.gametest.GameTestHolder;

@GameTestHolder(value = "singulo", namespace = "singulo")
@GameTestDontPrefix
public final class CapabilityGameTests {
    @SuppressWarnings("unchecked")
    private static ICapabilityProvider provider(AtomicReference<EnergyStorage> value) throws Exception {
        // Provider is a private nested class, so it is reached by its binary name, through a
        // reflective constructor taking the erased owner and entry list types.
        var type = Class.forName(Caps.class.getName() + "$Provider");
        var constructor = (Constructor<ICapabilityProvider>) type.getDeclaredConstructor(
                Object.class, List.class);
        constructor.setAccessible(true);

        // The entry's supplier reads the reference on every call, so setting the reference changes
        // what the provider sees without rebuilding anything.
        var entry = new RegisterCapabilitiesEvent.Entry<Object>(ForgeCapabilities.ENERGY,
                (owner, side) -> value.get());
        return constructor.newInstance(new Object(), List.of(entry));
    }

    @GameTest(template = "empty")
    public static void removedHandlerInvalidatesCachedOptional(GameTestHelper helper) throws Exception {
        var value = new AtomicReference<>(new EnergyStorage(100));
        var provider = provider(value);
        var old = provider.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH);
        helper.assertTrue(old.isPresent(), "Initial capability missing");

        // With the handler gone, the provider must return an empty optional and invalidate the one
        // issued before.
        value.set(null);
        helper.assertFalse(provider.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).isPresent(),
                "Removed handler still exposed");
        helper.assertFalse(old.isPresent(), "External cached handler remains valid after removal");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void replacementHandlerInvalidatesCachedOptional(GameTestHelper helper) throws Exception {
        var value = new AtomicReference<>(new EnergyStorage(100));
        var provider = provider(value);
        var old = provider.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH);

        var replacement = new EnergyStorage(200);
        value.set(replacement);
        var current = provider.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH);

        helper.assertFalse(old.isPresent(), "Old handler retained after replacement");
        // Checked by identity, since the provider must expose the exact replacement object.
        helper.assertTrue(current.resolve().orElse(null) == replacement, "Replacement handler not exposed");
        helper.succeed();
    }
}
