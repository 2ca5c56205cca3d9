package io.github.zensavan.singulo.multiblock;

/**
 * 重力特異点コラプサーのライニングレベルから、到達可能特異点サイズへの倍率:
 * 0 = 1.0 倍、20 = 1.4 倍。範囲外のレベルは 0〜20 に丸める。
 */
public final class CollapsarLining {
    /** ライニング1個あたりの倍率 */
    public static final double PER_LINING = 0.02;
    public static final int MAX = 20;

    private CollapsarLining() {}

    public static double factor(final int level) {
        // Out-of-range levels are clamped first; level 20 gives 1.0 + 0.02 × 20 = 1.4.
        return 1.0 + PER_LINING * Math.max(0, Math.min(MAX, level));
    }
}
