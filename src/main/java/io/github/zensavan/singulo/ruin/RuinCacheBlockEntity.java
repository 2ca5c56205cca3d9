package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.data.Difficulty;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The vault of a ruin facility. Its guardian keeps it sealed; beating the guardian opens it.
 * The contents come from the loot table {@code singulo:ruins/<ruin>} and grow back once the
 * regeneration time has passed since the last fill, which seals the vault again.
 */
public class RuinCacheBlockEntity extends LootContainerBlockEntity {
    /** Days until a vault regrows, before the config's multiplier. */
    static final long REGEN_DAYS = 7L;
    /** Radius around a guardian core or seal console in which its vault is looked for. */
    static final int VAULT_RADIUS = 24;
    private static final long NEVER = Long.MIN_VALUE;

    /** The facility this vault belongs to, e.g. "android_lab"; empty for a loose vault. */
    private String ruin = "";
    private boolean placedByPlayer;
    private long lastRefill = NEVER;
    private int reconstructionRevision;

    public RuinCacheBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.RUIN_CACHE.get(), pos, state);
    }

    /** The facility id this vault belongs to. */
    public String ruin() {
        return ruin;
    }

    public void setRuin(String ruin) {
        this.ruin = ruin;
        setChanged();
    }

    /** Whether a player placed this vault; such vaults never regrow and are never rebuilt. */
    public boolean placedByPlayer() {
        return placedByPlayer;
    }

    void markPlacedByPlayer() {
        this.placedByPlayer = true;
        setChanged();
    }

    /** The reconstruction revision this vault was restored at; 0 if never rebuilt. */
    public int reconstructionRevision() {
        return reconstructionRevision;
    }

    /** Whether the vault is sealed; the seal is the block's {@link RuinCacheBlock#SEALED} state. */
    public boolean isSealed() {
        BlockState state = getBlockState();
        return state.hasProperty(RuinCacheBlock.SEALED) && state.getValue(RuinCacheBlock.SEALED);
    }

    public void setSealed(boolean sealed) {
        BlockState state = getBlockState();
        if (!state.hasProperty(RuinCacheBlock.SEALED) || state.getValue(RuinCacheBlock.SEALED) == sealed) return;
        BlockState next = state.setValue(RuinCacheBlock.SEALED, sealed);
        if (level != null && level.getBlockEntity(worldPosition) == this) {
            level.setBlock(worldPosition, next, Block.UPDATE_ALL);
        }
        setBlockState(next);
        setChanged();
    }

    /**
     * Ticks between fills: {@link #REGEN_DAYS} days scaled by the config and the difficulty
     * preset; 0 means never again.
     */
    public long regenTicks() {
        double multiplier = ServerConfig.SPEC.isLoaded() ? ServerConfig.REGEN_DAYS_MULTIPLIER.get() : 1.0;
        return Math.round(REGEN_DAYS * 24000L * multiplier * Difficulty.regenDays());
    }

    private boolean due(long now) {
        if (lastRefill == NEVER) return true;
        long regen = regenTicks();
        return regen > 0 && now - lastRefill >= regen;
    }

    /**
     * Refills and seals the vault when it has never been filled or its regeneration time has
     * passed. Player-placed and loose vaults never fill.
     */
    public boolean refillIfDue(Level level, long now) {
        if (placedByPlayer || ruin.isEmpty() || !(level instanceof ServerLevel server) || !due(now)) return false;
        fill(server, now);
        setSealed(true);
        return true;
    }

    /**
     * The guardian was beaten: fills the vault if it was due, then opens it and restarts the
     * regeneration time, so the victory is not undone by an immediate re-seal.
     */
    public void unseal(ServerLevel level) {
        long now = level.getGameTime();
        if (!placedByPlayer && !ruin.isEmpty() && due(now)) fill(level, now);
        lastRefill = now;
        setSealed(false);
        setChanged();
    }

    private void fill(ServerLevel level, long now) {
        clearContent();
        // Seeded by place and fill time, so one fill is repeatable but successive fills differ.
        fillFrom(level, "ruins/" + ruin, worldPosition.asLong() ^ now);
        lastRefill = now;
        setChanged();
    }

    /** The nearest facility vault around a guardian core or seal console, or null. */
    static RuinCacheBlockEntity near(Level level, BlockPos center) {
        RuinCacheBlockEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-VAULT_RADIUS, -8, -VAULT_RADIUS),
                center.offset(VAULT_RADIUS, 8, VAULT_RADIUS))) {
            if (level.getBlockEntity(pos) instanceof RuinCacheBlockEntity cache && !cache.placedByPlayer) {
                double distance = pos.distSqr(center);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = cache;
                }
            }
        }
        return best;
    }

    // ── Container ────────────────────────────────────────────────────────────

    /** A sealed vault cannot be used; an open one like a chest in reach. */
    @Override
    public boolean stillValid(Player player) {
        return !isSealed() && super.stillValid(player);
    }

    // ── Saving ───────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("ruin", ruin);
        output.putBoolean("placed_by_player", placedByPlayer);
        if (lastRefill != NEVER) output.putLong("last_refill", lastRefill);
        output.putInt("reconstruction_revision", reconstructionRevision);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        ruin = input.getStringOr("ruin", "");
        placedByPlayer = input.getBooleanOr("placed_by_player", false);
        lastRefill = input.getLongOr("last_refill", NEVER);
        reconstructionRevision = input.getIntOr("reconstruction_revision", 0);
    }
}
