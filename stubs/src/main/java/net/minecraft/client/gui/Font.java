// Stand-in for Minecraft's Font; the real class ships with the game.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Measures and wraps text with a plain fixed advance of {@link #CHAR_WIDTH} pixels per character
 * (styles are not kept when wrapping). No glyphs are drawn.
 */
public class Font {
    /** The advance of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plainText(text));
    }

    /** The longest start of the text no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The longest start, or with {@code tail} the longest end, of the text no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        if (!tail) return plainSubstrByWidth(text, maxWidth);
        int skip = Math.max(0, text.codePointCount(0, text.length()) - Math.max(0, maxWidth / CHAR_WIDTH));
        return text.substring(text.offsetByCodePoints(0, skip));
    }

    /** Wraps the text into lines no wider than {@code maxWidth}, breaking at spaces where it can. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.codePointCount(0, rest.length()) > perLine) {
                int cut = rest.offsetByCodePoints(0, perLine);
                int space = rest.lastIndexOf(' ', cut);
                int end = space > 0 ? space : cut;
                lines.add(Component.literal(rest.substring(0, end)).getVisualOrderText());
                rest = space > 0 ? rest.substring(space + 1) : rest.substring(cut);
            }
            lines.add(Component.literal(rest).getVisualOrderText());
        }
        return lines;
    }

    /** Draws text into world buffers; no glyphs are drawn here. */
    public void drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
    }

    /** The characters of a formatted sequence, without their styles. */
    public static String plainText(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** How world text is layered against what lies behind it. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
