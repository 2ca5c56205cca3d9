/*
 * Keeps, per server level, the meteorite core positions recorded as mined, as packed block
 * positions saved with the level's data. Callers query mined and record with markMined.
 */
package io.github.zensavan.singulo.nature;

import io.github.zensavan.singulo.compat.LegacySavedDataTypes;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class MeteorCores extends SavedData {
	private static final SavedDataType<MeteorCores> TYPE = LegacySavedDataTypes.create(MeteorCores.NAME, MeteorCores::new, MeteorCores::load, MeteorCores::save);
	static final String NAME = "singulo_meteor_cores";
	private final LongOpenHashSet mined = new LongOpenHashSet();

	public static MeteorCores get(final ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	/**
	 * A position counts as mined if it was recorded, or if its chunk is loaded and the block there
	 * is no longer a meteorite core. An unrecorded position in an unloaded chunk reports false.
	 */
	public static boolean mined(final ServerLevel level, final BlockPos pos) {
		return get(level).mined.contains(pos.asLong()) || (level.isLoaded(pos) && !level.getBlockState(pos).is(SinguloBlocks.METEORITE_CORE.get()));
	}

	public void markMined(final BlockPos pos) {
		// add returns false for a duplicate, so marking the same position again does not request
		// another save.
		if (this.mined.add(pos.asLong())) {
			this.setDirty();
		}
	}

	public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider provider) {
		tag.putLongArray("mined", this.mined.toLongArray());
		return tag;
	}

	static MeteorCores load(final CompoundTag tag, final HolderLookup.Provider provider) {
		final MeteorCores cores = new MeteorCores();
		// A missing "mined" array loads as an empty set.
		for (final long pos : tag.getLongArray("mined").orElseGet(() -> new long[0])) {
			cores.mined.add(pos);
		}
		return cores;
	}
}
