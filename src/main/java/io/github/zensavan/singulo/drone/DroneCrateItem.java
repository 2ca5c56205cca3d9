/*
 * Shipment crate items whose tier selects a flight-energy capacity from the server config. That
 * capacity, minus a base cost, divided by a per-block cost, gives the reach. Cargo lives in the
 * CONTAINER data component, and filling or emptying it toggles the stack between stackable and
 * single. Right-clicking a packed crate moves its cargo into the player's main inventory and keeps
 * any leftovers inside. The static helpers also accept fluid capsules, which count as packed by
 * their stored fluid.
 */
package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.compat.LegacyItem;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.EnergyText;
import io.github.zensavan.singulo.generated.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;

/**
 * Shipment crates. A crate's tier sets the flight energy it carries and so its reach.
 */
public class DroneCrateItem extends LegacyItem {

    public static final int SLOTS = 9;
    public static final int BASE_FE = 2000;
    public static final int FE_PER_BLOCK = 50;

    private final int tier;

    public DroneCrateItem(int tier, Item.Properties properties) {
        // Empty crates stack to 16. This value becomes the item's default max stack size, which
        // setContents restores once a crate is emptied.
        super(properties.stacksTo(16));
        this.tier = tier;
    }

    // ---- Tier / balance ----

    /** 0 for anything that is not a crate. */
    public static int tier(ItemStack stack) {
        return stack.getItem() instanceof DroneCrateItem crate ? crate.tier : 0;
    }

    /**
     * Capacity in FE comes from config, or from its default before the server spec loads; any tier
     * outside 1..3 has none.
     */
    public static int capacity(int tier) {
        return switch (tier) {
            case 1 -> PackBalance.value(ServerConfig.CRATE_TIER1_CAPACITY);
            case 2 -> PackBalance.value(ServerConfig.CRATE_TIER2_CAPACITY);
            case 3 -> PackBalance.value(ServerConfig.CRATE_TIER3_CAPACITY);
            default -> 0;
        };
    }

    public static boolean isFluid(ItemStack stack) {
        return stack.getItem() instanceof FluidCapsuleItem;
    }

    /** Item crates stay at tiers 1..3; fluid capsules continue the same axis at 4..6. */
    public static int displayTier(ItemStack stack) {
        int tier = tier(stack);
        // Example: a fluid capsule reporting tier 2 displays as tier 5.
        return tier > 0 && isFluid(stack) ? tier + 3 : tier;
    }

    // ---- Reach / cost ----

    public static int range(int tier) {
        // Example: capacity 10000, base cost 2000 and 50 per block give 8000 / 50 = 160 blocks. A
        // base cost above capacity gives 0, and a zero per-block cost returns Integer.MAX_VALUE
        // instead of dividing by zero.
        int meterable = capacity(tier) - PackBalance.value(ServerConfig.SHIPMENT_BASE_FE);
        if (tier <= 0 || meterable < 0) return 0;
        int byEnergy = PackBalance.value(ServerConfig.SHIPMENT_FE_PER_BLOCK);
        return byEnergy == 0 ? Integer.MAX_VALUE : meterable / byEnergy;
    }

    /** The range as one tooltip line; with no per-block cost and an affordable base cost the
     *  range is shown as unlimited. */
    protected static net.minecraft.network.chat.Component rangeTooltip(int tier) {
        // The ∞ sign is shown only when the per-block cost is 0 and the base cost fits within
        // capacity. Otherwise the numeric range is formatted, which is 0 when the base cost alone
        // is too high.
        String r = PackBalance.value(ServerConfig.SHIPMENT_FE_PER_BLOCK) == 0 && canReach(tier, 0)
            ? "∞" : EnergyText.of(range(tier));
        return net.minecraft.network.chat.Component.translatable("tooltip.singulo.drone_crate.range", r)
            .withStyle(net.minecraft.ChatFormatting.AQUA);
    }

    public static int cost(double distance) {
        // Truncates the double cost; with base 2000 and 50 per block, 100 blocks cost 7000.
        return (int) shipmentCost(distance);
    }

    private static double shipmentCost(double distance) {
        // Only the distance part is rounded up: 10.31 blocks at 50 per block is 515.5, which
        // becomes 516, plus the base cost.
        return PackBalance.value(ServerConfig.SHIPMENT_BASE_FE)
            + Math.ceil(distance * PackBalance.value(ServerConfig.SHIPMENT_FE_PER_BLOCK));
    }

    public static boolean canReach(int tier, double distance) {
        // Negative distances and non-crate tiers are rejected. The comparison is done in double,
        // so a long distance cannot overflow an int cost.
        return tier > 0 && distance >= 0 && shipmentCost(distance) <= capacity(tier);
    }

    // ---- Contents ----

    public static boolean packed(ItemStack stack) {
        // Fluid capsules count as packed whenever they hold fluid, whatever their CONTAINER
        // component says.
        if (stack.getItem() instanceof FluidCapsuleItem) return !FluidCapsuleItem.fluid(stack).isEmpty();
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        // A container holding only empty entries does not count as packed, and tier-0 items are
        // never packed.
        return tier(stack) > 0 && contents != null && contents.nonEmptyItems().iterator().hasNext();
    }

    public static ItemStack pack(ItemStack crate, List<ItemStack> cargo) {
        // Packs a fresh single copy, so the caller's crate stack keeps its count.
        ItemStack packed = crate.copyWithCount(1);
        setContents(packed, cargo);
        return packed;
    }

    public static NonNullList<ItemStack> contents(ItemStack stack) {
        // Always returns SLOTS entries; slots not present in the component stay EMPTY.
        net.minecraft.core.NonNullList<ItemStack> out = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents != null) contents.copyInto(out);
        return out;
    }

    /** Empty cargo turns the crate back into an ordinary stackable item; any cargo makes it
     *  unstackable. */
    public static void setContents(ItemStack stack, List<ItemStack> contents) {
        // Cargo that is entirely empty, including an empty list, removes the component and
        // restores the item's default max stack size.
        if (contents.stream().allMatch(ItemStack::isEmpty)) {
            stack.remove(DataComponents.CONTAINER);
            stack.set(DataComponents.MAX_STACK_SIZE, stack.getItem().components()
                .get(DataComponents.MAX_STACK_SIZE));
            return;
        }
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
        // A max stack size of 1 keeps crates with different cargo from ever merging.
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
    }

    public static boolean mayCarry(ItemStack stack) {
        return !packed(stack);
    }

    /** A packed crate cannot go inside another container item. */
    public boolean canFitInsideContainerItems(ItemStack crate) {
        // Keeps packed crates out of other container items, so cargo cannot be nested inside
        // cargo.
        return !packed(crate);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!packed(held)) return io.github.zensavan.singulo.compat.Interactions.pass(held);
        if (!level.isClientSide()) {
            net.minecraft.core.NonNullList<ItemStack> cargo = contents(held);
            // A packed crate has a max stack of 1, so a single copy replaces the whole stack in
            // the hand.
            ItemStack emptied = held.copyWithCount(1);
            net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper into
                = new net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper(player.getInventory());
            for (int i = 0; i < cargo.size(); i++) { // whatever does not fit stays in the crate
                // insertItemStacked commits the insert and returns the remainder, which overwrites
                // the slot.
                if (!cargo.get(i).isEmpty())
                    cargo.set(i, net.neoforged.neoforge.items.ItemHandlerHelper.insertItemStacked(into, cargo.get(i), false));
            }
            // If everything fitted, the crate is reset to an empty, stackable crate.
            setContents(emptied, cargo);
            player.setItemInHand(hand, emptied);
            level.playSound(null, player.blockPosition(), SoundEvents.BARREL_OPEN, SoundSource.PLAYERS, 0.7F, 1.3F);
        }
        // Reads the hand after replacement. The client side makes no changes and returns a sided
        // success.
        return io.github.zensavan.singulo.compat.Interactions.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    // ---- Tooltip ----

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // The range line appears on every crate, packed or not.
        tip.add(rangeTooltip(tier));
        if (!packed(stack)) return;
        List<ItemStack> listed = new ArrayList<>();
        for (ItemStack item : contents(stack)) if (!item.isEmpty()) listed.add(item);
        // At most five cargo lines are shown; eight stacks give five lines and then a "more" line
        // counting 3.
        for (int i = 0; i < Math.min(5, listed.size()); i++) {
            tip.add(Component.translatable("tooltip.singulo.drone_crate.item",
                listed.get(i).getHoverName(), listed.get(i).getCount()).withStyle(ChatFormatting.GRAY));
        }
        if (listed.size() > 5) {
            tip.add(Component.translatable("tooltip.singulo.drone_crate.more",
                listed.size() - 5).withStyle(ChatFormatting.GRAY));
        }
        // The unpack hint appears only on packed crates, because the early return above skips it
        // otherwise.
        tip.add(Component.translatable("tooltip.singulo.drone_crate.unpack").withStyle(ChatFormatting.DARK_GRAY));
    }
}
