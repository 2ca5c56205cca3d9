package io.github.zensavan.singulo.client;

import com.google.gson.JsonParser;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.multiblock.Blueprints;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The handbook's screen, opened by using the handbook: one page for each structure kind the
 * blueprints know, read from its page file {@code assets/singulo/handbook/<kind>.json} through
 * {@link HandbookVisual#read}. A page shows its icon and name, its caption and rows, and its
 * blueprint storey by storey through {@link HandbookBlueprint}; buttons turn the pages, the
 * blueprint's own arrows the storeys.
 */
public final class HandbookScreen extends Screen {
    /** Width of the page. */
    private static final int WIDTH = 300;
    /** Top of the page. */
    private static final int TOP = 8;
    /** Where the rows begin below the page's top: under the icon and the caption. */
    private static final int BODY = 34;

    private final List<HandbookVisual> pages;
    private int page;
    /** The open page's blueprint, made when the page is turned to; null for a page without one. */
    private @Nullable HandbookBlueprint blueprint;

    private HandbookScreen(List<HandbookVisual> pages) {
        super(Component.translatable("item.singulo.handbook"));
        this.pages = pages;
        turnTo(0);
    }

    /** Opens the handbook on its first page. */
    public static void open() {
        Minecraft.getInstance().setScreen(new HandbookScreen(pages()));
    }

    /** The pages, one for each blueprint kind whose page file is found, in the kinds' order. */
    static List<HandbookVisual> pages() {
        List<HandbookVisual> pages = new ArrayList<>();
        for (Blueprints.Kind kind : Blueprints.Kind.values()) {
            try (Reader reader = Minecraft.getInstance().getResourceManager()
                    .openAsReader(Singulo.id("handbook/" + kind.id() + ".json"))) {
                pages.add(HandbookVisual.read(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception exception) {
                Singulo.LOGGER.error("Could not read the handbook page {}", kind.id(), exception);
            }
        }
        return pages;
    }

    private void turnTo(int index) {
        page = index;
        Blueprints.Kind kind = pages.isEmpty() ? null : pages.get(page).blueprint();
        blueprint = kind == null ? null : new HandbookBlueprint(kind);
    }

    private int left() {
        return width / 2 - WIDTH / 2;
    }

    /** Top of the blueprint: below the page's rows. */
    private int blueprintTop() {
        return TOP + BODY + (pages.isEmpty() ? 0 : pages.get(page).rows().size() * HandbookVisual.Row.HEIGHT);
    }

    @Override
    protected void init() {
        int y = height - 28;
        addRenderableWidget(Button.builder(Component.literal("<"), b -> turnTo(Math.max(0, page - 1)))
                .bounds(left(), y, 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> turnTo(Math.min(pages.size() - 1, page + 1)))
                .bounds(left() + WIDTH - 20, y, 20, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int x = left();
        graphics.centeredText(font, (page + 1) + " / " + pages.size(), width / 2, height - 22, 0xFFFFFFFF);
        if (pages.isEmpty()) return;
        HandbookVisual visual = pages.get(page);
        graphics.item(visual.icon(), x, TOP);
        graphics.text(font, visual.icon().getHoverName(), x + 20, TOP + 4, 0xFFFFFFFF, false);
        if (visual.caption() != null) graphics.text(font, visual.caption(), x, TOP + 20, 0xFFA0A0A0, false);
        Component hover = null;
        int y = TOP + BODY;
        for (HandbookVisual.Row row : visual.rows()) {
            Component over = row.draw(graphics, font, x, y, WIDTH, mouseX, mouseY);
            if (over != null) hover = over;
            y += HandbookVisual.Row.HEIGHT;
        }
        if (blueprint != null) {
            Component over = blueprint.draw(graphics, font, x, blueprintTop(), WIDTH, mouseX, mouseY);
            if (over != null) hover = over;
        }
        if (visual.action() != null && blueprint != null) {
            graphics.text(font, visual.action(), x, blueprintTop() + blueprint.height(WIDTH) + 4, 0xFFA0A0A0, false);
        }
        if (hover != null) graphics.setTooltipForNextFrame(font, hover, mouseX, mouseY);
    }

    /** A click on the blueprint's minus or plus arrow steps its storey down or up. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (blueprint != null) {
            int x = left();
            int y = blueprintTop();
            // The arrows stand where the blueprint draws them: minus 34 px, plus 17 px from the right edge.
            for (int dir : new int[] {-1, 1}) {
                if (Panel.inside((int) event.x(), (int) event.y(), x + WIDTH - (dir < 0 ? 34 : 17), y + 1, 15, 12)) {
                    return blueprint.turn(dir);
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }
}
