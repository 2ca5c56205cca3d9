/*
 * Prices moved fluid as exact fractions. Each mB beyond includedMb costs numerator / denominator
 * FE, activationFe is added as a flat charge, and credit is a prepaid amount counted in
 * 1/denominator FE. current takes its figures from config, while affordable, charge and
 * remainingCredit all use that one formula.
 */
package io.github.zensavan.singulo.pipe;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;

/**
 * A pump's FE cost for moving fluid: either a fixed configured rate per mB, or
 * a start-up cost plus a ramp toward the high-flow cost.
 */
record PumpPowerCost(int activationFe, int includedMb, long numerator,
        long denominator, long credit) {
    static final int MILLI_FE = 1_000;
    static final int FLOW_SPAN = 2_099_999_999;

    static PumpPowerCost current(int normalLimit, int overclockedLimit) {
        double fixed = PackBalance.value(ServerConfig.PUMP_FE_PER_MB);
        if (fixed > 0D) {
            // The fixed rate is kept in milli-FE. With no credit, 0.5 FE per mB gives 500 / 1000,
            // so moving 3 mB charges ceil(1500 / 1000) = 2 FE, and remainingCredit returns 500.
            long rate = Math.max(1L, Math.round(fixed * MILLI_FE));
            return new PumpPowerCost(0, 0, rate, MILLI_FE, overclockedLimit);
        }

        int start = PackBalance.value(ServerConfig.PUMP_START_FE);
        long span = Math.max(0,
                PackBalance.value(ServerConfig.PUMP_FE_AT_HIGH_FLOW) - start);
        if (normalLimit >= 0) {
            return new PumpPowerCost(0, 0, span, FLOW_SPAN, normalLimit);
        }

        return new PumpPowerCost(start, 1, span, FLOW_SPAN,
                overclockedLimit * (long) FLOW_SPAN / MILLI_FE);
    }

    boolean fixedPrice() {
        return denominator == MILLI_FE;
    }

    long affordable(long stored) {
        if (stored < activationFe) return 0L;
        if (numerator == 0L) return Long.MAX_VALUE;
        // Capping stored at Integer.MAX_VALUE keeps available * denominator below Long.MAX_VALUE.
        long available = Math.min(Integer.MAX_VALUE, stored) - activationFe;
        return includedMb + (available * denominator + credit) / numerator;
    }

    int charge(long moved) {
        if (moved == 0L) return 0;
        long cost = (moved - includedMb) * numerator - credit;
        return activationFe + (int) Math.max(0L, Math.ceilDiv(cost, denominator));
    }

    int remainingCredit(long moved, int fe) {
        return (int) (credit + (fe - activationFe) * denominator
                - (moved - includedMb) * numerator);
    }
}
