/*
 * Records advancement milestones for players who are offline and fires them when those players
 * next log in. award() checks the milestone against a fixed allow-list. If the player is online it
 * fires the trigger at once; otherwise it adds the milestone to a per-player set stored in the
 * overworld's saved data. The login handler takes that player's whole set out and triggers each
 * entry. save and load store the map as a flat list with one entry per owner and milestone.
 */
package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.compat.LegacySavedDataTypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Holds milestones awarded to offline players and grants them when those players next log in.
 */
@EventBusSubscriber(modid = "singulo")
public final class PendingMilestones extends SavedData {
    /**
     * Connects the no-argument constructor, load and save to the saved data under this name.
     */
    private static final SavedDataType<PendingMilestones> TYPE = LegacySavedDataTypes.create(
        "singulo_pending_milestones", PendingMilestones::new, PendingMilestones::load, PendingMilestones::save);
    /**
     * Player UUID to the names of milestones still waiting; because each value is a set, a
     * milestone is recorded only once.
     */
    private final Map<UUID, Set<String>> pending = new HashMap<>();
    /**
     * The allow-list is enforced both in award() and when loading, so unknown names can never be
     * stored or restored.
     */
    private static final Set<String> ALLOWED = Set.of("android_printed", "android_order_complete");

    /**
     * Always uses the overworld's data storage, so there is one shared instance whichever
     * dimension the caller is in.
     */
    public static PendingMilestones get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }
    /**
     * Throws IllegalArgumentException for a milestone not on the allow-list, before any lookup is
     * made.
     */
    public static void award(MinecraftServer server, UUID player, String milestone) {
        if (!ALLOWED.contains(milestone)) throw new IllegalArgumentException("Unsupported deferred milestone: " + milestone);
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        // An online player gets the trigger at once and nothing is stored.
        if (online != null) { SinguloTriggers.milestone(online, milestone); return; }
        PendingMilestones data = get(server);
        // Marks the data dirty only when the set changed, so awarding the same milestone twice to
        // an offline player does not cause another save.
        if (data.pending.computeIfAbsent(player, ignored -> new HashSet<>()).add(milestone)) data.setDirty();
    }
    public void deliver(ServerPlayer player) {
        // Removing the entry means each milestone fires once; a player with nothing pending
        // returns early without marking the data dirty.
        Set<String> milestones = pending.remove(player.getUUID());
        if (milestones == null) return;
        milestones.forEach(milestone -> SinguloTriggers.milestone(player, milestone));
        setDirty();
    }
    @SubscribeEvent public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled.
        if (event.getEntity() instanceof ServerPlayer player) get(player.level().getServer()).deliver(player);
    }
    /**
     * Writes one compound per milestone. For example, one player with two pending milestones
     * produces two entries that share the same owner.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        pending.forEach((owner, ids) -> ids.forEach(id -> {
            CompoundTag entry = new CompoundTag();
            entry.store("owner", UUIDUtil.CODEC, owner);
            entry.putString("id", id);
            list.add(entry);
        }));
        tag.put("pending", list);
        return tag;
    }
    /**
     * Groups the flat entries back into per-player sets. An entry with no readable owner is
     * skipped, and so is one whose id is missing (read as "") or not on the allow-list.
     */
    public static PendingMilestones load(CompoundTag tag, HolderLookup.Provider registries) {
        PendingMilestones data = new PendingMilestones();
        for (Tag element : tag.getListOrEmpty("pending")) {
            CompoundTag entry = (CompoundTag) element;
            String id = entry.getStringOr("id", "");
            if (entry.read("owner", UUIDUtil.CODEC).isPresent() && ALLOWED.contains(id))
                data.pending.computeIfAbsent(entry.read("owner", UUIDUtil.CODEC).orElseThrow(), ignored -> new HashSet<>()).add(id);
        }
        return data;
    }
}
