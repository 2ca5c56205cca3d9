/*
 * Defines a charger item that stores energy in its stack, with capacity, pull amount, wireless
 * speed, range and bar color all taken from its tier. Right-clicking a block that exposes an
 * energy capability fills it on the server. find picks the highest-tier charger in the main
 * inventory or offhand that holds at least a minimum charge. For the top-up tier, inventoryTick
 * runs topUp every TOP_UP_INTERVAL ticks, but only from the first such charger found, and topUp
 * passes the stack to nearby owned guard androids below half charge. The bar and tooltip show
 * stored energy against the tier's capacity.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.compat.LegacyItem;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.EnergyText;
import io.github.zensavan.singulo.energy.EnergyTransfers;
import io.github.zensavan.singulo.energy.SinguloItemEnergy;
import io.github.zensavan.singulo.generated.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;

public class AndroidChargerItem extends LegacyItem {

    /** アンドロイド1台分の電力（FE）。 */
    public static final int PER_ANDROID = 10000;
    /** 既定の容量（1台分 × 30）。 */
    public static final int CAPACITY = PER_ANDROID * 30;
    /** これを下回ったアンドロイドを自動補充の対象にする（50%）。 */
    public static final float TOP_UP_BELOW = 0.5f;
    /** 自動補充の対象スキャン間隔（tick単位）。 */
    public static final int TOP_UP_INTERVAL = 10;

    /**
     * Fixed for each registered item, so every stack of this item shares one tier.
     */
    private final Tier tier;

    /**
     * チャージャーの段階（MK1/MK2/MK3）。
     * capacity: 容量（FE）／pull: 1回にブロックから引き出す量／speed: 無線充電の速さ／range: 無線の届く距離（m）
     * ／topUp: 自動補充を行うか／bar: 耐久バーの色。
     */
    public enum Tier {
        MK1(300_000, 100_000, 1, 4.0, false, 0x78E1FF),
        MK2(1_500_000, 500_000, 2, 8.0, false, 0xB48CFF),
        /**
         * MK3 is the only tier with topUp set, so only its chargers ever run the wireless top-up.
         */
        MK3(8_000_000, 2_500_000, 4, 16.0, true, 0xFF9A4A);

        public final int capacity;
        public final int pull;
        public final int speed;
        public final double range;
        public final boolean topUp;
        /**
         * An RGB color returned unchanged by getBarColor.
         */
        final int bar;

        Tier(int capacity, int pull, int speed, double range, boolean topUp, int bar) {
            this.capacity = capacity;
            this.pull = pull;
            this.speed = speed;
            this.range = range;
            this.topUp = topUp;
            this.bar = bar;
        }
    }

    public AndroidChargerItem(Properties properties) {
        this(properties, Tier.MK1);
    }

    public AndroidChargerItem(Properties properties, Tier tier) {
        // Limits stacks to one item, because each stack keeps its own energy.
        super(properties.stacksTo(1));
        this.tier = tier;
    }

    public Tier tier() {
        return tier;
    }

    /** スタックのチャージャーの段を返す（チャージャー以外はMK1扱い）。 */
    public static Tier tierOf(ItemStack stack) {
        // Any other item resolves to MK1, so energy() on a foreign stack still gets a capacity.
        return stack.getItem() instanceof AndroidChargerItem charger ? charger.tier : Tier.MK1;
    }

    /** このスタックに入っている電力を扱う能力。容量はスタックの段から決まる。 */
    public static SinguloItemEnergy energy(ItemStack stack) {
        return new SinguloItemEnergy(stack, tierOf(stack).capacity);
    }

    /**
     * 充電に必要な残量があるチャージャーのうち、最上位の段のものを返す。無ければ {@link ItemStack#EMPTY}。
     */
    public static ItemStack find(Player player) {
        int rate = PackBalance.value(ServerConfig.PORTABLE_CHARGE_PER_TICK);
        // A zero rate returns no charger, which also keeps the ceilDiv below from dividing by
        // zero.
        if (rate == 0) {
            return ItemStack.EMPTY;
        }
        ItemStack best = ItemStack.EMPTY;
        for (ItemStack candidate : chargers(player)) {
            // 使うのに最低限必要な残量
            long cost = Math.ceilDiv(100L * tierOf(candidate).speed, rate);
            if (energy(candidate).getEnergyStored() >= cost
                    && (best.isEmpty() || tierOf(candidate).ordinal() > tierOf(best).ordinal())) {
                best = candidate;
            }
        }
        return best;
    }

    /** インベントリ（装備スロット以外）とオフハンドにあるチャージャーを全部返す。 */
    private static List<ItemStack> chargers(Player player) {
        List<ItemStack> out = new ArrayList<>();
        // The offhand is not part of this list, so it is checked separately below and ends up
        // last.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.getItem() instanceof AndroidChargerItem) {
                out.add(stack);
            }
        }
        ItemStack offhand = player.getOffhandItem();
        if (offhand.getItem() instanceof AndroidChargerItem) {
            out.add(offhand);
        }
        return out;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity owner, int slot, boolean selected) {
        // Runs only for top-up tiers, only on the server, only when held by a player, and only on
        // game ticks divisible by 10.
        if (!tier.topUp || !(level instanceof ServerLevel serverLevel)
                || !(owner instanceof Player player) || level.getGameTime() % TOP_UP_INTERVAL != 0) {
            return;
        }
        // 補充を担うのは、最初に見つかった自動補充対応のチャージャー1枚だけ（複数枚での重複補充を防ぐ）。
        ItemStack onlyTopUp = chargers(player).stream().filter(stack2 -> tierOf(stack2).topUp).findFirst().orElse(ItemStack.EMPTY);
        // Compares object identity, so only the exact stack instance that chargers() found first
        // goes on to top up.
        if (onlyTopUp != stack) {
            return;
        }
        topUp(serverLevel, player, stack);
    }

    /**
     * 持ち主の周囲で残量が半分を下回ったアンドロイドへ無線で電力を補充する。自動補充に対応した段のチャージャーだけが行う。
     * 条件：同じ持ち主・護衛・印刷済み・充電中でない・半径内。補充できた台数を返す。
     */
    public static int topUp(ServerLevel level, Player player, ItemStack source) {
        // The tier comes from the source stack, so a stack whose tier lacks topUp, including any
        // non-charger, returns 0.
        Tier tier = tierOf(source);
        int rate = PackBalance.value(ServerConfig.PORTABLE_CHARGE_PER_TICK);
        if (!tier.topUp || rate == 0) {
            return 0;
        }
        int count = 0;
        // The search box is a cube inflated by the range, and the squared-distance test trims it
        // to a sphere, e.g. 16 blocks for MK3 gives a limit of 256.
        List<RuinAndroid> candidates = level.getEntitiesOfClass(RuinAndroid.class,
                player.getBoundingBox().inflate(tier.range),
                android -> android.isAlive() && android.printed() && android.isGuard()
                        && player.getUUID().equals(android.owner())
                        && android.distanceToSqr(player) <= tier.range * tier.range
                        && android.chargeFraction() < TOP_UP_BELOW
                        && !RuinAndroid.charging(android.state()));
        for (RuinAndroid android : candidates) {
            // An android counts only when receiveWireless returns a positive amount.
            if (android.receiveWireless(source, TOP_UP_INTERVAL, 1) > 0) {
                count++;
            }
        }
        return count;
    }

    /** 右クリックしたブロックのエネルギーからチャージャーへ充電する。 */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        if (ctx.getLevel().isClientSide()) {
            // The client reports success without moving energy, and the transfer happens on the
            // server.
            return InteractionResult.SUCCESS;
        }
        var target = ctx.getLevel().getCapability(Capabilities.Energy.BLOCK, ctx.getClickedPos(), ctx.getClickedFace());
        if (target == null) {
            // PASS when the clicked face has no energy capability, leaving the click to other
            // handling.
            return InteractionResult.PASS;
        }
        SinguloItemEnergy battery = energy(ctx.getItemInHand());
        // The request is capped by the tier's pull and by free space, e.g. an MK1 charger holding
        // 250000 asks for min(100000, 50000) = 50000.
        int moved = EnergyTransfers.move(target, battery, Math.min(tier.pull, battery.getMaxEnergyStored() - battery.getEnergyStored()));
        if (ctx.getPlayer() instanceof ServerPlayer serverPlayer) {
            // The message is sent even when nothing moved, showing the amount moved, the new total
            // and the tier capacity.
            serverPlayer.sendOverlayMessage(Component.translatable("message.singulo.android_charger.charged",
                    moved, battery.getEnergyStored(), tier.capacity));
        }
        if (moved > 0) {
            ctx.getLevel().playSound(null, ctx.getClickedPos(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6f, 1.6f);
        }
        // Any block with an energy capability consumes the click, whether or not energy moved.
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Scales stored energy to the 13-pixel bar, e.g. MK2 at 750000 of 1500000 gives round(6.5)
        // = 7.
        return Math.round(13.0f * energy(stack).getEnergyStored() / tier.capacity);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return tier.bar;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        int stored = energy(stack).getEnergyStored();
        tooltip.add(Component.translatable("tooltip.singulo.energy", EnergyText.of(stored), EnergyText.of(tier.capacity)).withStyle(ChatFormatting.GRAY));
        if (EnergyText.abbreviated(tier.capacity)) {
            tooltip.add(EnergyText.hint());
        }
        // 満充電1回ぶんの消費量の目安（充電速度が0なら実質無限）
        int rate = PackBalance.value(ServerConfig.PORTABLE_CHARGE_PER_TICK);
        // An example: a battery capacity of 10000 and a rate of 30 give ceil(333.3) * 100 = 33400,
        // so 300000 stored shows 8 after integer division.
        long perCharge = rate == 0 ? Long.MAX_VALUE : Math.ceilDiv(
                (long) PackBalance.value(ServerConfig.ANDROID_BATTERY_CAPACITY), rate) * 100L;
        tooltip.add(Component.translatable("tooltip.singulo.android_charger.charges", stored / perCharge).withStyle(ChatFormatting.AQUA));
        // MK1 omits the reach line, and higher tiers show range and speed.
        if (tier != Tier.MK1) {
            tooltip.add(Component.translatable("tooltip.singulo.android_charger.reach", (int) tier.range, tier.speed).withStyle(ChatFormatting.GRAY));
        }
        if (tier.topUp) {
            tooltip.add(Component.translatable("tooltip.singulo.android_charger.top_up", (int) tier.range).withStyle(ChatFormatting.GOLD));
        }
    }
}
