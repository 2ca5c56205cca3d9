/*
 * Refuses a path attempt toward the same target until its cooldown has passed; each allowed
 * attempt restarts the cooldown, and reset forgets the target.
 */
package io.github.zensavan.singulo.android.work;

import net.minecraft.core.BlockPos;

/** Rate-limits repeated path attempts toward the same target. */
public final class PathRetry {
  private BlockPos target;
  private long nextTick;

  public boolean allow(BlockPos requested, long now, int cooldown) {
    if (requested.equals(target) && now < nextTick) return false;
    target = requested.immutable();
    nextTick = now + Math.max(1, cooldown);
    return true;
  }

  public void reset() {
    target = null;
  }
}
