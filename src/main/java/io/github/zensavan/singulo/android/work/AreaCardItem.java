/*
 * Records a two-corner work area on a card in its custom_data, driven by sneak right-clicks. useOn
 * stores a first corner together with its dimension, then a second corner on the next click, and
 * refuses a second corner farther than MAX_SIZE on any axis. use wipes the record when the player
 * sneaks in the air. The static helpers read and write the same record, and a recorded card is
 * held to a stack size of 1 until clear restores the item's default.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.compat.LegacyItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;

/**
 * 作業エリアを記録するメモリカード。
 *
 * <ul>
 *   <li>ブロックに向けて <b>スニーク右クリック</b>: 同じ次元の座標を 2 回指定すると矩形を記録</li>
 *   <li>空中でのスニーク右クリック: 記録を消す</li>
 * </ul>
 *
 * 1 組の角を 2 点だけ記録するので、L 字や飛び地は組にできません。
 * 記録済みのものはスタックさせず、1 枚ずつ扱います。
 */
public class AreaCardItem extends LegacyItem {

    /** 一辺の上限（向かい合う角の差）。 */
    public static final int MAX_SIZE = 128;

    /** custom_data 内で記録を入れるキー。 */
    private static final String KEY = "area";

    /**
     * Blank cards stack up to 64. Only recording narrows one card to a stack size of 1, through
     * the MAX_STACK_SIZE component.
     */
    public AreaCardItem(Properties properties) {
        super(properties.stacksTo(64));
    }

    /**
     * スニークのときだけ点を記録する。非スニークの右クリックは PASS にする。
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Without sneaking, the click passes on so normal block use goes ahead. Use with no player
        // also passes.
        if (player == null || !player.isSecondaryUseActive()) return InteractionResult.PASS;

        Level level = context.getLevel();
        // The client reports success without touching the stack, so the record is written only on
        // the server.
        if (level.isClientSide()) return Interactions.sidedSuccess(true);

        BlockPos pos = context.getClickedPos();
        ItemStack held = context.getItemInHand();

        BlockPos a = first(held);
        // A click is the second corner only when a first corner exists, there is no second one yet
        // and the stored dimension matches. Every other case falls through to recordFirst and
        // restarts the area, including a card that already holds both corners or one recorded in
        // another dimension.
        boolean isSecond = a != null && second(held) == null && sameDimension(held, level);

        // 2 点目が MAX_SIZE を超えるなら記録しない
        if (isSecond && (Math.abs((long) a.getX() - pos.getX()) > MAX_SIZE
                || Math.abs((long) a.getY() - pos.getY()) > MAX_SIZE
                || Math.abs((long) a.getZ() - pos.getZ()) > MAX_SIZE)) {
            // The differences are taken as long so extreme coordinates cannot overflow int. The
            // limit applies to the corner difference, so x 0 to x 128 passes while x 129 is
            // refused. The check runs before the split, so a refused click leaves the held stack
            // unchanged.
            player.sendOverlayMessage(Component.translatable(
                    "message.singulo.area_card.too_large", MAX_SIZE));
            return InteractionResult.FAIL;
        }

        // 書き込むのは 1 枚だけ。スタックが厚いときは 1 枚ぶん切り離し、他は持ち主に返す。
        ItemStack stack = held.getCount() > 1 ? held.split(1) : held;

        if (isSecond) {
            recordSecond(stack, pos);
            // box is non-null here because recordSecond has just added b to a card that already
            // held a.
            BoundingBox box = box(stack);
            player.sendOverlayMessage(Component.translatable(
                    "message.singulo.area_card.recorded",
                    box.getXSpan(), box.getYSpan(), box.getZSpan()));
        } else {
            recordFirst(stack, level, pos); // 点を取り直す扱い
            player.sendOverlayMessage(Component.translatable(
                    "message.singulo.area_card.first", pos.getX(), pos.getY(), pos.getZ()));
        }
        // After a split, held keeps the rest of the stack and the written card needs its own slot.
        // A single held card was written in place, so nothing moves.
        if (stack != held && !player.getInventory().add(stack)) {
            player.drop(stack, false); // 手持ちが満杯なら床へ
        }
        // The pitch reads the written stack: 1.4 after a first corner and 1.8 once both corners
        // are stored.
        level.playSound(null, pos, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
                SoundSource.PLAYERS, 0.6F, second(stack) == null ? 1.4F : 1.8F);
        return Interactions.sidedSuccess(false);
    }

    /**
     * Clearing needs both a sneak and a recorded first corner, so a blank card used in the air
     * passes. The record is removed on the server only, while both sides report success.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // 記録済みのカードをスニーク右クリックしたときだけ記録を消す
        if (player.isSecondaryUseActive() && first(held) != null) {
            if (!level.isClientSide()) {
                clear(held);
                player.sendOverlayMessage(Component.translatable("message.singulo.area_card.cleared"));
            }
            return Interactions.sidedSuccess(held, level.isClientSide());
        }
        return Interactions.pass(held);
    }

    // ---- データ ----

    public static void recordFirst(ItemStack stack, Level level, BlockPos pos) {
        // A fresh compound replaces any earlier record, so a stored second corner is dropped
        // whenever the first corner is taken again.
        CompoundTag inner = new CompoundTag();
        inner.putLong("a", pos.asLong());
        inner.putString("dim", level.dimension().identifier().toString());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(KEY, inner));
        // 記録済みはスタックさせない
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
    }

    /**
     * Writes b into the area compound that recordFirst creates, which is why record calls the two
     * in that order.
     */
    public static void recordSecond(ItemStack stack, BlockPos pos) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.getCompoundOrEmpty(KEY).putLong("b", pos.asLong()));
    }

    /** 両点をそのまま記録する。 */
    public static void record(ItemStack stack, Level level, BlockPos a, BlockPos b) {
        recordFirst(stack, level, a);
        recordSecond(stack, b);
    }

    public static void clear(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove(KEY));
        // 記録を取り除いたら custom_data 自体を畳む（{} を残さない）。
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd != null && cd.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        }
        // スタックさせない上書きを外し、アイテム本来の最大スタック数に戻す。
        stack.set(DataComponents.MAX_STACK_SIZE, stack.getItem().getDefaultMaxStackSize());
    }

    /**
     * Reads from a copy of custom_data, so the returned compound is a snapshot and edits to it
     * never reach the stack.
     */
    private static @org.jspecify.annotations.Nullable CompoundTag data(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        CompoundTag tag = cd.copyTag();
        return tag.contains(KEY) ? tag.getCompoundOrEmpty(KEY) : null;
    }

    /** 角 A。未記録なら {@code null}。 */
    public static @org.jspecify.annotations.Nullable BlockPos first(ItemStack stack) {
        CompoundTag tag = data(stack);
        // The contains check separates a missing corner from a stored one, so the getLongOr
        // default is never decoded as a position.
        return tag != null && tag.contains("a") ? BlockPos.of(tag.getLongOr("a", 0L)) : null;
    }

    /** 角 B。未記録なら {@code null}。 */
    public static @org.jspecify.annotations.Nullable BlockPos second(ItemStack stack) {
        CompoundTag tag = data(stack);
        return tag != null && tag.contains("b") ? BlockPos.of(tag.getLongOr("b", 0L)) : null;
    }

    /** 角が両方そろっているときだけ、その 2 点を角とする矩形を返す。 */
    public static @org.jspecify.annotations.Nullable BoundingBox box(ItemStack stack) {
        BlockPos a = first(stack);
        BlockPos b = second(stack);
        return a == null || b == null ? null : BoundingBox.fromCorners(a, b);
    }

    /** 記録した次元が今いるレベルと同じなら {@code true}（2 点目を別次元に置かせないために使う）。 */
    public static boolean sameDimension(ItemStack stack, Level level) {
        // A card with no record gives false, which keeps useOn on the first-corner path.
        CompoundTag tag = data(stack);
        return tag != null
                && tag.getStringOr("dim", "").equals(level.dimension().identifier().toString());
    }

    public static boolean isCard(ItemStack stack) {
        return stack.getItem() instanceof AreaCardItem;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        BlockPos a = first(stack);
        BlockPos b = second(stack);
        // The tooltip shows one of three states: no record, first corner only with a prompt for
        // the next, or both corners with the box sizes and a hint.
        if (a == null) {
            tooltip.add(Component.translatable("tooltip.singulo.area_card.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (b == null) {
            tooltip.add(Component.translatable("tooltip.singulo.area_card.first",
                    a.getX(), a.getY(), a.getZ()).withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("tooltip.singulo.area_card.next")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        BoundingBox box = BoundingBox.fromCorners(a, b);
        tooltip.add(Component.translatable("tooltip.singulo.area_card.area",
                a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.singulo.area_card.size",
                box.getXSpan(), box.getYSpan(), box.getZSpan()).withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("tooltip.singulo.area_card.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
