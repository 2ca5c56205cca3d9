/*
 * Links and unlinks external endpoints on a work console. Both operations resolve the console
 * through one lookup that null-checks every argument and enforces the server thread. They answer
 * `UNAVAILABLE` when the console is unloaded, missing or removed; otherwise the console chooses
 * the result.
 */
package io.github.zensavan.singulo.api.android;

import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** Server-thread API for linking external endpoints to a work console. */
public final class AndroidWorkEndpoints {
    private AndroidWorkEndpoints() {}

    public enum Result { LINKED, UNLINKED, REJECTED, UNAVAILABLE, BUSY }

    /** Links an endpoint to the console. */
    public static Result link(ServerLevel level, BlockPos console, UUID owner,
                              BlockPos endpoint) {
        // The sideless overload passes a null side to the console.
        return link(level, console, owner, endpoint, null);
    }

    /** Links an endpoint to the console on the given side. */
    public static Result link(ServerLevel level, BlockPos console, UUID owner,
                              BlockPos endpoint, @Nullable Direction side) {
        WorkConsoleBlockEntity work = console(level, console, owner, endpoint);
        return work == null ? Result.UNAVAILABLE
                : work.linkExternalEndpoint(owner, endpoint, side);
    }

    /** Unlinks an endpoint from the console. */
    public static Result unlink(ServerLevel level, BlockPos console, UUID owner,
                                BlockPos endpoint) {
        WorkConsoleBlockEntity work = console(level, console, owner, endpoint);
        return work == null ? Result.UNAVAILABLE
                : work.unlinkExternalEndpoint(owner, endpoint);
    }

    /**
     * All four arguments are null-checked here, so a null endpoint or owner fails even when no
     * console exists.
     */
    private static WorkConsoleBlockEntity console(ServerLevel level, BlockPos pos,
                                                   UUID owner, BlockPos endpoint) {
        Objects.requireNonNull(level); Objects.requireNonNull(pos);
        Objects.requireNonNull(owner); Objects.requireNonNull(endpoint);
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("AndroidWorkEndpoints requires the server thread");
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof WorkConsoleBlockEntity work
                && !work.isRemoved() ? work : null;
    }
}
