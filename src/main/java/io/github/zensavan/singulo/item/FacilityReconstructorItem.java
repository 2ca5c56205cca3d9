/*
 * Rebuilds a ruin facility in two server-side steps. A first use checks permission, asks
 * RuinReconstruction for a plan at the clicked block, announces its bounds and remembers a Target
 * for the player. A sneaking second use with the same plan and the same stack within 30 seconds
 * applies the plan. The confirmations map is the only state carried between calls, and it is read
 * only by removing the entry, so each warning can be confirmed at most once.
 */
package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.ruin.RuinReconstruction;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.ModConfigSpec;

/** 遺跡ファシリティを再構築する道具: 1回目で範囲を警告し、スニークしながらもう一度使うと実行する。 */
public final class FacilityReconstructorItem extends Item {
    /**
     * 600 ticks, which is 30 seconds at the normal 20 ticks per second.
     */
    private static final long CONFIRM_TICKS = 20L * 30L;
    /**
     * Weak keys let an entry disappear once its ServerPlayer object is no longer referenced
     * elsewhere.
     */
    private final Map<ServerPlayer, Target> confirmations = new WeakHashMap<>();

    public FacilityReconstructorItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.FAIL;
        }
        if (player.isSpectator()) {
            confirmations.remove(player);
            return InteractionResult.FAIL;
        }
        MinecraftServer server = level.getServer();
        boolean owner = server.isSingleplayerOwner(new NameAndId(player.getGameProfile()));
        // A world not opened to LAN is limited to its owner; on any other server the config value
        // decides.
        if (server.isSingleplayer() && !server.isPublished()) {
            if (!owner) return deny(player, "permission");
        } else {
            ModConfigSpec.ConfigValue<String> value = ServerConfig.MULTIPLAYER_ACCESS;
            // Falls back to the declared default while the config is not loaded.
            String access = ServerConfig.SPEC.isLoaded() ? value.get() : value.getDefault();
            switch (access) {
                case "everyone" -> {}
                case "admins_only" -> {
                    if (!owner && !Commands.LEVEL_GAMEMASTERS.check(player.permissions())) return deny(player, "permission");
                }
                // Any value other than the two known ones turns the tool off.
                default -> {
                    return deny(player, "disabled");
                }
            }
        }

        BlockPos clicked = context.getClickedPos();
        // A null plan means nothing can be rebuilt here, and it also discards any pending
        // confirmation.
        RuinReconstruction.Plan plan = RuinReconstruction.plan(level, clicked, player.isCreative());
        if (plan == null) {
            confirmations.remove(player);
            return notify(player, "unavailable");
        }

        ItemStack stack = context.getItemInHand();
        // The pending entry is taken out unconditionally, so any mismatch or failure below forces
        // a fresh warning.
        Target confirmed = confirmations.remove(player);
        // This use only warns if the player is not sneaking, has no pending warning, or the level,
        // stack instance, expiry, facility or bounds differ.
        if (!player.isSecondaryUseActive() || confirmed == null || !confirmed.matches(level, plan, stack)) {
            BoundingBox bounds = plan.bounds();
            // While another non-spectator player overlaps the area, no warning is issued and
            // nothing is stored.
            if (level.getPlayers(other -> other != player && !other.isSpectator() && other.getBoundingBox().intersects(plan.area())).size() > 0) {
                return notify(player, "occupied");
            }
            player.sendSystemMessage(Component.translatable(
                    "item.singulo.facility_reconstructor.warning",
                    Component.translatable("ruin.singulo." + plan.facility()),
                    bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()
            ).withStyle(ChatFormatting.RED));
            // Expiry is absolute game time: a warning given at tick 1000 can be confirmed up to
            // tick 1600 inclusive.
            confirmations.put(player, new Target(level, clicked.immutable(), stack, level.getGameTime() + CONFIRM_TICKS, plan.facility(), bounds));
            return InteractionResult.CONSUME;
        }
        // Checked again because players may have walked in during the confirmation window.
        if (!level.getPlayers(other -> other != player && !other.isSpectator() && other.getBoundingBox().intersects(plan.area())).isEmpty()) {
            return notify(player, "occupied");
        }
        if (!RuinReconstruction.apply(level, plan)) {
            return notify(player, "failed");
        }
        // Instant-build abilities keep the tool; otherwise one successful rebuild spends it.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return notify(player, "complete");
    }

    /**
     * Denials also drop the pending warning, so losing access cancels a half-finished
     * confirmation.
     */
    private InteractionResult deny(ServerPlayer player, String key) {
        confirmations.remove(player);
        return notify(player, key);
    }

    /**
     * Every outcome returns CONSUME, so denials and failures are still reported as handled.
     */
    private static InteractionResult notify(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable("item.singulo.facility_reconstructor." + key));
        return InteractionResult.CONSUME;
    }

    private record Target(ServerLevel level, BlockPos anchor, ItemStack stack, long expiresAt, String facility, BoundingBox bounds) {
        boolean matches(ServerLevel currentLevel, RuinReconstruction.Plan plan, ItemStack currentStack) {
            BoundingBox currentBounds = plan.bounds();
            // The stack is compared by identity, so a different ItemStack instance, such as a
            // copy, does not confirm; the bounds are compared coordinate by coordinate.
            return level == currentLevel
                    && anchor.equals(plan.anchor())
                    && stack == currentStack
                    && expiresAt >= currentLevel.getGameTime()
                    && facility.equals(plan.facility())
                    && bounds.minX() == currentBounds.minX()
                    && bounds.minY() == currentBounds.minY()
                    && bounds.minZ() == currentBounds.minZ()
                    && bounds.maxX() == currentBounds.maxX()
                    && bounds.maxY() == currentBounds.maxY()
                    && bounds.maxZ() == currentBounds.maxZ();
        }
    }
}
