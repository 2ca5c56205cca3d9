/*
 * Formats energy amounts for display. When the shared detail supplier is true it prints full
 * grouped digits; otherwise it prints a compact form of about three significant figures with a K
 * to E suffix.
 */
package io.github.zensavan.singulo.energy;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class EnergyText {
	/**
	 * Defaults to false; replacing it switches every formatter here to full digits, and
	 * abbreviated reads it too.
	 */
	public static BooleanSupplier detail = () -> false;
	private static final String[] UNITS = {"K", "M", "G", "T", "P", "E"};

	private EnergyText() {}

	public static String of(long fe) {
		return detail.getAsBoolean() ? String.format(Locale.ROOT, "%,d", fe) : shortForm(fe);
	}

	public static String of(double fe) {
		if (!detail.getAsBoolean()) return shortForm(fe);
		if (!Double.isFinite(fe) || Math.abs(fe) >= 1.0e21) return shortForm(fe);
		if (fe == Math.rint(fe)) return String.format(Locale.ROOT, "%,.0f", fe);
		return BigDecimal.valueOf(fe).stripTrailingZeros().toPlainString();
	}

	public static Component hint() {
		return Component.translatable("gui.singulo.shift_detail").withStyle(ChatFormatting.DARK_GRAY);
	}

	public static boolean abbreviated(double fe) {
		return Math.abs(fe) >= 1_000d && !detail.getAsBoolean();
	}

	public static String shortForm(double fe) {
		double a = Math.abs(fe);
		if (!Double.isFinite(fe)) return "—";
		if (a >= 999.5e18 || (a > 0 && a < 0.05)) return String.format(Locale.ROOT, "%.2e", fe);
		if (a < 1_000) {
			return fe == Math.rint(fe) ? String.valueOf((long) fe) : String.format(Locale.ROOT, "%.1f", fe);
		}
		int unit = -1;
		// Dividing while at least 999.5 lets a value that would round to 1000 move up a unit:
		// 999_600 becomes 0.9996, printed as "1.00", trimmed to "1M" rather than "1000K".
		while (a >= 999.5 && unit < UNITS.length - 1) {
			a /= 1_000d;
			unit++;
		}
		String body = String.format(Locale.ROOT, a < 9.995 ? "%.2f" : a < 99.95 ? "%.1f" : "%.0f", a);
		// Zeros are stripped only after a decimal point, otherwise "100" would lose its zeros.
		if (body.contains(".")) body = body.replaceAll("0+$", "").replaceAll("\\.$", "");
		return (fe < 0 ? "-" : "") + body + UNITS[unit];
	}
}
