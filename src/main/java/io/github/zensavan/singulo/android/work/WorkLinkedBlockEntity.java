package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The base class for blocks that can be linked to a WorkConsole by using a work
 * location card on them.
 *
 * <p>The link is stored as a BlockPos on this side; the console keeps its own list of links.
 */
public abstract class WorkLinkedBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, AndroidEyes.Holder {
    protected final AndroidEyes eyes = new AndroidEyes();

    /** Cached adjacent item stores; cleared when this block entity is removed or restored. */
    final AdjacentItemStores adjacentItems = new AdjacentItemStores(this);

    /**
     * The cache is cleared on removal and again on restore, so stores cached before a chunk unload
     * are not reused afterwards.
     */
    @Override
    public void setRemoved() {
        adjacentItems.clear();
        super.setRemoved();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        adjacentItems.clear();
    }

    @Override
    public AndroidEyes eyes() {
        return eyes;
    }

    /** The position of the linked console, or null if not linked. */
    @Nullable
    private BlockPos console;

    protected WorkLinkedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public BlockPos console() {
        return console;
    }

    @Nullable
    public WorkConsoleBlockEntity consoleEntity() {
        // Null when unlinked, when the level is not set, when the chunk is unloaded, or when the
        // position holds no console.
        return console != null && level != null && level.isLoaded(console)
                && level.getBlockEntity(console) instanceof WorkConsoleBlockEntity entity ? entity : null;
    }

    /**
     * Whether the player may operate this block; a linked block defers to its console.
     * A link to a loaded position that no longer holds a console is cleared. A console
     * in an unloaded chunk denies access.
     */
    public boolean mayOperate(Player player) {
        // The client side and unlinked blocks always allow access.
        if (player.level().isClientSide() || console == null) return true;
        // This permission check has a side effect. A loaded position without a console drops the
        // link and allows access.
        if (level != null && level.isLoaded(console)
                && !(level.getBlockEntity(console) instanceof WorkConsoleBlockEntity)) {
            setConsole(null);
            return true;
        }
        WorkConsoleBlockEntity console = consoleEntity();
        // An unloaded console gives null here, so access is denied.
        return console != null && console.mayOperate(player);
    }

    void setConsole(@Nullable BlockPos console) {
        this.console = console;
        // Marks the block entity changed so the new link is saved.
        setChanged();
    }

    /** The kind of link this block forms with the console. */
    public abstract WorkConsoleBlockEntity.LinkKind linkKind();

    @Override
    public boolean useItem(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        // Any card use returns true from here on, even a failed one; only non-card items fall
        // through.
        if (!WorkLocationCardItem.isCard(stack)) return false;
        // Both this block and the target console must be operable by the player.
        if (!mayOperate(player)) {
            player.sendOverlayMessage(Component.translatable("gui.singulo.work_console.locked"));
            return true;
        }
        var pos = WorkLocationCardItem.pos(stack);
        // Fails when the card has no position, belongs to another dimension, or points at
        // something that is not a console.
        if (pos == null || !WorkLocationCardItem.sameDimension(stack, player.level())
                || !(player.level().getBlockEntity(pos) instanceof WorkConsoleBlockEntity console)) {
            player.sendOverlayMessage(Component.translatable("message.singulo.work_link.not_console"));
            return true;
        }
        if (!console.mayOperate(player)) {
            player.sendOverlayMessage(Component.translatable("gui.singulo.work_console.locked"));
            return true;
        }
        // Using the card of the console already linked removes the link. This check comes before
        // the distance check, so unlinking works at any range.
        if (pos.equals(this.console)) {
            console.removeLink(worldPosition);
            setConsole(null);
            player.sendOverlayMessage(Component.translatable("message.singulo.work_link.removed"));
            return true;
        }
        // closerThan is strict, so the console must be under 64 blocks away. Keep the message
        // argument equal to this limit.
        if (!pos.closerThan(worldPosition, 64.0)) {
            player.sendOverlayMessage(Component.translatable("message.singulo.work_link.too_far", 64));
            return true;
        }
        // A block links to one console at a time; drop the old link first.
        var old = consoleEntity();
        if (old != null) old.removeLink(worldPosition);
        setConsole(pos);
        console.addLink(worldPosition);
        player.sendOverlayMessage(Component.translatable("message.singulo.work_link.added", pos.getX(), pos.getY(), pos.getZ()));
        return true;
    }

    /**
     * Opens the block's screen; when sneaking or when there is no screen, shows the
     * link status in the overlay instead.
     */
    @Override
    public void openMenu(ServerPlayer player) {
        // Sneaking always shows the link status, even on blocks that have a screen.
        if (player.isShiftKeyDown() || !openScreen(player)) showLink(player);
    }

    /** Whether a screen was opened. Blocks without a screen return false. */
    protected boolean openScreen(ServerPlayer player) {
        return false;
    }

    protected void showLink(ServerPlayer player) {
        player.sendOverlayMessage(console == null
                ? Component.translatable("message.singulo.work_link.none")
                : Component.translatable("message.singulo.work_link.info", console.getX(), console.getY(), console.getZ()));
    }

    @Override
    public void onBroken(Level level) {
        // An unloaded console is not told, so it keeps the link entry.
        var console = consoleEntity();
        if (console != null) console.removeLink(worldPosition);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Unlinked blocks save no console key, and loading an absent key gives null.
        if (console != null) tag.put("console", NbtCompat.writeBlockPos(console));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        console = NbtCompat.readBlockPos(tag, "console").orElse(null);
    }
}
