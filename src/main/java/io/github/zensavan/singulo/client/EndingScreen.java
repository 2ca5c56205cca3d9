/*
 * Runs a timed, non-pausing end sequence off a tick counter: the story lines fade in one after
 * another at fixed offsets, a thank-you block follows, and supporter credits are then shown in
 * pages of a grid sized from the window. That counter is the shared clock. thanksAt and
 * supportersAt derive their start ticks from the number of lines, tick turns pages and closes the
 * screen, and each frame draws either the story or the credits from it. A seeded star field and a
 * galaxy built from the latest known seed sit behind the text and dim once the thanks block
 * appears. Arrow keys and the scroll wheel turn pages only while the credits are showing.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.supporter.SupporterCredits;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * The ending screen: story lines fading in over a star field and the latest
 * galaxy, a thank-you block, then paged supporter credits. It does not pause
 * the game and closes itself once everything has been shown.
 */
public class EndingScreen extends Screen {
    /** Fade the screen to black over the first 50 ticks. */
    private static final int FADE_IN = 50;

    /**
     * Tick at which the first story line starts fading in.
     */
    private static final int FIRST_LINE = 70;

    /**
     * Ticks between the starts of consecutive lines, so five lines span 475 ticks and six span
     * 570.
     */
    private static final int LINE_GAP = 95;

    /**
     * Ticks each line takes to go from invisible to full opacity.
     */
    private static final int LINE_FADE = 35;

    /**
     * Ticks a supporter page stays up before the next page is shown automatically.
     */
    private static final int SUPPORTER_PAGE_TICKS = 180;

    /**
     * Story components in display order; their count moves the start of the thanks block and the
     * credits.
     */
    private final List<Component> lines = new ArrayList<>();
    /**
     * An empty list skips the credits phase entirely, and the screen then closes on a timer after
     * the thanks block.
     */
    private final List<SupporterCredits.Entry> supporters;
    /** Seed of the galaxy drawn behind the text: the latest one, or a fixed fallback. */
    private final long seed;
    /**
     * Passed with the seed to GalaxyDraw.shape; it is zero when there is no latest galaxy.
     */
    private final int traits;

    /** Background stars, (x, y, phase, twinkle speed, size). */
    private final float[][] field;

    /**
     * Ticks since the screen opened; every phase is timed from this.
     */
    private int ticks;
    /**
     * Index of the first supporter on the current page, moved in whole pages by tick and
     * turnSupporters.
     */
    private int supporterStart;
    /**
     * Ticks spent on the current page; reset on each page turn and on init.
     */
    private int supporterTicks;
    /**
     * Grid defaults hold until init recomputes them from the window size.
     */
    private int supporterColumns = 2;
    private int supporterRows = 3;

    /**
     * The archivist flag adds an extra italic closing line to the story.
     */
    public static void open(boolean archivist) {
        Minecraft.getInstance().setScreen(new EndingScreen(archivist));
    }

    EndingScreen(boolean archivist) {
        super(Component.translatable("ending.singulo.thanks"));
        // The entries are loaded up front because both phase timing and paging depend on whether
        // the list is empty and how long it is.
        this.supporters = SupporterRoster.load().entries();
        for (int i = 1; i <= 5; i++) {
            lines.add(Component.translatable("ending.singulo.line." + i));
        }
        if (archivist) {
            lines.add(Component.translatable("ending.singulo.archivist")
                    .withStyle(style -> style.withColor(0xE8D8FF).withItalic(true)));
        }
        // A latest value of 0 counts as no galaxy, so the fixed fallback seed and zero traits are
        // used.
        long latest = ClientGalaxies.latest();
        this.seed = latest != 0L ? latest : 0x5eedL;
        this.traits = latest != 0L ? ClientGalaxies.latestTraits() : 0;
        // Seeding from the galaxy seed gives the same background stars for the same galaxy.
        Random random = new Random(seed);
        field = new float[160][];
        for (int i = 0; i < field.length; i++) {
            // Each star stores a phase of up to about one sine cycle, a twinkle speed of 0.03 to
            // 0.11 per tick, and a size of 2 px for roughly 12% of stars and 1 px otherwise.
            field[i] = new float[] {
                    random.nextFloat(), random.nextFloat(),
                    random.nextFloat() * 6.28F, 0.03F + random.nextFloat() * 0.08F,
                    random.nextFloat() < 0.12F ? 2.0F : 1.0F
            };
        }
    }

    @Override
    protected void init() {
        super.init();
        // One column per 180 px after a 32 px margin, clamped to 1..3; a width of 427 gives 395 /
        // 180 = 2 columns.
        supporterColumns = Math.max(1, Math.min(3, (width - 32) / 180));
        // One row per 46 px of height after 110 px of header and footer, clamped to 1..4; a height
        // of 240 gives 130 / 46 = 2 rows.
        supporterRows = Math.max(1, Math.min(4, (height - 110) / 46));
        // A resize restarts the page timer, so the relaid page gets its full showing time.
        supporterTicks = 0;
    }

    /**
     * The thanks block starts 40 ticks after the last line's slot; with five lines that is 70 + 5
     * * 95 + 40 = 585.
     */
    private int thanksAt() {
        return FIRST_LINE + lines.size() * LINE_GAP + 40;
    }

    /**
     * Credits begin 100 ticks after the thanks block, which is tick 685 with five lines.
     */
    private int supportersAt() {
        return thanksAt() + 100;
    }

    private int supporterCapacity() {
        return supporterColumns * supporterRows;
    }

    /**
     * This is false during the story, so paging input is ignored until the credits begin.
     */
    private boolean showingSupporters() {
        return !supporters.isEmpty() && ticks >= supportersAt();
    }

    @Override
    public void tick() {
        ticks++;
        if (showingSupporters()) {
            supporterTicks++;
            // After a page's time the view advances if another page remains; on the last page it
            // waits 60 more ticks and then closes. For example, with 6 slots and 10 supporters,
            // page 0 moves to 6 after 180 ticks, and because 6 + 6 >= 10 the screen closes on that
            // page's 241st tick.
            if (supporterTicks >= SUPPORTER_PAGE_TICKS && supporterStart + supporterCapacity() < supporters.size()) {
                supporterStart += supporterCapacity();
                supporterTicks = 0;
            } else if (supporterTicks > SUPPORTER_PAGE_TICKS + 60) {
                onClose();
            }
            // Returning here keeps the no-supporter close check from running during the credits.
            return;
        }
        // Without supporters the screen closes 900 ticks after the thanks block starts, at tick
        // 1486 with five lines.
        if (supporters.isEmpty() && ticks > thanksAt() + 900) {
            onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        // The black overlay's alpha ramps from 0 to 255 over FADE_IN ticks and is shifted into the
        // top byte of a colour whose RGB is zero.
        int alpha = (int) (255 * Mth.clamp((ticks + partialTick) / FADE_IN, 0.0F, 1.0F));
        extractor.fill(0, 0, width, height, alpha << 24);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        extractBackground(extractor, mouseX, mouseY, partialTick);
        float t = ticks + partialTick;
        // Stars and galaxy begin appearing at tick 30, which is 60% of the fade, and reach full
        // strength 60 ticks later.
        float reveal = Mth.clamp((t - FADE_IN * 0.6F) / 60.0F, 0.0F, 1.0F);
        for (float[] star : field) {
            // Twinkle swings between 0.1 and 1.0, so a fully revealed star's alpha ranges from 20
            // to 200.
            float twinkle = 0.55F + 0.45F * Mth.sin(t * star[3] + star[2]);
            int alpha = (int) (200 * twinkle * reveal);
            int x = (int) (star[0] * width);
            int y = (int) (star[1] * height);
            extractor.fill(x, y, x + (int) star[4], y + (int) star[4], (alpha << 24) | 0xE8F0FF);
        }
        galaxy(extractor, t, reveal);
        if (showingSupporters()) {
            renderSupporters(extractor, mouseX, mouseY, t);
        } else {
            renderStory(extractor, t);
        }
        // The skip or page-controls hint appears after tick 100 and ramps to alpha 120 over 40
        // ticks, with alpha floored at 4.
        if (ticks > 100) {
            int alpha = (int) (120 * Mth.clamp((t - 100) / 40.0F, 0.0F, 1.0F));
            MutableComponent prompt = Component.translatable(showingSupporters()
                    ? "ending.singulo.supporter_controls" : "ending.singulo.skip");
            extractor.text(font, prompt, width - font.width(prompt) - 8, height - 14,
                    (Math.max(4, alpha) << 24) | 0xA0A0A8);
        }
    }

    private void renderStory(GuiGraphicsExtractor extractor, float t) {
        int wrapWidth = Math.min(width - 40, 360);
        int y = height / 2 + 34;
        for (int i = 0; i < lines.size(); i++) {
            // Each line's fade fraction; lines start in order, so the first one not yet started
            // ends the loop.
            float in = Mth.clamp((t - FIRST_LINE - i * LINE_GAP) / LINE_FADE, 0.0F, 1.0F);
            if (in <= 0.0F) {
                break;
            }
            // The newest started line draws at full strength and earlier ones at 55%.
            boolean current = i >= visibleLines(t) - 1;
            int alpha = Math.max(4, (int) (255 * in * (current ? 1.0F : 0.55F)));
            List<FormattedCharSequence> wrapped = font.split(lines.get(i), wrapWidth);
            // Only the two most recently started lines are laid out, so older lines drop off as
            // new ones arrive below the centre.
            if (visibleLines(t) - i <= 2) {
                for (FormattedCharSequence row : wrapped) {
                    extractor.centeredText(font, row, width / 2, y, (alpha << 24) | 0xF2EEE4);
                    y += 11;
                }
                y += 6;
            }
        }
        float thanks = Mth.clamp((t - thanksAt()) / 60.0F, 0.0F, 1.0F);
        if (thanks > 0.0F) {
            int a = Math.max(4, (int) (255 * thanks));
            // The pushed matrix confines the 2x scale to the heading, which is drawn at the
            // translated origin.
            extractor.pose().pushMatrix();
            extractor.pose().translate(width / 2.0F, height / 2.0F - 70.0F);
            extractor.pose().scale(2.0F, 2.0F);
            extractor.centeredText(font, Component.translatable("ending.singulo.thanks"), 0, 0, (a << 24) | 0xFFE6B8);
            extractor.pose().popMatrix();
            extractor.centeredText(font, Component.translatable("ending.singulo.credit"), width / 2, height / 2 - 44,
                    (Math.max(4, (int) (180 * thanks)) << 24) | 0xC8C8D8);
        }
    }

    private void renderSupporters(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float t) {
        extractor.pose().pushMatrix();
        extractor.pose().translate(width / 2.0F, 16.0F);
        extractor.pose().scale(1.5F, 1.5F);
        extractor.centeredText(font, Component.translatable("ending.singulo.thanks"), 0, 0, 0xFFFFE6B8);
        extractor.pose().popMatrix();
        extractor.centeredText(font, Component.translatable("ending.singulo.credit"), width / 2, 36, 0xFFCACAE0);
        extractor.centeredText(font, Component.translatable("ending.singulo.supporters"), width / 2, 55, 0xFFE3D8C3);

        // Exclusive end of the current page, cut short on the last page.
        int end = Math.min(supporters.size(), supporterStart + supporterCapacity());
        int visible = end - supporterStart;
        // Rounds up, so 5 cards in 2 columns need 3 rows.
        int rows = (visible + supporterColumns - 1) / supporterColumns;
        int gridWidth = Math.min(620, width - 40);
        // Cards split the grid width minus 10 px gutters; a 387 px grid with 2 columns gives (387
        // - 10) / 2 = 188 px cards.
        int cardWidth = (gridWidth - (supporterColumns - 1) * 10) / supporterColumns;
        int cardHeight = 38;
        int gap = 8;
        int gridHeight = rows * cardHeight + (rows - 1) * gap;
        // Centres the grid in the space below the 72 px header, never placing it above that
        // header.
        int top = 72 + Math.max(0, (height - 110 - gridHeight) / 2);
        SupporterCredits.Entry hovered = null;

        for (int index = supporterStart; index < end; index++) {
            int rel = index - supporterStart;
            int row = rel / supporterColumns;
            int column = rel % supporterColumns;
            // A short last row gets its own width so it is centred; with 5 cards in 2 columns, row
            // 2 holds 1 card.
            int itemsInRow = Math.min(supporterColumns, end - supporterStart - row * supporterColumns);
            int rowWidth = itemsInRow * cardWidth + (itemsInRow - 1) * 10;
            int x = (width - rowWidth) / 2 + column * (cardWidth + 10);
            int y = top + row * (cardHeight + gap);
            SupporterCredits.Entry entry = supporters.get(index);
            SupporterPlaque.draw(extractor, font, entry, x, y, cardWidth, cardHeight, t);
            if (Panel.inside(mouseX, mouseY, x, y, cardWidth, cardHeight)) {
                hovered = entry;
            }
        }

        extractor.centeredText(font, Component.translatable(
                "ending.singulo.supporter_range", supporterStart + 1, end, supporters.size()),
                width / 2, height - 34, 0xFFC7C8D4);
        if (hovered != null) {
            extractor.setTooltipForNextFrame(font, font.split(SupporterPlaque.tooltip(hovered), 220), mouseX, mouseY);
        }
    }

    private boolean turnSupporters(int direction) {
        if (!showingSupporters()) {
            return false;
        }
        int next = supporterStart + direction * supporterCapacity();
        // Going forward is refused when no further page exists, and going back only at the first
        // page; Math.max turns a partial backward step into 0.
        if (direction > 0 && next >= supporters.size() || direction < 0 && supporterStart == 0) {
            return false;
        }
        supporterStart = Math.max(0, next);
        supporterTicks = 0;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        event.scancode();
        event.modifiers();
        // Arrows are consumed only when a page actually turned; otherwise the event falls through
        // to the default screen handling.
        if (key == GLFW.GLFW_KEY_RIGHT && turnSupporters(1) || key == GLFW.GLFW_KEY_LEFT && turnSupporters(-1)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling down moves forward and scrolling up moves back.
        return scrollY != 0 && turnSupporters(scrollY < 0 ? 1 : -1) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int visibleLines(float t) {
        int visible = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (t >= FIRST_LINE + i * LINE_GAP) {
                visible = i + 1;
            }
        }
        return visible;
    }

    /**
     * The galaxy idling behind the text: a dim stacked-rectangle core and star
     * angles creeping with time.
     */
    private void galaxy(GuiGraphicsExtractor extractor, float t, float reveal) {
        if (reveal <= 0.0F) {
            return;
        }
        float cx = width / 2.0F;
        float cy = height / 2.0F - 40.0F;
        // The radius grows from 60% to 100% of 36% of the shorter window side as reveal goes from
        // 0 to 1.
        float reach = Math.min(width, height) * 0.36F * (0.6F + 0.4F * reveal);
        // The galaxy dims once the thanks block fades in.
        float stage = 1.0F - 0.55F * Mth.clamp((t - thanksAt()) / 60.0F, 0.0F, 1.0F);
        float spin = t * 0.004F;
        // cos(0.35) is about 0.94; together with the 0.6 factor it flattens the disc into an
        // ellipse.
        float tilt = Mth.cos(0.35F);
        GalaxyDraw.Shape shape = GalaxyDraw.shape(seed, traits);
        // Six nested rectangles are drawn largest first at low alpha, so overlaps build a brighter
        // centre.
        for (int ring = 6; ring >= 1; ring--) {
            float r = reach * 0.05F * ring;
            int alpha = (int) (26 * reveal * stage);
            extractor.fill((int) (cx - r), (int) (cy - r * tilt * 0.6F),
                    (int) (cx + r), (int) (cy + r * tilt * 0.6F), (alpha << 24) | shape.coreRgb());
        }
        for (GalaxyDraw.Star star : shape.stars()) {
            // The angular drift scales with 1.6 - r, so inner stars move faster than outer ones.
            float angle = star.angle() + spin * (1.6F - star.r());
            float x = cx + Mth.cos(angle) * star.r() * reach;
            float y = cy + (Mth.sin(angle) * star.r() * tilt * 0.6F + star.y()) * reach;
            float twinkle = 0.7F + 0.3F * Mth.sin(t * star.twinkle() + star.phase());
            int alpha = (int) (235 * twinkle * reveal * stage);
            int size = star.size() > 0.024F ? 2 : 1;
            extractor.fill((int) x, (int) y, (int) x + size, (int) y + size, (Math.max(0, alpha) << 24) | star.rgb());
        }
    }

}
