/*
 * Drives a work android through jobs from its work console, one game tick at a time, as an entity
 * AI goal. Each tick checks the escrow entry and the console, heartbeats the job, then dispatches
 * on the job's type. Deposits empty the carry at return points. Craft and collect jobs fetch their
 * inputs, then run each batch as grid crafting, machine processing or a procedure of world steps;
 * deliveries fetch and hand over. The fields hold the job's progress and targets: begin resets
 * them for each job, and saveWork and loadWork persist the lasting ones. go, reachBlock and
 * reachEntity return true on arrival, false while under way and null when the target cannot be
 * reached.
 */
package io.github.zensavan.singulo.android;

import com.mojang.authlib.GameProfile;

import io.github.zensavan.singulo.android.work.AndroidAssembly;
import io.github.zensavan.singulo.android.work.AndroidEscrowData;
import io.github.zensavan.singulo.android.work.AndroidEyes;
import io.github.zensavan.singulo.android.work.AndroidWorkbenchBlockEntity;
import io.github.zensavan.singulo.android.work.BucketCrafting;
import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.android.work.ItemCount;
import io.github.zensavan.singulo.android.work.LiquidStores;
import io.github.zensavan.singulo.android.work.MachineWatch;
import io.github.zensavan.singulo.android.work.PathRetry;
import io.github.zensavan.singulo.android.work.ProcedureStep;
import io.github.zensavan.singulo.android.work.RecipeData;
import io.github.zensavan.singulo.android.work.WorkAreaSearch;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkJob;
import io.github.zensavan.singulo.android.work.WormholeOrders;
import io.github.zensavan.singulo.compat.ItemResourceView;
import io.github.zensavan.singulo.food.FoodPrinterBlockEntity;
import io.github.zensavan.singulo.food.PrintedFoodItem;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.item.UsesItem;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.ShieldTowerBlockEntity;
import io.github.zensavan.singulo.ruin.lab.PressureHullBlock;
import io.github.zensavan.singulo.wormhole.UnstableMouthItem;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jspecify.annotations.Nullable;

/** Runs the jobs the android's work console hands out. */
final class AndroidWorkGoal extends Goal {

	/**
	 * Default length of one craft cycle, used when the station reports no cycle count of its own;
	 * it passes through android.workTicks before use.
	 */
	static final int CRAFT_TICKS = 40;
	/**
	 * Machine rounds and the insert/extract procedure step act once every this many ticks. The
	 * stall and machine-wait counters then grow by this amount, so they stay measured in game
	 * ticks.
	 */
	private static final int PROCESS_INTERVAL = 10;
	/**
	 * Ticks without movement, ETA change or progress before a processing or insert/extract step
	 * fails as STALLED; at one check per 10 ticks that is 240 idle checks.
	 */
	private static final int STALL_TICKS = 2400;
	/**
	 * mayLeave only parks a batch with a known ETA once machineWait reaches this and the ETA is at
	 * least LEAVE_ETA_TICKS; with no ETA it waits LEAVE_UNKNOWN_TICKS instead.
	 */
	private static final int LEAVE_TICKS = 20;
	private static final int LEAVE_ETA_TICKS = 300;
	private static final int LEAVE_UNKNOWN_TICKS = 200;
	private static final int MINE_IDLE_TICKS = 600; // nothing to mine for this long: give up
	private static final int MINE_COST = 6; // charge per block broken
	static final int FELL_BASE_COST = 12; // per tree
	static final int FELL_COST_PER_LOG = 2;
	/**
	 * The squared value 4.0 is a reach of 2 blocks; the setback range used by mine and reachBlock
	 * is four times this squared value, 16, a reach of 4 blocks.
	 */
	private static final double MINE_REACH = 4.0; // eye to block center, squared
	private static final double MINE_NEAR = 2.0;
	/**
	 * Charge per grid craft when the station gives no cost, per processing round, and per harvest,
	 * plant, fish, ranch or breed action.
	 */
	static final int CRAFT_COST = 10;
	/**
	 * go() tests the literal 5.76, this value squared, against the horizontal distance when no
	 * stand spot exists.
	 */
	static final double REACH = 2.4;
	/**
	 * Limit for the travel counter. walk resets travel whenever the android moves, so along a walk
	 * the limit counts ticks spent stuck rather than total walking time.
	 */
	static final int GIVE_UP_TICKS = 600;
	/**
	 * Pause after a WAIT job, a MISSING failure, a refused delivery, or a drop round that reached
	 * a point but could not empty the carry.
	 */
	static final int WAIT_TICKS = 40;
	/**
	 * Ticks spent facing a pickup, return, fuel or delivery point before the handover; go never
	 * uses less than FACE_TICKS.
	 */
	static final int HANDOVER_TICKS = 10;
	/**
	 * go() snaps onto its stand spot once the horizontal distance squared is under 0.09, this
	 * value squared.
	 */
	static final double CENTER = 0.3;
	static final int FACE_TICKS = 3;
	/**
	 * Androids without a job ask the console for one only on game ticks whose remainder by this
	 * value matches their UUID hash, which spreads the requests out.
	 */
	private static final int REQUEST_PHASES = 8;

	private final RuinAndroid android;
	/**
	 * 0 while fetching the job's inputs, 1 once they are carried; begin starts at 1 for jobs whose
	 * items are already carried.
	 */
	private int phase;
	/**
	 * While true, tick does nothing but walk the carry back to return points through returnItems.
	 */
	private boolean returning;
	/**
	 * Shared walk counter for go, walk, reachBlock, reachEntity and mine's approach. It is reset
	 * on each new target and on arrival, and compared against GIVE_UP_TICKS.
	 */
	private int travel;
	/**
	 * Ticks to skip entirely; checked before any job work.
	 */
	private int wait;
	/**
	 * Crafts finished in the current grid batch; reset to 0 when the batch advances or is paused.
	 */
	private long crafted;
	/**
	 * Processing rounds placed into the machine for the current batch; collected counts the output
	 * units taken back toward the batch target.
	 */
	private long inserted;
	private long collected;
	/**
	 * Remaining counts of the processing round in progress, copied from the recipe inputs, and
	 * null between rounds. processingPaid marks that the round's charge is spent; processingMoved
	 * marks that the last insertOnce call moved anything.
	 */
	private @Nullable List<ItemCount> processingPending;
	private boolean processingPaid;
	private boolean processingMoved;
	/**
	 * Ticks a processing or insert/extract step has gone without progress, in PROCESS_INTERVAL
	 * steps. machineWait counts ticks spent with all rounds placed and output still owed.
	 */
	private int stalled;
	private int machineWait;
	/**
	 * ETA seen on the previous round, so that a changing ETA can count as progress; -1 before any
	 * reading.
	 */
	private int lastMachineEta = -1;
	/**
	 * Set when a new job was taken while leftovers were still carried; fetch deposits them at the
	 * first pickup it reaches.
	 */
	private boolean depositFirst;
	/**
	 * Order the leftovers belong to, used for the DEPOSIT job that returns them.
	 */
	private int leftoverOrder = -1;
	/**
	 * Index of the running procedure step, and the units that step has gathered or moved so far.
	 */
	private int procIndex;
	private long progress;
	/**
	 * Current block target shared by mine, harvest, plant, fish and fell; stopMining clears it
	 * together with its timer, its settle flag and the searches.
	 */
	private @Nullable BlockPos mineTarget;
	private int mineTimer;
	/**
	 * mineNeed is the ticks the current block needs, mineIdle counts ticks with nothing to do in
	 * the area, and mineSettled keeps the android in place for this target.
	 */
	private int mineNeed;
	private int mineIdle;
	private boolean mineSettled;
	/**
	 * Blocks given up on during the current step: unreachable, refused by a protection event or
	 * not plantable. Cleared when the step changes.
	 */
	private final Set<BlockPos> mineSkip = new HashSet<>();
	/**
	 * Index of the batch being worked. craftTimer counts ticks toward the next cycle or interval,
	 * and craftBank keeps finished cycle ticks not yet turned into crafts.
	 */
	private int batchIndex;
	private int craftTimer;
	private int craftBank;
	/**
	 * goalBlock is the block go() is heading for and standAt the spot chosen beside it; arrived
	 * counts ticks spent facing it.
	 */
	private @Nullable BlockPos goalBlock;
	private @Nullable BlockPos standAt;
	private int arrived;
	/**
	 * Planned pickup stops of the fetch walk and the index of the next one; null until planned.
	 */
	private @Nullable List<WorkConsoleBlockEntity.Pickup> pickups;
	private int pickupIndex;
	/**
	 * Return points still to try in the current drop round, the one being walked to, and whether
	 * any point was reached this round.
	 */
	private @Nullable List<BlockPos> dropPoints;
	private @Nullable BlockPos dropTarget;
	private boolean dropReached;

	AndroidWorkGoal(RuinAndroid android) {
		this.android = android;
		// The MOVE and LOOK flags keep goals that claim the same controls from running alongside
		// this one.
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	/**
	 * Builds the persistent part of the work state: the job, the phase, the batch and procedure
	 * indexes and counters, a processing round in progress and the pickups not yet reached.
	 * Timers, targets and walk state are not written; loadWork resets them.
	 */
	CompoundTag saveWork() {
		CompoundTag tag = new CompoundTag();
		RegistryAccess access = this.android.registryAccess();
		if (this.android.workJob != null) {
			tag.put("job", this.android.workJob.save(access));
		}
		tag.putInt("phase", this.phase);
		tag.putBoolean("returning", this.returning);
		tag.putLong("crafted", this.crafted);
		tag.putLong("inserted", this.inserted);
		tag.putLong("collected", this.collected);
		// processing_paid is only written while a round is in progress; otherwise loadWork
		// defaults it to false.
		if (this.processingPending != null) {
			ListTag pendingTag = new ListTag();
			for (ItemCount count : this.processingPending) pendingTag.add(count.save(access));
			tag.put("processing_pending", pendingTag);
			tag.putBoolean("processing_paid", this.processingPaid);
		}
		tag.putInt("batch", this.batchIndex);
		tag.putInt("procedure", this.procIndex);
		tag.putLong("progress", this.progress);
		tag.putBoolean("deposit_first", this.depositFirst);
		tag.putInt("leftover_order", this.leftoverOrder);
		// Only the pickups not yet reached are saved.
		if (this.pickups != null) {
			ListTag list = new ListTag();
			// Starting at pickupIndex leaves out the pickups already done, so after a reload the
			// list begins at the next stop with index 0.
			for (int i = this.pickupIndex; i < this.pickups.size(); i++) {
				WorkConsoleBlockEntity.Pickup pk = this.pickups.get(i);
				CompoundTag pkTag = new CompoundTag();
				pkTag.putLong("point", pk.point().asLong());
				ListTag items = new ListTag();
				for (ItemCount count : pk.items()) items.add(count.save(access));
				pkTag.put("items", items);
				list.add(pkTag);
			}
			tag.put("pickups", list);
		}
		return tag;
	}

	void loadWork(CompoundTag tag) {
		// Restores what saveWork wrote and clears every timer, target, search and walk state, so
		// the goal plans its walks again from the saved phase and indexes.
		this.android.workJob = WorkJob.load(tag.getCompoundOrEmpty("job"), this.android.registryAccess());
		this.phase = tag.getIntOr("phase", 0);
		this.returning = tag.getBooleanOr("returning", false);
		this.crafted = tag.getLongOr("crafted", 0L);
		this.inserted = tag.getLongOr("inserted", 0L);
		this.collected = tag.getLongOr("collected", 0L);
		this.processingPending = null;
		this.processingPaid = tag.getBooleanOr("processing_paid", false);
		this.processingMoved = false;
		if (tag.contains("processing_pending")) {
			this.processingPending = new ArrayList<>();
			for (Tag element : tag.getListOrEmpty("processing_pending")) {
				// Each element is a compound written by ItemCount.save.
				this.processingPending.add(ItemCount.load((CompoundTag) element, this.android.registryAccess()));
			}
		}
		this.batchIndex = tag.getIntOr("batch", 0);
		this.procIndex = tag.getIntOr("procedure", 0);
		this.progress = tag.getLongOr("progress", 0L);
		this.depositFirst = tag.getBooleanOr("deposit_first", false);
		// When no leftover order was saved, the android's current work order is used.
		this.leftoverOrder = tag.contains("leftover_order") ? tag.getIntOr("leftover_order", 0)
				: this.android.workOrder();
		this.pickups = null;
		this.pickupIndex = 0;
		if (tag.contains("pickups")) {
			this.pickups = new ArrayList<>();
			for (Tag e : tag.getListOrEmpty("pickups")) {
				CompoundTag pkTag = (CompoundTag) e;
				List<ItemCount> items = new ArrayList<>();
				for (Tag ie : pkTag.getListOrEmpty("items")) {
					ItemCount count = ItemCount.load((CompoundTag) ie, this.android.registryAccess());
					// Entries that ItemCount.load returns as null are dropped from the pickup.
					if (count != null) {
						items.add(count);
					}
				}
				this.pickups.add(new WorkConsoleBlockEntity.Pickup(BlockPos.of(pkTag.getLongOr("point", 0L)), items));
			}
		}
		this.machineWait = 0;
		this.mineIdle = 0;
		this.stalled = 0;
		this.craftBank = 0;
		this.craftTimer = 0;
		this.wait = 0;
		this.travel = 0;
		// stopMining also resets both area searches. dropPoints is cleared so that returnPoints is
		// asked again.
		stopMining();
		this.mineSkip.clear();
		this.ranchSkip.clear();
		this.ranchTarget = null;
		this.fuelTrip = null;
		this.standAt = null;
		this.goalBlock = null;
		this.pathRetry.reset();
		this.dropPoints = null;
	}

	/**
	 * Runs only for a guard android that is bound to a work console, active, printed and without
	 * an attack target. canContinueToUse is the same test, so gaining a target stops the goal.
	 */
	@Override
	public boolean canUse() {
		return this.android.isGuard() && this.android.workConsole() != null && this.android.active()
				&& this.android.printed() && this.android.getTarget() == null;
	}

	@Override
	public boolean canContinueToUse() {
		return this.canUse();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		// Ticking every game tick keeps all tick counters in game ticks.
		return true;
	}

	/**
	 * Puts the state values 8 and 9 that this goal sets back to 0, clears the crack overlay and
	 * the walk goal, and keeps the job and its progress so work resumes when the goal runs again.
	 */
	@Override
	public void stop() {
		if (this.android.state() == 8 || this.android.state() == 9) {
			this.android.setState(0);
		}
		stopMining();
		this.android.getNavigation().stop();
		this.goalBlock = null;
	}

	private @Nullable WorkConsoleBlockEntity console(ServerLevel level) {
		// Returns null without clearing work when no console is set or its chunk is not loaded. A
		// block that is no longer a console clears the work. For an ordered android whose escrow
		// entry is gone or names another console, the work is cleared only when recoverEscrowCargo
		// succeeds.
		BlockPos pos = this.android.workConsole();
		if (pos == null || !level.isLoaded(pos)) {
			return null;
		}
		if (level.getBlockEntity(pos) instanceof WorkConsoleBlockEntity entity) {
			// An ordered android only works for the console its escrow entry names.
			if (this.android.escrowRequest() != null) {
				AndroidEscrowData.Entry entry = AndroidEscrowData.get(level).find(this.android.escrowRequest());
				if (entry == null || !entry.consoleIdentity.equals(entity.escrowConsoleIdentity())) {
					if (this.android.recoverEscrowCargo()) this.android.clearWork();
					return null;
				}
			}
			return entity;
		}
		// The console block is gone: drop the work.
		this.android.clearWork();
		return null;
	}

	private void begin(WorkJob job) {
		// Starts a job: stores it and zeroes every job counter, the walk plan, any fuel trip and
		// the procedure state. Phase starts at 1 when the job's items are already carried, which
		// skips the fetch.
		this.android.workJob = job;
		this.pathRetry.reset();
		this.phase = job.carried() ? 1 : 0;
		this.returning = false;
		this.pickups = null;
		this.dropPoints = null;
		this.travel = 0;
		this.crafted = 0L;
		this.craftTimer = 0;
		this.craftBank = 0;
		this.batchIndex = 0;
		this.inserted = 0L;
		this.collected = 0L;
		this.processingPending = null;
		this.processingMoved = false;
		this.processingPaid = false;
		this.stalled = 0;
		this.machineWait = 0;
		this.depositFirst = false;
		this.fuelTrip = null;
		resetProcedure();
		if (job.type() == WorkJob.Type.COLLECT && !job.batch().isEmpty()) {
			// A collect job only collects: every craft counts as already inserted.
			this.inserted = job.batch().get(0).crafts();
		}
	}

	private void resetProcedure() {
		// Goes back to the first procedure step and forgets the block and animal targets and the
		// skip sets of the previous step.
		this.procIndex = 0;
		this.progress = 0L;
		stopMining();
		this.mineIdle = 0;
		this.mineSkip.clear();
		this.ranchTarget = null;
		this.ranchSkip.clear();
	}

	/**
	 * Each tick runs, in order: the escrow check, the console lookup, the path-rules refresh, the
	 * heartbeat, the pause, the leftover return, the job request, and then the job's own handler.
	 * Any earlier check that fails ends the tick.
	 */
	@Override
	public void tick() {
		// An ordered android only runs while its escrow entry is RUNNING in its own level.
		if (this.android.escrowRequest() != null && this.android.level() instanceof ServerLevel sl) {
			// Ordered androids in another level, or whose escrow entry is missing or not RUNNING,
			// stop here; their work is cleared only when recoverEscrowCargo succeeds.
			if (this.android.escrowLevel() != sl) {
				if (this.android.recoverEscrowCargo()) this.android.clearWork();
				return;
			}
			AndroidEscrowData.Entry live = AndroidEscrowData.get(sl).find(this.android.escrowRequest());
			if (live == null || live.state != AndroidEscrowData.State.RUNNING) {
				if (this.android.recoverEscrowCargo()) this.android.clearWork();
				return;
			}
		}
		if (!(this.android.level() instanceof ServerLevel level)) {
			return;
		}
		// When the goal's conditions no longer hold, the state values 8 and 9 set by this goal are
		// put back to 0 before returning.
		if (!this.canUse()) {
			if (this.android.state() == 8 || this.android.state() == 9) {
				this.android.setState(0);
			}
			return;
		}
		WorkConsoleBlockEntity entity = console(level);
		if (entity == null) {
			return;
		}

		// Path rules are copied from the console once per 20 ticks, on ticks whose count leaves 5
		// when divided by 20.
		if (this.android.tickCount % 20 == 5) {
			this.android.setWorkRules(entity.pathRules());
		}
		// Jobs with a non-negative id must pass the console's heartbeat. A refused heartbeat drops
		// the job and any leftover return, and a new job can be requested further down in the same
		// tick.
		if (this.android.workJob != null && this.android.workJob.jobId() >= 0
				&& !entity.heartbeat(this.android, this.android.workJob)) {
			this.android.workJob = null;
			this.returning = false;
		}

		if (this.wait > 0) {
			this.wait--;
			return;
		}

		if (this.returning) {
			this.android.setActivity(6);
			this.returnItems(entity);
			return;
		}

		WorkJob job = this.android.workJob;
		if (job == null) {
			// Job requests are spread over REQUEST_PHASES ticks by the android's UUID.
			if (Math.floorMod(level.getGameTime(), REQUEST_PHASES)
					!= Math.floorMod(this.android.getUUID().hashCode(), REQUEST_PHASES)) {
				// For example, a UUID hash of -3 gives floorMod 5, so this android asks at game
				// times 5, 13, 21 and so on; floorMod keeps negative hashes within 0 to 7.
				return;
			}
			// The requested job is begun directly; a WAIT job then passes through the switch below
			// in the same tick.
			begin(entity.requestJob(this.android));
			job = this.android.workJob;
		}

		this.android.setActivity(activityFor(job));
		switch (job.type()) {
			// The job is cleared at once, so a new job is requested after WAIT_TICKS of pause.
			case WAIT -> {
				// Nothing to do: wait near the supplies.
				if (this.android.state() == 8) {
					this.android.setState(0);
				}
				moveNear(entity.nearestSupply(this.android.blockPosition()));
				this.android.workJob = null;
				this.wait = WAIT_TICKS;
			}
			case DEPOSIT, EXIT -> deposit(entity, job);
			case CRAFT, COLLECT -> craft(level, entity, job);
			case DELIVER -> deliver(entity, job);
		}
	}

	/** The activity shown for the current job and step. */
	private int activityFor(WorkJob job) {
		// Maps the job type, the phase and the current procedure step kind to the activity value
		// shown. A batch index past the end, or a batch without a recipe, falls back to 2; a step
		// index past the end falls to the default 3.
		return switch (job.type()) {
			case WAIT -> 7;
			case DEPOSIT, EXIT -> 6;
			case CRAFT, COLLECT -> switch (this.phase) {
				case 0 -> 1;
				default -> {
					if (this.batchIndex >= job.batch().size() || job.batch().get(this.batchIndex).recipe() == null) {
						yield 2;
					}
					RecipeData recipe = job.batch().get(this.batchIndex).recipe();
					if (recipe.procedure()) {
						yield switch (this.procIndex < recipe.steps().size()
								? recipe.steps().get(this.procIndex).kind() : -1) {
							case ProcedureStep.MINE -> 4;
							case ProcedureStep.HARVEST -> 10;
							case ProcedureStep.FELL -> 12;
							case ProcedureStep.BREED, ProcedureStep.SHEAR, ProcedureStep.MILK, ProcedureStep.CULL -> 11;
							case ProcedureStep.USE -> 13;
							case ProcedureStep.PLANT -> 15;
							case ProcedureStep.FISH -> 14;
							default -> 3;
						};
					}
					yield recipe.processing() ? 3 : 2;
				}
			};
			case DELIVER -> this.phase == 0 ? 1 : 5;
		};
	}

	private void deposit(WorkConsoleBlockEntity entity, WorkJob job) {
		// A null result means no return point could be reached; the job then ends just like a
		// finished deposit.
		Boolean done = dropAll(entity, job);
		if (done == null || done) {
			finishDeposit(job);
		}
	}

	/** Empties the carry at the console's return points; null when none could be reached. */
	private @Nullable Boolean dropAll(WorkConsoleBlockEntity entity, WorkJob job) {
		// Returns true once the carry is empty, false while still working, and null when every
		// return point failed without one being reached. Each point is tried once per round, and a
		// point that is unreachable or takes nothing is removed. For example, with points A and B,
		// A unreachable and B reached but refusing, the list empties with dropReached true, so the
		// android waits WAIT_TICKS and the next call asks for a fresh list.
		if (this.android.carryEmpty()) {
			this.dropPoints = null;
			return true;
		}
		if (this.dropPoints == null) {
			this.dropPoints = entity.returnPoints(this.android, job);
			this.dropTarget = null;
			this.dropReached = false;
		}
		// Every point tried: wait and retry if one was reached, else give up.
		if (this.dropPoints.isEmpty()) {
			boolean reached = this.dropReached;
			this.dropPoints = null;
			if (!reached) return null;
			this.wait = WAIT_TICKS;
			return false;
		}
		if (this.dropTarget == null) {
			// The console picks the next point from those left, given the android's position.
			this.dropTarget = entity.nextReturnPoint(this.android, this.dropPoints, this.android.blockPosition());
		}
		BlockPos target = this.dropTarget;
		Boolean reached = go(target, HANDOVER_TICKS);
		if (reached == null) {
			this.dropPoints.remove(target);
			this.dropTarget = null;
		} else if (reached) {
			this.dropReached = true;
			if (entity.depositAt(this.android, job, target, this.dropPoints)) {
				this.dropPoints = null;
				return true;
			}
			// When returnsAnyHere reports something for this point, stall value 6 is set before
			// the next point is tried.
			if (entity.returnsAnyHere(this.android, target, this.dropPoints)) {
				this.android.setStall(6);
			}
			this.dropPoints.remove(target);
			this.dropTarget = null;
		}
		return false;
	}

	private void finishDeposit(WorkJob job) {
		// Clears the job so that the next eligible tick requests a new one.
		this.android.workJob = null;
		// An EXIT job ends the android's work.
		if (job.type() == WorkJob.Type.EXIT) {
			this.android.clearWork();
		}
	}

	/** After a job: chain the next one, return leftovers, or fetch for a new job first. */
	private void afterJob(WorkConsoleBlockEntity entity, WorkJob job) {
		// Called after a job completes, is parked or is paused. An ordered android whose order the
		// console no longer has stops here. Otherwise the console may chain the next job of the
		// same order. Without one, leftovers are returned, or a new job is requested with its flag
		// set to true.
		if (this.android.escrowRequest() != null && entity.order(job.orderId()) == null) {
			if (this.android.recoverEscrowCargo()) this.android.clearWork();
			return;
		}
		WorkJob entry = entity.chainJob(this.android, job.orderId());
		if (entry != null) {
			begin(entry);
			return;
		}
		this.android.workJob = null;
		this.travel = 0;
		this.leftoverOrder = job.orderId();
		if (this.android.carryEmpty()) {
			this.returning = false;
			return;
		}
		// returning is set before the request, so an ordered android, which returns early, still
		// walks its leftovers back.
		this.returning = true;
		if (this.android.escrowRequest() != null) {
			return;
		}
		WorkJob next = entity.requestJob(this.android, true);
		// Take a job that starts with a fetch walk, and deposit the leftovers at its first pickup.
		if ((next.type() == WorkJob.Type.CRAFT || next.type() == WorkJob.Type.DELIVER)
				&& !next.carried() && !next.fetch().isEmpty()) {
			// begin clears returning, so the android fetches for the new job and drops the
			// leftovers at the first pickup instead of making a separate trip.
			begin(next);
			this.depositFirst = true;
		} else {
			// Any other job is handed back as DEFERRED when it has a real id, and the leftovers
			// are returned first.
			if (next.jobId() >= 0) {
				entity.fail(next, WorkConsoleBlockEntity.Failure.DEFERRED);
			}
			this.returning = true;
		}
	}

	private void returnItems(WorkConsoleBlockEntity entity) {
		// Leftovers go back as a DEPOSIT under leftoverOrder; returning ends when the carry is
		// empty or no point could be reached.
		Boolean done = dropAll(entity, WorkJob.simple(WorkJob.Type.DEPOSIT, this.leftoverOrder));
		if (done == null || done) this.returning = false;
	}

	private void craft(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job) {
		// Runs a craft or collect job: the fetch walk in phase 0, then one batch at a time. A fuel
		// or tool trip, a procedure recipe or a processing recipe each take over the tick; what
		// remains is grid crafting at the batch's station.
		if (this.phase == 0) {
			fetch(entity, job);
			return;
		}
		if (this.batchIndex >= job.batch().size()) {
			// All batches are done, so the console completes the job before afterJob looks for the
			// next one.
			entity.complete(job);
			afterJob(entity, job);
			return;
		}
		WorkJob.Batch batch = job.batch().get(this.batchIndex);
		// A running fuel or tool trip comes first.
		if (this.fuelTrip != null && batch.recipe() != null) {
			fuelRun(entity, this.tripSupply);
			return;
		}
		if (batch.recipe() != null && batch.recipe().procedure()) {
			procedure(level, entity, job, batch);
			return;
		}
		BlockPos pos = batch.location();
		// Stay 0 still means at least FACE_TICKS of facing, since go takes the larger of the two.
		Boolean reached = go(pos, 0);
		if (reached == null) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.UNREACHABLE);
			return;
		}
		if (!reached) {
			return;
		}
		Vec3 look = Vec3.atCenterOf(pos);
		this.android.getLookControl().setLookAt(look.x, look.y, look.z, 90.0F, 90.0F);
		if (this.android.state() != 8) {
			this.android.setState(8);
		}
		// Racks near the station are woken once per 20 game ticks.
		if (batch.recipe() != null && level.getGameTime() % 20L == 0L) {
			entity.wakeRacks(pos, batch.recipe());
		}
		if (batch.recipe() != null && batch.recipe().processing()) {
			process(level, entity, job, batch);
			return;
		}
		// A station with its own cycle count sets the base ticks per craft and adds a minimum from
		// its beat; otherwise CRAFT_TICKS is used. The wait before banking is the larger of the
		// two scaled values.
		Block station = this.android.level().getBlockState(pos).getBlock();
		int stationCycles = AndroidWorkbenchBlockEntity.craftTicks(station);
		int baseTicks = Math.max(1, this.android.workTicks(
				stationCycles > 0 ? stationCycles : CRAFT_TICKS));
		int ticks = stationCycles > 0
				? Math.max(baseTicks, this.android.workTicks(AndroidWorkbenchBlockEntity.beatTicks(station)))
				: baseTicks;
		if (++this.craftTimer < ticks) {
			return;
		}
		// The timer's ticks move into the bank, which may pay for several crafts at once.
		this.craftBank += this.craftTimer;
		this.craftTimer = 0;
		int stepCost = stationCycles > 0
				? AndroidWorkbenchBlockEntity.craftCost(station)
				: CRAFT_COST;
		// Not enough charge: let spend report it and keep the job.
		if (this.android.charge() < stepCost) {
			this.android.spend(stepCost);
			return;
		}
		// Banked ticks may cover several crafts; only as many as the charge pays for run.
		long owed = Math.min(Math.min(this.craftBank / baseTicks,
				batch.crafts() - this.crafted),
				Math.max(1, this.android.charge() / stepCost));
		// Worked example: bank 95 and baseTicks 40 give 2 whole cycles; with 5 crafts left, charge
		// 25 and step cost 10, owed is min(2, 5, 2) = 2, and the bank keeps 95 - 80 = 15.
		this.craftBank -= (this.craftBank / baseTicks) * baseTicks; // keep the partial cycle
		int done = 0;
		// Crafting stops at the first craftOnce that fails, so done may end below owed.
		while (done < owed && craftOnce(level, entity, job, pos, batch.recipe())) {
			done++;
		}
		// No craft was made and there is no room, so the partial result is reported instead of
		// failing the recipe.
		if (done == 0 && this.craftStorageFull) {
			pauseCraft(entity, job);
			return;
		}
		if (done == 0) {
			this.android.setState(0);
			fail(entity, job, WorkConsoleBlockEntity.Failure.BAD_RECIPE);
			return;
		}
		this.android.playSound(SoundEvents.VILLAGER_WORK_TOOLSMITH, 0.6F, 1.4F);
		this.android.sparks(level, Vec3.atCenterOf(pos).add(0.0, 0.6, 0.0), 4, 0.25);
		// Charge is spent only for crafts that actually happened.
		this.crafted += done;
		this.android.spend(stepCost * done);
		if (this.craftStorageFull) {
			pauseCraft(entity, job);
			return;
		}
		// A finished batch resets crafted and moves on; the next tick starts the following batch.
		if (this.crafted >= batch.crafts()) {
			this.crafted = 0L;
			this.batchIndex++;
		}
	}

	/**
	 * Throttles path recomputation per target for mine, reachBlock and reachEntity; begin and
	 * loadWork reset it.
	 */
	private final PathRetry pathRetry = new PathRetry();
	/**
	 * Set by commitCraft when the result or its remainders found no room; craftOnce clears it on
	 * every call.
	 */
	private boolean craftStorageFull;
	/**
	 * Point of a running fuel or tool fetch; while it is set, craft hands the tick to fuelRun.
	 */
	private @Nullable BlockPos fuelTrip;

	/** No room for the results: report what was crafted and move on. */
	private void pauseCraft(WorkConsoleBlockEntity entity, WorkJob job) {
		// Reports the crafts done in this batch to the console, clears the count, sets stall value
		// 6 and ends the job through afterJob.
		entity.completePartialCraft(job, this.batchIndex, this.crafted);
		this.crafted = 0L;
		this.android.setStall(6);
		afterJob(entity, job);
	}

	private void process(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job, WorkJob.Batch batch) {
		// Ordered androids do not run processing steps.
		if (this.android.escrowRequest() != null) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.BAD_RECIPE);
			return;
		}
		// Operates a machine for one processing batch, acting once every PROCESS_INTERVAL ticks.
		// Each time it supplies a missing tool or fuel, selects the output, feeds whole rounds of
		// inputs and collects from the output faces, then decides whether to park, end short, fail
		// or advance.
		if (++this.craftTimer < PROCESS_INTERVAL) {
			return;
		}
		this.craftTimer = 0;
		RecipeData recipe = batch.recipe();
		BlockPos pos = batch.location();
		// machine is an assembly table at the position, if there is one; machineRecipe is its
		// matching recipe, null when none matches.
		MachineBlockEntity machine = AndroidAssembly.table(level, pos);
		AndroidAssembly machineRecipe = machine == null ? null : AndroidAssembly.find(level, recipe);
		if (machine != null && this.processingPaid && this.processingPending != null) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.BAD_RECIPE);
			return;
		}
		// Without input and output handlers the machine cannot be operated.
		if (!MachineWatch.handlesInput(level, pos, recipe) || !MachineWatch.handlesOutput(level, pos, recipe)) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.BAD_RECIPE);
			return;
		}
		// Each round starts by assuming fuel is available and that a trip would fetch the recipe's
		// fuel; a missing tool below may replace tripSupply.
		this.fuelMissing = false;
		this.tripSupply = recipe.fuel();
		RecipeData.Tool missingTool = MachineWatch.missingTool(level, pos, recipe);
		// The tool branch runs when the machine lacks a tool, an assembly recipe (if found) can
		// place on the table, and the machine reports no output face.
		if (missingTool != null && (machineRecipe == null || machineRecipe.canPlace(machine))
				&& MachineWatch.outputFace(level, pos, recipe) == null) {
			// The grid stack at the tool's slot is the role that carried candidates are tested
			// against; the first carried match is used.
			ItemStack role = recipe.grid().get(missingTool.slot());
			ItemStack heldTool = ItemStack.EMPTY;
			for (int slot : this.android.carrySlots()) {
				ItemStack candidate = this.android.inventory().getItem(slot);
				if (missingTool.accepts(role, candidate)) {
					heldTool = candidate;
					break;
				}
			}
			this.tripSupply = heldTool.isEmpty()
					? entity.toolSupply(missingTool, role)
					: heldTool.copyWithCount(1);
			// Plain machines need an input face that takes the tool; assembly tables take it
			// through supplyTool.
			Direction toolFace = machineRecipe != null ? null
					: MachineWatch.inputFace(level, pos, recipe, this.tripSupply);
			if (toolFace != null || machineRecipe != null) {
				// A successful handover ends this interval; a failed one falls through to the fuel
				// checks.
				if (!heldTool.isEmpty()) {
					if (machineRecipe != null) {
						if (machineRecipe.supplyTool(machine, missingTool, this.android,
								this.tripSupply)) return;
					} else {
						IItemHandler toolSink = ItemResourceView.find(level, pos, toolFace);
						if (toolSink != null && insertFromCarry(toolSink, this.tripSupply, 1L) > 0L) return;
					}
				} else {
					// Fetch the tool like fuel.
					this.fuelWant = 1;
					// fuelWant 1 makes the trip fetch a single tool. With no fuel point, the tool
					// is marked missing so that it can be ordered below.
					this.fuelTrip = entity.fuelPoint(this.tripSupply, this.android.blockPosition());
					this.travel = 0;
					if (this.fuelTrip != null) return;
					this.fuelMissing = true;
				}
			}
		}
		// Fuel is checked only when the recipe names one and needsFuel says so; a started trip
		// ends the interval.
		if (!this.fuelMissing
				&& !recipe.fuel().isEmpty()
				&& needsFuel(level, pos, recipe)) {
			this.tripSupply = recipe.fuel();
			if (refuel(level, entity, pos, recipe)) return;
		}
		// tripSupply is compared by reference. It stays the recipe's own fuel stack unless the
		// tool branch replaced it, so toolRefuel means the missing item is the tool.
		boolean toolRefuel = missingTool != null && this.tripSupply != recipe.fuel();
		// A missing fuel or tool is ordered from the console only between rounds. The android then
		// leaves when the tool is missing and nothing is inserted yet, or when the console has
		// other work for it; otherwise it stays and keeps trying.
		if (this.fuelMissing && this.processingPending == null
				&& entity.orderFuel(job, this.tripSupply, this.fuelWant, toolRefuel)) {
			if (toolRefuel) entity.awaitTool(job, batch.step(), this.tripSupply);
			this.stalled = 0;
			if (missingTool != null && this.inserted == 0L
					|| entity.hasOtherWork(this.android, job, this.batchIndex)) {
				leaveForFuel(entity, job, batch, recipe);
				return;
			}
		}
		// Set the machine to the recipe's output before feeding it.
		if (machine == null && this.inserted < batch.crafts()
				&& job.type() != WorkJob.Type.COLLECT) {
			// Only plain machines with rounds still to place are set to the output; a food printer
			// is switched only when its selection differs.
			BlockEntity controller = MachineWatch.controller(level, pos);
			if (controller instanceof MachineBlockEntity mac) {
				mac.selectFor(recipe.output(), recipe.grid());
			} else if (controller instanceof FoodPrinterBlockEntity fp
					&& recipe.output().getItem() instanceof PrintedFoodItem pfi
					&& fp.selected() != pfi.printedFood().ordinal()) {
				fp.select(pfi.printedFood().ordinal());
			}
		}
		boolean moved = false;
		// Rounds are fed while no tool is missing and rounds remain; an assembly table is fed only
		// after the previous round's output is collected. Example: outputCount 2, 1 round placed
		// and 1 unit collected give 2 <= 1, so the table waits.
		while (missingTool == null && this.inserted < batch.crafts()
				&& (machine == null || this.inserted * recipe.outputCount() <= this.collected)) {
			// An unpaid round needs CRAFT_COST of charge up front. Otherwise spend is called as in
			// craft, and feeding stops for this interval.
			if (!this.processingPaid && this.android.charge() < CRAFT_COST) {
				this.android.spend(CRAFT_COST);
				break;
			}
			boolean placed;
			// A table placement happens all at once and is charged here; plain machines are fed
			// and charged through insertOnce.
			if (machineRecipe != null) {
				placed = machineRecipe.place(machine, recipe, this.android);
				this.processingMoved = placed;
				if (placed) {
					this.android.spend(CRAFT_COST);
					this.processingPending = null;
				}
			} else {
				placed = insertOnce(level, pos, recipe);
			}
			moved |= this.processingMoved;
			if (!placed) {
				// A round that moved nothing while the machine refuses inputs from its faces ends
				// the job as WRONG_FACE; any other failure just waits for the next interval.
				if (!this.processingMoved
						&& !MachineWatch.refusedInput(level, pos, recipe).isEmpty()) {
					// The machine refuses the inputs from these faces.
					this.android.setState(0);
					fail(entity, job, WorkConsoleBlockEntity.Failure.WRONG_FACE);
					return;
				}
				break;
			}
			this.inserted++;
			moved = true;
			// An android that is no longer active stops feeding.
			if (!this.android.active()) {
				break;
			}
		}
		// Target output units: job.amount() for COLLECT, otherwise crafts times outputCount, so 4
		// crafts of a 3-output recipe owe 12.
		long target = job.type() == WorkJob.Type.COLLECT ? job.amount() : batch.crafts() * recipe.outputCount();
		// Liquid outputs are collected separately from items.
		List<ItemStack> collectLiquids = recipe.outputs().stream()
				.filter(FluidSamples::liquid).toList();
		// An assembly table only gives out what has been placed so far.
		long fetchable = target;
		if (machine != null && job.type() != WorkJob.Type.COLLECT) {
			// Example: 3 rounds placed on a table with 2 outputs each cap collection at 6, even
			// when the target is 12.
			fetchable = Math.min(target, this.inserted * recipe.outputCount());
		}
		// Every output face is drained in turn; any item or liquid moved counts as progress for
		// the stall check.
		for (Direction face : MachineWatch.outputFaces(level, pos, recipe)) {
			moved |= collectFromFace(level, pos, face, recipe, collectLiquids, fetchable);
		}
		// With all rounds in but output still owed, machineWait grows. Once mayLeave allows it and
		// the console has other work, the rest of the batch is parked with the amount owed, and
		// the job ends through afterJob.
		if (this.inserted >= batch.crafts() && this.collected < target) {
			this.machineWait += PROCESS_INTERVAL;
			// All inputs are in: park the batch and take other work while the machine runs.
			if (mayLeave(level, pos) && entity.hasOtherWork(this.android, job, this.batchIndex)) {
				entity.park(job, this.batchIndex, target - this.collected);
				this.android.gesture(2, null);
				this.inserted = 0L;
				this.collected = 0L;
				this.stalled = 0;
				this.machineWait = 0;
				afterJob(entity, job);
				return;
			}
		}
		int eta = MachineWatch.eta(level, pos);
		// A changing ETA counts as progress.
		boolean apparentProgress = eta > 0 && eta != this.lastMachineEta;
		// A running machine whose ETA changes keeps the stall counter at 0 even when nothing
		// moved.
		this.lastMachineEta = eta;
		if (moved) {
			this.stalled = 0;
			this.android.playSound(SoundEvents.ITEM_PICKUP, 0.4F, 1.2F);
		} else if (apparentProgress) {
			this.stalled = 0;
		} else {
			// Stall time grows only when nothing moved and the ETA did not change.
			this.stalled += PROCESS_INTERVAL;
			// Idle machine holding none of the inputs: the rest of the output will not come.
			if (this.stalled >= SHORT_TICKS && this.inserted >= batch.crafts() && this.collected < target
					&& eta <= 0 && !recipe.inputs().isEmpty()
					&& MachineWatch.held(level, pos, recipe) == 0L) {
				// Plain machines end the batch short by the missing output; an assembly table
				// fails the recipe instead.
				if (machine == null) {
					endShort(entity, job, target - this.collected);
				} else {
					fail(entity, job, WorkConsoleBlockEntity.Failure.BAD_RECIPE);
				}
				return;
			}
			if (this.stalled >= STALL_TICKS) {
				fail(entity, job, WorkConsoleBlockEntity.Failure.STALLED);
				return;
			}
		}
		// The batch advances only once every round is placed and the full target collected.
		if (this.collected >= target && this.inserted >= batch.crafts()) {
			this.inserted = 0L;
			this.collected = 0L;
			this.stalled = 0;
			this.machineWait = 0;
			this.batchIndex++;
		}
	}

	/** Takes what one face offers: the recipe's liquid outputs, then items. */
	private boolean collectFromFace(ServerLevel level, BlockPos pos, Direction face,
			RecipeData recipe, List<ItemStack> collectLiquids, long target) {
		// Returns whether anything moved. Liquids come first: each liquid output is drained up to
		// the android's space for it, and whatever the android cannot hold is filled back into the
		// machine.
		boolean moved = false;
		IItemHandler slotSource = ItemResourceView.find(level, pos, face);
		if (!collectLiquids.isEmpty()) {
			LiquidStores stores = LiquidStores.machine(level, pos, face);
			// Every liquid output is taken; only the recipe's output counts toward the target.
			for (ItemStack liquid : collectLiquids) {
				// declared compares by reference with the recipe's output stack, so only that one
				// liquid counts toward collected, and its amount is capped by what is still owed.
				boolean declared = liquid == recipe.output();
				long want = Math.min(declared ? target - this.collected : Long.MAX_VALUE,
						this.android.liquidSpace(liquid));
				if (want <= 0) continue;
				long drained = stores.drain(liquid, want, false);
				if (drained > 0) {
					long placed = this.android.fillLiquid(liquid, drained, false);
					if (placed < drained) stores.fill(liquid, drained - placed, false);
					if (declared) this.collected += placed;
					moved = true;
				}
			}
		}
		// The item to collect is chosen by WormholeOrders.collectSample from what is still owed
		// and what the face offers; with no item handler it is empty.
		ItemStack wanted = slotSource == null ? ItemStack.EMPTY
				: WormholeOrders.collectSample(recipe.output(), target - this.collected, slotSource);
		MachineBlockEntity assemblyTable = AndroidAssembly.table(level, pos);
		AndroidAssembly assemblyRecipe = assemblyTable == null ? null : AndroidAssembly.find(level, recipe);
		AbstractFurnaceBlockEntity furnace = level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity f
				? f : null;
		// For furnaces, a handler slot whose entry in the face's slot array is 1, the furnace's
		// fuel slot, is treated as fuel.
		int[] furnaceFaces = furnace == null ? null : furnace.getSlotsForFace(face);
		for (int slot = 0; slotSource != null && slot < slotSource.getSlots(); slot++) {
			ItemStack contents = slotSource.getStackInSlot(slot);
			if (contents.isEmpty()) continue;
			int quantity = 0;
			boolean fuelSlot = furnaceFaces != null && slot < furnaceFaces.length
					&& furnaceFaces[slot] == 1;
			// Fuel slots are skipped unless removableFuelContainer allows taking from them.
			if (fuelSlot && !MachineWatch.removableFuelContainer(furnace, recipe)) {
				continue;
			}
			// Ordered output may come from any non-fuel slot, and from the fuel slot only as a
			// water bucket; it is capped at what is still owed.
			boolean ordered = (!fuelSlot || contents.is(Items.WATER_BUCKET))
					&& WormholeOrders.matches(wanted, contents);
			if (ordered) {
				quantity = (int) Math.min(contents.getCount(), target - this.collected);
			} else if (!fuelSlot && !UsesHelper.isSpentCatalyst(contents)
					&& !recipe.returnedTool(contents)
					&& (assemblyRecipe == null || !assemblyRecipe.returnedCatalyst(recipe, contents))) {
				// Other items are only taken when they are one of the recipe's extras.
				for (ItemStack byproduct : recipe.extras()) {
					// Other items count only when item and components equal one of the recipe's
					// extras; several matching extras all set the same quantity.
					if (ItemStack.isSameItemSameComponents(contents, byproduct)) {
						quantity = contents.getCount();
					}
				}
			} else {
				// Reached for allowed fuel-slot contents, spent catalysts, returned tools and
				// returned catalysts: the whole stack is taken.
				quantity = contents.getCount();
			}
			if (quantity <= 0) continue;
			// Room is capped at carry space; for ordered output, outputCapacity may first drop
			// carried items that no job needs.
			int room = outputCapacity(contents.copyWithCount(quantity), ordered);
			int take = Math.min(quantity, room);
			if (take <= 0) continue;
			ItemStack pulled = slotSource.extractItem(slot, take, false);
			if (!pulled.isEmpty()) {
				// keepOutput drops at the android's feet whatever the carry still refuses; only
				// the kept count of ordered output adds to collected.
				int kept = keepOutput(pulled, ordered);
				if (ordered) this.collected += kept;
				moved = true;
			}
		}
		return moved;
	}

	/** With a known ETA leave only for long runs; without one leave after a long wait. */
	private boolean mayLeave(ServerLevel level, BlockPos pos) {
		// A negative ETA means unknown and needs LEAVE_UNKNOWN_TICKS of waiting. With an ETA, 20
		// ticks of waiting are enough when 300 or more ticks remain: ETA 400 with machineWait 20
		// leaves, while ETA 200 never does.
		int eta = MachineWatch.eta(level, pos);
		return eta < 0 ? this.machineWait >= LEAVE_UNKNOWN_TICKS
				: this.machineWait >= LEAVE_TICKS && eta >= LEAVE_ETA_TICKS;
	}

	/**
	 * Item the current fuel run fetches: the recipe's fuel, or a tool when process replaced it.
	 */
	private ItemStack tripSupply = ItemStack.EMPTY;
	/**
	 * Count the next fuel run takes. fuelMissing marks that no fuel point was found this round, so
	 * the fuel is ordered instead.
	 */
	private int fuelWant;
	private boolean fuelMissing;
	/**
	 * Stall time after which an idle machine or an empty extract step ends the batch short instead
	 * of waiting for STALL_TICKS.
	 */
	private static final int SHORT_TICKS = 600;
	/**
	 * Idle limits passed to idleNear: one for harvest, fish and fell steps, one for ranch steps.
	 */
	private static final int FARM_IDLE_TICKS = 600;
	private static final int RANCH_IDLE_TICKS = 2400;
	/**
	 * Base ticks per harvest and per ranch or breed action, scaled by android.workTicks.
	 */
	private static final int HARVEST_TICKS = 8;
	private static final int RANCH_TICKS = 12;
	/**
	 * UUID of the animal being walked to, kept across ticks and looked up again on each tick.
	 */
	private @Nullable UUID ranchTarget;

	/** How much fuel the machine's fuel side still accepts. */
	private int fuelRoom(ServerLevel level, BlockPos pos, RecipeData recipe) {
		// Sums, over every slot on the fuel side, how much of a full stack of the fuel a simulated
		// insert accepts; a slot holding 40 coal of 64, for example, adds 24. No handler gives 0.
		IItemHandler box = ItemResourceView.findAndroid(level, pos, fuelSide(pos, recipe));
		if (box == null) return 0;
		ItemStack fuel = recipe.fuel().copyWithCount(recipe.fuel().getMaxStackSize());
		int free = 0;
		for (int i = 0; i < box.getSlots(); i++) {
			free += fuel.getCount() - box.insertItem(i, fuel, true).getCount();
		}
		return free;
	}

	private Direction fuelSide(BlockPos pos, RecipeData recipe) {
		// The recipe's fuel face for the block's state wins. Otherwise the horizontal side facing
		// the android is used, or NORTH when the nearest direction is not horizontal.
		Direction side = recipe.fuelFace(this.android.level().getBlockState(pos));
		if (side != null) return side;
		Vec3 toward = this.android.position().subtract(Vec3.atCenterOf(pos));
		Direction nearest = Direction.getApproximateNearest(toward.x, 0.0, toward.z);
		return nearest.getAxis().isHorizontal() ? nearest : Direction.NORTH;
	}

	/** Furnaces report running out of fuel; other machines are suspected after a stall. */
	private boolean needsFuel(ServerLevel level, BlockPos pos, RecipeData recipe) {
		// Furnaces report running out of fuel directly. Other machines are suspected after 100
		// ticks of stall, and only when the fuel side has a handler with slots.
		if (level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity) {
			return MachineWatch.outOfFuel(level, pos, recipe);
		}
		IItemHandler box = ItemResourceView.findAndroid(level, pos, fuelSide(pos, recipe));
		return this.stalled >= 100 && box != null && box.getSlots() > 0;
	}

	/** Puts carried fuel in, or starts a trip for more; true when a trip started. */
	private boolean refuel(ServerLevel level, WorkConsoleBlockEntity entity, BlockPos pos, RecipeData recipe) {
		ItemStack fuel = recipe.fuel();
		// Carried fuel is inserted on the spot and never starts a trip, so false is returned
		// whether or not it went in.
		int held = carriedCount(fuel.getItem());
		if (held > 0) {
			IItemHandler slotSource = ItemResourceView.findAndroid(level, pos, fuelSide(pos, recipe));
			if (slotSource != null && insertFromCarry(slotSource, fuel, held) > 0L) {
				this.stalled = 0;
				this.android.playSound(SoundEvents.ITEM_PICKUP, 0.4F, 0.8F);
			}
			return false;
		}
		int room = fuelRoom(level, pos, recipe);
		// fuelFill recipes take all the room; others take the count of the recipe's fuel stack, at
		// least 1 and capped by the room. A fuel stack of 8 with room 5 gives 5. No room means no
		// trip.
		this.fuelWant = recipe.fuelFill() ? room : Math.min(Math.max(1, fuel.getCount()), room);
		if (this.fuelWant <= 0) return false;
		// When there is no fuel point, the fuel is marked missing so that process orders it from
		// the console.
		this.fuelTrip = entity.fuelPoint(fuel, this.android.blockPosition());
		this.travel = 0;
		this.fuelMissing = this.fuelTrip == null;
		return this.fuelTrip != null;
	}

	private void leaveForFuel(WorkConsoleBlockEntity entity, WorkJob job, WorkJob.Batch batch, RecipeData recipe) {
		// Parks the batch so the android can leave while fuel or a tool arrives. COLLECT jobs park
		// what is still owed. Other jobs park the rounds placed and their outstanding output: 3
		// rounds of 2 outputs with 4 collected park 2. With no round placed, the job is deferred
		// instead.
		if (job.type() == WorkJob.Type.COLLECT) {
			entity.park(job, this.batchIndex, job.amount() - this.collected);
		} else {
			if (this.inserted <= 0L) {
				this.android.setState(0);
				fail(entity, job, WorkConsoleBlockEntity.Failure.DEFERRED);
				return;
			}
			entity.park(job, this.batchIndex, this.inserted,
					Math.max(0L, this.inserted * recipe.outputCount() - this.collected));
		}
		this.android.gesture(2, null);
		this.inserted = 0L;
		this.collected = 0L;
		this.stalled = 0;
		this.machineWait = 0;
		afterJob(entity, job);
	}

	private void fuelRun(WorkConsoleBlockEntity entity, ItemStack fuel) {
		this.android.setActivity(1);
		// An unreachable fuel point just drops the trip; process checks the fuel again on its next
		// interval.
		Boolean reached = go(this.fuelTrip, HANDOVER_TICKS);
		if (reached == null) {
			this.fuelTrip = null;
		} else if (reached) {
			// Asks the console for at least one item, even when fuelWant is 0.
			entity.takeFuel(this.android, this.fuelTrip, fuel, Math.max(1, this.fuelWant));
			this.fuelTrip = null;
			this.stalled = 0;
			this.travel = 0;
		}
	}

	/**
	 * True when any slot holds a stack that matches any of the inputs; empty slots never match.
	 */
	private static boolean holdsAny(IItemHandler handler, List<ItemCount> inputs) {
		for (int slot = 0; slot < handler.getSlots(); slot++) {
			ItemStack contents = handler.getStackInSlot(slot);
			for (ItemCount input : inputs) {
				if (!contents.isEmpty() && WormholeOrders.matchesInput(input, contents)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Reports a shortfall, completes the batches so far and moves on. */
	private void endShort(WorkConsoleBlockEntity entity, WorkJob job, long shortfall) {
		// Tells the console the batch is short by the given output, completes the job up to the
		// current batch, then ends the job through afterJob.
		entity.reportShort(job, this.batchIndex, shortfall);
		entity.completeUpTo(job, this.batchIndex);
		this.inserted = 0L;
		this.collected = 0L;
		this.stalled = 0;
		resetProcedure();
		afterJob(entity, job);
	}

	private void procedure(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job, WorkJob.Batch batch) {
		// Runs the current step of a procedure recipe. Each step must reach needed units of
		// progress before the next begins, and running past the last step ends the batch.
		RecipeData recipe = batch.recipe();
		if (this.procIndex >= recipe.steps().size()) {
			resetProcedure();
			this.batchIndex++;
			return;
		}
		ProcedureStep step = recipe.steps().get(this.procIndex);
		// A step for which isIn(level) is false fails the recipe.
		if (!step.isIn(level)) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.BAD_RECIPE);
			return;
		}
		ItemStack unit = step.item().isEmpty() ? recipe.output() : step.item();
		// needed is the step's unit amount, at least 1, times the batch's crafts; the step item
		// takes precedence over the recipe output as the unit. Milking instead counts buckets, and
		// a use step counts one use per craft.
		long needed = Math.max(1L, FluidSamples.amount(unit)) * batch.crafts();
		if (step.kind() == ProcedureStep.MILK) { // milking
			needed = Math.max(1, step.item().isEmpty() ? recipe.outputCount()
					: step.item().getCount()) * batch.crafts();
			unit = new ItemStack(Items.MILK_BUCKET);
		} else if (step.kind() == ProcedureStep.USE) { // use
			needed = batch.crafts(); // one use per craft
		}
		// Reaching needed advances to the next step and clears every per-step target, skip set and
		// timer.
		if (this.progress >= needed) {
			this.procIndex++;
			this.progress = 0L;
			this.stalled = 0;
			stopMining();
			this.mineIdle = 0;
			this.mineSkip.clear();
			this.ranchTarget = null;
			this.ranchSkip.clear();
			this.craftTimer = 0;
			return;
		}
		switch (step.kind()) {
			case ProcedureStep.MINE -> mine(level, entity, job, step, unit);
			case ProcedureStep.HARVEST -> harvest(level, entity, job, step, unit);
			case ProcedureStep.FELL -> fell(level, entity, job, step, unit);
			case ProcedureStep.BREED -> breed(level, entity, job, step, needed);
			case ProcedureStep.SHEAR, ProcedureStep.MILK, ProcedureStep.CULL -> ranch(level, entity, job, step, unit);
			case ProcedureStep.USE -> use(level, entity, job, step);
			case ProcedureStep.PLANT -> plant(level, entity, job, step, needed);
			case ProcedureStep.FISH -> fish(level, entity, job, step, unit);
			default -> { // moves items or liquid in (kind 0) or out of the step's block
				// Insert and extract steps walk to the step block, then move items once per
				// PROCESS_INTERVAL: INSERT uses the block's top face and any other kind its bottom
				// face.
				Boolean ok = go(step.pos(), 0);
				if (ok == null) {
					fail(entity, job, WorkConsoleBlockEntity.Failure.UNREACHABLE);
					return;
				}
				if (!ok) {
					return;
				}
				if (this.android.state() != 8) {
					this.android.setState(8);
				}
				if (++this.craftTimer < PROCESS_INTERVAL) {
					return;
				}
				this.craftTimer = 0;
				boolean in = step.kind() == ProcedureStep.INSERT;
				long done;
				if (FluidSamples.liquid(unit)) {
					Direction dir = in ? Direction.UP : Direction.DOWN;
					if (!LiquidStores.handles(level, step.pos(), dir)) {
						fail(entity, job, WorkConsoleBlockEntity.Failure.BAD_RECIPE);
						return;
					}
					LiquidStores tank = LiquidStores.machine(level, step.pos(), dir);
					long remaining = needed - this.progress;
					if (in) {
						// The drain is simulated first and only what the tank accepted is
						// consumed, so a nearly full tank takes just what fits.
						long drained = this.android.drainLiquid(unit, remaining, true);
						long filled = tank.fill(unit, drained, false);
						// Only what the tank took is used up.
						this.android.consumeWorkLiquid(unit, filled);
						done = filled;
					} else {
						// Extraction drains no more than the android can hold and fills back
						// whatever the android rejects.
						long drained = tank.drain(unit, Math.min(remaining, this.android.liquidSpace(unit)), false);
						long filled = this.android.fillLiquid(unit, drained, false);
						if (filled < drained) tank.fill(unit, drained - filled, false);
						done = filled;
					}
				} else {
					IItemHandler box = ItemResourceView.findAndroid(level, step.pos(), in ? Direction.UP : Direction.DOWN);
					if (box == null) {
						fail(entity, job, WorkConsoleBlockEntity.Failure.BAD_RECIPE);
						return;
					}
					done = in ? insertFromCarry(box, unit, needed - this.progress)
							: extractToCarry(box, unit, needed - this.progress);
				}
				this.progress += done;
				if (done > 0) {
					this.stalled = 0;
					this.android.playSound(SoundEvents.ITEM_PICKUP, 0.4F, in ? 0.9F : 1.2F);
				} else {
					this.stalled += PROCESS_INTERVAL;
					// Nothing to take out and every input used up: the rest will not come.
					if (this.stalled >= SHORT_TICKS && !in && insertsUsedUp(level, recipe)) {
						long unitCount = Math.max(1, unit.getCount());
						// Owed output counts whole rounds: needed 10, progress 3 and unit count 4
						// give (7 + 3) / 4 = 2 rounds, times outputCount.
						long owedRounds = (needed - this.progress + unitCount - 1) / unitCount;
						endShort(entity, job, owedRounds * recipe.outputCount());
						return;
					}
					if (this.stalled >= STALL_TICKS) {
						fail(entity, job, WorkConsoleBlockEntity.Failure.STALLED);
						return;
					}
				}
			}
		}
	}

	/** True when no insert step's block still holds any of its item. */
	private static boolean insertsUsedUp(ServerLevel level, RecipeData recipe) {
		// A step whose block has no top-face handler counts as used up, and an insert step without
		// an item is not checked.
		for (ProcedureStep ps : recipe.steps()) {
			if (ps.kind() == ProcedureStep.INSERT && !ps.item().isEmpty()) {
				IItemHandler box = ItemResourceView.findAndroid(level, ps.pos(), Direction.UP);
				if (box != null && holdsAny(box, List.of(new ItemCount(ps.item(), 1L)))) {
					return false;
				}
			}
		}
		return true;
	}

	/** Inserts up to the given amount of the exact stack from the carry; returns how much went in. */
	private long insertFromCarry(IItemHandler box, ItemStack unit, long around) {
		// Walks the carry slots in order, moving up to around items whose item and components
		// equal the stack; each slot keeps what the box refused. Carried 40 and 30 with around 50
		// move 40, then 10, leaving 20. The carry is compacted at the end.
		long total = 0L;
		for (int slot : this.android.carrySlots()) {
			ItemStack contents = this.android.inventory().getItem(slot);
			if (total >= around || contents.isEmpty()
					|| !ItemStack.isSameItemSameComponents(contents, unit)) {
				continue;
			}
			int count = (int) Math.min(contents.getCount(), around - total);
			int left = ItemHandlerHelper.insertItemStacked(box, contents.copyWithCount(count), false).getCount();
			int moved = count - left;
			total += moved;
			this.android.inventory().setItem(slot, contents.copyWithCount(contents.getCount() - moved));
		}
		this.android.compactCarry();
		return total;
	}

	private long insertFromCarry(IItemHandler box, ItemCount input, long around) {
		// Same as the stack version, but matches by ItemCount input rules and uses the matching
		// stacks in ItemCount.lifeOrder order, lowest first.
		List<Integer> sources = new ArrayList<>();
		for (int slot : this.android.carrySlots()) {
			if (WormholeOrders.matchesInput(input, this.android.inventory().getItem(slot))) {
				sources.add(slot);
			}
		}
		// Matching stacks are used in life order.
		sources.sort(Comparator.comparingInt(
				slot -> ItemCount.lifeOrder(this.android.inventory().getItem(slot))));
		long total = 0L;
		for (int slot : sources) {
			ItemStack contents = this.android.inventory().getItem(slot);
			if (total >= around) break;
			int count = (int) Math.min(contents.getCount(), around - total);
			int left = ItemHandlerHelper.insertItemStacked(box, contents.copyWithCount(count), false).getCount();
			int moved = count - left;
			total += moved;
			this.android.inventory().setItem(slot, contents.copyWithCount(contents.getCount() - moved));
		}
		this.android.compactCarry();
		return total;
	}

	/** Takes up to the given amount of the exact stack into the carry; returns how much was kept. */
	private long extractToCarry(IItemHandler box, ItemStack unit, long around) {
		// Pulls exact matches slot by slot until around is reached. Each pull first asks
		// outputCapacity, so unneeded carried items may be dropped to make room; the count
		// keepOutput kept is what adds up.
		long total = 0L;
		for (int slot = 0; slot < box.getSlots() && total < around; slot++) {
			ItemStack offered = box.getStackInSlot(slot);
			if (offered.isEmpty() || !ItemStack.isSameItemSameComponents(offered, unit)) {
				continue;
			}
			int want = (int) Math.min(offered.getCount(), around - total);
			int fit = outputCapacity(offered.copyWithCount(want), true);
			if (fit > 0) {
				total += keepOutput(box.extractItem(slot, fit, false), true);
			}
		}
		return total;
	}

	/**
	 * Breaks blocks in the step area one at a time, top down: pick a target, walk within reach,
	 * crack it over mineNeed ticks, then post a break event, check that the drops fit, break it
	 * and collect. MINE_COST is checked every tick and spent once per block.
	 */
	private void mine(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job,
			ProcedureStep step, ItemStack unit) {
		if (!this.android.canMine()) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.BAD_RECIPE);
			return;
		}
		if (!canPay(MINE_COST)) return;
		ItemStack pick = miningTool();
		// The target is checked again on every tick, since the world or protections may change
		// while walking.
		if (this.mineTarget != null && !mineable(level, this.mineTarget, pick, entity)) {
			stopMining();
		}
		if (this.mineTarget == null) {
			this.mineTarget = findMineTarget(level, step, pick, entity);
			this.mineTimer = 0;
			this.travel = 0;
			if (this.mineTarget == null) {
				// The search is still running over several ticks.
				if (this.areaSearch.pending()) return;
				// While no target exists, the android stands idle, walks back when more than 5
				// blocks from the step position, and fails after MINE_IDLE_TICKS.
				if (this.android.state() == 9) {
					this.android.setState(0);
				}
				if (this.android.position().distanceToSqr(Vec3.atCenterOf(step.pos())) > 25.0) {
					moveNear(step.pos());
				}
				if (++this.mineIdle >= MINE_IDLE_TICKS) {
					fail(entity, job, WorkConsoleBlockEntity.Failure.STALLED);
				}
				return;
			}
			BlockState targetState = level.getBlockState(this.mineTarget);
			// Break time comes from breakTicks for the enchanted diamond pick, scaled by
			// workTicks.
			this.mineNeed = this.android.workTicks(breakTicks(level, this.mineTarget, targetState, pick));
		}
		this.mineIdle = 0;
		BlockPos target = this.mineTarget;
		Vec3 blockCenter = Vec3.atCenterOf(target);
		double reach = this.android.getEyePosition().distanceToSqr(blockCenter);
		// Walks until within reach. If navigation ends within the setback range, or pathing fails
		// or times out there, the android settles and mines from where it stands; timing out
		// beyond that range skips the block.
		if (!this.mineSettled && reach > MINE_REACH) {
			// Within twice the reach it may mine from where it stands when the path ends.
			boolean blockingSetback = reach <= MINE_REACH * 4.0;
			if (this.travel > 0 && this.android.getNavigation().isDone() && blockingSetback) {
				this.mineSettled = true;
			} else {
				if (this.android.state() == 9) {
					this.android.setState(0);
				}
				if (++this.travel > GIVE_UP_TICKS) {
					if (blockingSetback) this.mineSettled = true;
					else {
						this.mineSkip.add(target);
						stopMining();
						return;
					}
				} else if (this.pathRetry.allow(
						target, level.getGameTime(),
						this.android.getNavigation().isDone() ? 10 : 20)) {
					// Paths are rebuilt at most every 10 ticks while navigation is idle and every
					// 20 while it moves, aiming within 1 block of the target.
					Path centered = this.android.getNavigation().createPath(target, 1);
					if (centered == null || !this.android.getNavigation().moveTo(centered, 1.0)) {
						if (blockingSetback) this.mineSettled = true;
					}
				}
				if (!this.mineSettled) return;
			}
		}
		// Once set, settled stays true for this target until stopMining.
		this.mineSettled = true;
		this.travel = 0;
		this.android.getNavigation().stop();
		this.android.getLookControl().setLookAt(blockCenter.x, blockCenter.y, blockCenter.z, 90.0F, 90.0F);
		this.android.setYRot(yawTo(target));
		this.android.setYBodyRot(this.android.getYRot());
		this.android.setTool(0);
		if (this.android.state() != 9) {
			this.android.setState(9);
		}
		this.mineTimer++;
		// The crack stage runs 0 to 9 with progress: mineNeed 40 and timer 20 give 20 * 10 / 40 =
		// 5.
		level.destroyBlockProgress(this.android.getId(), target, Math.min(9, this.mineTimer * 10 / Math.max(1, this.mineNeed)));
		if (this.mineTimer % 5 == 0) {
			BlockState hit = level.getBlockState(target);
			level.playSound(null, target, hit.getSoundType(level, target, this.android).getHitSound(),
					SoundSource.BLOCKS, 0.5F, 0.8F);
		}
		if (this.mineTimer < this.mineNeed) {
			return;
		}
		BlockState state = level.getBlockState(target);
		// A break event posted for a fake player acting for the order owner lets protection
		// handlers refuse; a refusal skips the block.
		Player player = actor(level, entity, job);
		BreakBlockEvent breakEvent = new BreakBlockEvent(level, target, state, player);
		if (NeoForge.EVENT_BUS.post(breakEvent).isCanceled()) {
			this.android.setStall(4);
			this.mineSkip.add(target);
			stopMining();
			return;
		}
		// Drops are computed with the pick before breaking, so a full carry can leave the block
		// standing.
		List<ItemStack> loot = Block.getDrops(state, level, target, level.getBlockEntity(target), this.android, pick);
		// The block stays unless all its drops fit.
		if (!fitsInCarry(loot)) {
			stopMining();
			endFull(entity, job, unit);
			return;
		}
		// destroyBlock drops nothing here; collect puts the computed drops into the carry and
		// counts the step's unit.
		level.destroyBlock(target, false, this.android);
		collect(loot, unit);
		stopMining();
		this.android.spend(MINE_COST);
	}

	/**
	 * Animals given up on in the current step, by UUID; cleared with the step.
	 */
	private final Set<UUID> ranchSkip = new HashSet<>();

	/** Nearest loaded, not skipped block in the area passing the test. */
	private @Nullable BlockPos nearestInArea(BoundingBox area, Predicate<BlockPos> test) {
		// Checks the loaded and skip state before the caller's test, through the shared
		// areaSearch, which may span several ticks and return null while pending.
		return this.areaSearch.find(area, WorkAreaSearch.Order.NEAREST, this.android.blockPosition(),
				this.android.level().getGameTime(),
				p -> this.android.level().isLoaded(p) && !this.mineSkip.contains(p) && test.test(p));
	}

	/**
	 * areaSearch serves the block targets of mine, harvest, plant, fish and fell. growthSearch is
	 * separate, so idleNear's growth check does not disturb a target search. stopMining resets
	 * both.
	 */
	private final WorkAreaSearch areaSearch = new WorkAreaSearch();
	private final WorkAreaSearch growthSearch = new WorkAreaSearch();
	/**
	 * 24000 ticks, 20 minutes at 20 ticks a second, allowed while something is still growing.
	 */
	private static final int GROW_WAIT_TICKS = 20 * 60 * 20;
	/**
	 * Cached result of the last growth check.
	 */
	private boolean growing;

	/** Walks within reach of a block; null when it cannot be reached. */
	private @Nullable Boolean reachBlock(BlockPos target) {
		// Same approach rules as mine. Returns true when in reach or settled, false while walking,
		// and null when the give-up limit passes outside the setback range; travel resets on
		// giving up.
		Vec3 center = Vec3.atCenterOf(target);
		double reach = this.android.getEyePosition().distanceToSqr(center);
		if (!this.mineSettled && !(reach <= MINE_REACH)) {
			boolean blockingSetback = reach <= MINE_REACH * 4.0;
			if (this.travel > 0 && this.android.getNavigation().isDone() && blockingSetback) {
				this.mineSettled = true;
				return true;
			}
			idlePose();
			if (++this.travel > GIVE_UP_TICKS) {
				this.travel = 0;
				if (blockingSetback) {
					this.mineSettled = true;
					return true;
				}
				return null;
			}
			if (this.pathRetry.allow(
					target, this.android.level().getGameTime(),
					this.android.getNavigation().isDone() ? 10 : 20)) {
				Path centered = this.android.getNavigation().createPath(target, 1);
				// A started path means still walking; a failed path inside the setback range
				// settles instead.
				if (centered != null && this.android.getNavigation().moveTo(centered, 1.0)) {
					return false;
				}
				if (blockingSetback) {
					this.mineSettled = true;
					return true;
				}
			}
			return false;
		}
		this.mineSettled = true;
		this.travel = 0;
		this.android.getNavigation().stop();
		return true;
	}

	private @Nullable Boolean reachEntity(Entity entity) {
		// Within 2.3 blocks the android stops and looks at the animal; paths are reissued at most
		// every 10 ticks, keyed on the animal's block position.
		if (this.android.distanceToSqr(entity) <= 2.3 * 2.3) {
			this.travel = 0;
			this.android.getNavigation().stop();
			this.android.getLookControl().setLookAt(entity, 60.0F, 60.0F);
			return true;
		}
		idlePose();
		if (++this.travel > GIVE_UP_TICKS) {
			this.travel = 0;
			return null;
		}
		if (this.pathRetry.allow(
				entity.blockPosition(), this.android.level().getGameTime(), 10)) {
			this.android.getNavigation().moveTo(entity, 1.0);
		}
		return false;
	}

	/**
	 * Puts the state values 8 and 9 back to 0 while walking or waiting.
	 */
	private void idlePose() {
		if (this.android.state() == 9 || this.android.state() == 8) {
			this.android.setState(0);
		}
	}

	/** Nothing to do in the area: wait there, longer while something is still growing. */
	private void idleNear(WorkConsoleBlockEntity entity, WorkJob job, ProcedureStep step, int give) {
		idlePose();
		// Walks back only when more than 6 blocks from the step position.
		if (this.android.position().distanceToSqr(Vec3.atCenterOf(step.pos())) > 36.0) {
			moveNear(step.pos());
		}
		// Growth is checked again every 100 idle ticks, and on every tick while a growth search is
		// still running.
		if (this.mineIdle % 100 == 0 || this.growthSearch.pending()) {
			this.growing = this.android.level() instanceof ServerLevel sl && growing(sl, step);
		}
		if (this.growing) {
			this.android.setActivity(7);
		} else {
			this.android.setStall(5);
		}
		// mineIdle counts idle ticks; the limit is GROW_WAIT_TICKS while something grows,
		// otherwise the step's own give value.
		if (++this.mineIdle >= (this.growing ? GROW_WAIT_TICKS : give)) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.STALLED);
		}
	}

	/** Whether something in the step's area is still growing toward its work. */
	private boolean growing(ServerLevel level, ProcedureStep step) {
		// Harvest and fell steps search the area for growing blocks (saplings, for felling), and a
		// search still running counts as growing. Shear and cull steps look for babies in the pen,
		// and for sheared sheep when shearing.
		BoundingBox area = step.area();
		return switch (step.kind()) {
			case ProcedureStep.HARVEST, ProcedureStep.FELL -> {
				boolean saplings = step.kind() == ProcedureStep.FELL; // felling waits on saplings
				yield this.growthSearch.find(area, WorkAreaSearch.Order.ANY,
						this.android.blockPosition(), level.getGameTime(),
						p -> level.isLoaded(p) && grows(level, p, saplings)) != null
						|| this.growthSearch.pending();
			}
			case ProcedureStep.SHEAR, ProcedureStep.CULL -> !level.getEntitiesOfClass(Animal.class, pen(step),
					a -> a.isAlive() && (a.isBaby() || (step.kind() == ProcedureStep.SHEAR
							&& a instanceof Sheep s && s.isSheared())))
					.isEmpty();
			default -> false;
		};
	}

	/**
	 * Unripe crops, wart, cocoa and berry bushes, stems and budding amethyst count as growing; for
	 * sugar cane, cactus and bamboo only the base block of a column counts.
	 */
	private static boolean grows(ServerLevel level, BlockPos pos, boolean saplings) {
		BlockState state = level.getBlockState(pos);
		Block block = state.getBlock();
		if (saplings) return state.is(BlockTags.SAPLINGS);
		if (block instanceof CropBlock crop) return !crop.isMaxAge(state);
		if (block instanceof NetherWartBlock)
			return state.getValue(NetherWartBlock.AGE) < 3;
		if (block instanceof CocoaBlock)
			return state.getValue(CocoaBlock.AGE) < 2;
		if (block instanceof SweetBerryBushBlock)
			return state.getValue(SweetBerryBushBlock.AGE) < 2;
		if (block instanceof SugarCaneBlock
				|| block instanceof CactusBlock
				|| block instanceof BambooStalkBlock)
			return !level.getBlockState(pos.below()).is(block);
		return block instanceof StemBlock || state.is(Blocks.BUDDING_AMETHYST);
	}

	/** Carry room for the stack; for wanted output, drops carried items no job needs. */
	private int outputCapacity(ItemStack output, boolean keepable) {
		// Returns the room for the stack in the carry. When the output is wanted and room falls
		// short, carried stacks the job does not need are dropped one by one until it fits.
		int room = carryRoom(output);
		if (keepable && room < output.getCount()) {
			for (int slot : this.android.carrySlots()) {
				ItemStack held = this.android.inventory().getItem(slot);
				if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, output)
						|| this.neededForWork(held)) {
					continue;
				}
				this.android.inventory().setItem(slot, ItemStack.EMPTY);
				this.drop(held);
				room = carryRoom(output);
				if (room >= output.getCount()) {
					break;
				}
			}
		}
		return room;
	}

	/**
	 * Empty slots count a full stack of the output and matching slots their free space: one empty
	 * slot plus one slot holding 50 of 64 give 64 + 14 = 78.
	 */
	private int carryRoom(ItemStack output) {
		int room = 0;
		for (int slot : this.android.carrySlots()) {
			ItemStack held = this.android.inventory().getItem(slot);
			if (held.isEmpty()) {
				room += output.getMaxStackSize();
			} else if (ItemStack.isSameItemSameComponents(held, output)) {
				room += Math.max(0, held.getMaxStackSize() - held.getCount());
			}
		}
		return room;
	}

	/** Whether the current job still uses this stack. */
	private boolean neededForWork(ItemStack contents) {
		// Without a job everything counts as needed, so outputCapacity drops nothing. Otherwise
		// fetch items, batch outputs, fuels and inputs are needed.
		WorkJob job = this.android.workJob;
		if (job == null) {
			return true;
		}
		for (ItemCount fetch : job.fetch()) {
			if (WormholeOrders.matchesInput(fetch, contents)) {
				return true;
			}
		}
		for (WorkJob.Batch mine : job.batch()) {
			RecipeData recipe = mine.recipe();
			if (WormholeOrders.matches(recipe.output(), contents)
					|| ItemStack.isSameItemSameComponents(contents, recipe.fuel())) {
				return true;
			}
			for (ItemCount input : recipe.inputs()) {
				if (WormholeOrders.matchesInput(input, contents)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Makes room first, adds the stack, drops any overflow at the android's feet and returns the
	 * kept count.
	 */
	private int keepOutput(ItemStack output, boolean keepable) {
		outputCapacity(output, keepable);
		ItemStack overflow = this.android.addToCarry(output);
		int kept = output.getCount() - overflow.getCount();
		this.drop(overflow);
		return kept;
	}

	/** Puts everything into the carry; only the target item counts toward progress. */
	private void collect(List<ItemStack> loot, ItemStack target) {
		// Every drop is kept or dropped; room is made only for the target item.
		for (ItemStack drop : loot) {
			if (drop.isEmpty()) continue;
			boolean required = ItemStack.isSameItemSameComponents(drop, target);
			int kept = keepOutput(drop, required);
			if (required) this.progress += kept;
		}
	}

	/**
	 * Charge for the tree being felled, fixed when its trunk is picked.
	 */
	private int fellCost = FELL_BASE_COST;
	private static final int PLANT_TICKS = 8;
	/**
	 * Fishing waits FISH_TICKS_MIN plus a random part below FISH_TICKS_RANGE, less the lure.
	 * fishWait holds the rolled wait and is 0 when none is rolled.
	 */
	private static final int FISH_TICKS_MIN = 100;
	private static final int FISH_TICKS_RANGE = 200;
	private int fishWait;

	/**
	 * When charge is short, spend is called with the full cost, as in craft, and false is returned
	 * so the caller retries next tick.
	 */
	private boolean canPay(int cost) {
		if (this.android.charge() >= cost) return true;
		this.android.spend(cost);
		return false;
	}

	private boolean mayBreak(ServerLevel level, WorkConsoleBlockEntity entity, BlockPos target) {
		// An active shield crown is never broken; for anything else, a break event for the actor
		// decides.
		if (ShieldTowerBlockEntity.isActiveCrown(level, target)) {
			return false;
		}
		Player player = actor(level, entity, null);
		return !NeoForge.EVENT_BUS
				.post(new BreakBlockEvent(level, target, level.getBlockState(target), player)).isCanceled();
	}

	private static boolean harvestable(ServerLevel level, BlockPos pos) {
		// Ripe means max age for crops, age 3 for wart and 2 for cocoa and berries. Columns of
		// cane, cactus or bamboo yield only their top block above the base: in a cane column from
		// y 64 to 66 only y 66 qualifies, then y 65 once the top is gone, and the base stays.
		BlockState state = level.getBlockState(pos);
		Block block = state.getBlock();
		if (block instanceof CropBlock crop) return crop.isMaxAge(state);
		if (block instanceof NetherWartBlock)
			return state.getValue(NetherWartBlock.AGE) >= 3;
		if (block instanceof CocoaBlock)
			return state.getValue(CocoaBlock.AGE) >= 2;
		if (block instanceof SweetBerryBushBlock)
			return state.getValue(SweetBerryBushBlock.AGE) >= 2;
		if (block instanceof SugarCaneBlock
				|| block instanceof CactusBlock
				|| block instanceof BambooStalkBlock)
			return level.getBlockState(pos.below()).is(block) // never the base block
					&& !level.getBlockState(pos.above()).is(block);
		return state.is(Blocks.PUMPKIN) || state.is(Blocks.MELON)
				|| state.is(Blocks.AMETHYST_CLUSTER);
	}

	private void harvest(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job, ProcedureStep step, ItemStack unit) {
		// The harvest charge is checked before searching and spent only after a successful cut.
		if (!canPay(CRAFT_COST)) return;
		if (this.mineTarget != null && !harvestable(level, this.mineTarget)) {
			stopMining();
		}
		if (this.mineTarget == null) {
			this.mineTarget = nearestInArea(step.area(), p -> harvestable(level, p));
			this.travel = 0;
			if (this.mineTarget == null) {
				if (this.areaSearch.pending()) return;
				idleNear(entity, job, step, FARM_IDLE_TICKS);
				return;
			}
		}
		this.mineIdle = 0;
		BlockPos target = this.mineTarget;
		Boolean ok = reachBlock(target);
		if (ok == null) {
			this.mineSkip.add(target);
			stopMining();
			return;
		}
		if (!ok) return;
		Vec3 look = Vec3.atCenterOf(target);
		this.android.getLookControl().setLookAt(look.x, look.y, look.z, 90.0F, 90.0F);
		if (this.android.state() != 8) {
			this.android.setState(8);
		}
		// Harvesting waits HARVEST_TICKS, scaled, while facing the block; then permission and
		// carry room are checked before the world changes.
		if (++this.mineTimer < this.android.workTicks(HARVEST_TICKS)) return;
		stopMining();
		if (!mayBreak(level, entity, target)) {
			this.android.setStall(4);
			this.mineSkip.add(target);
			return;
		}
		Harvest cut = harvestBlock(level, target);
		if (!fitsInCarry(cut.drops())) {
			endFull(entity, job, unit);
			return;
		}
		cut.apply().run();
		collect(cut.drops(), unit);
		this.android.spend(CRAFT_COST);
	}

	/** The drops of a harvest and the world change that goes with it. */
	private record Harvest(List<ItemStack> drops, Runnable apply) {}

	/**
	 * Sweet berries are picked rather than broken: age 3 yields 2 or 3, age 2 yields 1 or 2, and
	 * the bush returns to age 1.
	 */
	private Harvest harvestBlock(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		Block block = state.getBlock();
		if (block instanceof SweetBerryBushBlock) {
			// Picked, not broken: the bush goes back to age 1.
			int age = state.getValue(SweetBerryBushBlock.AGE);
			int yield = (age >= 3 ? 2 : 1) + level.getRandom().nextInt(2);
			return new Harvest(new ArrayList<>(List.of(new ItemStack(Items.SWEET_BERRIES, yield))), () -> {
				level.setBlock(pos, state.setValue(SweetBerryBushBlock.AGE, 1), Block.UPDATE_CLIENTS);
				level.playSound(null, pos, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, SoundSource.BLOCKS, 1.0F, 1.0F);
			});
		}
		// Amethyst clusters only drop shards to a pickaxe.
		ItemStack pickFor = state.is(Blocks.AMETHYST_CLUSTER)
				? (this.android.canMine() ? miningTool() : new ItemStack(Items.DIAMOND_PICKAXE))
				: ItemStack.EMPTY;
		// Drops use the upgraded pick when the android can mine and a plain diamond pick
		// otherwise; other blocks get an empty tool.
		List<ItemStack> drops = new ArrayList<>(Block.getDrops(
				state, level, pos, level.getBlockEntity(pos), this.android, pickFor));
		// Crops, wart and cocoa are replanted at age 0 only when a drop of the block's own item
		// can be taken as the seed; otherwise the block is destroyed.
		BlockState replanted = null;
		if (block instanceof CropBlock crop) {
			replanted = crop.getStateForAge(0);
		} else if (block instanceof NetherWartBlock) {
			replanted = state.setValue(NetherWartBlock.AGE, 0);
		} else if (block instanceof CocoaBlock) {
			replanted = state.setValue(CocoaBlock.AGE, 0);
		}
		// Replant in place when the drops hold a seed to pay for it.
		if (replanted != null && takeSeed(drops, block.asItem())) {
			final BlockState settle = replanted;
			return new Harvest(drops, () -> {
				level.levelEvent(2001, pos, Block.getId(state));
				level.setBlock(pos, settle, Block.UPDATE_CLIENTS);
			});
		}
		return new Harvest(drops, () -> level.destroyBlock(pos, false, this.android));
	}

	/**
	 * Shrinks the first drop of the seed item by one, changing the caller's list in place.
	 */
	private static boolean takeSeed(List<ItemStack> drops, Item seed) {
		for (ItemStack drop : drops) {
			if (drop.is(seed) && !drop.isEmpty()) {
				drop.shrink(1);
				return true;
			}
		}
		return false;
	}

	private void plant(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job, ProcedureStep step, long needed) {
		// Plants the step item on free spots one layer above the area, or bone-meals growable
		// blocks. No farming ability, no item, or none of it carried ends the step at once.
		ItemStack seed = step.item();
		if (!this.android.canFarm() || seed.isEmpty() || carriedCount(seed.getItem()) <= 0) {
			this.progress = needed; // nothing to plant with: the step is skipped
			return;
		}
		// Bone meal fertilizes instead of planting.
		boolean grow = seed.is(Items.BONE_MEAL);
		Predicate<BlockPos> valid = grow
				? p -> fertilizable(level, p)
				: p -> plantable(level, p, seed);
		if (this.mineTarget != null && !valid.test(this.mineTarget)) {
			stopMining();
		}
		// Once the search finishes without finding a spot, the step counts as done.
		if (this.mineTarget == null) {
			BoundingBox area = step.area();
			// One layer higher: plants go on top of the area's ground.
			this.mineTarget = nearestInArea(
					new BoundingBox(area.minX(), area.minY(), area.minZ(),
							area.maxX(), area.maxY() + 1, area.maxZ()),
					valid);
			this.travel = 0;
			if (this.mineTarget == null) {
				if (!this.areaSearch.pending()) this.progress = needed;
				return;
			}
		}
		BlockPos target = this.mineTarget;
		Boolean ok = reachBlock(target);
		if (ok == null) {
			this.mineSkip.add(target);
			stopMining();
			return;
		}
		if (!ok) return;
		Vec3 look = Vec3.atCenterOf(target);
		this.android.getLookControl().setLookAt(look.x, look.y, look.z, 90.0F, 90.0F);
		if (this.android.state() != 8) {
			this.android.setState(8);
		}
		if (++this.mineTimer < this.android.workTicks(PLANT_TICKS)) return;
		// stopMining clears the target before acting, so each planting searches for a new spot.
		stopMining();
		if (!canPay(CRAFT_COST)) return;
		if (!mayBreak(level, entity, target)) {
			this.android.setStall(4);
			this.mineSkip.add(target);
			return;
		}
		if (grow) {
			if (this.android.takeFromCarry(seed, 1)) {
				if (BoneMealItem.growCrop(new ItemStack(Items.BONE_MEAL), level, target)) {
					level.levelEvent(1505, target, 15);
				}
				this.progress += 1;
				this.android.spend(CRAFT_COST);
			}
			return;
		}
		// plantable only passes BlockItem seeds, so the cast holds for any target found by it.
		Block block = ((BlockItem) seed.getItem()).getBlock();
		BlockState placed = block.defaultBlockState();
		// Till the ground below when the plant needs farmland.
		BlockPos under = target.below();
		// Ground is tilled only when the plant cannot stand as it is and the block below is dirt,
		// grass or path; tilling needs its own permission check.
		if (!placed.canSurvive(level, target)
				&& tillable(level.getBlockState(under))) {
			if (!mayBreak(level, entity, under)) {
				this.android.setStall(4);
				this.mineSkip.add(target);
				return;
			}
			level.setBlock(under, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
			level.playSound(null, under, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 1.0F, 1.0F);
		}
		// A spot where the plant still cannot stand, or with no seed left to take, is skipped.
		if (placed.canSurvive(level, target) && this.android.takeFromCarry(seed, 1)) {
			level.setBlock(target, placed, Block.UPDATE_ALL);
			level.playSound(null, target, placed.getSoundType(level, target, this.android).getPlaceSound(),
					SoundSource.BLOCKS, 1.0F, 1.0F);
			this.progress += 1;
			this.android.spend(CRAFT_COST);
		} else {
			this.mineSkip.add(target);
		}
	}

	private static boolean tillable(BlockState state) {
		return state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK)
				|| state.is(Blocks.DIRT_PATH);
	}

	/** An empty spot where the seed's plant can stand, or could after tilling. */
	private static boolean plantable(ServerLevel level, BlockPos target, ItemStack seed) {
		// Requires air at the spot and a plain plant block. Crops and stems need farmland even
		// where they could survive; where nothing can stand yet, they still qualify over tillable
		// ground, which plant tills.
		if (!(seed.getItem() instanceof BlockItem item)
				|| !level.getBlockState(target).isAir()) return false;
		Block block = item.getBlock();
		if (!plantBlock(block)) return false;
		if (block.defaultBlockState().canSurvive(level, target)) {
			return !(block instanceof CropBlock || block instanceof StemBlock)
					|| level.getBlockState(target.below()).is(Blocks.FARMLAND);
		}
		return (block instanceof CropBlock || block instanceof StemBlock)
				&& tillable(level.getBlockState(target.below()));
	}

	private static boolean plantBlock(Block block) {
		// The plant kinds the android places; any with a block entity are excluded.
		return !block.defaultBlockState().hasBlockEntity()
				&& (block instanceof CropBlock
				|| block instanceof StemBlock
				|| block instanceof SaplingBlock
				|| block instanceof NetherWartBlock
				|| block instanceof SweetBerryBushBlock
				|| block instanceof MushroomBlock
				|| block instanceof SugarCaneBlock
				|| block instanceof CactusBlock
				|| block instanceof CocoaBlock
				|| block instanceof BambooSaplingBlock);
	}

	private static boolean fertilizable(ServerLevel level, BlockPos pos) {
		// Growable kinds that report themselves as a valid bone meal target.
		BlockState state = level.getBlockState(pos);
		Block block = state.getBlock();
		boolean growable = block instanceof CropBlock
				|| block instanceof StemBlock
				|| block instanceof SweetBerryBushBlock
				|| block instanceof CocoaBlock
				|| block instanceof SaplingBlock;
		return growable
				&& block instanceof BonemealableBlock bm
				&& bm.isValidBonemealTarget(level, pos, state);
	}

	/**
	 * Fishes in the nearest water source with air above it in the area: waits a rolled time, then
	 * rolls the vanilla fishing loot table with the upgraded rod. A catch that does not fit ends
	 * the job through endFull.
	 */
	private void fish(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job, ProcedureStep step, ItemStack unit) {
		if (!this.android.canFish()) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.STALLED);
			return;
		}
		if (!canPay(CRAFT_COST)) return;
		if (this.mineTarget != null && !fishable(level, this.mineTarget)) {
			stopMining();
		}
		if (this.mineTarget == null) {
			this.mineTarget = nearestInArea(step.area(), p -> fishable(level, p));
			this.travel = 0;
			this.fishWait = 0;
			if (this.mineTarget == null) {
				if (this.areaSearch.pending()) return;
				idleNear(entity, job, step, FARM_IDLE_TICKS);
				return;
			}
		}
		this.mineIdle = 0;
		BlockPos target = this.mineTarget;
		Boolean ok = reachBlock(target);
		if (ok == null) {
			this.mineSkip.add(target);
			stopMining();
			return;
		}
		if (!ok) return;
		Vec3 look = Vec3.atCenterOf(target);
		this.android.getLookControl().setLookAt(look.x, look.y, look.z, 90.0F, 90.0F);
		if (this.android.state() != 8) {
			this.android.setState(8);
		}
		// Wait time is shortened by the rod's lure.
		ItemStack rod = fishingRod();
		if (this.fishWait == 0) {
			// The lure time reduction is in seconds and becomes ticks: 5 seconds take 100 ticks
			// off. With a roll of 50 that gives max(20, 100 + 50 - 100) = 50 ticks before
			// workTicks scaling.
			int lure = (int) (EnchantmentHelper.getFishingTimeReduction(level, rod, this.android) * 20.0F);
			this.fishWait = Math.max(20, FISH_TICKS_MIN + level.getRandom().nextInt(FISH_TICKS_RANGE) - lure);
		}
		if (++this.mineTimer < this.android.workTicks(this.fishWait)) return;
		this.mineTimer = 0;
		this.fishWait = 0;
		// The rod's fishing luck bonus is added to the loot luck.
		int luck = EnchantmentHelper.getFishingLuckBonus(level, rod, this.android);
		LootParams fishCatches = new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, look)
				.withParameter(LootContextParams.TOOL, rod)
				.withLuck(luck).create(LootContextParamSets.FISHING);
		ObjectArrayList<ItemStack> loot = level.getServer().reloadableRegistries()
				.getLootTable(BuiltInLootTables.FISHING)
				.getRandomItems(fishCatches);
		if (!fitsInCarry(loot)) {
			endFull(entity, job, unit);
			return;
		}
		collect(loot, unit);
		level.playSound(null, target, SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 0.25F,
				1.0F + (level.getRandom().nextFloat() - level.getRandom().nextFloat()) * 0.4F);
		level.sendParticles(ParticleTypes.FISHING, look.x,
				target.getY() + 1.0, look.z, 6, 0.2, 0.0, 0.2, 0.02);
		this.android.spend(CRAFT_COST);
	}

	/** Water source blocks with air above. */
	private static boolean fishable(ServerLevel level, BlockPos target) {
		FluidState water = level.getFluidState(target);
		return water.is(FluidTags.WATER) && water.isSource()
				&& level.getBlockState(target.above()).isAir();
	}

	/** A fishing rod carrying the fishing upgrade's enchantments. */
	private ItemStack fishingRod() {
		ItemStack rod = new ItemStack(Items.FISHING_ROD);
		rod.set(DataComponents.ENCHANTMENTS,
				this.android.tool(RuinAndroid::isFishingUpgrade)
						.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
		return rod;
	}

	/** A diamond axe carrying the felling upgrade's enchantments. */
	private ItemStack fellingTool() {
		ItemStack axe = new ItemStack(Items.DIAMOND_AXE);
		ItemStack origin = this.android.tool(RuinAndroid::isFellingUpgrade);
		axe.set(DataComponents.ENCHANTMENTS,
				origin.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
		return axe;
	}

	/** The connected logs above the start, then the non-persistent leaves within 5 steps of them. */
	private static List<BlockPos> tree(ServerLevel level, BlockPos start) {
		List<BlockPos> logs = new ArrayList<>();
		Set<BlockPos> seen = new HashSet<>();
		ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		queue.add(start);
		seen.add(start);
		// Breadth-first search over logs, at most 256, within 8 blocks horizontally and 32 up from
		// the start.
		while (!queue.isEmpty() && logs.size() < 256) {
			BlockPos now = queue.poll();
			logs.add(now);
			for (int x = -1; x <= 1; x++) {
				for (int y = 0; y <= 1; y++) { // never downward
					for (int z = -1; z <= 1; z++) {
						BlockPos next = now.offset(x, y, z);
						// seen.add returns false for positions already visited, so each block is
						// tested only once.
						if (Math.abs(next.getX() - start.getX()) <= 8
								&& Math.abs(next.getZ() - start.getZ()) <= 8
								&& next.getY() - start.getY() <= 32
								&& seen.add(next)
								&& level.getBlockState(next).is(BlockTags.LOGS)) {
							queue.add(next);
						}
					}
				}
			}
		}
		List<BlockPos> nearby = new ArrayList<>(logs);
		Map<BlockPos, Integer> distance = new HashMap<>();
		ArrayDeque<BlockPos> boundary = new ArrayDeque<>();
		for (BlockPos log : logs) { distance.put(log, 0); boundary.add(log); }
		// Then a breadth-first search over face-adjacent leaves up to 5 steps from any log;
		// persistent, player-placed leaves stop the spread. Expansion stops once the list holds
		// 768 or more entries.
		while (!boundary.isEmpty() && nearby.size() < 768) {
			BlockPos now = boundary.poll();
			int step = distance.get(now);
			if (step >= 5) {
				continue;
			}
			for (Direction direction : Direction.values()) {
				BlockPos next = now.relative(direction);
				if (distance.containsKey(next)) continue;
				BlockState state = level.getBlockState(next);
				if (!(state.getBlock() instanceof LeavesBlock)
						|| state.getValue(LeavesBlock.PERSISTENT)) {
					continue;
				}
				distance.put(next, step + 1);
				boundary.add(next);
				nearby.add(next);
			}
		}
		return nearby;
	}

	/**
	 * Fells whole trees, starting from their lowest log, in the area. The chop time and charge are
	 * set per tree, and the trunk is cracked over mineNeed ticks. Then every log and leaf the
	 * actor may break is removed at once, provided all the drops fit.
	 */
	private void fell(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job,
			ProcedureStep step, ItemStack unit) {
		if (!this.android.canFell()) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.BAD_RECIPE);
			return;
		}
		// The base cost gates the search; the tree's full cost is checked once it is known.
		if (!canPay(FELL_BASE_COST)) return;
		ItemStack axe = fellingTool();
		// A trunk that is no longer a log drops the target.
		if (this.mineTarget != null && !level.getBlockState(this.mineTarget).is(BlockTags.LOGS)) {
			stopMining();
		}
		if (this.mineTarget == null) {
			BoundingBox area = step.area();
			this.mineTarget = this.areaSearch.find(area, WorkAreaSearch.Order.BOTTOM_UP,
					this.android.blockPosition(), level.getGameTime(),
					p -> level.isLoaded(p) && !this.mineSkip.contains(p)
							&& level.getBlockState(p).is(BlockTags.LOGS)
							&& !level.getBlockState(p.below()).is(BlockTags.LOGS)); // trunk bottoms only
			this.travel = 0;
			if (this.mineTarget == null) {
				if (this.areaSearch.pending()) return;
				idleNear(entity, job, step, FARM_IDLE_TICKS);
				return;
			}
			// Felling takes half the logs' break time, clamped to 20..200 ticks.
			int ticks = 0;
			int logs = 0;
			for (BlockPos p : tree(level, this.mineTarget)) {
				BlockState s = level.getBlockState(p);
				if (s.is(BlockTags.LOGS)) {
					ticks += breakTicks(level, p, s, axe);
					logs++;
				}
			}
			// Example: 5 logs of 10 ticks each sum to 50, giving 25; a single 10-tick log gives
			// 20, and a huge tree caps at 200.
			this.mineNeed = Math.max(20, Math.min(200, ticks / 2));
			this.fellCost = fellCost(logs);
		}
		if (!canPay(this.fellCost)) return;
		this.mineIdle = 0;
		BlockPos target = this.mineTarget;
		Boolean ok = reachBlock(target);
		if (ok == null) {
			this.mineSkip.add(target);
			stopMining();
			return;
		}
		if (!ok) return;
		Vec3 look = Vec3.atCenterOf(target);
		this.android.getLookControl().setLookAt(look.x, look.y, look.z, 90.0F, 90.0F);
		this.android.setYRot(yawTo(target));
		this.android.setYBodyRot(this.android.getYRot());
		this.android.setTool(1);
		if (this.android.state() != 9) this.android.setState(9);
		this.mineTimer++;
		level.destroyBlockProgress(this.android.getId(), target,
				Math.min(9, this.mineTimer * 10 / Math.max(1, this.mineNeed)));
		if (this.mineTimer % 6 == 0) {
			level.playSound(null, target, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.7F, 0.9F);
		}
		if (this.mineTimer < this.mineNeed) return;
		stopMining();
		if (!mayBreak(level, entity, target)) {
			this.android.setStall(4);
			this.mineSkip.add(target);
			return;
		}
		List<ItemStack> loot = new ArrayList<>();
		List<BlockPos> spent = new ArrayList<>();
		Player feller = actor(level, entity, null);
		// The tree is walked again at cut time. Blocks a shield tower locks for the actor are left
		// standing; the trunk was already checked, and each other block posts its own break event.
		for (BlockPos log : tree(level, target)) {
			if (!ShieldTowerBlockEntity.locked(level, log, feller)
					&& (log.equals(target) || mayBreak(level, entity, log))) {
				loot.addAll(Block.getDrops(level.getBlockState(log), level,
						log, level.getBlockEntity(log), this.android, axe));
				spent.add(log);
			}
		}
		// The tree stays standing unless all its drops fit.
		if (!fitsInCarry(loot)) {
			endFull(entity, job, unit);
			return;
		}
		// removeBlock drops nothing; the drops gathered above go to the carry.
		for (BlockPos log : spent) level.removeBlock(log, false);
		level.levelEvent(2001, target, Block.getId(Blocks.OAK_LOG.defaultBlockState()));
		level.playSound(null, target, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.0F, 0.8F);
		// Replant one dropped sapling where the trunk stood.
		for (ItemStack drop : loot) {
			// The first dropped sapling that can survive on the now empty trunk spot is placed
			// there and taken from the drops.
			if (!drop.isEmpty() && drop.getItem() instanceof BlockItem blockItem
					&& (blockItem.getBlock().defaultBlockState().is(BlockTags.SAPLINGS)
							&& level.getBlockState(target).isAir()
							&& blockItem.getBlock().defaultBlockState().canSurvive(level, target))) {
				level.setBlock(target, blockItem.getBlock().defaultBlockState(), Block.UPDATE_ALL);
				drop.shrink(1);
				break;
			}
		}
		collect(loot, unit);
		this.android.spend(this.fellCost);
	}

	/** Charge for felling a tree: a base cost per tree plus a cost per log. */
	static int fellCost(int logs) {
		// Example: 5 logs cost 12 + 2 * 5 = 22, and 0 logs are charged as 1, giving 14.
		return FELL_BASE_COST + FELL_COST_PER_LOG * Math.max(1, logs);
	}

	private static AABB pen(ProcedureStep step) {
		// Turns the block area into an entity box. The max corner is exclusive, so +1 on x and z,
		// and +3 above the top layer so that standing animals fit; an area from 0 to 4 gives x
		// from 0 to 5.
		BoundingBox area = step.area();
		return new AABB(area.minX(), area.minY(), area.minZ(),
				area.maxX() + 1, area.maxY() + 3, area.maxZ() + 1);
	}

	/** Adult, unnamed, unleashed and untamed animals. */
	private static boolean tendable(Animal livestock) {
		return livestock.isAlive() && !livestock.isBaby() && !livestock.hasCustomName()
				&& !livestock.isLeashed()
				&& !(livestock instanceof TamableAnimal tame && tame.isTame());
	}

	/** Picks up nearby item entities around the pen. */
	private void pickUp(ServerLevel level, AABB pen, ItemStack unit) {
		// Gathers item entities in the pen widened by 2 blocks and within 4 blocks of the android.
		// Stacks only partly taken keep their remainder on the ground, and only the step's unit
		// adds to progress.
		for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class,
				pen.inflate(2.0),
				d -> d.isAlive() && d.distanceToSqr(this.android) < 16.0)) {
			ItemStack taken = drop.getItem().copy();
			ItemStack overflow = this.android.addToCarry(taken);
			int gone = taken.getCount() - overflow.getCount();
			if (gone <= 0) continue;
			if (ItemStack.isSameItemSameComponents(taken, unit)) this.progress += gone;
			if (overflow.isEmpty()) drop.discard();
			else drop.setItem(overflow);
			this.android.playSound(SoundEvents.ITEM_PICKUP, 0.3F, 1.4F);
		}
	}

	/**
	 * Shears, milks or culls one animal at a time in the pen: picks the nearest wanted animal,
	 * walks to it, and acts after RANCH_TICKS and a permission check. Drops lying in the pen are
	 * gathered first on each tick.
	 */
	private void ranch(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job,
			ProcedureStep step, ItemStack unit) {
		if (!canPay(CRAFT_COST)) return;
		AABB pen = pen(step);
		pickUp(level, pen, unit);
		// The remembered target is looked up by UUID and dropped when dead or no longer wanted.
		Animal target = this.ranchTarget != null && level.getEntity(this.ranchTarget) instanceof Animal known
				&& known.isAlive() ? known : null;
		if (target != null && !wants(level, step, target, pen)) {
			target = null;
		}
		if (target == null) {
			this.ranchTarget = null;
			this.craftTimer = 0;
			this.travel = 0;
			double best = 0.0;
			// The nearest wanted animal that is not skipped wins; on a tie the first one found
			// stays.
			for (Animal a : level.getEntitiesOfClass(Animal.class, pen,
					candidate -> !this.ranchSkip.contains(candidate.getUUID()) && wants(level, step, candidate, pen))) {
				double d = a.distanceToSqr(this.android);
				if (target == null || d < best) {
					target = a;
					best = d;
				}
			}
			if (target == null) {
				idleNear(entity, job, step, RANCH_IDLE_TICKS);
				return;
			}
			this.ranchTarget = target.getUUID();
		}
		this.mineIdle = 0;
		Boolean ok = reachEntity(target);
		if (ok == null) {
			this.ranchSkip.add(target.getUUID());
			this.ranchTarget = null;
			return;
		}
		if (!ok) return;
		if (this.android.state() != 8) this.android.setState(8);
		// After the work ticks the target is forgotten, so the next action picks afresh.
		if (++this.craftTimer < this.android.workTicks(RANCH_TICKS)) return;
		this.craftTimer = 0;
		this.ranchTarget = null;
		if (!mayTend(level, entity, target, step.kind() == ProcedureStep.CULL)) {
			this.ranchSkip.add(target.getUUID());
			return;
		}
		switch (step.kind()) {
			case ProcedureStep.SHEAR -> { // shear
				if (target instanceof Sheep sheep) {
					// Shearing uses a fresh shears stack; the wool lands as item entities that
					// pickUp gathers on later ticks.
					sheep.shear(level, SoundSource.PLAYERS, new ItemStack(Items.SHEARS));
				}
			}
			case ProcedureStep.MILK -> { // milk
				ItemStack bucket = new ItemStack(Items.BUCKET);
				// Each milking uses one carried bucket and adds a milk bucket through collect.
				if (this.android.takeFromCarry(bucket, 1)) {
					level.playSound(null, target, SoundEvents.COW_MILK,
							SoundSource.NEUTRAL, 1.0F, 1.0F);
					collect(new ArrayList<>(List.of(new ItemStack(Items.MILK_BUCKET))), unit);
				}
			}
			case ProcedureStep.CULL -> { // cull
				this.android.swing(InteractionHand.MAIN_HAND);
				// Deals Float.MAX_VALUE damage from the android; any drops are gathered by pickUp.
				target.hurtOrSimulate(level.damageSources().mobAttack(this.android), Float.MAX_VALUE);
			}
			default -> {}
		}
		this.android.spend(CRAFT_COST);
	}

	private boolean wants(ServerLevel level, ProcedureStep step, Animal target, AABB pen) {
		// Shearing wants ready sheep, and milking wants cows while a bucket is carried. Culling
		// wants an animal only while the pen holds more tendable animals of its type than the
		// step's option: option 3 culls a pen of 5 down to 3.
		if (!tendable(target)) return false;
		return switch (step.kind()) {
			case ProcedureStep.SHEAR -> target instanceof Sheep sheep && sheep.readyForShearing();
			case ProcedureStep.MILK -> target instanceof Cow && carriedCount(Items.BUCKET) > 0;
			// Cull only while the pen holds more of the kind than the step's option.
			case ProcedureStep.CULL -> level.getEntitiesOfClass(Animal.class, pen,
					a -> a.getType() == target.getType() && tendable(a)).size() > step.option();
			default -> false;
		};
	}

	/**
	 * Counts carried items of the given kind, whatever their components.
	 */
	private int carriedCount(Item item) {
		int taken = 0;
		for (int slot : this.android.carrySlots()) {
			ItemStack held = this.android.inventory().getItem(slot);
			if (held.is(item)) taken += held.getCount();
		}
		return taken;
	}

	/**
	 * Feeds one breeding food to each ready animal that has a partner; progress counts feedings.
	 * No food, or no animal left to feed, ends the step at once.
	 */
	private void breed(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job,
			ProcedureStep step, long target) {
		ItemStack food = step.item();
		if (food.isEmpty() || carriedCount(food.getItem()) <= 0) {
			this.progress = target;
			return;
		}
		AABB pen = pen(step);
		Animal mate = this.ranchTarget != null && level.getEntity(this.ranchTarget) instanceof Animal known
				&& known.isAlive() ? known : null;
		if (mate == null || !breedable(level, mate, food, pen, step.option())) {
			this.ranchTarget = null;
			this.craftTimer = 0;
			this.travel = 0;
			mate = null;
			double best = 0.0;
			for (Animal a : level.getEntitiesOfClass(Animal.class, pen,
					candidate -> !this.ranchSkip.contains(candidate.getUUID())
							&& breedable(level, candidate, food, pen, step.option()))) {
				double d = a.distanceToSqr(this.android);
				if (mate == null || d < best) {
					mate = a;
					best = d;
				}
			}
			if (mate == null) {
				this.progress = target; // nothing left to breed
				return;
			}
			this.ranchTarget = mate.getUUID();
		}
		Boolean ok = reachEntity(mate);
		if (ok == null) {
			this.ranchSkip.add(mate.getUUID());
			this.ranchTarget = null;
			return;
		}
		if (!ok) return;
		if (this.android.state() != 8) this.android.setState(8);
		if (++this.craftTimer < this.android.workTicks(RANCH_TICKS)) return;
		this.craftTimer = 0;
		this.ranchTarget = null;
		if (!mayTend(level, entity, mate, false)) {
			this.ranchSkip.add(mate.getUUID());
			return;
		}
		// Charge is checked only when the food is about to be given.
		if (!canPay(CRAFT_COST)) return;
		if (this.android.takeFromCarry(food, 1)) {
			this.progress += 1;
			// The fake player is named as the one causing the love state.
			mate.setInLove(actor(level, entity, null));
			this.android.spend(CRAFT_COST);
		}
	}

	/** Asks protection and event hooks whether the actor may attack or interact with the animal. */
	private boolean mayTend(ServerLevel level, WorkConsoleBlockEntity entity, Animal animal, boolean cull) {
		// The fake player is moved to the android's position and facing, so position-based
		// protection sees it where the android stands. Culling posts an attack event; any other
		// tending posts an entity interaction.
		Player contacter = actor(level, entity, null);
		contacter.snapTo(
				this.android.getX(), this.android.getY(), this.android.getZ(),
				this.android.getYRot(), this.android.getXRot());
		if (ShieldTowerBlockEntity.locked(level, animal.blockPosition(), contacter)) return false;
		if (cull) {
			AttackEntityEvent attack = new AttackEntityEvent(contacter, animal);
			return !NeoForge.EVENT_BUS.post(attack).isCanceled();
		}
		PlayerInteractEvent.EntityInteract breedContact = new PlayerInteractEvent.EntityInteract(
				contacter, InteractionHand.MAIN_HAND, animal);
		return !NeoForge.EVENT_BUS.post(breedContact).isCanceled();
	}

	/** A ready animal with a partner in the pen, while the pen holds fewer than the cap. */
	private static boolean breedable(ServerLevel level, Animal target, ItemStack food, AABB pen, int cap) {
		// The target must be tendable, at age 0, not yet in love, able to fall in love and fed by
		// the food. The pen count includes babies and every living animal of its type; at or above
		// the cap there is no breeding. A partner is another adult that is in love or ready to be.
		if (!(tendable(target) && target.getAge() == 0 && !target.isInLove()
				&& target.canFallInLove() && target.isFood(food))) return false;
		List<Animal> stock = level.getEntitiesOfClass(Animal.class, pen,
				a -> a.getType() == target.getType() && a.isAlive());
		if (stock.size() >= cap) return false;
		for (Animal mate : stock) {
			if (mate != target && !mate.isBaby() && (mate.isInLove()
					|| (mate.getAge() == 0 && mate.canFallInLove()))) {
				return true;
			}
		}
		return false;
	}

	private void use(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job, ProcedureStep step) {
		// Walks to the step block, then right-clicks it as the fake player; a shield lock, a
		// canceled event or a denied block use fails the recipe.
		Boolean ok = go(step.pos(), FACE_TICKS);
		if (ok == null) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.UNREACHABLE);
			return;
		}
		if (!ok) return;
		BlockPos pos = step.pos();
		BlockState state = level.getBlockState(pos);
		Player user = actor(level, entity, null);
		user.snapTo(
				this.android.getX(), this.android.getY(), this.android.getZ(),
				this.android.getYRot(), this.android.getXRot());
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
		PlayerInteractEvent.RightClickBlock contactEvent = new PlayerInteractEvent.RightClickBlock(user,
				InteractionHand.MAIN_HAND, pos, hit);
		if (ShieldTowerBlockEntity.locked(level, pos, user)
				|| NeoForge.EVENT_BUS.post(contactEvent).isCanceled()
				|| contactEvent.getUseBlock() == TriState.FALSE) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.BAD_RECIPE);
			return;
		}
		this.android.swing(InteractionHand.MAIN_HAND);
		// Levers follow the option, and a lever already in the requested position is left alone.
		if (state.getBlock() instanceof LeverBlock lever) {
			// Option 0 toggles, 1 switches on, 2 switches off.
			boolean on = state.getValue(LeverBlock.POWERED);
			boolean operated = step.option() == ProcedureStep.USE_TOGGLE
					|| (step.option() == ProcedureStep.USE_ON && !on)
					|| (step.option() == ProcedureStep.USE_OFF && on);
			if (operated) lever.pull(state, level, pos, user);
		} else if (state.getBlock() instanceof ButtonBlock button) {
			// A button is pressed only while it is unpowered.
			if (!state.getValue(ButtonBlock.POWERED)) {
				button.press(state, level, pos, user);
				level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.6F, 1.0F);
			}
		} else {
			// Any other block gets a plain use without an item, from the top face.
			user.snapTo(
					this.android.getX(), this.android.getY(), this.android.getZ(),
					this.android.getYRot(), this.android.getXRot());
			BlockHitResult redirected = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
			state.useWithoutItem(level, user, redirected);
		}
		// Each call counts as one use, whether or not a lever or button changed.
		this.progress += 1;
	}

	/** Drops the current block target and clears its crack overlay. */
	private void stopMining() {
		if (this.mineTarget != null && this.android.level() instanceof ServerLevel level) {
			level.destroyBlockProgress(this.android.getId(), this.mineTarget, -1);
		}
		this.mineTarget = null;
		// Both searches restart, so the next target search begins from scratch.
		this.areaSearch.reset();
		this.growthSearch.reset();
		this.mineTimer = 0;
		this.mineSettled = false;
	}

	/** A diamond pickaxe carrying the mining upgrade's enchantments. */
	private ItemStack miningTool() {
		ItemStack origin = this.android.tool(RuinAndroid::isMiningUpgrade);
		ItemStack pick = new ItemStack(Items.DIAMOND_PICKAXE);
		pick.set(DataComponents.ENCHANTMENTS,
				origin.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
		return pick;
	}

	/**
	 * Ticks to break the block with the tool, after vanilla's rule: hardness times 30 when the tool
	 * can harvest the block, times 100 otherwise, divided by the tool's speed with efficiency.
	 */
	private static int breakTicks(ServerLevel level, BlockPos pos, BlockState state, ItemStack tool) {
		// Example: hardness 1.5 with a pick speed of 8 and efficiency 2 gives a speed of 8 + 4 + 1
		// = 13, and ceil(1.5 * 30 / 13) = 4 ticks. The result never drops below 2.
		float hardness = state.getDestroySpeed(level, pos);
		float speed = tool.getDestroySpeed(state);
		// Efficiency only applies when the tool speeds up the block at all.
		if (speed > 1.0F) {
			int efficiency = level.registryAccess()
					.lookupOrThrow(Registries.ENCHANTMENT)
					.get(Enchantments.EFFICIENCY)
					.map(e -> EnchantmentHelper.getItemEnchantmentLevel(e, tool))
					.orElse(0);
			if (efficiency > 0) {
				speed += efficiency * efficiency + 1;
			}
		}
		boolean harvests = !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
		return Math.max(2, (int) Math.ceil(hardness * (harvests ? 30 : 100) / speed));
	}

	private boolean mineable(ServerLevel level, BlockPos target, ItemStack pick, WorkConsoleBlockEntity entity) {
		// Never the block it stands on.
		if (this.mineSkip.contains(target) || target.equals(this.android.blockPosition().below())) return false;
		// Rules out blocks already given up on, air, fluids, unbreakable blocks, blocks with a
		// block entity, sealed pressure hull, budding amethyst, blocks the pick cannot harvest,
		// and protected blocks.
		BlockState state = level.getBlockState(target);
		if (state.isAir()
				|| !state.getFluidState().isEmpty()
				|| state.getDestroySpeed(level, target) < 0 // unbreakable
				|| level.getBlockEntity(target) != null
				|| PressureHullBlock.isSealed(state)
				|| state.is(Blocks.BUDDING_AMETHYST)) {
			return false;
		}
		if (state.requiresCorrectToolForDrops()
				&& !pick.isCorrectToolForDrops(state)) {
			return false;
		}
		return !ShieldTowerBlockEntity.isActiveCrown(level, target)
				&& !ShieldTowerBlockEntity.locked(level, target, actor(level, entity, null));
	}

	private @Nullable BlockPos findMineTarget(ServerLevel level, ProcedureStep step, ItemStack pick, WorkConsoleBlockEntity entity) {
		BoundingBox area = step.area();
		// Top down, so the android never digs out the ground it stands on first.
		return this.areaSearch.find(area, WorkAreaSearch.Order.TOP_DOWN,
				this.android.blockPosition(), level.getGameTime(),
				p -> level.isLoaded(p) && mineable(level, p, pick, entity));
	}

	/** A fake player acting for the order's owner, or a shared android identity. */
	private Player actor(ServerLevel level, WorkConsoleBlockEntity entity, @Nullable WorkJob job) {
		// The fake player's profile uses the order owner's UUID when the console names one,
		// otherwise a fixed UUID derived from a constant string, with the same display name in
		// both cases.
		UUID owner = entity.actorFor(this.android.workOrder());
		return FakePlayerFactory.get(level, new GameProfile(
				owner != null ? owner
						: UUID.nameUUIDFromBytes("singulo:android".getBytes(StandardCharsets.UTF_8)),
				"[Singulo Android]"));
	}

	private boolean insertOnce(ServerLevel level, BlockPos machine, RecipeData recipe) {
		// For each input, looks up the machine face that takes it: items use that face's handler
		// and liquids its tank, and null is used when no face takes it.
		return insertOnce(item -> {
			Direction face = MachineWatch.inputFace(level, machine, recipe, item);
			return face == null ? null : ItemResourceView.findAndroid(level, machine, face);
		}, item -> {
			Direction face = MachineWatch.inputFace(level, machine, recipe, item);
			return face == null ? null : LiquidStores.machine(level, machine, face);
		}, recipe);
	}

	/** Puts one round of the recipe's inputs into the machine; true once the round is complete. */
	private boolean insertOnce(Function<ItemStack, IItemHandler> items,
			Function<ItemStack, LiquidStores> liquids, RecipeData recipe) {
		// A round starts only when the carry holds every input in full, counting items over all
		// matching slots and liquids by amount. Its counts are copied, so the recipe's own
		// ItemCounts stay unchanged while the round is fed. Example: 2 iron and 1 coal with the
		// coal face full: the first call moves the iron, charges the round and returns false; a
		// later call moves the coal and returns true.
		this.processingMoved = false;
		if (this.processingPending == null) {
			// Start a round only when the whole round is carried.
			List<ItemCount> inputs = recipe.inputs();
			for (ItemCount input : inputs) {
				if (FluidSamples.liquid(input.item)) {
					if (this.android.liquidAmount(input.item) < input.count) return false;
				} else {
					long held = 0;
					for (int slot : this.android.carrySlots()) {
						if (WormholeOrders.matchesInput(input, this.android.inventory().getItem(slot))) {
							held += this.android.inventory().getItem(slot).getCount();
						}
					}
					if (held < input.count) return false;
				}
			}
			this.processingPending = new ArrayList<>();
			for (ItemCount input : inputs) {
				this.processingPending.add(new ItemCount(input.item, input.count, input.alt));
			}
			this.processingPaid = false;
		}
		for (ItemCount input : this.processingPending) {
			if (input.count <= 0) continue;
			long added = 0;
			boolean liquid = FluidSamples.liquid(input.item);
			LiquidStores carriedTank = liquid ? liquids.apply(input.item) : null;
			// For pattern inputs, find the face with a carried, unexpired match.
			ItemStack pattern = input.item;
			// For pattern inputs, the first carried match that is not an expired mouth decides the
			// face.
			if (WormholeOrders.pattern(pattern)) {
				for (int slot : this.android.carrySlots()) {
					ItemStack candidate = this.android.inventory().getItem(slot);
					if (WormholeOrders.matchesInput(input, candidate)
							&& !UnstableMouthItem.expired(candidate, this.android.level())) {
						pattern = candidate;
						break;
					}
				}
			}
			IItemHandler itemBox = liquid ? null : items.apply(pattern);
			if (liquid && carriedTank != null) {
				// Liquid drains are simulated, and only what the tank accepted is consumed.
				long drained = this.android.drainLiquid(input.item, input.count, true);
				if (drained > 0) {
					long filled = carriedTank.fill(input.item, drained, false);
					this.android.consumeWorkLiquid(input.item, filled);
					added = filled;
				}
			} else if (itemBox != null && !liquid) {
				if (WormholeOrders.pattern(input.item)
						&& input.item.getItem() instanceof UnstableMouthItem) {
					ItemStack mouth = WormholeOrders.nextMouth(this.android, itemBox, input.item);
					if (!mouth.isEmpty()) added = insertFromCarry(itemBox, mouth, input.count);
				} else {
					added = insertFromCarry(itemBox, input, input.count);
				}
			}
			if (added > 0) {
				// The round is charged once, on its first move.
				if (!this.processingPaid) {
					this.android.spend(CRAFT_COST);
					this.processingPaid = true;
				}
				input.count -= added;
				this.processingMoved = true;
			}
		}
		for (ItemCount remainder : this.processingPending) {
			if (remainder.count > 0) return false;
		}
		// A round that completed without any move is still charged once.
		if (!this.processingPaid) this.android.spend(CRAFT_COST);
		this.processingPending = null;
		this.processingPaid = false;
		return true;
	}

	private void deliver(WorkConsoleBlockEntity entity, WorkJob job) {
		// Fetches in phase 0, then walks to the job's destination and hands over; a refusal waits
		// WAIT_TICKS with stall value 6 and tries again.
		if (this.phase == 0) {
			fetch(entity, job);
			return;
		}
		Boolean ok = go(entity.destination(job), HANDOVER_TICKS);
		if (ok == null) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.UNREACHABLE);
		} else if (ok) {
			if (entity.deliver(this.android, job)) {
				this.android.gesture(2, null);
				entity.complete(job);
				afterJob(entity, job);
			} else {
				this.wait = WAIT_TICKS;
				this.android.setStall(6);
			}
		}
	}

	private void fetch(WorkConsoleBlockEntity entity, WorkJob job) {
		// Plans the pickup stops once per job, and a null plan means the items are missing. Each
		// stop must be reached and fetched in order; finishing them all moves to phase 1.
		if (this.pickups == null) {
			this.pickups = entity.planPickup(job, this.android.blockPosition());
			this.pickupIndex = 0;
			if (this.pickups == null) {
				fail(entity, job, WorkConsoleBlockEntity.Failure.MISSING);
				return;
			}
		}
		if (this.pickupIndex >= this.pickups.size()) {
			this.pickups = null;
			this.phase = 1;
			this.travel = 0;
			return;
		}
		WorkConsoleBlockEntity.Pickup stop = this.pickups.get(this.pickupIndex);
		Boolean ok = go(stop.point(), HANDOVER_TICKS);
		if (ok == null) {
			fail(entity, job, WorkConsoleBlockEntity.Failure.UNREACHABLE);
		} else if (ok) {
			// Leftovers from the previous job are deposited at the first pickup.
			if (this.depositFirst) {
				this.depositFirst = false;
				// If the leftovers cannot be put down at this pickup, the job is deferred and the
				// leftovers go back through returnItems.
				if (!entity.depositAt(this.android, WorkJob.simple(WorkJob.Type.DEPOSIT,
						this.leftoverOrder), stop.point(), entity.supplyPoints())) {
					fail(entity, job, WorkConsoleBlockEntity.Failure.DEFERRED);
					this.returning = true;
					return;
				}
			}
			if (entity.fetchAt(this.android, job, stop)) {
				this.pickupIndex++;
			} else {
				fail(entity, job, WorkConsoleBlockEntity.Failure.MISSING);
			}
		}
	}

	private void fail(WorkConsoleBlockEntity entity, WorkJob job, WorkConsoleBlockEntity.Failure failure) {
		// Clears the plan, sets stall value 2 for unreachable and 3 for missing, reports the
		// failure to the console and drops the job; only MISSING waits WAIT_TICKS before the next
		// request.
		this.pickups = null;
		switch (failure) {
			case UNREACHABLE -> this.android.setStall(2);
			case MISSING -> this.android.setStall(3);
			default -> {}
		}
		entity.fail(job, failure);
		this.android.workJob = null;
		this.wait = failure == WorkConsoleBlockEntity.Failure.MISSING ? WAIT_TICKS : 0;
	}

	/** Walks next to the block and faces it; true once arrived, null when it cannot be reached. */
	private @Nullable Boolean go(BlockPos pos, int stay) {
		// A new goal block recomputes the stand spot and resets the arrival and travel counters.
		if (!pos.equals(this.goalBlock)) {
			this.goalBlock = pos.immutable();
			this.standAt = standSpot(pos);
			this.arrived = 0;
			this.travel = 0;
		}
		int ticks = Math.max(FACE_TICKS, stay);
		// Without a stand spot, being within 2.4 blocks horizontally and 3 vertically of the
		// block's center counts as arrived.
		if (this.standAt == null) {
			// No spot to stand beside the block: anywhere within reach will do.
			Vec3 delta = Vec3.atCenterOf(pos).subtract(this.android.position());
			if (delta.horizontalDistanceSqr() < 5.76 && Math.abs(delta.y) < 3.0) { // REACH squared
				return face(pos, ticks);
			}
			this.arrived = 0;
			return walk(Vec3.atCenterOf(pos));
		}
		Vec3 spot = Vec3.atBottomCenterOf(this.standAt);
		Vec3 delta = spot.subtract(this.android.position());
		// Within 0.3 blocks of the stand spot, within 0.6 in height and on the ground or floating,
		// the android is snapped onto the spot's center before facing.
		if (delta.horizontalDistanceSqr() < 0.09 && Math.abs(delta.y) < 0.6 // CENTER squared
				&& (this.android.onGround() || this.android.floating())) {
			this.android.setPos(spot.x, this.android.getY(), spot.z);
			return face(pos, ticks);
		}
		this.arrived = 0;
		if (this.android.state() == 8 || this.android.state() == 9) {
			this.android.setState(0);
		}
		// Close by: step straight onto the spot.
		if (delta.horizontalDistanceSqr() < 1.6 * 1.6 && Math.abs(delta.y) < 1.2) {
			// Within 1.6 blocks horizontally and 1.2 vertically, the navigator stops and the move
			// control steps straight onto the spot at 0.7 speed; travel still counts toward giving
			// up.
			this.android.getNavigation().stop();
			this.android.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, 0.7);
			return ++this.travel > GIVE_UP_TICKS ? giveUp() : Boolean.FALSE;
		}
		return walk(spot);
	}

	private Boolean face(BlockPos pos, int ticks) {
		// Wakes the eyes at the block, stops horizontal motion and turns body and head toward it.
		// With ticks 3, calls one to three return false and the fourth returns true.
		AndroidEyes.wake(this.android.level(), pos);
		this.android.getNavigation().stop();
		this.android.setDeltaMovement(this.android.getDeltaMovement().multiply(0.0, 1.0, 0.0));
		Vec3 look = Vec3.atCenterOf(pos);
		this.android.getLookControl().setLookAt(look.x, look.y, look.z, 90.0F, 90.0F);
		this.android.setYRot(yawTo(pos));
		this.android.setYBodyRot(this.android.getYRot());
		this.android.setYHeadRot(this.android.getYRot());
		this.travel = 0;
		if (this.arrived < ticks) {
			this.arrived++;
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	private @Nullable Boolean walk(Vec3 to) {
		if (this.android.state() == 8 || this.android.state() == 9) {
			this.android.setState(0);
		}
		if (++this.travel > GIVE_UP_TICKS) {
			return giveUp();
		}
		// moveVia is asked to replan on the first tick and every 20th tick after it; any movement
		// resets travel.
		if (this.android.moveVia(to, 1.0, this.android.workRules(), this.travel % 20 == 1)
				|| this.android.getDeltaMovement().horizontalDistanceSqr() > 1.0E-4) {
			this.travel = 0; // moving: the timer only counts standing still
		}
		return Boolean.FALSE;
	}

	private @Nullable Boolean giveUp() {
		// Clearing goalBlock makes the next go call compute its stand spot again.
		this.travel = 0;
		this.goalBlock = null;
		return null;
	}

	private float yawTo(BlockPos pos) {
		// Turns the horizontal direction to the block into a yaw: a block straight along +z gives
		// atan2(1, 0) = 90 degrees, minus 90, so yaw 0.
		Vec3 look = Vec3.atCenterOf(pos).subtract(this.android.position());
		return (float) (Math.atan2(look.z, look.x) * 180.0 / Math.PI) - 90.0F;
	}

	/** The nearest reachable spot beside the block, at its level or one below. */
	private @Nullable BlockPos standSpot(BlockPos pos) {
		// Tries each horizontal side at the block's level, then one below, keeping the first with
		// two free blocks over a blocking floor. Candidates are sorted by distance. The first the
		// android stands on or can path to wins; otherwise the nearest unreachable one is used, or
		// null when no side qualifies.
		Level level = this.android.level();
		List<BlockPos> options = new ArrayList<>();
		for (Direction side : Direction.Plane.HORIZONTAL) {
			for (int dy = 0; dy >= -1; dy--) {
				BlockPos spot = pos.relative(side).above(dy);
				boolean room = !AndroidPathing.blocks(level, spot, this.android)
						&& !AndroidPathing.blocks(level, spot.above(), this.android);
				boolean floor = AndroidPathing.blocks(level, spot.below(), this.android);
				if (room && floor) {
					options.add(spot.immutable());
					break;
				}
			}
		}
		options.sort(Comparator.comparingDouble(p -> Vec3.atBottomCenterOf(p).distanceToSqr(this.android.position())));
		for (BlockPos spot : options) {
			if (this.android.blockPosition().equals(spot)) return spot;
			Path path = this.android.getNavigation().createPath(spot, 0);
			if (path != null && path.canReach()) return spot;
		}
		return options.isEmpty() ? null : options.get(0);
	}

	private void moveNear(BlockPos pos) {
		// Only starts a walk when more than 4 blocks away and the navigator is idle.
		Vec3 center = Vec3.atCenterOf(pos);
		if (center.distanceToSqr(this.android.position()) > 16.0 && this.android.getNavigation().isDone()) {
			this.android.getNavigation().moveTo(center.x, center.y, center.z, 0.9);
		}
	}

	/** Takes the used inputs and adds result and remainders, all or nothing; overflow goes to the workbench buffer. */
	private boolean commitCraft(ServerLevel level, WorkConsoleBlockEntity entity,
			WorkJob job, BlockPos machine, int[] consumed, ItemStack stack,
			NonNullList<ItemStack> remainingItems) {
		// Applies a craft all or nothing, on copies. The carry copy loses the consumed counts and
		// its partial stacks are merged, then the result and remainders are inserted. Anything
		// refused goes to a copy of a workbench buffer. If it still does not fit, there is no
		// workbench or the android is ordered, craftStorageFull is set and nothing is written
		// back.
		int[] carrySlots = this.android.carrySlots();
		// Work on a copy of the carry.
		ItemStackHandler box = new ItemStackHandler(carrySlots.length);
		for (int i = 0; i < carrySlots.length; i++) {
			ItemStack held = this.android.inventory().getItem(carrySlots[i]);
			box.setStackInSlot(i, held.copyWithCount(held.getCount() - consumed[i]));
		}
		// Merge partial stacks in the copy.
		for (int i = 0; i < carrySlots.length; i++) {
			ItemStack target = box.getStackInSlot(i);
			for (int j = i + 1; j < carrySlots.length && !target.isEmpty()
					&& target.getCount() < target.getMaxStackSize(); j++) {
				ItemStack donor = box.getStackInSlot(j);
				if (!donor.isEmpty() && ItemStack.isSameItemSameComponents(target, donor)) {
					int move = Math.min(donor.getCount(), target.getMaxStackSize() - target.getCount());
					target.grow(move);
					donor.shrink(move);
				}
			}
		}
		AndroidWorkbenchBlockEntity workbench = level.getBlockEntity(machine) instanceof AndroidWorkbenchBlockEntity wb
				? wb : null;
		ItemStackHandler egress = null;
		List<ItemStack> egressItems = new ArrayList<>();
		egressItems.add(stack);
		egressItems.addAll(remainingItems);
		for (ItemStack item : egressItems) {
			ItemStack refused = ItemHandlerHelper.insertItemStacked(box, item.copy(), false);
			if (refused.isEmpty()) continue;
			// Ordered androids never use the buffer.
			if (workbench == null || this.android.escrowRequest() != null) {
				this.craftStorageFull = true;
				return false;
			}
			if (egress == null) {
				egress = new ItemStackHandler(workbench.buffer().getSlots());
				for (int i = 0; i < egress.getSlots(); i++) {
					egress.setStackInSlot(i, workbench.buffer().getStackInSlot(i).copy());
				}
			}
			refused = ItemHandlerHelper.insertItemStacked(egress, refused, false);
			if (!refused.isEmpty()) {
				this.craftStorageFull = true;
				return false;
			}
		}
		// Only after everything has fitted are the carry and buffer copies written back.
		for (int i = 0; i < carrySlots.length; i++) {
			this.android.inventory().setItem(carrySlots[i], box.getStackInSlot(i));
		}
		// Commit the buffer and hold what was added for this job.
		for (int i = 0; egress != null && i < egress.getSlots(); i++) {
			// Each buffer slot that grew records the added count as held for this job at this
			// machine.
			ItemStack before = workbench.buffer().getStackInSlot(i);
			ItemStack after = egress.getStackInSlot(i);
			int entered = after.getCount() - before.getCount();
			if (entered > 0) {
				workbench.buffer().setStackInSlot(i, after);
				entity.holdBuffered(job, machine, after, entered);
			}
		}
		return true;
	}

	/** Takes this job's buffered inputs back from the workbench buffer into the carry. */
	private void unbuffer(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job,
			BlockPos machine, RecipeData recipe) {
		// Before a craft, takes back this job's own buffered items for each input the carry lacks,
		// up to what the console says is buffered for the job. An input needing 4, with 1 carried
		// and 5 buffered for the job, takes 3.
		if (this.android.escrowRequest() != null) return;
		if (!(level.getBlockEntity(machine) instanceof AndroidWorkbenchBlockEntity wb)
				|| wb.bufferEmpty()) {
			return;
		}
		ItemStackHandler box = wb.buffer();
		for (ItemCount input : recipe.inputs()) {
			long carried = 0;
			for (int s : this.android.carrySlots()) {
				if (input.matches(this.android.inventory().getItem(s))) {
					carried += this.android.inventory().getItem(s).getCount();
				}
			}
			long need = input.count - carried;
			for (int i = 0; i < box.getSlots() && need > 0; i++) {
				ItemStack stack = box.getStackInSlot(i);
				if (stack.isEmpty() || !input.matches(stack)) {
					continue;
				}
				int take = (int) Math.min(Math.min(need, entity.buffered(job, machine, stack)),
						stack.getCount());
				if (take <= 0) {
					continue;
				}
				ItemStack moved = box.extractItem(i, take, false);
				ItemStack rejected = this.android.addToCarry(moved);
				// Items the carry refuses go back to the same buffer slot, and only what was
				// placed is released from the job's hold; a short take stops work on that input.
				if (!rejected.isEmpty()) { // carry full: put the rest back
					box.insertItem(i, rejected, false);
				}
				int placed = moved.getCount() - rejected.getCount();
				entity.releaseBuffered(job, machine, moved, placed);
				need -= placed;
				if (placed < take) {
					break;
				}
			}
		}
	}

	/** Crafts the recipe once from the carry through the vanilla crafting recipes. */
	private boolean craftOnce(ServerLevel level, WorkConsoleBlockEntity entity, WorkJob job,
			BlockPos machine, @Nullable RecipeData fixed) {
		this.craftStorageFull = false;
		// Builds a 3x3 grid from the carry, one item per cell, asks the vanilla crafting recipes
		// for a match, and commits only when the result equals the recipe's output exactly.
		if (fixed == null) return false;
		unbuffer(level, entity, job, machine, fixed);
		int[] carrySlots = this.android.carrySlots();
		int[] consumed = new int[carrySlots.length];
		NonNullList<ItemStack> input = NonNullList.withSize(9, ItemStack.EMPTY);
		for (int i = 0; i < 9; i++) {
			ItemStack wanted = fixed.grid().get(i);
			if (wanted.isEmpty()) {
				continue;
			}
			// tankBuckets is a bitmask of grid cells, with bit i marking cell i, so 0b101 marks
			// cells 0 and 2. Those cells get the bucket stack from the recipe grid, provided
			// BucketCrafting finds its fluid.
			if ((fixed.tankBuckets() & (1 << i)) != 0) {
				// Filled from the android's tank: the bucket itself is not taken from the carry.
				if (BucketCrafting.fluid(wanted).isEmpty()) {
					return false;
				}
				input.set(i, wanted.copyWithCount(1));
				continue;
			}
			Ingredient alt = fixed.alt(i);
			// Alternative ingredients test the carried stack, catalysts match any stack of the
			// item, and everything else needs item and components to be equal.
			boolean burns = UsesItem.isCatalyst(wanted);
			for (int slot = 0; slot < carrySlots.length; slot++) {
				ItemStack c = this.android.inventory().getItem(carrySlots[slot]);
				boolean match = alt != null ? (!c.isEmpty() && alt.test(c))
						: burns
						? c.is(wanted.getItem()) // any catalyst of the item
						: ItemStack.isSameItemSameComponents(c, wanted);
				// Each carried item fills one grid cell at most.
				if (match && c.getCount() - consumed[slot] > 0) {
					// consumed counts per carry slot, so one stack can fill several cells as long
					// as it has items left beyond those already used.
					consumed[slot]++;
					input.set(i, c.copyWithCount(1));
					break;
				}
			}
			if (input.get(i).isEmpty()) {
				return false;
			}
		}
		// The positioned input is kept so that BucketCrafting can map remainder indexes back to
		// grid cells.
		CraftingInput.Positioned positioned = CraftingInput.ofPositioned(3, 3, input);
		CraftingInput grid = positioned.input();
		Optional<RecipeHolder<CraftingRecipe>> found = level.recipeAccess().getRecipeFor(
				RecipeType.CRAFTING, grid, level);
		if (found.isEmpty()) {
			return false;
		}
		ItemStack stack = found.get().value().assemble(grid);
		if (!ItemStack.matches(stack, fixed.output())) {
			return false;
		}
		NonNullList<ItemStack> remainingItems = found.get().value().getRemainingItems(grid);
		// Recipes without tank cells commit directly.
		if (fixed.tankBuckets() == 0) {
			return commitCraft(level, entity, job, machine, consumed, stack, remainingItems);
		}
		// Tank cells leave no empty bucket behind.
		for (int i = 0; i < 9; i++) {
			if ((fixed.tankBuckets() & (1 << i)) == 0) continue;
			// The empty bucket each tank cell would leave is removed from the remainders; a cell
			// whose bucket cannot be found fails the craft.
			int returnedBucket = BucketCrafting.emptyBucketIndex(positioned, remainingItems, i);
			if (returnedBucket < 0) return false;
			remainingItems.set(returnedBucket, ItemStack.EMPTY);
		}
		List<ItemCount> liquidInputs = fixed.inputs().stream()
				.filter(item -> FluidSamples.is(item.item))
				.toList();
		// Every liquid input must be held in full before committing, and it is consumed only after
		// the commit succeeds.
		for (ItemCount liquid : liquidInputs) {
			if (this.android.liquidAmount(liquid.item) < liquid.count) return false;
		}
		if (!commitCraft(level, entity, job, machine, consumed, stack, remainingItems)) {
			return false;
		}
		for (ItemCount liquid : liquidInputs) {
			this.android.consumeWorkLiquid(liquid.item, liquid.count);
		}
		return true;
	}

	/** Whether all the stacks would fit into the carry. */
	private boolean fitsInCarry(List<ItemStack> contains) {
		// Compacts the real carry, then simulates on copies: each stack first tops up matching
		// partial stacks, then fills empty slots one max stack at a time. Any stack with items
		// left over makes the whole list not fit, and nothing changes.
		this.android.compactCarry();
		List<ItemStack> slots = new ArrayList<>();
		for (int slot : this.android.carrySlots()) {
			slots.add(this.android.inventory().getItem(slot).copy());
		}
		for (ItemStack item : contains) {
			if (item.isEmpty()) continue;
			int left = item.getCount();
			for (ItemStack slot : slots) {
				if (left > 0 && !slot.isEmpty()
						&& ItemStack.isSameItemSameComponents(slot, item)) {
					int can = Math.min(left, slot.getMaxStackSize() - slot.getCount());
					slot.grow(can);
					left -= can;
				}
			}
			for (int i = 0; i < slots.size() && left > 0; i++) {
				if (slots.get(i).isEmpty()) {
					int can = Math.min(left, item.getMaxStackSize());
					slots.set(i, item.copyWithCount(can));
					left -= can;
				}
			}
			if (left > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The carry is full. On the last step with the recipe's output partly gathered the batch ends
	 * short; otherwise the job is deferred and the carry returned.
	 */
	private void endFull(WorkConsoleBlockEntity entity, WorkJob job, ItemStack target) {
		WorkJob.Batch current = this.batchIndex < job.batch().size() ? job.batch().get(this.batchIndex) : null;
		// required mirrors procedure's needed for the step unit. With an amount of 1 and 5 crafts,
		// 3 gathered on the final step that yields the output end the batch 2 short.
		long required = current == null ? 0L : Math.max(1L, FluidSamples.amount(target)) * current.crafts();
		if (current != null && this.procIndex == current.recipe().steps().size() - 1
				&& ItemStack.isSameItemSameComponents(target, current.recipe().output())
				&& this.progress > 0 && this.progress < required) {
			endShort(entity, job, required - this.progress);
			return;
		}
		fail(entity, job, WorkConsoleBlockEntity.Failure.DEFERRED);
		this.returning = true;
	}

	/** Drops the stack at the android's feet. */
	private void drop(ItemStack overflow) {
		// Spawns the stack as an item entity only on the server, and only when it is not empty.
		if (!overflow.isEmpty() && this.android.level() instanceof ServerLevel level) {
			this.android.spawnAtLocation(level, overflow);
		}
	}
}
