/*
 * Handles a client's request to fill a machine menu with a recipe's ingredients, either one set or
 * as many as fit. The server rate-limits each player and checks that the open menu matches the
 * packet and a real machine of the same type. It then resolves and adjusts the recipe and asks
 * MachineRecipeTransfer for a plan. On machines that need it, the recipe is selected, and only
 * then is the plan applied.
 */
package io.github.zensavan.singulo.network;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineMenu;
import io.github.zensavan.singulo.machine.MachineRecipeTransfer;
import io.github.zensavan.singulo.machine.RecipeSelection;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.RecipeTweaks;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 機械GUIのレシピ補充要求(クライアント→サーバ)。
 *
 * 判断はサーバ:開いているmenuが対象機の物か、レシピがこの機械で使えるか、
 * 補充できるかをすべて検証してから補充する。
 */
public record MachineRecipeTransferPayload(int containerId, Identifier recipeId,
                                           boolean maxTransfer) implements CustomPacketPayload {

    public static final Type<MachineRecipeTransferPayload> TYPE =
            new Type<>(Singulo.id("machine_recipe_transfer"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MachineRecipeTransferPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MachineRecipeTransferPayload::containerId,
            Identifier.STREAM_CODEC, MachineRecipeTransferPayload::recipeId,
            ByteBufCodecs.BOOL, MachineRecipeTransferPayload::maxTransfer,
            MachineRecipeTransferPayload::new);

    /**
     * 最小処理間隔(tick)。前回からこれ未満の要求は捨てる
     */
    static final int MIN_INTERVAL = 4;

    /**
     * Holds the tick of the last accepted request for each player; the weak keys let a player
     * object leave the map once nothing else holds it.
     */
    private static final Map<Player, Long> LAST = new WeakHashMap<>();

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(MachineRecipeTransferPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            long now = player.level().getGameTime();
            Long last = LAST.get(player);
            // Requests within MIN_INTERVAL ticks are dropped: with last at 100, a request at 102
            // is ignored while one at 104 passes. If game time is below last, the gap is negative
            // and the request is still handled.
            if (last != null && now - last < MIN_INTERVAL && now >= last) {
                return;
            }
            // The time is recorded before any validation, so a request that later fails its checks
            // still starts a new interval; dropped requests leave it unchanged.
            LAST.put(player, now);
            if (!(player.containerMenu instanceof MachineMenu menu)
                    || menu.containerId != payload.containerId || !menu.stillValid(player)) {
                return;
            }
            // menuの位置に同じ種類の機械が実在することを確認する
            if (!(player.level().getBlockEntity(menu.pos()) instanceof MachineBlockEntity machine)
                    || machine.type() != menu.type()) {
                return;
            }
            // The recipe lookup below needs recipeAccess from the ServerLevel.
            if (!(player.level() instanceof ServerLevel level)) {
                return;
            }
            RecipeHolder<?> holder = level.recipeAccess()
                    .byKey(ResourceKey.create(Registries.RECIPE, payload.recipeId)).orElse(null);
            if (holder == null || !(holder.value() instanceof MachineRecipe recipe)) {
                return;   // 該当する機械レシピなし
            }
            // RecipeTweaks で調整したレシピを使う。null=使えないレシピ
            MachineRecipe adjusted = RecipeTweaks.adjust(payload.recipeId, recipe);
            if (adjusted == null) {
                return;
            }
            MachineRecipeTransfer.Plan plan = MachineRecipeTransfer.plan(menu, adjusted, payload.maxTransfer);
            if (plan == null) {
                return;   // 補充できない(plan==null)
            }
            // 補充する前にレシピを選ぶ
            if (menu.type().selectsRecipe()) {
                // A negative index returns before apply, so no items move; otherwise the recipe is
                // chosen by pressing menu button 100 plus its index, for example button 103 for
                // index 3.
                int index = RecipeSelection.indexOf(player.level(), menu.type(), payload.recipeId);
                if (index < 0) {
                    return;   // この機械で作れないレシピ
                }
                menu.clickMenuButton(player, 100 + index);
            }
            MachineRecipeTransfer.apply(menu, plan);
        });
    }
}
