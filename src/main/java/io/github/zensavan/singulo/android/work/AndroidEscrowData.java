/*
 * Persists, per server, the escrow records that hold the items and fluids offered for android work
 * orders, keyed by request UUID, along with refused raw records and salvage tags. A record starts
 * PREPARING with inputs copied from the offer. bind moves it to RUNNING with an order and worker,
 * markTerminal and workerReturned settle it into COMPLETED or RECOVERABLE, and it is removed by
 * discardPreparing before binding or by acknowledge once emptied. Item and fluid handler views let
 * other code take inputs while RUNNING and deposit products on the live lists, checking valid()
 * before moving anything. load moves malformed or duplicate records into quarantine and blocks
 * their IDs, while an unreadable root makes the whole store refuse work and save write that root
 * back.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.api.android.AndroidOrders;
import io.github.zensavan.singulo.compat.LegacySavedDataTypes;
import io.github.zensavan.singulo.compat.NbtCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Mutators call setDirty after changing anything. entries and find hand out live Entry objects,
 * whose public fields can be changed directly without marking the data dirty.
 */
public final class AndroidEscrowData extends SavedData {
    /**
     * Ties the saved-data id to the no-argument constructor and to load and save below, and get
     * resolves the instance through it.
     */
    private static final SavedDataType<AndroidEscrowData> TYPE = LegacySavedDataTypes.create("singulo_android_escrow_v1", AndroidEscrowData::new, AndroidEscrowData::load, AndroidEscrowData::save);
    /**
     * Counts live plus quarantined records, so with 60 live and 4 quarantined records create
     * already refuses a new one.
     */
    public static final int MAX_RECORDS = 64;
    /**
     * Upper bound on offer length, checked by both create and load.
     */
    public static final int MAX_OFFER_STACKS = 128;
    /**
     * QUARANTINED is never assigned here and load rejects it, but valid() still treats it as
     * unusable.
     */
    public enum State {PREPARING, RUNNING, RETURNING, RECOVERABLE, COMPLETED, QUARANTINED}
    public static final class Entry {
        /**
         * target is kept at count 1 and the wanted quantity lives in count. originalOffer is an
         * unmodifiable list used by matches, while inputs and products are the mutable slot lists
         * that claim and the handlers work on.
         */
        public final UUID request, owner, consoleIdentity; public final BlockPos console; private final ItemStack target; public final long count; private final List<ItemStack> originalOffer, inputs = new ArrayList<>(), products = new ArrayList<>();
        /**
         * orderId stays -1 until bind, and outcome stays RUNNING until markTerminal stores a
         * terminal order state. requestedWorker is only carried through save and load here.
         */
        public UUID worker, requestedWorker; public int orderId = -1; public State state = State.PREPARING; public AndroidOrders.State outcome = AndroidOrders.State.RUNNING; public long delivered;
        private Entry(UUID request, UUID owner, BlockPos console, UUID consoleIdentity, ItemStack target, long count, List<ItemStack> offer) {
            // immutable() and the copies keep later changes to the caller's objects out of the
            // record.
            this.request = request; this.owner = owner; this.console = console.immutable(); this.consoleIdentity = consoleIdentity; this.target = target.copyWithCount(1); this.count = count; this.originalOffer = copy(offer);
        }
        /**
         * Copies are returned so callers can't alter the stored target or offer stacks.
         */
        public ItemStack target() {return target.copy();} public List<ItemStack> originalOffer() {return copy(originalOffer);}
    }
    /**
     * Insertion order is kept, so entries() and save list records in the order they were created
     * or loaded.
     */
    private final Map<UUID, Entry> records = new LinkedHashMap<>();
    /**
     * Raw tags of records that load refused; save writes them back unchanged and create counts
     * them against MAX_RECORDS.
     */
    private final List<Tag> quarantined = new ArrayList<>();
    /**
     * IDs of quarantined records; an entry with such an ID is invalid, and create won't reuse it.
     */
    private final Set<UUID> blocked = new HashSet<>();
    /**
     * Cargo tags written by quarantineCargo. They are only appended and carried through save and
     * load, and nothing here turns them back into stacks.
     */
    private final ListTag salvage = new ListTag();
    /**
     * Set by get and by load; while null, quarantineCargo can't encode stacks and returns false.
     */
    private HolderLookup.Provider registriesForRecovery;
    /**
     * When set, rawRoot is the unreadable root from load, kept so save can return it unchanged.
     */
    private boolean invalidRoot; private CompoundTag rawRoot;
    public static AndroidEscrowData get(ServerLevel level) {
        // The collections have no locking, so access is confined to the server thread.
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Escrow requires server thread");
        AndroidEscrowData data = level.getDataStorage().computeIfAbsent(TYPE);
        // Refreshed on every get, so instances created by the constructor gain registries as soon
        // as they are fetched.
        data.registriesForRecovery = level.registryAccess();
        return data;
    }
    /**
     * Stream.toList yields an unmodifiable list, which is why create and load add copies into the
     * mutable inputs list rather than using this result directly.
     */
    private static List<ItemStack> copy(List<ItemStack> source) {return source.stream().map(ItemStack::copy).toList();}
    /**
     * A snapshot list, but its Entry objects are the stored ones.
     */
    public List<Entry> entries() {return List.copyOf(records.values());} public Entry find(UUID request) {return records.get(request);}
    /**
     * Also true for blocked IDs and for every ID while the root is invalid, so any of these counts
     * as already taken.
     */
    public boolean isKnown(UUID request) {return invalidRoot || records.containsKey(request) || blocked.contains(request);}
    public boolean quarantined(UUID request) {return invalidRoot || blocked.contains(request);}
    /**
     * Keeps cargo found on a worker as a separate salvage tag instead of merging it into an entry.
     * owner is optional. It works even with an invalid root, because save then stores salvage
     * under the extra key.
     */
    public boolean quarantineCargo(UUID request, UUID owner, UUID worker, List<ItemStack> actual) {
        if (request == null || worker == null || registriesForRecovery == null || actual == null || actual.stream().anyMatch(s -> s == null)) return false;
        CompoundTag tag = new CompoundTag(); tag.store("request", UUIDUtil.CODEC, request); if (owner != null) tag.store("owner", UUIDUtil.CODEC, owner); tag.store("worker", UUIDUtil.CODEC, worker); tag.put("actual_cargo", stacks(actual, registriesForRecovery));
        salvage.add(tag); setDirty(); return true;
    }
    /**
     * Both return copies, or an empty list for an invalid entry.
     */
    public List<ItemStack> inputs(Entry entry) {return valid(entry) ? copy(entry.inputs) : List.of();} public List<ItemStack> products(Entry entry) {return valid(entry) ? copy(entry.products) : List.of();}
    /**
     * The == check compares identity, so an Entry held from before a removal or reload is invalid
     * even if a new record now has the same ID.
     */
    private boolean valid(Entry entry) {return entry != null && !invalidRoot && records.get(entry.request) == entry && !blocked.contains(entry.request) && entry.state != State.QUARANTINED;}
    public Entry create(UUID request, UUID owner, BlockPos console, UUID consoleIdentity, ItemStack target, long count, List<ItemStack> offer) {
        // Missing identity fields throw here, while every other rejected input below makes create
        // return null.
        Objects.requireNonNull(request); Objects.requireNonNull(owner); Objects.requireNonNull(console); Objects.requireNonNull(consoleIdentity);
        // Rejects an invalid root, a reused, blocked or over-limit ID, an empty or liquid target,
        // a count outside 1..MAX_COUNT, and an offer that is empty, too long, or has an empty,
        // chemical or overfull stack or a fluid carrier below 1.
        if (invalidRoot || records.containsKey(request) || blocked.contains(request) || records.size() + quarantined.size() >= MAX_RECORDS || target == null || target.isEmpty() || FluidSamples.liquid(target) || count < 1L || count > WorkConsoleBlockEntity.MAX_COUNT || offer == null || offer.isEmpty() || offer.size() > MAX_OFFER_STACKS || offer.stream().anyMatch(s -> s == null || s.isEmpty() || ChemicalSamples.is(s) || s.getCount() > s.getMaxStackSize() || (FluidSamples.is(s) && FluidSamples.amount(s) < 1L))) return null;
        // inputs starts as a second copy of the offer, so claims and extraction never touch
        // originalOffer.
        Entry entry = new Entry(request, owner, console, consoleIdentity, target, count, offer); entry.inputs.addAll(copy(offer)); records.put(request, entry); setDirty(); return entry;
    }
    public boolean matches(Entry entry, UUID owner, ItemStack target, long count, List<ItemStack> offer, BlockPos console, UUID consoleIdentity) {
        // The target is compared by item and components only, because it is stored at count 1.
        if (!valid(entry) || !entry.owner.equals(owner) || !entry.console.equals(console) || !entry.consoleIdentity.equals(consoleIdentity) || entry.count != count || !ItemStack.isSameItemSameComponents(entry.target, target) || offer.size() != entry.originalOffer.size()) return false;
        // Offer stacks must match in order and count, so 32 iron then 16 gold does not match 16
        // gold then 32 iron.
        for (int i = 0; i < offer.size(); i++) if (!ItemStack.matches(offer.get(i), entry.originalOffer.get(i))) return false;
        return true;
    }

    public boolean discardPreparing(UUID request) {
        Entry entry = find(request);
        // Only a record not yet bound to a worker can be dropped, and its inputs go with it.
        if (!valid(entry) || entry.state != State.PREPARING || entry.worker != null) return false;
        records.remove(request);
        setDirty();
        return true;
    }
    public void bind(Entry entry, int orderId, UUID worker) {
        // Unlike the other transitions, a bad binding throws instead of being ignored, and the
        // order ID must be at least 1, as load also requires.
        if (!valid(entry) || entry.state != State.PREPARING || orderId < 1 || worker == null) throw new IllegalStateException("Invalid escrow binding");
        entry.orderId = orderId; entry.worker = worker; entry.state = State.RUNNING; setDirty();
    }
    private static boolean terminal(Entry entry) {return entry.outcome == AndroidOrders.State.COMPLETED || entry.outcome == AndroidOrders.State.CANCELLED || entry.outcome == AndroidOrders.State.FAILED;}
    public void markTerminal(Entry entry, AndroidOrders.State outcome, long delivered) {
        // An invalid entry is ignored silently, but a non-terminal outcome throws.
        if (!valid(entry)) return; if (outcome != AndroidOrders.State.COMPLETED && outcome != AndroidOrders.State.CANCELLED && outcome != AndroidOrders.State.FAILED) throw new IllegalArgumentException("Nonterminal outcome");
        // Once an outcome is terminal, later calls are ignored, so the first outcome and delivered
        // count stay.
        if (terminal(entry)) return; entry.outcome = outcome; entry.delivered = Math.max(0L, delivered);
        // With a worker still out the record waits in RETURNING; otherwise COMPLETED leads to
        // COMPLETED and CANCELLED or FAILED to RECOVERABLE. For example, FAILED with worker W
        // gives RETURNING, then workerReturned(entry, W) gives RECOVERABLE.
        entry.state = entry.worker != null ? State.RETURNING : outcome == AndroidOrders.State.COMPLETED ? State.COMPLETED : State.RECOVERABLE; setDirty();
    }
    public void workerReturned(Entry entry, UUID worker) {
        // Only the bound worker can clear itself. Before a terminal outcome the state stays
        // RUNNING without a worker, and a later markTerminal then goes straight to COMPLETED or
        // RECOVERABLE.
        if (!valid(entry) || !Objects.equals(entry.worker, worker) || worker == null) return; entry.worker = null; if (terminal(entry)) entry.state = entry.outcome == AndroidOrders.State.COMPLETED ? State.COMPLETED : State.RECOVERABLE; setDirty();
    }
    /**
     * Returns EMPTY when all of the stack has gone into inputs, which has no size limit; for an
     * invalid entry, a copy of the stack comes back as the refusal.
     */
    public ItemStack returnCargo(Entry entry, ItemStack stack) {if (!valid(entry)) return stack.copy(); append(entry.inputs, stack); setDirty(); return ItemStack.EMPTY;}
    /**
     * Fills matching stacks first, then empty slots, then appends. With slots [60 stone, empty]
     * and 10 stone added at max 64, slot 0 takes 4 and the other 6 fill slot 1.
     */
    private static void append(List<ItemStack> list, ItemStack stack) {
        // A fluid carrier's amount is not an item count, so it merges by fluid instead.
        if (FluidSamples.is(stack)) {appendFluid(list, FluidSamples.fluid(stack)); return;}
        ItemStack remaining = stack.copy();
        // Math.max(0, ...) keeps a stack already above its max from producing a negative transfer.
        for (ItemStack existing : list) if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, remaining)) {int amount = Math.min(remaining.getCount(), Math.max(0, existing.getMaxStackSize() - existing.getCount())); existing.grow(amount); remaining.shrink(amount); if (remaining.isEmpty()) return;}
        // Stacks left at zero by extraction count as empty here, so freed slots are reused.
        for (int i = 0; i < list.size() && !remaining.isEmpty(); i++) if (list.get(i).isEmpty()) {int amount = Math.min(remaining.getCount(), remaining.getMaxStackSize()); list.set(i, remaining.copyWithCount(amount)); remaining.shrink(amount);}
        while (!remaining.isEmpty()) {int amount = Math.min(remaining.getCount(), remaining.getMaxStackSize()); list.add(remaining.copyWithCount(amount)); remaining.shrink(amount);}
    }
    public ItemStack claim(UUID owner, UUID request, boolean products, int slot, int requested) {return claim(owner, request, products, slot, requested, false);}
    public ItemStack claim(UUID owner, UUID request, boolean products, int slot, int requested, boolean simulate) {
        // The owner may claim products at any time, but inputs only after a terminal outcome with
        // the worker back; other callers get EMPTY.
        Entry entry = find(request); if (!valid(entry) || !entry.owner.equals(owner) || (!products && !(terminal(entry) && entry.worker == null))) return ItemStack.EMPTY; return extract(products ? entry.products : entry.inputs, slot, requested, simulate);
    }
    public boolean acknowledge(UUID owner, UUID request) {
        Entry entry = find(request);
        // Empty placeholder slots are fine, but any remaining item or fluid keeps the record and
        // returns false.
        if (!valid(entry) || !entry.owner.equals(owner) || !terminal(entry) || entry.worker != null || entry.inputs.stream().anyMatch(stack -> !stack.isEmpty()) || entry.products.stream().anyMatch(stack -> !stack.isEmpty())) return false;
        records.remove(request); setDirty(); return true;
    }
    private static void appendFluid(List<ItemStack> list, FluidStack stack) {
        if (stack.isEmpty()) return; int remaining = stack.getAmount();
        for (int i = 0; i < list.size(); i++) {
            FluidStack existing = FluidSamples.fluid(list.get(i));
            // Each slot is capped at Integer.MAX_VALUE to avoid overflow. A slot at MAX_VALUE -
            // 100 receiving 250 takes 100, and the remaining 150 moves on.
            if (!existing.isEmpty() && FluidStack.isSameFluidSameComponents(existing, stack)) {int moved = Math.min(remaining, Integer.MAX_VALUE - existing.getAmount()); if (moved > 0) list.set(i, FluidSamples.of(existing.copyWithAmount(existing.getAmount() + moved))); remaining -= moved; if (remaining == 0) return;}
        }
        ItemStack carrier = FluidSamples.of(stack.copyWithAmount(remaining));
        // Like append, the first empty slot is reused before the list grows.
        for (int i = 0; i < list.size(); i++) if (list.get(i).isEmpty()) {list.set(i, carrier); return;}
        list.add(carrier);
    }
    private ItemStack extract(List<ItemStack> list, int slot, int requested, boolean simulate) {
        // Slots are never removed, so the indices callers use stay stable between calls.
        if (slot < 0 || slot >= list.size() || requested <= 0) return ItemStack.EMPTY; ItemStack stored = list.get(slot); if (stored.isEmpty()) return ItemStack.EMPTY;
        if (FluidSamples.is(stored)) {
            FluidStack fluid = FluidSamples.fluid(stored); int moved = Math.min(requested, fluid.getAmount());
            // A fully drained fluid slot becomes EMPTY; otherwise a smaller carrier replaces it.
            if (!simulate) {list.set(slot, moved >= fluid.getAmount() ? ItemStack.EMPTY : FluidSamples.of(fluid.copyWithAmount(fluid.getAmount() - moved))); setDirty();}
            return FluidSamples.of(fluid.copyWithAmount(moved));
        }
        ItemStack result = stored.copyWithCount(Math.min(requested, stored.getCount()));
        // The stored stack shrinks in place, and a fully taken one stays in its slot as an empty
        // stack.
        if (!simulate) {stored.shrink(result.getCount()); setDirty();}
        return result;
    }
    public IFluidHandler fluidHandler(Entry entry, boolean products) {
        return new IFluidHandler() {
            private List<ItemStack> inv() {return products ? entry.products : entry.inputs;}
            // Tanks are the positions of fluid-carrying slots, recomputed on each call, so tank
            // numbers shift as slots fill or empty.
            private List<Integer> tanks() {
                List<Integer> tanks = new ArrayList<>(); if (!valid(entry)) return tanks;
                for (int i = 0; i < inv().size(); i++) if (FluidSamples.is(inv().get(i))) tanks.add(i); return tanks;
            }
            // One extra empty tank is always reported, so there is a fill target even when nothing
            // is stored.
            @Override public int getTanks() {return tanks().size() + 1;} @Override public FluidStack getFluidInTank(int tank) {List<Integer> tanks = tanks(); return tank >= 0 && tank < tanks.size() ? FluidSamples.fluid(inv().get(tanks.get(tank))) : FluidStack.EMPTY;}
            // Unbounded, matching the MAX_VALUE merge cap in appendFluid.
            @Override public int getTankCapacity(int tank) {return Integer.MAX_VALUE;}
            @Override public boolean isFluidValid(int tank, FluidStack stack) {return valid(entry);}
            // Takes the whole stack whatever tank is named, for inputs as well as products and in
            // any state; simulate reports the same amount without storing.
            @Override public int fill(FluidStack stack, FluidAction action) {if (!valid(entry) || stack.isEmpty()) return 0; if (action.execute()) {appendFluid(inv(), stack.copy()); setDirty();} return stack.getAmount();}
            @Override public FluidStack drain(FluidStack request, FluidAction action) {
                // Inputs drain only while RUNNING, but products in any valid state.
                if (!valid(entry) || request.isEmpty() || !products && entry.state != State.RUNNING) return FluidStack.EMPTY; int moved = 0;
                // Gathers fluid across all matching slots in tank order. A request for 1500 water
                // against slots of 1000 and 800 empties the first and leaves 300 in the second.
                for (int slot : tanks()) {FluidStack stored = FluidSamples.fluid(inv().get(slot)); if (!FluidStack.isSameFluidSameComponents(stored, request)) continue; int take = Math.min(request.getAmount() - moved, stored.getAmount()); if (action.execute()) {inv().set(slot, take >= stored.getAmount() ? ItemStack.EMPTY : FluidSamples.of(stored.copyWithAmount(stored.getAmount() - take))); setDirty();} moved += take; if (moved == request.getAmount()) break;}
                return request.copyWithAmount(moved);
            }
            // Drains the fluid of the first non-empty tank, up to maximum, from all of its
            // matching slots.
            @Override public FluidStack drain(int maximum, FluidAction action) {for (int slot : tanks()) {FluidStack stored = FluidSamples.fluid(inv().get(slot)); if (!stored.isEmpty()) return drain(stored.copyWithAmount(maximum), action);} return FluidStack.EMPTY;}
        };
    }
    public IItemHandler inputHandler(Entry entry) {return handler(entry, false);} public IItemHandler productHandler(Entry entry) {return handler(entry, true);}
    private IItemHandler handler(Entry entry, boolean products) {
        return new IItemHandler() {
            private List<ItemStack> inv() {return products ? entry.products : entry.inputs;}
            // Products report one slot past the end so insertItem can add a new stack, while
            // invalid entries report none.
            @Override public int getSlots() {return valid(entry) ? inv().size() + (products ? 1 : 0) : 0;}
            @Override public ItemStack getStackInSlot(int slot) {return valid(entry) && slot >= 0 && slot < inv().size() ? inv().get(slot).copy() : ItemStack.EMPTY;}
            @Override public int getSlotLimit(int slot) {return 64;}
            // Only the products view accepts insertion.
            @Override public boolean isItemValid(int slot, ItemStack stack) {return products && valid(entry) && slot >= 0 && slot < getSlots();}
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // The accepted count is min(64, max stack size) minus what the slot holds, so 20
                // of an item with max 16 into an empty slot leaves 4 returned.
                if (!isItemValid(slot, stack)) return stack.copy(); if (stack.isEmpty()) return ItemStack.EMPTY; ItemStack existing = slot < entry.products.size() ? entry.products.get(slot) : ItemStack.EMPTY; if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) return stack.copy(); int accepted = Math.min(stack.getCount(), Math.max(0, Math.min(64, stack.getMaxStackSize()) - existing.getCount()));
                // The extra slot appends a stack, and any other empty slot is replaced.
                if (!simulate && accepted > 0) {if (slot == entry.products.size()) entry.products.add(stack.copyWithCount(accepted)); else if (existing.isEmpty()) entry.products.set(slot, stack.copyWithCount(accepted)); else existing.grow(accepted); setDirty();}
                return stack.copyWithCount(stack.getCount() - accepted);
            }
            // Only the inputs view extracts, and only while RUNNING.
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {return products || !valid(entry) || entry.state != State.RUNNING ? ItemStack.EMPTY : extract(entry.inputs, slot, amount, simulate);}
        };
    }
    /**
     * Empty stacks are written as empty compounds so slot positions survive a reload.
     */
    private static ListTag stacks(List<ItemStack> source, HolderLookup.Provider p) {ListTag out = new ListTag(); for (ItemStack s : source) out.add(s.isEmpty() ? new CompoundTag() : NbtCompat.save(s, p)); return out;}
    private static List<ItemStack> readStacks(CompoundTag tag, String key, HolderLookup.Provider p, boolean allowEmptyTags) {
        // A missing list or a non-compound element throws, and load's catch turns that into
        // quarantine.
        if (!(tag.get(key) instanceof ListTag)) throw new IllegalArgumentException("Missing inventory"); ListTag source = tag.getListOrEmpty(key); if (source.size() != ((ListTag) tag.get(key)).size()) throw new IllegalArgumentException("Invalid inventory tags");
        // Empty compounds are allowed only where allowEmptyTags is set (inputs, products), and a
        // tag that parses to nothing, or a count outside 1..max, throws.
        List<ItemStack> out = new ArrayList<>(); for (Tag raw : source) {CompoundTag nbt = (CompoundTag) raw; ItemStack stack = nbt.isEmpty() ? ItemStack.EMPTY : NbtCompat.parseOptional(p, nbt); if (stack.isEmpty() && (!allowEmptyTags || !nbt.isEmpty()) || !stack.isEmpty() && (stack.getCount() < 1 || stack.getCount() > stack.getMaxStackSize())) throw new IllegalArgumentException("Invalid stack"); out.add(stack);} return out;
    }
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) {
        // With an invalid root the given tag is ignored and the original root goes back out with
        // current salvage added.
        if (invalidRoot) {CompoundTag saved = rawRoot.copy(); saved.put("recovery_salvage_extra_v1", salvage.copy()); return saved;} tag.put("recovery_salvage_v1", salvage.copy()); tag.putInt("schema", 1); ListTag list = new ListTag();
        for (Entry entry : records.values()) {
            CompoundTag out = new CompoundTag(); out.store("request", UUIDUtil.CODEC, entry.request); out.store("owner", UUIDUtil.CODEC, entry.owner); out.store("identity", UUIDUtil.CODEC, entry.consoleIdentity); out.put("console", NbtCompat.writeBlockPos(entry.console)); out.put("target", NbtCompat.save(entry.target, p));
            // worker, requested_worker and outcome are written only when set, which the presence
            // checks in load rely on.
            out.putLong("count", entry.count); out.putInt("order", entry.orderId); out.putString("state", entry.state.name()); if (entry.worker != null) out.store("worker", UUIDUtil.CODEC, entry.worker); if (entry.requestedWorker != null) out.store("requested_worker", UUIDUtil.CODEC, entry.requestedWorker); if (entry.outcome != null) out.putString("outcome", entry.outcome.name()); out.putLong("delivered", entry.delivered); out.put("offer", stacks(entry.originalOffer, p)); out.put("inputs", stacks(entry.inputs, p)); out.put("products", stacks(entry.products, p)); list.add(out);
        }
        // Quarantined tags go into the same records list, so the next load examines them again.
        for (Tag raw : quarantined) list.add(raw.copy()); tag.put("records", list); return tag;
    }
    public static AndroidEscrowData load(CompoundTag root, HolderLookup.Provider p) {
        // Extra salvage is read before the root check, so it survives an invalid root. save then
        // rewrites that key from the full list instead of adding it twice.
        AndroidEscrowData data = new AndroidEscrowData(); data.registriesForRecovery = p; if (root.get("recovery_salvage_extra_v1") instanceof ListTag) for (Tag raw : root.getListOrEmpty("recovery_salvage_extra_v1")) data.salvage.add(raw.copy());
        // Any schema other than 1, or a records list with a non-compound element, makes the whole
        // store invalid.
        if (root.getIntOr("schema", 0) != 1 || !(root.get("records") instanceof ListTag list) || list.stream().anyMatch(t -> !(t instanceof CompoundTag))) {data.invalidRoot = true; data.rawRoot = root.copy(); return data;}
        if (root.get("recovery_salvage_v1") instanceof ListTag) for (Tag raw : root.getListOrEmpty("recovery_salvage_v1")) data.salvage.add(raw.copy());
        for (Tag raw : root.getListOrEmpty("records")) {
            CompoundTag tag = (CompoundTag) raw; UUID request = tag.read("request", UUIDUtil.CODEC).isPresent() ? tag.read("request", UUIDUtil.CODEC).orElseThrow() : null;
            // A rejected record also pulls any earlier record with the same request into quarantine
            boolean quarantine = request == null || data.blocked.contains(request) || !tag.read("owner", UUIDUtil.CODEC).isPresent() || !tag.read("identity", UUIDUtil.CODEC).isPresent();
            // An earlier accepted record with the same ID is saved through a throwaway instance
            // holding only it, so its quarantined tag has save's layout.
            if (quarantine) {if (request != null && data.records.containsKey(request)) {Entry first = data.records.remove(request); AndroidEscrowData onlyFirst = new AndroidEscrowData(); onlyFirst.records.put(request, first); data.quarantined.add(((CompoundTag) onlyFirst.save(new CompoundTag(), p).getListOrEmpty("records").get(0)).copy());} data.quarantined.add(raw.copy()); if (request != null) data.blocked.add(request); continue;}
            if (data.records.containsKey(request)) {
                // Duplicates quarantine both sides: two well-formed records with ID R lead the
                // second to pull the first back out, and R is blocked.
                Entry first = data.records.remove(request); AndroidEscrowData onlyFirst = new AndroidEscrowData(); onlyFirst.records.put(request, first); CompoundTag saved = ((CompoundTag) onlyFirst.save(new CompoundTag(), p).getListOrEmpty("records").get(0)).copy(); data.quarantined.add(saved); data.quarantined.add(raw.copy()); data.blocked.add(request); continue;
            }
            try {
                // A missing console throws, and a missing count reads as 0, which the next check
                // rejects.
                BlockPos console = NbtCompat.readBlockPos(tag, "console").orElseThrow(); ItemStack target = NbtCompat.parseOptional(p, tag.getCompoundOrEmpty("target")); long count = tag.getLongOr("count", 0L); List<ItemStack> offer = readStacks(tag, "offer", p, false);
                // Applies the same target, count and offer-length limits as create.
                if (target.isEmpty() || FluidSamples.liquid(target) || count < 1L || count > WorkConsoleBlockEntity.MAX_COUNT || offer.isEmpty() || offer.size() > MAX_OFFER_STACKS || offer.stream().anyMatch(ChemicalSamples::is)) throw new IllegalArgumentException();
                Entry entry = new Entry(request, tag.read("owner", UUIDUtil.CODEC).orElseThrow(), console, tag.read("identity", UUIDUtil.CODEC).orElseThrow(), target, count, offer);
                // A missing or unknown state name makes valueOf throw, and order defaults to 0.
                entry.inputs.addAll(readStacks(tag, "inputs", p, true)); entry.products.addAll(readStacks(tag, "products", p, true)); entry.state = State.valueOf(tag.getStringOr("state", "")); entry.orderId = tag.getIntOr("order", 0);
                // A worker field that is present but unreadable throws instead of being read as
                // absent.
                if (tag.contains("worker") && !tag.read("worker", UUIDUtil.CODEC).isPresent()) throw new IllegalArgumentException(); entry.worker = tag.read("worker", UUIDUtil.CODEC).isPresent() ? tag.read("worker", UUIDUtil.CODEC).orElseThrow() : null; if (tag.contains("requested_worker") && !tag.read("requested_worker", UUIDUtil.CODEC).isPresent()) throw new IllegalArgumentException(); entry.requestedWorker = tag.read("requested_worker", UUIDUtil.CODEC).isPresent() ? tag.read("requested_worker", UUIDUtil.CODEC).orElseThrow() : null; if (tag.contains("outcome")) entry.outcome = AndroidOrders.State.valueOf(tag.getStringOr("outcome", "")); entry.delivered = tag.getLongOr("delivered", 0L);
                // These checks keep state, outcome and worker consistent. PREPARING has no worker
                // and no terminal outcome. RUNNING needs an order of at least 1 and no terminal
                // outcome, and its worker may already be back. RETURNING needs a terminal outcome
                // and a worker. RECOVERABLE
                // and COMPLETED need a terminal outcome and no worker. Only a COMPLETED outcome
                // may sit in the COMPLETED state.
                if (entry.state == State.QUARANTINED || entry.delivered < 0L || (entry.outcome != AndroidOrders.State.RUNNING && !terminal(entry)) || (entry.state == State.RUNNING && (entry.orderId < 1 || terminal(entry))) || (entry.state == State.RETURNING && (!terminal(entry) || entry.worker == null)) || ((entry.state == State.RECOVERABLE || entry.state == State.COMPLETED) && (!terminal(entry) || entry.worker != null)) || (entry.state == State.COMPLETED && entry.outcome != AndroidOrders.State.COMPLETED) || (entry.state == State.RECOVERABLE && entry.outcome == AndroidOrders.State.COMPLETED) || (entry.state == State.PREPARING && (entry.worker != null || terminal(entry)))) throw new IllegalArgumentException();
                // Only records that passed every check become live.
                data.records.put(request, entry);
            } catch (RuntimeException malformed) {
                if (request != null && data.records.containsKey(request)) {Entry first = data.records.remove(request); AndroidEscrowData onlyFirst = new AndroidEscrowData(); onlyFirst.records.put(request, first); data.quarantined.add(((CompoundTag) onlyFirst.save(new CompoundTag(), p).getListOrEmpty("records").get(0)).copy());}
                // Any RuntimeException, including a bad cast in readStacks, quarantines the raw
                // tag and blocks its ID.
                data.quarantined.add(raw.copy()); if (request != null) data.blocked.add(request);
            }
        }
        return data;
    }
}
