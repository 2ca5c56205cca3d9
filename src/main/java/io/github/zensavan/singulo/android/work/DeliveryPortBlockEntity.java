/*
 * Holds the 27 slots of a work link of kind DELIVERY and shares that one container with the item
 * handler, the menu and the transfer wrapper. The server tick runs the eyes field every tick and
 * passes the contents to SupplyPortBlockEntity.pushOut on one tick in ten. Contents and a
 * player-set name are saved to NBT, and the name also travels to clients in the update tag.
 * Breaking the block drops every slot.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

/**
 * Delivery storage for finished orders. Every 10 ticks it pushes its contents out
 * to neighbouring storage.
 */
public class DeliveryPortBlockEntity extends WorkLinkedBlockEntity {
	public static final int SLOTS = 27;
	/**
	 * Forwarding setChanged marks the block entity dirty whenever the container changes, whether
	 * through the menu or the handler, so the change gets saved.
	 */
	private final SimpleContainer contents = new SimpleContainer(SLOTS) {
		@Override
		public void setChanged() {
			super.setChanged();
			DeliveryPortBlockEntity.this.setChanged();
		}

		@Override
		public boolean stillValid(Player player) {
			// The menu stays open only while this exact block entity is still at its position and
			// the player is within 8 blocks, since 64 is a squared distance.
			return DeliveryPortBlockEntity.this.level != null
				&& DeliveryPortBlockEntity.this.level.getBlockEntity(
				DeliveryPortBlockEntity.this.worldPosition) == DeliveryPortBlockEntity.this
				&& player.distanceToSqr(DeliveryPortBlockEntity.this.worldPosition.getCenter()) < 64;
		}
	};
	/**
	 * The wrapper writes straight into contents, so handler inserts and menu edits see the same
	 * slots.
	 */
	private final IItemHandler handler = new InvWrapper(contents);
	private String name = "";

	public DeliveryPortBlockEntity(BlockPos pos, BlockState state) {
		super(SinguloBlockEntities.ANDROID_DELIVERY_PORT.get(), pos, state);
	}

	@Override
	public WorkConsoleBlockEntity.LinkKind linkKind() {
		return WorkConsoleBlockEntity.LinkKind.DELIVERY;
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state,
	                              DeliveryPortBlockEntity port) {
		port.eyes.tick(level, pos, state);
		// This runs only when game time plus 5 is a multiple of 10, e.g. at time 15 (20 % 10 = 0)
		// but not at time 20 (25 % 10 = 5).
		if ((level.getGameTime() + 5) % 10 != 0) return;
		SupplyPortBlockEntity.pushOut(level, pos, port.contents);
	}

	public IItemHandler handler() {
		return handler;
	}

	public ItemStack insert(ItemStack stack) {
		// This is not a simulation, so the items go in at once and the returned stack is whatever
		// did not fit.
		return ItemHandlerHelper.insertItemStacked(handler, stack, false);
	}

	public String name() {
		return name;
	}

	public void setName(String n) {
		// A null name becomes empty, and the stripped text is cut to 32 characters, so a
		// 40-character name keeps its first 32.
		String trimmed = n == null ? "" : n.strip();
		this.name = trimmed.length() > 32 ? trimmed.substring(0, 32) : trimmed;
		setChanged();
		if (level != null) {
			// A block update makes clients fetch getUpdateTag, which carries the new name.
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}

	@Override
	protected boolean openScreen(ServerPlayer player) {
		// Returning true here still counts the interaction as handled, but a locked player gets
		// only the overlay message and no menu.
		if (!mayOperate(player)) {
			player.sendOverlayMessage(
				Component.translatable("gui.singulo.work_console.locked"));
			return true;
		}
		player.openMenu(
			new SimpleMenuProvider((c, inv, p) -> new DeliveryPortMenu(c, inv, worldPosition, contents),
				Component.translatable(getBlockState().getBlock().getDescriptionId())),
			(Consumer<RegistryFriendlyByteBuf>)buf -> buf.writeBlockPos(worldPosition));
		return true;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
		CompoundTag tag = super.getUpdateTag(provider);
		// The name is added to the update tag, and getUpdatePacket sends that tag, so clients can
		// show the name.
		tag.putString("name", name);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void onBroken(Level level) {
		super.onBroken(level);
		// The superclass handling runs first, then the stack in each slot is popped out at this
		// position.
		for (int i = 0; i < SLOTS; i++) Block.popResource(level, worldPosition, contents.getItem(i));
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		super.saveAdditional(tag, provider);
		// Copying into a fixed list of SLOTS entries keeps the saved list aligned slot for slot.
		NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
		for (int i = 0; i < SLOTS; i++) items.set(i, contents.getItem(i));
		tag.put("items", NbtCompat.saveAllItems(new CompoundTag(), items, provider));
		tag.putString("name", name);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		super.loadAdditional(tag, provider);
		NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
		// When "items" is absent, an empty compound is read, which leaves every slot empty.
		NbtCompat.loadAllItems(tag.getCompoundOrEmpty("items"), items, provider);
		for (int i = 0; i < SLOTS; i++) contents.setItem(i, items.get(i));
		name = tag.getStringOr("name", "");
	}

	public ResourceHandler<ItemResource> transferItems() {
		// Each call makes a new wrapper, but it is backed by the same contents.
		return VanillaContainerWrapper.of(contents);
	}

}
