/*
 * Rebuilds a ruin facility around its boss anchor (a seal console or guardian core) at most once
 * per anchor, and keeps per-level saved data on which anchors were used and which sealed
 * inventories are held for recovery. plan only reads the world: it matches the anchor to one of
 * the facility structures, finds the old ruin cache, checks the area and the cache state, and
 * returns a Plan or null. apply rechecks that plan and reserves the anchor before it changes any
 * blocks. It then snapshots and clears the old cache, places the current template or re-runs the
 * procedural structure start chunk by chunk, and loads the snapshot into whichever cache survives.
 * When no cache survives, a sealed inventory goes into the saved data and an unsealed one is
 * dropped as items.
 */
package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.LegacySavedDataTypes;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.ruin.lab.LabPieces;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One-time facility reconstruction seeded from the old cache marker.
 */
public final class RuinReconstruction extends SavedData {
	/**
	 * plan tries these in order; a seal console anchor can only match final_lab, and a guardian
	 * core anchor can only match the other four.
	 */
	static final List<String> FACILITIES = List.of(
			"research_building", "culture_facility", "final_lab",
			"sunken_reactor", "android_lab");

	/**
	 * Written into a cache's reconstruction_revision after a rebuild; plan and apply both refuse a
	 * cache already at or above this value.
	 */
	public static final int REVISION = 1;
	/**
	 * Block-volume limit used by validArea; a 200×100×200 box is exactly 4,000,000 and passes,
	 * while a box one block wider fails.
	 */
	private static final long MAX_VOLUME = 4_000_000L;
	/**
	 * Packed anchor positions already reserved; apply adds to this set before placing anything, so
	 * an anchor stays used even if the rebuild fails.
	 */
	private final LongOpenHashSet used = new LongOpenHashSet();
	/**
	 * Full saved cache tags for sealed vaults that had no live cache left after apply, keyed by
	 * packed anchor position.
	 */
	private final Long2ObjectOpenHashMap<CompoundTag> sealedRecovery =
			new Long2ObjectOpenHashMap<>();

	private static final SavedDataType<RuinReconstruction> TYPE = LegacySavedDataTypes.create("singulo_ruin_reconstruction",
			RuinReconstruction::new, RuinReconstruction::load, RuinReconstruction::save);

	/**
	 * computeIfAbsent returns the stored instance or a new empty one, so plan and apply read and
	 * write the same per-level state.
	 */
	private static RuinReconstruction get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	private static RuinReconstruction load(CompoundTag tag, HolderLookup.Provider registries) {
		RuinReconstruction result = new RuinReconstruction();
		// A missing "used" array loads as empty.
		for (long anchor : tag.getLongArray("used").orElseGet(() -> new long[0]))
			result.used.add(anchor);
		ListTag recovered = tag.getListOrEmpty("sealed_recovery");
		for (int i = 0; i < recovered.size(); i++) {
			CompoundTag entry = recovered.getCompoundOrEmpty(i);
			// An entry with no "anchor" is stored under 0, and a repeated anchor keeps only its
			// last vault; each vault is copied so the map does not share the loaded tag.
			result.sealedRecovery.put(entry.getLongOr("anchor", 0L),
					entry.getCompoundOrEmpty("vault").copy());
		}
		return result;
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putLongArray("used", used.toLongArray());
		// The list is only written when it has entries; load reads a missing list as empty, so
		// saving and loading give back the same state.
		if (!sealedRecovery.isEmpty()) {
			ListTag recovered = new ListTag();
			for (Long2ObjectMap.Entry<CompoundTag> entry : sealedRecovery.long2ObjectEntrySet()) {
				CompoundTag item = new CompoundTag();
				item.putLong("anchor", entry.getLongKey());
				item.put("vault", entry.getValue().copy());
				recovered.add(item);
			}
			tag.put("sealed_recovery", recovered);
		}
		return tag;
	}

	/**
	 * template, settings and origin stay null for the procedural android_lab, and apply uses that
	 * to choose its branch; sealed holds the cache's seal state at planning time so apply can
	 * detect a change.
	 */
	public record Plan(String facility, BlockPos anchor, BoundingBox bounds,
			BlockPos origin, StructureTemplate template, StructurePlaceSettings settings,
			StructureStart start, RuinCacheBlockEntity oldCache, boolean sealed) {
		public AABB area() {
			// encapsulatingFullBlocks includes the whole max block, so a box from 0 to 9 gives an
			// AABB from 0 to 10.
			return AABB.encapsulatingFullBlocks(
					new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()),
					new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ()));
		}
	}

	private static String currentTemplate(String facility) {
		// "sunken_reactor" becomes "sunken_reactor_antechamber"; any facility other than final_lab
		// and sunken_reactor keeps its own id as the template name.
		return facility.equals("final_lab") || facility.equals("sunken_reactor")
				? facility + "_antechamber" : facility;
	}

	/**
	 * Plans a reconstruction without altering the world. Procedural Android laboratories
	 * are rebuilt from their structure start rather than from a template.
	 */
	public static Plan plan(ServerLevel level, BlockPos anchor) {
		// Passes sealed as false, so a sealed cache never qualifies through this overload.
		return plan(level, anchor, false);
	}

	public static Plan plan(ServerLevel level, BlockPos anchor, boolean sealed) {
		// One-time reservation: an anchor that was already reconstructed is never planned again.
		if (get(level).used.contains(anchor.asLong())) return null;
		var block = level.getBlockEntity(anchor);
		boolean isFinal = block instanceof SealConsoleBlockEntity;
		if (!isFinal && !(block instanceof GuardianCoreBlockEntity))
			return null;
		// No plan is made while the boss is awake or the alarm is active.
		if (block instanceof SealConsoleBlockEntity console
				&& (console.bossAwake() || console.alarm().active())) return null;
		if (block instanceof GuardianCoreBlockEntity core
				&& (core.activeBoss(level) != null || core.alarm().active())) return null;
		Registry<Structure> structures = level.registryAccess()
				.lookupOrThrow(Registries.STRUCTURE);
		for (String id : FACILITIES) {
			if (isFinal != id.equals("final_lab")) continue;
			Structure structure = structures.get(ResourceKey.create(Registries.STRUCTURE,
					Singulo.id(id))).map(Holder.Reference::value).orElse(null);
			if (structure == null) continue;
			// If no piece of this structure contains the anchor, the start is invalid and the next
			// facility is tried.
			StructureStart start = level.structureManager().getStructureWithPieceAt(anchor,
					structure);
			if (!start.isValid()) continue;

			StructureTemplate template = null;
			StructurePlaceSettings settings = null;
			BlockPos origin = null;
			BlockPos cachePos;
			BoundingBox bounds;
			if (id.equals("android_lab")) {
				// Procedural labs need a Room that reports this anchor as its boss anchor; the
				// bounds then cover the whole start, and the cache position comes from that room.
				LabPieces.Room match = start.getPieces().stream()
						.filter(LabPieces.Room.class::isInstance)
						.map(LabPieces.Room.class::cast)
						.filter(piece -> piece.isBossAnchor(level, anchor))
						.findFirst().orElse(null);
				if (match == null) continue;
				bounds = start.getBoundingBox();
				cachePos = match.bossCache(level);
			} else {
				// The root pool piece must come first, because its rotation and position drive
				// every template lookup below.
				if (start.getPieces().isEmpty()
						|| !(start.getPieces().getFirst() instanceof PoolElementStructurePiece root))
					continue;
				String templateId = currentTemplate(id);
				template = level.getStructureManager().get(Singulo.id("ruins/" + templateId))
						.orElse(null);
				StructureTemplate start_template = level.getStructureManager()
						.get(Singulo.id("ruins/" + id)).orElse(null);
				if (template == null || start_template == null) continue;
				// Accept this exact anchor from either the legacy full template or the
				// truncated current template.
				BaseEntityBlock expected = isFinal ? SinguloBlocks.SEAL_CONSOLE.get()
						: SinguloBlocks.GUARDIAN_CORE.get();
				settings = new StructurePlaceSettings().setRotation(root.getRotation())
						.addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
				// singleBlock returns null unless there is exactly one match, so this only
				// succeeds when the anchor is the single expected block of the full template
				// placed at the root; if it is not, the current template at the same root is
				// tried.
				cachePos = anchor.equals(singleBlock(start_template, root.getPosition(), settings, expected))
						? singleBlock(start_template, root.getPosition(), settings, SinguloBlocks.RUIN_CACHE.get())
						: null;
				if (cachePos == null && anchor.equals(singleBlock(template, root.getPosition(), settings, expected)))
					cachePos = singleBlock(template, root.getPosition(), settings, SinguloBlocks.RUIN_CACHE.get());
				if (cachePos == null) continue;
				// The anchor's rotated offset inside the current template gives the origin; for
				// example, anchor (100,64,200) minus local (5,2,7) gives origin (95,62,193).
				BlockPos localAnchor = singleBlock(template, BlockPos.ZERO, settings, expected);
				if (localAnchor == null) continue;
				origin = anchor.subtract(localAnchor);
				bounds = template.getBoundingBox(settings, origin);
			}
			ChunkPos start_chunk = start.getChunkPos();
			// The start chunk must also be loaded, because apply's replaceStructureStart rewrites
			// it.
			if (cachePos == null || !bounds.isInside(cachePos)
					|| !level.isLoaded(cachePos) || !validArea(level, bounds)
					|| level.getChunkSource().getChunkNow(
							start_chunk.x(), start_chunk.z()) == null)
				continue;
			// Player-placed caches, caches tied to another ruin id and caches already at REVISION
			// are refused; a sealed cache is refused unless sealed was requested.
			if (!(level.getBlockEntity(cachePos) instanceof RuinCacheBlockEntity cache)
					|| cache.placedByPlayer() || cache.isSealed() && !sealed
					|| !id.equals(cache.ruin()) || cache.reconstructionRevision() >= REVISION)
				continue;
			return new Plan(id, anchor.immutable(), bounds, origin, template,
					settings, start, cache, cache.isSealed());
		}
		return null;
	}

	private static BlockPos singleBlock(StructureTemplate template, BlockPos origin,
			StructurePlaceSettings settings, Block expected) {
		List<StructureTemplate.StructureBlockInfo> matches = template.filterBlocks(
				origin, settings, expected);
		// Zero matches or several matches both give null, so an ambiguous template never yields a
		// position.
		return matches.size() == 1 ? matches.getFirst().pos() : null;
	}

	private static boolean validArea(ServerLevel level, BoundingBox bounds) {
		// The cast to long happens before multiplying, so large spans cannot overflow int.
		long volume = (long) bounds.getXSpan() * bounds.getYSpan() * bounds.getZSpan();
		if (volume > MAX_VOLUME || bounds.minY() < level.getMinY()
				|| bounds.maxY() > level.getMaxY()) return false;
		// Only the two corner blocks are tested against the world border.
		if (!level.getWorldBorder().isWithinBounds(
				new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()))
				|| !level.getWorldBorder().isWithinBounds(
						new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ()))) return false;
		// Shifting right by 4 turns block coordinates into chunk coordinates (-1 >> 4 is -1);
		// getChunkNow returns null for an unloaded chunk without loading it.
		for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++)
			for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++)
				if (level.getChunkSource().getChunkNow(x, z) == null) return false;
		return true;
	}

	/**
	 * Rebuilds the facility, then restores the preserved cache inventory into the live cache.
	 * If no live cache remains, a sealed inventory is kept for recovery and an unsealed one
	 * is dropped as items.
	 */
	public static boolean apply(ServerLevel level, Plan plan) {
		// The world may have changed since plan ran, so the cache, its seal state and its revision
		// are checked again.
		if (!validArea(level, plan.bounds) || plan.oldCache.isRemoved()
				|| plan.oldCache.isSealed() != plan.sealed
				|| plan.oldCache.reconstructionRevision() >= REVISION) return false;
		RuinReconstruction data = get(level);
		// add is false for an anchor already reserved, so a repeated apply stops here before
		// touching any blocks.
		if (!data.used.add(plan.anchor.asLong())) return false;
		data.setDirty();

		// The inventory is snapshotted and the cache emptied before placement, so the items exist
		// only in the snapshot while blocks are replaced.
		CompoundTag preserved = plan.oldCache.saveWithoutMetadata(level.registryAccess());
		plan.oldCache.clearContent();
		boolean contentReplaced = true;
		try {
			if (plan.template != null) {
				// Seeding from the anchor makes placement repeat for the same facility.
				// UPDATE_CLIENTS updates clients without neighbour updates.
				contentReplaced = plan.template.placeInWorld(level, plan.origin,
						plan.origin, plan.settings, RandomSource.create(plan.anchor.asLong()), Block.UPDATE_CLIENTS);
				// The structure start is only rewritten when the template reports a successful
				// placement.
				if (contentReplaced) replaceStructureStart(level, plan);
			} else {
				BoundingBox bounds = plan.bounds;
				// One random seeded from the anchor is shared across all chunks; each chunk box is
				// the chunk's column clipped to the facility's height.
				RandomSource random = RandomSource.create(plan.anchor.asLong());
				for (int chunkX = bounds.minX() >> 4; chunkX <= bounds.maxX() >> 4; chunkX++)
					for (int chunkZ = bounds.minZ() >> 4; chunkZ <= bounds.maxZ() >> 4; chunkZ++) {
						ChunkPos pos = new ChunkPos(chunkX, chunkZ);
						BoundingBox chunkBox = new BoundingBox(pos.getMinBlockX(),
								bounds.minY(), pos.getMinBlockZ(),
								pos.getMaxBlockX(), bounds.maxY(), pos.getMaxBlockZ());
						plan.start.placeInChunk(level, level.structureManager(),
								level.getChunkSource().getGenerator(), random, chunkBox, pos);
					}
			}
		} catch (RuntimeException exception) {
			// A thrown placement still falls through to the inventory restore below, but apply
			// reports false.
			contentReplaced = false;
			Singulo.LOGGER.error("Partial facility reconstruction at {}; one-time reservation retained",
					plan.anchor, exception);
		}
		// A template rebuild moves the cache to the current template's single cache position; a
		// procedural rebuild keeps the old cache position.
		BlockPos targetCache = plan.template == null ? plan.oldCache.getBlockPos()
				: singleBlock(plan.template, plan.origin, plan.settings, SinguloBlocks.RUIN_CACHE.get());
		// The cache at the target position is preferred; otherwise the old cache is used if it was
		// not removed.
		RuinCacheBlockEntity liveCache = targetCache != null
				&& level.getBlockEntity(targetCache) instanceof RuinCacheBlockEntity target
				? target
				: !plan.oldCache.isRemoved() ? plan.oldCache : null;
		if (liveCache != null) {
			// Stamping the revision makes later plan and apply calls refuse this cache.
			preserved.putInt("reconstruction_revision", REVISION);
			liveCache.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
					level.registryAccess(), preserved));
			liveCache.setSealed(plan.sealed);
			liveCache.setChanged();
			// Even though the inventory was restored, the result still reports whether placement
			// succeeded.
			return contentReplaced;
		}
		// A sealed Vault is never ejected as loot. Preserve its complete protected inventory
		// for recovery when both the stored cache and a compatible reconstructed
		// destination are unavailable.
		if (plan.sealed) {
			data.sealedRecovery.put(plan.anchor.asLong(), preserved.copy());
			data.setDirty();
			Singulo.LOGGER.warn(
					"Preserved sealed vault recovery data for facility at {} after partial reconstruction",
					plan.anchor);
			return false;
		}
		// Unsealed case: a cache entity that is never added to the level decodes the snapshot, and
		// each non-empty slot is dropped above the anchor.
		RuinCacheBlockEntity recovery = new RuinCacheBlockEntity(plan.anchor,
				SinguloBlocks.RUIN_CACHE.get().defaultBlockState());
		recovery.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), preserved));
		for (int slot = 0; slot < recovery.getContainerSize(); slot++) {
			var item = recovery.getItem(slot);
			if (!item.isEmpty()) {
				Vec3 center = plan.anchor.above().getCenter();
				ItemEntity drop = new ItemEntity(level, center.x, center.y, center.z, item);
				drop.setDefaultPickUpDelay();
				level.addFreshEntity(drop);
			}
		}
		return false;
	}

	/**
	 * Replaces the recorded start with one rigid piece of the current template at the plan's
	 * origin, rotation and bounds, keeping the reference count, and points every chunk inside the
	 * bounds at the start chunk. If any of those chunks is unloaded it throws, and apply's catch
	 * turns that into false.
	 */
	private static void replaceStructureStart(ServerLevel level, Plan plan) {
		Structure structure = plan.start.getStructure();
		ChunkPos startChunk = plan.start.getChunkPos();
		int references = plan.start.getReferences();
		SinglePoolElement element = (SinglePoolElement) StructurePoolElement.single(
				Singulo.id("ruins/" + currentTemplate(plan.facility)).toString())
				.apply(StructureTemplatePool.Projection.RIGID);
		PoolElementStructurePiece piece = new PoolElementStructurePiece(level.getStructureManager(),
				element, plan.origin, 0, plan.settings.getRotation(), plan.bounds,
				LiquidSettings.APPLY_WATERLOGGING);
		StructureStart updated = new StructureStart(structure, startChunk, references,
				new PiecesContainer(List.of(piece)));
		LevelChunk startLevelChunk = level.getChunkSource()
				.getChunkNow(startChunk.x(), startChunk.z());
		if (startLevelChunk == null) throw new IllegalStateException("Facility start no longer loaded");
		startLevelChunk.setStartForStructure(structure, updated);
		startLevelChunk.markUnsaved();
		for (int x = plan.bounds.minX() >> 4; x <= plan.bounds.maxX() >> 4; x++)
			for (int z = plan.bounds.minZ() >> 4; z <= plan.bounds.maxZ() >> 4; z++) {
				LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
				if (chunk == null) throw new IllegalStateException("Facility reference chunk no longer loaded");
				chunk.addReferenceForStructure(structure, startChunk.pack());
				chunk.markUnsaved();
			}
	}
}
