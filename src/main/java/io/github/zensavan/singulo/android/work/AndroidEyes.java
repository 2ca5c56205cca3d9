package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.machine.AbstractMachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The indicator eyes: owns the LIT blockstate of its host. It writes nothing when the value
 * is unchanged, so a host ticking it costs no block update. */
public final class AndroidEyes {

    /** ~3 seconds at 20 TPS. */
    public static final int AWAKE = 60;

    /**
     * Game time until which the eyes stay lit.
     */
    private long awakeUntil;

    /** Keeps the eyes of the host at this position lit for AWAKE ticks. */
    public static void wake(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof Holder host) {
            // A new wake restarts the window from now; it does not add to the time left.
            host.eyes().awakeUntil = level.getGameTime() + AWAKE;
            setLit(level, pos, level.getBlockState(pos), true);
        }
    }

    /** Called with the state the host already holds. Un-lights only once the awake ticks
     * have lapsed. */
    public void tick(Level level, BlockPos pos, BlockState state) {
        // Woken at tick 100, the eyes stay lit through tick 159 and go dark at tick 160.
        setLit(level, pos, state, level.getGameTime() < awakeUntil);
    }

    // No-op for states without LIT.
    public static void setLit(Level level, BlockPos pos, BlockState state, boolean value) {
        if (state.hasProperty(AbstractMachineBlock.LIT)
                && state.getValue(AbstractMachineBlock.LIT) != value) {
            // Writes only on an actual change, so repeated ticks cost no block update.
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, value), Block.UPDATE_ALL);
        }
    }

    /** A host carrying its own eyes. */
    public interface Holder {
        AndroidEyes eyes();
    }
}
