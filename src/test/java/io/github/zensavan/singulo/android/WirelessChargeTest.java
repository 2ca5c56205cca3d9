/*
 * Tests how receiveWireless moves charge from a charger item into a blade android. A helper
 * creates an android with a given charge. Each test reads the configured rate from the pack
 * balance, then checks one case each: a normal charge, a charge capped by the battery, and a
 * charge capped by the FE the charger holds.
 */
package io.github.zensavan.singulo.android;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * A carried charger pays 100 FE for every {@code portableChargePerTick} charge points it gives, so a
 * full battery costs what the charger's tooltip counts; it never fills past the battery or pays more
 * than it holds.
 */
class WirelessChargeTest {
    private static BladeAndroid android(ServerLevel level, int charge) {
        BladeAndroid android = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        android.setCharge(charge);
        return android;
    }

    @Test
    void chargerPaysHundredFePerTickOfCharge() {
        ServerLevel level = Androids.level();
        int rate = PackBalance.value(ServerConfig.PORTABLE_CHARGE_PER_TICK);
        BladeAndroid android = android(level, 0);
        ItemStack charger = new ItemStack(SinguloItems.ANDROID_CHARGER.get());
        AndroidChargerItem.energy(charger).receiveEnergy(100_000, false);

        // With arguments 10 and 1, the android gains 10 × rate points. The charger pays 100 FE for
        // each of the ten ticks, so 100,000 drops by 1,000 to 99,000.
        assertEquals(10 * rate, android.receiveWireless(charger, 10, 1));
        assertEquals(10 * rate, android.charge());
        assertEquals(100_000 - 10 * 100, AndroidChargerItem.energy(charger).getEnergyStored());
    }

    @Test
    void chargeStopsAtTheBatteryAndAtTheChargersEnergy() {
        ServerLevel level = Androids.level();
        int rate = PackBalance.value(ServerConfig.PORTABLE_CHARGE_PER_TICK);
        ItemStack charger = new ItemStack(SinguloItems.ANDROID_CHARGER.get());
        AndroidChargerItem.energy(charger).receiveEnergy(100_000, false);
        BladeAndroid nearlyFull = android(level, 0);
        // The battery is set 5 points short of maxCharge.
        nearlyFull.setCharge(nearlyFull.maxCharge() - 5);

        // Only 5 points fit, so 5 come back even though ten ticks were offered. The now-full
        // battery then takes 0.
        assertEquals(5, nearlyFull.receiveWireless(charger, 10, 1));
        assertEquals(0, nearlyFull.receiveWireless(charger, 10, 1));

        ItemStack weak = new ItemStack(SinguloItems.ANDROID_CHARGER.get());
        // 100 FE pays for exactly one tick, so the empty android gains one rate's worth and the
        // charger ends at 0.
        AndroidChargerItem.energy(weak).receiveEnergy(100, false);
        BladeAndroid empty = android(level, 0);
        assertEquals(rate, empty.receiveWireless(weak, 10, 1));
        assertEquals(0, AndroidChargerItem.energy(weak).getEnergyStored());
    }
}
