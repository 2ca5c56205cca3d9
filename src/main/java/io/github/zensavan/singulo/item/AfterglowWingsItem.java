/*
 * Provides a wearable chest item that lets its wearer glide like an elytra, with a shift-triggered
 * boost and a sparkle trail. While the wearer is fall-flying, inventoryTick draws two trail
 * particles on the client and, on the server, turns a held shift key into a velocity boost gated
 * by the item cooldown. onFall cancels falls for anyone wearing the item. onEntityTick calls
 * inventoryTick on the client for the worn chest stack, so the trail code lives in one method.
 */
package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.LegacyItem;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Afterglow Wings, a worn elytra-variant.
 *
 * <ul>
 *   <li><b>Glide</b>: glider component - no falling damage while worn.</li>
 *   <li><b>Mid-air flap</b>: shift-key while gliding for a wing-beat boost (cooldown).</li>
 *   <li><b>Trail particles</b>: faint end-rod sparkles while gliding.</li>
 * </ul>
 * The flap is handled server-side based on the shift key.
 */
public class AfterglowWingsItem extends LegacyItem {
    /**
     * Ticks before the wings can flap again.
     */
    public static final int FLAP_COOLDOWN = 30;
    /**
     * The share of the look direction one flap adds to the velocity.
     */
    public static final double FLAP_SPEED = 0.85;
    /**
     * Record arguments in order: durability 0, chestplate defense 8, enchantment value 20, equip
     * sound, toughness 2.0, knockback resistance 0.0, repair-ingredient tag and equipment asset
     * key.
     */
    public static final ArmorMaterial MATERIAL = new ArmorMaterial(
            0,
            Map.of(ArmorType.CHESTPLATE, 8),
            20,
            SoundEvents.ARMOR_EQUIP_ELYTRA,
            2.0F, 0.0F, // toughness, knockback resistance
            TagKey.create(Registries.ITEM, Singulo.id("non_repairable")),
            ResourceKey.create(EquipmentAssets.ROOT_ID, Singulo.id("afterglow")));

    public AfterglowWingsItem(Item.Properties properties) {
        // The GLIDER component is what lets the worn stack start elytra flight;
        // setDamageOnHurt(false) keeps hits from wearing it down.
        super(properties
                .stacksTo(1)
                .fireResistant()
                .attributes(MATERIAL.createAttributes(ArmorType.CHESTPLATE))
                .enchantable(20)
                .component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.CHEST)
                        .setEquipSound(SoundEvents.ARMOR_EQUIP_ELYTRA)
                        .setDamageOnHurt(false)
                        .build())
                .component(DataComponents.GLIDER, Unit.INSTANCE));
    }

    public static void init() {}

    /** True iff {@code entity} has the wings equipped in their chest slot. */
    public static boolean wearing(LivingEntity entity) {
        return entity.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof AfterglowWingsItem;
    }

    /**
     * Returning false means the stack never loses durability, whether from gliding or from armor
     * hits.
     */
    public boolean isDamageable(ItemStack stack) {
        return false; // ageless gear
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!(entity instanceof Player player)) return;
        // This is a reference check, so a second copy carried elsewhere in the inventory does
        // nothing; only the stack actually in the chest slot proceeds.
        if (player.getItemBySlot(EquipmentSlot.CHEST) != stack) return;
        if (!player.isFallFlying()) return;
        if (level.isClientSide()) {
            // Faint end-rod trail when gliding - every other tick to keep the particle pool light.
            if (player.tickCount % 2 == 0) {
                // Places the sparks 0.6 blocks behind the player along the view direction.
                Vec3 back = player.getLookAngle().scale(-0.6);
                for (int i = -1; i <= 1; i += 2) {
                    // Look crossed with world-up gives a sideways vector; looking along +z,
                    // (0,0,1)×(0,1,0) = (-1,0,0), so i = -1 and 1 put sparks at x +1.4 and -1.4.
                    Vec3 right = player.getLookAngle().cross(new Vec3(0, 1, 0));
                    // Looking straight up or down makes the cross product nearly zero and
                    // unnormalisable, so the world x axis is used instead.
                    Vec3 side = right.lengthSqr() < 1e-4 ? new Vec3(i * 1.4, 0, 0) : right.normalize().scale(i * 1.4);
                    double px = player.getX() + back.x + side.x;
                    // The 0.9 lift puts the trail near chest height instead of at the feet.
                    double py = player.getY() + 0.9 + back.y;
                    double pz = player.getZ() + back.z + side.z;
                    level.addParticle(ParticleTypes.END_ROD, px, py, pz, 0, 0, 0);
                }
            }
            return;
        }
        // Server: shift during glide -> flap. 30-tick cooldown.
        if (player.isShiftKeyDown() && !player.getCooldowns().isOnCooldown(stack)) {
            // Adds 0.85 of the unit look vector plus 0.15 upward; heading along +x at velocity
            // (1,0,0) yields (1.85,0.15,0).
            Vec3 look = player.getLookAngle();
            player.setDeltaMovement(player.getDeltaMovement()
                    .add(look.scale(FLAP_SPEED))
                    .add(0, 0.15, 0));
            // Marks the velocity so the server pushes it to the client; otherwise the
            // client-controlled player would not feel the boost.
            player.hurtMarked = true;
            // Without this the boost would repeat every tick shift is held; it blocks flaps for 30
            // ticks.
            player.getCooldowns().addCooldown(stack, FLAP_COOLDOWN);
            // A null player means everyone in range hears it, the wearer included.
            level.playSound(null, player.blockPosition(),
                    SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.8F, 1.6F);
            level.playSound(null, player.blockPosition(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.4F);
            if (level instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0, player.getZ(),
                        24, 0.8, 0.3, 0.8, 0.08);
            }
        }
    }

    /**
     * Applies to any fall of a wearer, gliding or not.
     */
    public static void onFall(LivingFallEvent event) {
        if (wearing(event.getEntity())) {
            event.setDistance(0);
            event.setCanceled(true);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.singulo.afterglow_wings.tip_1").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.singulo.afterglow_wings.tip_2").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.singulo.afterglow_wings.tip_3").withStyle(ChatFormatting.GRAY));
    }

    /** Client-side: runs the glide trail for players wearing the wings. */
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Runs only on the client; slot -1 and false are passed on, and inventoryTick does not
        // read either.
        if (!event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!(chest.getItem() instanceof AfterglowWingsItem wings)) return;
        // Defer to inventoryTick to keep one source of truth.
        wings.inventoryTick(chest, player.level(), player, -1, false);
    }
}
