package io.github.zensavan.singulo.ruin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

/** Drops boss rewards where the player can recover them and splits encounter rolls fairly. */
public final class BossLoot {
    private BossLoot() {
    }

    /**
     * Spawns a boss-loot item, or adds it to captured drops; returns null for empty stacks or on the client.
     */
    static ItemEntity drop(net.minecraft.world.entity.LivingEntity entity, Vec3 position, ItemStack stack) {
        if (stack.isEmpty() || entity.level().isClientSide())
            return null;
        ItemEntity item = new ItemEntity(entity.level(), position.x, position.y, position.z, stack, 0, 0.15, 0);
        item.setDefaultPickUpDelay();
        item.setUnlimitedLifetime();
        // Mark the entity as boss loot.
        item.getPersistentData().putBoolean("singulo_boss_loot", true);
        // While drops are being captured, the item joins that list instead of being spawned
        // directly.
        if (entity.captureDrops() != null)
            entity.captureDrops().add(item);
        else
            entity.level().addFreshEntity(item);
        return item;
    }

    /** Spectators cannot collect ordinary rewards and must not steal a living player's share. */
    static boolean recipient(net.minecraft.world.entity.player.Player player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /** Splits the reward among players, or drops persistent orbs when there are none. */
    static void experience(ServerLevel level, Vec3 position, int reward,
            List<? extends net.minecraft.world.entity.player.Player> players) {
        if (reward <= 0)
            return;
        if (players.isEmpty()) {
            orbs(level, position, reward);
            return;
        }
        // The remainder goes one point each to the first players in list order, so 10 points for 3
        // players gives 4, 3, 3. With fewer points than players, the later players get nothing.
        int base = reward / players.size();
        int remainder = reward % players.size();
        for (int index = 0; index < players.size(); index++) {
            net.minecraft.world.entity.player.Player player = players.get(index);
            int given = base + (index < remainder ? 1 : 0);
            if (given <= 0)
                continue;
            // Mending is paid from each share before any experience is granted, and only server
            // players are repaired.
            int leftover = player instanceof ServerPlayer serverPlayer
                    ? repair(serverPlayer, given) : given;
            if (leftover > 0)
                player.giveExperiencePoints(leftover);
        }
        // The sound plays once for the whole party, even when every point went to repairs.
        level.playSound(null, position.x, position.y, position.z, SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 1, 1);
    }

    /** Repairs random damaged items that mend with experience, returning the unspent experience. */
    static int repair(ServerPlayer player, int experience) {
        int remaining = experience;
        // Each pass picks a random damaged item with an XP-repair enchantment.
        while (remaining > 0) {
            var candidate = EnchantmentHelper.getRandomItemWith(
                    EnchantmentEffectComponents.REPAIR_WITH_XP, player, ItemStack::isDamaged);
            if (candidate.isEmpty())
                break;
            ItemStack stack = candidate.get().itemStack();
            int durability = EnchantmentHelper.modifyDurabilityToRepairFromXp(
                    player.level(), stack, remaining);
            int repaired = Math.min(durability, stack.getDamageValue());
            if (repaired <= 0)
                break;
            stack.setDamageValue(stack.getDamageValue() - repaired);
            // Points are spent in proportion to the repair done. Remaining 10, durability 20 and
            // damage 6 spend 6*10/20 = 3, leaving 7. The long product avoids int overflow. If the
            // share rounds to 0 the loop still ends, because every pass lowers some item's damage.
            remaining -= (int) ((long) repaired * remaining / durability);
        }
        return remaining;
    }

    /** Spawns boss-loot orbs with a reserved age. */
    private static void orbs(ServerLevel level, Vec3 position, int reward) {
        for (int amount : protectedOrbValues(reward)) {
            ExperienceOrb orb = new ExperienceOrb(level, position.x, position.y, position.z, amount);
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            orb.saveWithoutId(output);
            CompoundTag tag = output.buildResult();
            // The age is set through the saved tag, so the orb is saved, edited and reloaded
            // before it is added.
            tag.putShort("Age", Short.MIN_VALUE);
            orb.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
            orb.getPersistentData().putBoolean("singulo_boss_loot", true);
            level.addFreshEntity(orb);
        }
    }

    /** Orb values produced by vanilla's orb splitting. */
    public static final Set<Integer> VANILLA_ORB_VALUES = Set.of(
            1, 3, 7, 17, 37, 73, 149, 307, 617, 1237, 2477);

    /** Splits a reward into even orb values, with one orb of 5 for odd rewards of at least five. */
    public static List<Integer> protectedOrbValues(int reward) {
        List<Integer> values = new ArrayList<>();
        int remaining = reward;
        // Taking 5 from an odd reward leaves an even rest. Odd rewards below 5 keep their odd
        // point, so 3 gives 2, then 1.
        if (remaining % 2 == 1 && remaining >= 5) {
            values.add(5);
            remaining -= 5;
        }
        while (remaining > 0) {
            // This is the largest vanilla orb size for the rest, rounded down to even and at least
            // 2, so an even rest stays even and reaches exactly zero. A reward of 7 gives 5, then
            // 2.
            int value = remaining >= 2 ? Math.max(2, ExperienceOrb.getExperienceValue(remaining) & ~1) : remaining;
            values.add(value);
            remaining -= value;
        }
        return values;
    }
}
