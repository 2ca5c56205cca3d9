package io.github.zensavan.singulo.multiblock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The ports a formed controller has linked. Each update links the ports now in the hull and
 * unlinks those that left it, so a port never keeps pointing at a structure it no longer belongs
 * to.
 */
public final class PortLinks {
    private final List<BlockPos> linked = new ArrayList<>();
    private @org.jspecify.annotations.Nullable BlockPos controllerPos;

    public PortLinks() {
    }

    /** Links {@code ports} to {@code controller} and unlinks every earlier port not among them. */
    public void update(ServerLevel level, BlockPos controller, List<BlockPos> ports) {
        controllerPos = controller.immutable();
        for (BlockPos old : linked) {
            if (!ports.contains(old)) link(level, old, controller, null);
        }
        linked.clear();
        for (BlockPos port : ports) {
            link(level, port, controller, controller);
            linked.add(port.immutable());
        }
    }

    /** The ports stay linked in their saved data; only this controller's list is dropped. */
    public void onChunkUnloaded() {
        linked.clear();
    }

    /** The controller is gone: every port it linked is unlinked. */
    public void onRemoved(Level level) {
        for (BlockPos port : linked) link(level, port, controllerPos, null);
        linked.clear();
    }

    /**
     * Sets the port's link, unless unlinking a port another controller has taken over since.
     */
    private static void link(Level level, BlockPos pos, @org.jspecify.annotations.Nullable BlockPos owner,
                             @org.jspecify.annotations.Nullable BlockPos controller) {
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof PortBlockEntity port)) return;
        if (controller == null && owner != null && !owner.equals(port.controllerPos())) return;
        port.link(controller);
    }
}
