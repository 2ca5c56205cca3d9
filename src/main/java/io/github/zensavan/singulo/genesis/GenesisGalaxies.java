/*
 * Keeps a server-wide record of up to 8 galaxies as two parallel lists of seeds and trait ints in
 * the overworld's saved data, and pushes that record to clients. add records a new seed and
 * broadcasts the whole record to every player. onLogin sends the current record to a joining
 * player whose connection supports the galaxy payload. load and save move the lists to and from
 * NBT as a long array and an int array.
 */
package io.github.zensavan.singulo.genesis;

import io.github.zensavan.singulo.compat.LegacySavedDataTypes;
import io.github.zensavan.singulo.network.GalaxyPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class GenesisGalaxies extends SavedData {
    private static final SavedDataType<GenesisGalaxies> TYPE = LegacySavedDataTypes.create(
        "singulo_galaxies", GenesisGalaxies::new, GenesisGalaxies::load,
        GenesisGalaxies::save);
    static final String NAME = "singulo_galaxies";
    public static final int MAX = 8;

    /**
     * Index i of seeds pairs with index i of traits, so every change adds to or removes from both
     * lists together.
     */
    private final List<Long> seeds = new ArrayList<>();
    private final List<Integer> traits = new ArrayList<>();

    public static GenesisGalaxies get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Copies are returned so callers cannot change the stored lists.
     */
    public List<Long> seeds() { return List.copyOf(seeds); }
    public List<Integer> traits() { return List.copyOf(traits); }

    public static void add(MinecraftServer server, long seed, int traits) {
        var data = get(server);
        // A seed already present is not added again and its traits are not replaced, but the
        // record is still broadcast below.
        if (!data.seeds.contains(seed)) {
            data.seeds.add(seed);
            data.traits.add(traits);
            // Oldest entries go first: adding a ninth seed removes index 0 from both lists,
            // leaving the newest 8.
            while (data.seeds.size() > MAX) {
                data.seeds.remove(0);
                data.traits.remove(0);
            }
            data.setDirty();
        }
        PacketDistributor.sendToAllPlayers(data.payload(true));
    }

    private GalaxyPayload payload(boolean add) {
        return new GalaxyPayload(seeds(), traits(), add);
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Players without a server, a connection or the registered galaxy channel are skipped, so
        // nothing is sent to a client that has not registered the payload.
        if (!(event.getEntity() instanceof ServerPlayer player)
            || player.level().getServer() == null
            || player.connection == null
            || !player.connection.hasChannel(GalaxyPayload.TYPE)) return;
        PacketDistributor.sendToPlayer(player,
            get(player.level().getServer()).payload(false));
    }

    private static GenesisGalaxies load(CompoundTag tag, HolderLookup.Provider registries) {
        var galaxies = new GenesisGalaxies();
        long[] seeds = tag.getLongArray("seeds").orElseGet(() -> new long[0]);
        int[] traits = tag.getIntArray("traits").orElseGet(() -> new int[0]);
        for (int i = 0; i < seeds.length; i++) {
            galaxies.seeds.add(seeds[i]);
            // A traits array shorter than the seeds array pads the missing entries with SPIRAL,
            // which is 0 (spiral, no colour, not grand); any traits beyond the seeds are dropped.
            galaxies.traits.add(i < traits.length ? traits[i] : GalaxyTraits.SPIRAL);
        }
        return galaxies;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("seeds", new LongArrayTag(
            seeds.stream().mapToLong(Long::longValue).toArray()));
        tag.put("traits", new IntArrayTag(
            traits.stream().mapToInt(Integer::intValue).toArray()));
        return tag;
    }
}
