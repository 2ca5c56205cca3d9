package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.energy.SinguloItemEnergy;

import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The metric drive: held in either hand, it bends the space ahead of a sprinting player, who runs
 * faster for as long as the drive's energy pays for it. The boost is a transient movement-speed
 * modifier, added and removed as the player starts and stops.
 */
public class MetricDriveItem extends Item {
    /** Id of the movement-speed modifier. */
    static final Identifier BOOST = Singulo.id("metric_drive");
    /** Extra speed while the drive runs, as a share of the final speed (+100%). */
    static final double SPEED_BONUS = 1.0;
    /** Energy (FE) each tick of running takes. */
    static final int ENERGY_PER_TICK = 40;

    private final int capacity;

    public MetricDriveItem(Item.Properties properties, int capacity) {
        super(properties.stacksTo(1));
        this.capacity = capacity;
    }

    /** The most energy (FE) one drive holds, which its item energy capability offers. */
    public int capacity() {
        return capacity;
    }

    /** Game-bus listener: runs the held drive of a sprinting player, or takes the boost away. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        boolean running = player.isSprinting() && pay(player);
        // Vanilla rejects a modifier whose id is already applied, so it is only added when absent.
        boolean applied = speed.hasModifier(BOOST);
        if (running && !applied) {
            speed.addTransientModifier(new AttributeModifier(
                    BOOST, SPEED_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!running && applied) {
            speed.removeModifier(BOOST);
        }
    }

    /** Takes one tick's energy from the first held drive able to pay it. */
    private static boolean pay(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof MetricDriveItem drive) {
                var energy = new SinguloItemEnergy(stack, drive.capacity);
                if (energy.extractEnergy(ENERGY_PER_TICK, true) == ENERGY_PER_TICK) {
                    energy.extractEnergy(ENERGY_PER_TICK, false);
                    return true;
                }
            }
        }
        return false;
    }
}
