package io.github.zensavan.singulo.ruin;

import com.mojang.serialization.Codec;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidKind;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Which prototypes a player has already been given a memory of.
 */
public final class PrototypeMemories {

	/** Ids of the prototypes the player has received; kept across death. */
	public static final Supplier<AttachmentType<List<String>>> RECEIVED = AncientRecords.REGISTER
			.register("prototype_memories", () -> AttachmentType.builder(() -> List.<String>of())
					.serialize(Codec.STRING.listOf().fieldOf("entries"))
					.copyOnDeath()
					.build());

	private PrototypeMemories() {
	}

	/**
	 * The next memory: an unrecorded prototype while any remain, any prototype after that,
	 * each chosen uniformly. The chosen one is recorded.
	 *
	 * @param player {@code ServerPlayer}
	 * @param random {@code RandomSource}
	 * @return The prototype to recover.
	 */
	public static AndroidKind next(ServerPlayer player, RandomSource random) {
		// The default is an immutable empty list, so it is copied before adding.
		var received = player.getData(RECEIVED);
		var unrecorded = new ArrayList<AndroidKind>();
		// prototypes() must not be empty, or nextInt(0) throws.
		var kinds = AndroidKind.prototypes();
		for (var kind : kinds) {
			// Matched by id string; stored ids with no matching prototype are kept and ignored.
			if (!received.contains(kind.id)) {
				unrecorded.add(kind);
			}
		}
		// Once every prototype is recorded, any of them may come again.
		var kind = unrecorded.isEmpty()
				? kinds[random.nextInt(kinds.length)]
				: unrecorded.get(random.nextInt(unrecorded.size()));
		// Only new ids are appended, so the stored list never holds duplicates.
		if (!received.contains(kind.id)) {
			var updated = new ArrayList<>(received);
			updated.add(kind.id);
			player.setData(RECEIVED, updated);
		}
		return kind;
	}

	/**
	 * @param kind {@code AndroidKind}
	 * @return A fresh stack of that prototype's memory.
	 */
	public static ItemStack stack(AndroidKind kind) {
		// An id not in the item registry yields the registry's default item.
		return new ItemStack(BuiltInRegistries.ITEM.getValue(
				Singulo.id(kind.memoryId())));
	}
}
