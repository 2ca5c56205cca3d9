package io.github.zensavan.singulo.android;
import io.github.zensavan.singulo.android.work.SupplyPortBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.compat.ItemResourceView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import org.jspecify.annotations.Nullable;

/**
 * アンドロイドの共通基底クラス。持ち物の保持・ドロップの拾得・コンテナへの搬入を扱う。
 */
public abstract class RuinAndroid extends Monster {
   /**
    * Synced flag so the client sees the guard state too; mobInteract reads this one, while
    * StashGoal reads the plain field below.
    */
   private static final EntityDataAccessor<Boolean> GUARD = SynchedEntityData.defineId(RuinAndroid.class, EntityDataSerializers.BOOLEAN);
   private boolean guard;

   /** アンドロイド自身の持ち物。 */
   private final AndroidCargoInventory inventory = new AndroidCargoInventory();
   private boolean collect = true;
   /** 拾得物の自動搬入: 0=コンテナ優先／1=供給ポート・ワークコンソール優先／2=搬入しない。 */
   private int store = 0;
   /** 前回の搬入判定以降にドロップを拾ったか。 */
   private boolean collected;
   /** 最後にドロップを拾った tick。 */
   private int lastCollect;
   /** 実行中ワークのコンソール座標。 */
   private @Nullable BlockPos workConsole;
   /** 実行中ワークの order id。 */
   private int workOrder = -1;
   /** 預かり中の搬送要求の id。 */
   private @Nullable UUID escrowRequest;
   /**
    * 私物扱いの持ち物スロットのビットマスク（{@link #allCarrySlots()} の添字順）。
    * ビットが立ったスロットは運搬用スロットから外れる。
    */
   private int personal;
   /** 修理キット使用のクールダウン（tick）。 */
   private int repairCooldown;

   /** 拾えなかったアイテムの UUID と、無視を解除する tick。 */
   private final Map<UUID, Integer> ignoredItems = new HashMap<>();
   private @Nullable BlockPos stashTarget;
   private int stashTicks;
   /** {@code true} 時は拾得物の分だけを搬入する。 */
   private boolean stashPickupsOnly;

   /** 近くのドロップを拾いに行く。 */
   private final class CollectGoal extends Goal {
      private @Nullable ItemEntity item;
      private int ticks;
      private int scanWait;

      CollectGoal() {
         this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
      }

      @Override
      public boolean canUse() {
         if (!collect || !idleGuard()) {
            return false;
         }
         // The area is rescanned once every 5 calls, not every tick.
         if (--scanWait > 0) {
            return false;
         }
         scanWait = 5;
         item = null;
         double best = Double.MAX_VALUE;
         for (ItemEntity e : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(8), RuinAndroid.this::collectable)) {
            double d = e.distanceToSqr(RuinAndroid.this);
            if (d < best) {
               best = d;
               item = e;
            }
         }
         ticks = 0;
         return item != null;
      }

      @Override
      public boolean canContinueToUse() {
         // The chase lasts at most 200 ticks and only while the item stays within 12 blocks (144 =
         // 12²), wider than the 8-block scan so a drifting item is not dropped at once.
         return collect && item != null && collectable(item) && idleGuard()
               && ticks < 200 && item.distanceToSqr(RuinAndroid.this) < 144;
      }

      @Override
      public boolean requiresUpdateEveryTick() {
         return true;
      }

      @Override
      public void stop() {
         // 時間内に拾えなかったアイテムは一定期間無視する
         if (item != null && ticks >= 200) {
            ignoredItems.put(item.getUUID(), tickCount + 600);
            ignoredItems.values().removeIf(t -> t < tickCount);
         }
         item = null;
         getNavigation().stop();
      }

      @Override
      public void tick() {
         if (item == null) {
            return;
         }
         ticks++;
         getLookControl().setLookAt(item);
         // Picks up within 1.6 blocks; the path is refreshed every 10 ticks or when the previous
         // path has ended.
         if (item.distanceToSqr(RuinAndroid.this) > 1.6D * 1.6D) {
            if (tickCount % 10 == 0 || getNavigation().isDone()) {
               getNavigation().moveTo(item, 1.0D);
            }
            return;
         }
         ItemStack picked = item.getItem();
         int before = picked.getCount();
         ItemStack left = carry(picked);
         // carry may take only part of the stack; what it took counts as collected and the rest
         // stays on the ground entity.
         if (left.getCount() < before) {
            take(item, before - left.getCount());
            playSound(SoundEvents.ITEM_PICKUP, 0.3F, 1.4F);
            collected = true;
            lastCollect = tickCount;
         }
         if (left.isEmpty()) {
            item.discard();
         } else {
            item.setItem(left);
         }
         // Clearing the item ends the goal through canContinueToUse; ticks is below 200, so the
         // item is not ignored.
         item = null;
      }
   }

   /** 拾得物を持っていれば、近くの搬入先へ運ぶ予定を立てる。 */
   private void maybeStore() {
      // Checked once every 20 ticks.
      if (!collected || store == 2 || !idleGuard() || tickCount % 20 != 0) {
         return;
      }
      boolean full = true;
      // Full means every carry slot, personal ones included, holds something.
      for (int carrySlot : allCarrySlots()) {
         full &= !inventory.getItem(carrySlot).isEmpty();
      }
      // 空きがあるうちは拾い終わるまで少し待つ
      if (!full && tickCount - lastCollect < 60) {
         return;
      }
      // Cleared before the pickup and depot checks, so a failed search is not retried until
      // something new is picked up.
      collected = false;
      if (!hasPickups()) {
         return;
      }
      BlockPos depot = findDepot(store == 1);
      if (depot != null) {
         stashTarget = depot;
         stashPickupsOnly = true;
         // The android has 600 ticks to reach and use the depot before StashGoal stops.
         stashTicks = 600;
      }
   }

   /** 拾得物を持っているか。 */
   private boolean hasPickups() {
      for (int carrySlot : allCarrySlots()) {
         if (inventory.pickups(carrySlot) > 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * 搬入先の種類。0=不可／1=コンテナ／2=供給ポート・ワークコンソール。
    * ルートテーブルが未生成のコンテナは対象外。
    */
   private int depotKind(BlockPos pos) {
      BlockEntity be = level().getBlockEntity(pos);
      if (be == null) {
         return 0;
      } else if (be instanceof SupplyPortBlockEntity || be instanceof WorkConsoleBlockEntity) {
         return 2;
      } else if (be instanceof RandomizableContainerBlockEntity c && c.getLootTable() != null) {
         return 0;
      }
      boolean storage = be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity
            || be instanceof ShulkerBoxBlockEntity;
      if (!storage) {
         String path = BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).getPath();
         // Fallback for blocks outside the three vanilla classes: any block whose registry path
         // contains chest, barrel or crate counts as a container.
         storage = path.contains("chest") || path.contains("barrel") || path.contains("crate");
      }
      return storage ? 1 : 0;
   }

   /** 拾得物を受け入れられる最寄りの搬入先。{@code supplyFirst} なら供給ポート・コンソールを優先する。 */
   private @Nullable BlockPos findDepot(boolean supplyFirst) {
      // Indexed by depotKind, so index 0 is never written: 1 holds the nearest container, 2 the
      // nearest supply port or console.
      BlockPos[] best = new BlockPos[3];
      // The box spans 25 x 9 x 25 blocks around the android.
      for (BlockPos pos : BlockPos.betweenClosed(blockPosition().offset(-12, -4, -12),
            blockPosition().offset(12, 4, 12))) {
         int kind = depotKind(pos);
         if (kind <= 0) {
            continue;
         }
         // The costly simulated insert in accepts runs only for a block closer than the current
         // best of its kind; a closer block that accepts nothing leaves the best unchanged.
         if (best[kind] == null || pos.distSqr(blockPosition()) < best[kind].distSqr(blockPosition())) {
            if (accepts(pos, true)) {
               // betweenClosed reuses one mutable position, so it must be copied before being
               // kept.
               best[kind] = pos.immutable();
            }
         }
      }
      int first = supplyFirst ? 2 : 1, second = supplyFirst ? 1 : 2;
      return best[first] != null ? best[first] : best[second];
   }

   /**
    * 持ち物を最寄りの搬入先へしまうよう指示する。
    * @return 受け付けられなかった理由。{@code null} なら受付成功
    */
   @Nullable
   public Component requestStash() {
      if (isWorking()) {
         return Component.translatable("gui.singulo.android.stash.working");
      }
      boolean any = false;
      // Personal slots count here, and with pickupsOnly false they are offered for stashing as
      // well.
      for (int s : allCarrySlots()) {
         any |= !inventory.getItem(s).isEmpty();
      }
      if (!any) {
         return Component.translatable("gui.singulo.android.stash.empty");
      }
      BlockPos nearest = null;
      for (BlockPos pos : BlockPos.betweenClosed(blockPosition().offset(-12, -4, -12),
            blockPosition().offset(12, 4, 12))) {
         if (stashable(pos) && (nearest == null || pos.distSqr(blockPosition()) < nearest.distSqr(blockPosition()))) {
            nearest = pos.immutable();
         }
      }
      if (nearest == null) {
         return Component.translatable("gui.singulo.android.stash.none");
      }
      stashTarget = nearest;
      stashPickupsOnly = false;
      stashTicks = 600;
      return null;
   }

   /** 手動でしまう先として使えるか。 */
   private boolean stashable(BlockPos pos) {
      return depotKind(pos) > 0 && accepts(pos, false);
   }

   /**
    * pos の保管先が持ち物のどれかを受け入れられるか。
    * @param pickupsOnly {@code true} なら拾得物の分だけで判定する
    */
   private boolean accepts(final BlockPos pos, final boolean pickupsOnly) {
      for (IItemHandler handler : stashStorages(pos)) {
         for (int s : allCarrySlots()) {
            ItemStack stack = stashOffer(s, pickupsOnly);
            if (stack.isEmpty()) {
               continue;
            }
            // Simulated insert: true as soon as any part of any offered stack would fit.
            if (ItemHandlerHelper.insertItemStacked(handler, stack, true).getCount() < stack.getCount()) {
               return true;
            }
         }
      }
      return false;
   }

   /** スロットから搬入に出す分のコピー。 */
   private ItemStack stashOffer(int slot, final boolean pickupsOnly) {
      ItemStack stack = inventory.getItem(slot);
      // Always a copy, so inserts never touch the inventory directly; StashGoal removes the moved
      // amount afterwards.
      return pickupsOnly ? stack.copyWithCount(inventory.pickups(slot)) : stack.copy();
   }

   /** {@code pos} の搬入先が持つ保管先の一覧。 */
   private List<IItemHandler> stashStorages(BlockPos pos) {
      List<IItemHandler> storages = new ArrayList<>();
      if (level().getBlockEntity(pos) instanceof SupplyPortBlockEntity port) {
         port.storages(level(), new HashSet<>(), storages);
      } else if (level().getBlockEntity(pos) instanceof WorkConsoleBlockEntity console) {
         storages.addAll(console.storages());
      } else {
         IItemHandler h = ItemResourceView.find(level(), pos, null);
         if (h != null) {
            storages.add(h);
         }
      }
      return storages;
   }

   /** 搬入先まで移動して持ち物をしまう。 */
   private final class StashGoal extends Goal {
      StashGoal() {
         setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
      }

      @Override
      public boolean canUse() {
         // Stashing runs only while guard is set, with no attack target and no work in progress.
         return stashTarget != null && guard && active() && getTarget() == null
               && !isWorking();
      }

      @Override
      public boolean canContinueToUse() {
         return canUse() && stashTicks > 0;
      }

      @Override
      public boolean requiresUpdateEveryTick() {
         return true;
      }

      @Override
      public void stop() {
         stashTarget = null;
         stashPickupsOnly = false;
         getNavigation().stop();
      }

      @Override
      public void tick() {
         BlockPos target = stashTarget;
         if (target == null) {
            return;
         }
         stashTicks--;
         getLookControl().setLookAt(Vec3.atCenterOf(target));
         // The reach test measures from half a block above the feet to the block centre, within
         // 2.6 blocks.
         if (Vec3.atCenterOf(target).distanceToSqr(position().add(0, 0.5, 0)) > 2.6D * 2.6D) {
            if (tickCount % 10 == 0 || getNavigation().isDone()) {
               getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.0);
            }
            return;
         }
         getNavigation().stop();
         List<IItemHandler> storages = stashStorages(target);
         if (!storages.isEmpty()) {
            for (int s : allCarrySlots()) {
               ItemStack stack = stashOffer(s, stashPickupsOnly);
               int before = stack.getCount();
               for (IItemHandler handler : storages) {
                  if (stack.isEmpty()) {
                     break;
                  }
                  // The remainder of each insert is offered to the next storage of the same
                  // target.
                  stack = ItemHandlerHelper.insertItemStacked(handler, stack, false);
               }
               int moved = before - stack.getCount();
               if (moved > 0) {
                  inventory.removeItem(s, moved);
               }
            }
            playSound(SoundEvents.CHEST_CLOSE, 0.5F, 1.3F);
            gesture(2, null);
         }
         // One attempt per target: it is cleared whether or not anything was stored, which ends
         // the goal.
         stashTarget = null;
      }
   }

   /** 持ち物スロット。最初の 5 つは 5〜9、パック分は 10 以降。 */
   private int[] allCarrySlots() {
      int[] slots = new int[5 + packSlots()];
      for (int i = 0; i < slots.length; i++) {
         // Example: packSlots() = 3 gives [5, 6, 7, 8, 9, 10, 11, 12]. Slots 0 to 4 are never
         // carry slots, and useRepairKit reads slot 0.
         slots[i] = i < 5 ? 5 + i : 10 + (i - 5);
      }
      return slots;
   }

   /** 私物扱いのスロットを除いた運搬用スロット。 */
   public int[] carrySlots() {
      int[] all = allCarrySlots();
      int n = 0;
      for (int i = 0; i < all.length; i++) {
         // Bit i refers to the index in allCarrySlots(), not the slot number: personal = 0b10
         // removes slot 6, and with packSlots() = 2, bit 5 removes slot 10.
         if ((personal & (1 << i)) == 0) {
            n++;
         }
      }
      int[] slots = new int[n];
      int j = 0;
      for (int i = 0; i < all.length; i++) {
         if ((personal & (1 << i)) == 0) {
            slots[j++] = all[i];
         }
      }
      return slots;
   }

   /** 空いている持ち物スロットの数。 */
   public int freeCarry() {
      int n = 0;
      for (int slot : allCarrySlots()) {
         if (inventory.getItem(slot).isEmpty()) {
            n++;
         }
      }
      return n;
   }

   /** 運搬用スロットの数。 */
   public int carryCapacity() {
      return carrySlots().length;
   }

   /** 運搬用スロットが空で、タンクにも私物分を超える液体がないか。 */
   public boolean carryEmpty() {
      for (int slot : carrySlots()) {
         if (!inventory.getItem(slot).isEmpty()) {
            return false;
         }
      }
      return tanksEmpty()
            || usesPersonalTanks() && liquids().stream().allMatch(e -> e.getValue() <= personalLiquid(e.getKey()));
   }

   /** 運搬用スロットへ入れる。入りきらなかった分を返す。 */
   public ItemStack addToCarry(final ItemStack stack) {
      compactCarry();
      // The caller's stack is left unchanged; the returned leftover is this copy.
      ItemStack left = stack.copy();
      // Pass 0 only tops up matching stacks, then pass 1 puts the remainder into the first empty
      // slot, so existing stacks fill before a new slot is used.
      for (int pass = 0; pass < 2 && !left.isEmpty(); pass++) {
         for (int slot : carrySlots()) {
            ItemStack cur = inventory.getItem(slot);
            if (pass == 0 && !cur.isEmpty() && ItemStack.isSameItemSameComponents(cur, left)) {
               int move = Math.min(left.getCount(), cur.getMaxStackSize() - cur.getCount());
               cur.grow(move);
               left.shrink(move);
            } else if (pass == 1 && cur.isEmpty()) {
               inventory.setItem(slot, left);
               left = ItemStack.EMPTY;
            }
            if (left.isEmpty()) {
               break;
            }
         }
      }
      inventory.setChanged();
      return left;
   }

   /** 運搬用スロットから指定アイテムを {@code amount} 個取り出す。足りなければ何もせず false。 */
   public boolean takeFromCarry(final ItemStack key, int amount) {
      int have = 0;
      for (int slot : carrySlots()) {
         if (ItemStack.isSameItemSameComponents(inventory.getItem(slot), key)) {
            have += inventory.getItem(slot).getCount();
         }
      }
      // Counting before removing makes the take all-or-nothing.
      if (have < amount) {
         return false;
      }
      int need = amount;
      for (int slot : carrySlots()) {
         ItemStack cur = inventory.getItem(slot);
         if (need <= 0 || !ItemStack.isSameItemSameComponents(cur, key)) {
            continue;
         }
         int t = Math.min(need, cur.getCount());
         cur.shrink(t);
         need -= t;
      }
      // Shrinking can empty earlier slots, so the remaining stacks are merged forward again.
      compactCarry();
      inventory.setChanged();
      return true;
   }

   /** 運搬用スロットの同じアイテムを前のスロットへまとめる。 */
   public void compactCarry() {
      compactCarry(carrySlots());
   }

   private void compactCarry(final int[] slots) {
      boolean moved = false;
      for (int i = 0; i < slots.length; i++) {
         ItemStack dst = inventory.getItem(slots[i]);
         if (dst.isEmpty() || dst.getCount() >= dst.getMaxStackSize()) {
            continue;
         }
         for (int j = i + 1; j < slots.length && dst.getCount() < dst.getMaxStackSize(); j++) {
            ItemStack src = inventory.getItem(slots[j]);
            if (src.isEmpty() || !ItemStack.isSameItemSameComponents(dst, src)) {
               continue;
            }
            int t = Math.min(src.getCount(), dst.getMaxStackSize() - dst.getCount());
            // 拾得物数も移した分だけ移し替える
            int srcP = inventory.pickups(slots[j]);
            // Pickup counts move with the items, up to the amount moved. Example: src holds 10
            // with 4 pickups and dst has room for 6, so dst gains 6 items and 4 pickups, and src
            // keeps 4 items with 0 pickups.
            int pickupMove = Math.min(t, srcP);
            inventory.growCargo(slots[i], t, pickupMove);
            src.shrink(t);
            inventory.setPickups(slots[j], srcP - pickupMove);
            moved = true;
         }
      }
      if (moved) {
         inventory.setChanged();
      }
   }

   public SimpleContainer inventory() {
      return inventory;
   }

   public static boolean isRepairKit(ItemStack stack) {
      return isItem(stack, "android_repair_kit");
   }

   public static boolean isArmorPlate(ItemStack stack) {
      return stack.getItem() instanceof AndroidArmorPlateItem;
   }

   public static boolean isWeaponModule(ItemStack stack) {
      return stack.getItem() instanceof AndroidWeaponModuleItem;
   }

   /** メインハンドの武器モジュールの種類。なければ {@code null}。 */
   public AndroidWeaponModuleItem.@Nullable Kind weaponModule() {
      return getMainHandItem().getItem() instanceof AndroidWeaponModuleItem module ? module.kind() : null;
   }

   protected boolean rapidCooldown() {
      // True on every third tick, and only while a RAPID module is in the main hand.
      return tickCount % 3 == 0 && weaponModule() == AndroidWeaponModuleItem.Kind.RAPID;
   }

   /** スロット 0 の修理キットを 1 つ使って最大体力の半分を回復する。 */
   private boolean useRepairKit(ServerLevel level) {
      // 60-tick cooldown; heals half of max health, e.g. 10 from a max of 20.
      if (repairCooldown <= 0 && isRepairKit(inventory.getItem(0))) {
         inventory.removeItem(0, 1);
         heal(getMaxHealth() * 0.5F);
         repairCooldown = 60;
         sparks(level, position().add(0.0, 1.0, 0.0), 14, 0.4);
         level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.2, getZ(), 6, 0.3, 0.4, 0.3, 0.0);
         playSound(SoundEvents.SMITHING_TABLE_USE, 0.8F, 1.5F);
         return true;
      }
      return false;
   }

   @Override
   protected InteractionResult mobInteract(Player player, InteractionHand hand) {
      // Uses the synced flag because this runs on the client as well; sneaking falls through to
      // the default interaction.
      if (entityData.get(GUARD) && !player.isShiftKeyDown()) {
         if (player instanceof ServerPlayer serverPlayer && mayOperate(player)) {
            // The menu opens only on the server and only for players allowed to operate; the
            // buffer carries the entity id for the client menu.
            serverPlayer.openMenu(new SimpleMenuProvider(
                  (containerId, playerInventory, menuPlayer) -> new AndroidMenu(containerId, playerInventory, this),
                  getDisplayName()), (Consumer<RegistryFriendlyByteBuf>) buf -> buf.writeVarInt(getId()));
         }
         // Both sides report success, so the click is consumed even when no menu opens.
         return Interactions.sidedSuccess(level().isClientSide());
      }
      return super.mobInteract(player, hand);
   }

   @Override
   protected void dropEquipment(final ServerLevel level) {
      super.dropEquipment(level);
      // A guard android releases its inventory even when loot drops or the mob-drops game rule are
      // off.
      if (guard || shouldDropLoot(level) && level.getGameRules().get(GameRules.MOB_DROPS)) {
         releaseInventory(level);
      }
   }

   /**
    * 持ち物を手放す。転送可能な拠点があれば拠点へ預け、預けられなかった分はドロップする。
    */
   private void releaseInventory(final ServerLevel level) {
      if (escrowRequest != null) {
         // If escrowed cargo cannot be recovered, nothing is handed to the station or dropped, and
         // the work is left as it is.
         if (!recoverEscrowCargo()) {
            return;
         }
         clearWork();
      }
      AndroidStationBlockEntity home = homeStation(level);
      // A station without transfer is treated as no station.
      if (home != null && !home.hasTransfer()) {
         home = null;
      }
      boolean kept = false;
      // 進行中のワークは持ち物とは別に拠点へ預ける
      if (home != null && (workConsole != null || !tanksEmpty())) {
         home.keepWork(getUUID(), workConsole, workOrder, saveWorkState());
      }
      // 拠点がなければコンソール側のワークを取り消す
      if (home == null && workConsole != null && level.isLoaded(workConsole)
            && level.getBlockEntity(workConsole) instanceof WorkConsoleBlockEntity console) {
         console.cancel(workOrder, null);
      }
      // Every slot is released, including slots 0 to 4 outside the carry range.
      for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
         ItemStack item = inventory.removeItemNoUpdate(slot);
         if (item.isEmpty()) {
            continue;
         }
         if (home != null) {
            // Whatever the station cannot keep is dropped below; kept is set even if all of it
            // came back.
            item = home.keep(getUUID(), slot, item);
            kept = true;
         }
         if (!item.isEmpty() && level() instanceof ServerLevel sl) {
            spawnAtLocation(sl, item);
         }
      }
      if (kept) {
         level.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL,
               getX(), getY() + 0.8, getZ(), 20, 0.3, 0.5, 0.3, 0.2);
         playSound(SoundEvents.ENDERMAN_TELEPORT, 0.5F, 1.6F);
      }
   }
}
