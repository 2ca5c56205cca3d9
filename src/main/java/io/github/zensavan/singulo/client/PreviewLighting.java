package io.github.zensavan.singulo.client;

/**
 * Marks rendering that belongs to a preview. Calls nest, and the state is
 * tracked per thread.
 */
public final class PreviewLighting {
  private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

  private PreviewLighting() {}

  /** True while code runs inside {@link #render}. */
  public static boolean active() {
    return DEPTH.get() != 0;
  }

  /** Runs {@code r} with preview mode on, restoring the previous state afterwards. */
  public static void render(Runnable r) {
    DEPTH.set(DEPTH.get() + 1);
    try {
      r.run();
    } finally {
      int d = DEPTH.get() - 1;
      if (d == 0) DEPTH.remove();
      else DEPTH.set(d);
    }
  }
}
