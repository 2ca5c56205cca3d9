// Stand-in for Minecraft's GuiGraphicsExtractor; the real class ships with the game.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * Collects what a screen draws in one frame. Shapes and items are not drawn; the text drawn and
 * the tooltip asked for are recorded, so a run can print what a screen shows.
 */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private final List<String> drawnText = new ArrayList<>();
    private final List<ScreenRectangle> drawnTextBoxes = new ArrayList<>();
    private List<String> tooltip = List.of();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Starts a new layer drawn over everything before it. */
    public void nextStratum() {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
    }

    /** A one-pixel frame inside the rectangle. */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle rect = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose);
        ScreenRectangle outer = scissors.peekLast();
        if (outer != null) {
            ScreenRectangle inner = outer.intersection(rect);
            rect = inner == null ? new ScreenRectangle(0, 0, 0, 0) : inner;
        }
        scissors.addLast(rect);
    }

    public void disableScissor() {
        scissors.removeLast();
    }

    public @Nullable ScreenRectangle peekScissorStack() {
        return scissors.peekLast();
    }

    public void text(Font font, String text, int x, int y, int color, boolean dropShadow) {
        drawnText.add(text);
        drawnTextBoxes.add(new ScreenRectangle(x, y, font.width(text), font.lineHeight).transformMaxBounds(pose));
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        text(font, text.getString(), x, y, color, dropShadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        text(font, Font.plainText(text), x, y, color, dropShadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        centeredText(font, Font.plainText(text), x, y, color);
    }

    /** Draws the text wrapped to {@code width}, one line every {@code font.lineHeight}. */
    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void fakeItem(ItemStack stack, int x, int y) {
    }

    /** The marks over a GUI item: here only the item decorators mods register (counts and bars are not drawn). */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String countText) {
        if (stack.isEmpty()) return;
        for (net.neoforged.neoforge.client.IItemDecorator decorator
                : net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent.registered(stack.getItem())) {
            decorator.render(this, font, stack, x, y);
        }
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height,
            int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int textureWidth, int textureHeight) {
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltip = List.of(text.getString().split("\n", -1));
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        tooltip = lines.stream().map(Font::plainText).toList();
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner,
            int x, int y, boolean focused) {
        setTooltipForNextFrame(font, lines, x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        tooltip = lines.stream().map(Component::getString).toList();
    }

    /** Every string drawn so far, in drawing order. */
    public List<String> drawnText() {
        return drawnText;
    }

    /** Where each string of {@link #drawnText()} lies on the screen: its width, one line high. */
    public List<ScreenRectangle> drawnTextBoxes() {
        return drawnTextBoxes;
    }

    /** The lines of the tooltip asked for in this frame; empty when none. */
    public List<String> tooltip() {
        return tooltip;
    }
}
