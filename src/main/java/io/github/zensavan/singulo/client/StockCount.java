/*
 * Draws an energy amount's short text form in the bottom-right corner of a 16-pixel slot,
 * shrinking it to fit.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.energy.EnergyText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

public final class StockCount {
	private StockCount() {}

	public static void draw(GuiGraphicsExtractor g, int x, int y, int amount) {
		Font font = Minecraft.getInstance().font;
		String text = EnergyText.shortForm(amount);
		Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		pose.translate(x + 16, y + 16);
		// Scale is capped at 0.75 and keeps the text within 16 px, e.g. width 32 gives 0.5;
		// Math.max avoids dividing by zero on empty text.
		float scale = Math.min(0.75F, 16.0F / Math.max(1, font.width(text)));
		pose.scale(scale, scale);
		g.text(font, text, -font.width(text), -font.lineHeight, -1, true);
		pose.popMatrix();
	}
}
