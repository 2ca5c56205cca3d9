/*
 * Draws the Genesis Core container screen: a clipped square "cosmos" view where the core's current
 * stage is animated pixel by pixel, frames for the first two menu slots, and a column of
 * stage-dependent stats and bars. Every pass reads the block entity through core(), which is null
 * without a client player, and each drawing path skips or falls back to stage 0 in that case.
 * extractBackground clears the stats, then draws frame, cosmos, slot frames and panel;
 * extractRenderState then tries tooltips in priority order and stops at the first that applies.
 * Animation runs on level game time plus partial tick, and the feed toggle is sent to the server
 * as menu button 0.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.genesis.GalaxyTraits;
import io.github.zensavan.singulo.genesis.GenesisCoreBlockEntity;
import io.github.zensavan.singulo.genesis.GenesisCoreMenu;
import io.github.zensavan.singulo.genesis.MassSynthesis;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Genesis Core interface: the universe grows in a live cosmos view,
 * next to a stat column with tooltips. The cosmos view is code-drawn.
 */
public class GenesisCoreScreen extends FramedScreen<GenesisCoreMenu> {

    private static final int GOLD = 0xFFF2CC6A;
    private static final int CYAN = 0xFF64DCFF;
    private static final int MAGENTA = 0xFFE070FF;
    private static final int EMBER = 0xFFFF9A4A;
    private static final int RED = 0xFFFF5A5A;

    /**
     * OX shifts the cosmos view and stat column right of leftPos; VIEW is the side of the square
     * view, and the stat column starts PX pixels past OX, so it begins at leftPos + 106.
     */
    private static final int OX = 6;
    private static final int VIEW_X = 8;
    private static final int VIEW_Y = 22;
    private static final int VIEW = 84;
    private static final int PX = 100;
    private static final int BAR_W = 84;

    public GenesisCoreScreen(GenesisCoreMenu menu, Inventory inventory, Component title) {
        // The window is 248 by 206; the skin is assigned after super returns.
        super(menu, inventory, title, 248, 206);
        this.skin = GuiSkin.COSMIC;
    }

    /**
     * Null when there is no client or player, so every caller must handle a missing core.
     */
    private GenesisCoreBlockEntity core() {
        return this.minecraft == null || this.minecraft.player == null
                ? null
                : this.menu.core(this.minecraft.player);
    }

    /**
     * Chrome status reads statusStage(), while the panel and the cosmos view read core.stage().
     */
    private int stage() {
        GenesisCoreBlockEntity core = this.core();
        return core == null ? 0 : core.statusStage();
    }

    /**
     * Game time plus the partial tick gives smooth sub-tick animation; without a level everything
     * freezes at time 0.
     */
    private float time(float partialTick) {
        return this.minecraft == null || this.minecraft.level == null
                ? 0.0F
                : this.minecraft.level.getGameTime() + partialTick;
    }

    // ---- FramedScreen: chrome status + the feed toggle ----

    @Override
    protected Panel.Status status() {
        GenesisCoreBlockEntity core = this.core();
        // Stage 0, including a missing core, reads as broken and stage 1 as idle; stage 3 warns
        // while surge ticks remain, and every other stage runs.
        return switch (this.stage()) {
            case 0 -> Panel.Status.BROKEN;
            case 1 -> Panel.Status.IDLE;
            case 3 ->
                    core != null && core.surgeTicks() > 0 ? Panel.Status.WARN : Panel.Status.RUN;
            default -> Panel.Status.RUN;
        };
    }

    @Override
    protected int statusColor() {
        // RUN has no case of its own and takes the green default.
        return switch (this.status()) {
            case BROKEN -> 0xFFF06A6A;
            case WARN -> 0xFFF0B450;
            case IDLE -> 0xFFA3AEB8;
            default -> 0xFF5BD07E;
        };
    }

    @Override
    protected Component statusText() {
        // The stage number is the key suffix, so stage 3 reads "gui.singulo.genesis.phase.3".
        return Component.translatable("gui.singulo.genesis.phase." + this.stage());
    }

    @Override
    protected java.util.List<Component> statusTooltip() {
        return java.util.List.of(Component.translatable("gui.singulo.genesis.hint." + this.stage())
                .withStyle(style -> style.withColor(0xFF8A949E)));
    }

    // ---- The feed toggle ----

    @Override
    protected Boolean powered() {
        GenesisCoreBlockEntity core = this.core();
        // Null when there is no core or the feed can't be toggled; otherwise true unless the
        // player stopped it by hand.
        return core == null || !core.canToggleFeed() ? null : !core.manualStop();
    }

    @Override
    protected void togglePower() {
        // Sent to the server as a menu button click (id 0).
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
        }
    }

    @Override
    protected java.util.List<Component> powerTooltip() {
        GenesisCoreBlockEntity core = this.core();
        java.util.List<Component> lines = new java.util.ArrayList<>();
        if (core == null) {
            return lines;
        }
        // Manual stop wins, then active feeding, else the redstone key; only active feeding is
        // green, so manual and redstone stops are both red.
        lines.add(Component.translatable(core.manualStop()
                        ? "gui.singulo.genesis.screen.feed_off"
                        : core.feeding() ? "gui.singulo.genesis.screen.feed_on"
                        : "gui.singulo.genesis.screen.feed_redstone")
                .withStyle(style -> style.withColor(core.feeding() ? 0xFF7CE0A0 : 0xFFFF9090)));
        lines.add(Component.translatable("gui.singulo.genesis.screen.feed_tip"));
        // Stage 3 adds an extra hint line.
        if (core.stage() == 3) {
            lines.add(Component.translatable("gui.singulo.genesis.screen.feed_tip_stabilizing")
                    .withStyle(style -> style.withColor(0xFF8A949E)));
        }
        return lines;
    }

    // ---- Tooltips ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Each check returns on success, so at most one of the tooltips below is set per frame,
        // and the frame's own tooltips take precedence.
        if (this.renderFrameTooltips(g, mouseX, mouseY)) {
            return;
        }
        if (this.renderStatTooltips(g, mouseX, mouseY)) {
            return;
        }
        Slot output = this.menu.getSlot(0);
        // The output hint appears only over an active, empty output slot, hit-tested on its 16 by
        // 16 area.
        if (output.isActive() && !output.hasItem()
                && Panel.inside(mouseX, mouseY, this.leftPos + output.x, this.topPos + output.y, 16, 16)) {
            g.setTooltipForNextFrame(this.font,
                    Component.translatable("gui.singulo.genesis.screen.output"), mouseX, mouseY);
            return;
        }
        Slot template = this.menu.getSlot(1);
        if (template.isActive() && Panel.inside(mouseX, mouseY, this.leftPos + template.x, this.topPos + template.y, 16, 16)) {
            java.util.List<Component> lines = new java.util.ArrayList<>();
            if (!template.hasItem()) {
                lines.add(Component.translatable("gui.singulo.genesis.screen.no_template"));
            }
            lines.add(Component.translatable("gui.singulo.genesis.screen.template_tip_1"));
            lines.add(Component.translatable("gui.singulo.genesis.screen.template_tip_2")
                    .withStyle(style -> style.withColor(0xFF8A949E)));
            Panel.tooltip(g, this.font, lines, 200, mouseX, mouseY);
            return;
        }
        GenesisCoreBlockEntity core = this.core();
        if (core != null && core.stage() >= 1
                && Panel.inside(mouseX, mouseY, this.leftPos + OX + VIEW_X, this.topPos + VIEW_Y, VIEW, VIEW)) {
            java.util.List<Component> lines = new java.util.ArrayList<>();
            // Stages 1 to 3 use the "next galaxy" keys and stages 4 and up use the plain ones;
            // both pass the described galaxy traits as the argument.
            boolean nextGalaxy = core.stage() <= 3;
            lines.add(Component.translatable(nextGalaxy
                            ? "gui.singulo.genesis.screen.galaxy_next"
                            : "gui.singulo.genesis.screen.galaxy",
                    GalaxyTraits.describe(core.galaxyTraits())));
            lines.add(Component.translatable(nextGalaxy
                            ? "gui.singulo.genesis.screen.galaxy_tip"
                            : "gui.singulo.genesis.screen.galaxy_again")
                    .withStyle(style -> style.withColor(0xFF8A949E)));
            Panel.tooltip(g, this.font, lines, 200, mouseX, mouseY);
            return;
        }
        // Falls back to the default tooltip only when no custom one applied.
        this.extractTooltip(g, mouseX, mouseY);
    }

    // ---- The window ----

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Runs before any stat or bar call of this frame.
        this.clearStats();
        this.drawFrame(g, mouseX, mouseY);
        int ox = this.leftPos + OX;
        int oy = this.topPos;
        float t = this.time(partialTick);
        GenesisCoreBlockEntity core = this.core();

        // The cosmos view, scissored to its inset.
        int vx = ox + VIEW_X;
        int vy = oy + VIEW_Y;
        // The inset sits one pixel outside the 84 by 84 view, and the scissor keeps all cosmos
        // pixels inside it.
        Panel.inset(g, this.skin, vx - 1, vy - 1, VIEW + 2, VIEW + 2, 0xFF03040A);
        g.enableScissor(vx, vy, vx + VIEW, vy + VIEW);
        if (core != null) {
            // The cosmos is drawn about the view's center, 42 pixels in from each edge.
            drawCosmos(g, core, vx + VIEW / 2, vy + VIEW / 2, t);
        }
        g.disableScissor();

        // Output slot (0) and template slot (1).
        for (var slot : this.menu.slots) {
            // Only slots 0 and 1 get a slot background and a 20 by 20 outline two pixels outside
            // the item, gold for output and magenta for the template.
            if (!slot.isActive() || slot.index > 1) {
                continue;
            }
            Panel.slot(g, this.skin, this.leftPos + slot.x, this.topPos + slot.y);
            boolean outputSlot = slot.index == 0;
            g.outline(this.leftPos + slot.x - 2, this.topPos + slot.y - 2, 20, 20,
                    outputSlot ? GOLD : MAGENTA);
        }

        if (core != null) {
            this.drawPanel(g, core);
        }
    }

    private void drawPanel(GuiGraphicsExtractor g, GenesisCoreBlockEntity core) {
        int stage = core.stage();

        // Phase line, with the hint in its tooltip.
        Component phaseName = Component.translatable("gui.singulo.genesis.phase." + stage);
        // The phase row uses the same colour for icon and text, and its tooltip repeats the name
        // above the stage hint.
        this.stat(g, OX + PX, 24, Panel.Icon.INFO, phaseColor(stage),
                phaseName.getString(), phaseColor(stage), java.util.List.of(
                        phaseName,
                        Component.translatable("gui.singulo.genesis.hint." + stage)
                                .withStyle(style -> style.withColor(0xFF8A949E))));

        // Phase-specific readout.
        String fe = GenesisCoreBlockEntity.formatFe(core.intake());
        Component intakeFull = Component.translatable("gui.singulo.genesis.screen.intake", fe);
        switch (stage) {
            case 2 -> {
                // The charge tooltip shows absolute energy: a fraction of 0.25 shows a quarter of
                // the seed energy over the full seed energy.
                this.barRow(g, 40, Panel.Icon.FLAME, EMBER, core.chargeFraction(),
                        java.util.List.of(
                                Component.translatable("gui.singulo.genesis.screen.charge"),
                                Component.literal(GenesisCoreBlockEntity.formatFe(
                                        core.chargeFraction() * GenesisCoreBlockEntity.seedEnergy())
                                        + " / " + GenesisCoreBlockEntity.formatFe(
                                        GenesisCoreBlockEntity.seedEnergy()))));
                this.stat(g, OX + PX, 54, Panel.Icon.BOLT, 0xFF78D2F0, fe + "/t", this.skin.text(),
                        java.util.List.of(intakeFull,
                                Component.translatable("gui.singulo.genesis.screen.intake_cap",
                                        GenesisCoreBlockEntity.formatFe(GenesisCoreBlockEntity.maxInput()))
                                        .withStyle(style -> style.withColor(0xFF8A949E))));
            }
            case 3 -> {
                this.barRow(g, 40, Panel.Icon.STAR, CYAN, core.progressFraction(),
                        java.util.List.of(Component.translatable("gui.singulo.genesis.screen.progress")));
                // Instability is read on a 0 to 100 scale; the bar hue runs from 0.33 (green) at 0
                // to 0 (red) at 100, e.g. 50 gives hue 0.165, and the icon turns red above 60.
                float instability = core.instability() / 100.0F;
                this.barRow(g, 52, Panel.Icon.FLAME,
                        core.instability() > 60.0F ? RED : this.skin.dim(),
                        instability, Mth.hsvToRgb(0.33F * (1.0F - instability), 0.8F, 1.0F) | 0xFF000000,
                        java.util.List.of(Component.translatable("gui.singulo.genesis.screen.instability")));
                // One unit of slack: intake 99 against upkeep 100 still counts as fed because 99 +
                // 1 >= 100.
                boolean fed = core.intake() + 1.0D >= GenesisCoreBlockEntity.upkeep();
                this.stat(g, OX + PX, 66, Panel.Icon.BOLT, fed ? 0xFF78D2F0 : RED, fe + "/t",
                        fed ? this.skin.text() : RED, java.util.List.of(intakeFull));
            }
            // Birth progress fills over 600 ticks and is capped at 100%.
            case 4 -> this.barRow(g, 40, Panel.Icon.STAR, GOLD,
                    Math.min(1.0F, core.birthTicks() / 600.0F),
                    java.util.List.of(Component.translatable("gui.singulo.genesis.screen.birth")));
            case 5 -> {
                ItemStack template = core.template();
                MassSynthesis.Entry entry = MassSynthesis.INSTANCE.entry(template);
                // Cost and synthesis rows need both a template and a synthesis entry for it; the
                // intake row below is drawn either way.
                if (!template.isEmpty() && entry != null) {
                    String costText = GenesisCoreBlockEntity.formatFe(MassSynthesis.cost(entry));
                    Component costFull = Component.translatable("gui.singulo.genesis.screen.cost", costText);
                    this.stat(g, 128, 54, Panel.Icon.BOLT, 0xFF78D2F0, costText, this.skin.text(),
                            java.util.List.of(template.getHoverName(), costFull));
                    this.barRow(g, 74, Panel.Icon.STAR, MAGENTA, core.synthFraction(), java.util.List.of(
                            Component.translatable("gui.singulo.genesis.screen.synth", percent(core.synthFraction()))));
                }
                this.stat(g, OX + PX, 86, Panel.Icon.BOLT, 0xFF78D2F0, fe + "/t", this.skin.text(),
                        java.util.List.of(intakeFull));
            }
            default -> {
            }
        }
    }

    /** Sub-bar + right-aligned percentage, both carrying the same tooltip. */
    private void barRow(GuiGraphicsExtractor g, int y, Panel.Icon icon, int color, float fraction,
                        java.util.List<Component> tip) {
        // Draws the bar in the icon colour.
        barRow(g, y, icon, color, fraction, color, tip);
    }

    private void barRow(GuiGraphicsExtractor g, int y, Panel.Icon icon, int color, float fraction,
                        int barColor, java.util.List<Component> tip) {
        this.statBar(g, OX + PX, y, icon, color, BAR_W, fraction, barColor, tip);
        String text = percent(fraction);
        // The percentage sits four pixels past the bar, at leftPos + 6 + 100 + 11 + 84 + 4 =
        // leftPos + 205, on the bar's row.
        g.text(this.font, text, this.leftPos + OX + PX + 11 + BAR_W + 4,
                this.topPos + y, this.skin.text(), false);
    }

    // ---- Cosmos drawing (code-drawn, scissored to the view) ----

    private static void drawCosmos(GuiGraphicsExtractor g, GenesisCoreBlockEntity core,
                                   int cx, int cy, float t) {
        switch (core.stage()) {
            // Each stage adds layers over a dust field; the dust alpha ceiling rises from 64 to
            // 112 through the early stages.
            case 0 -> dust(g, cx, cy, t, 64, 30);
            case 1 -> {
                dust(g, cx, cy, t, 96, 30);
                // Pulse runs 0 to 1 over about 63 ticks (2π / 0.1), growing the seed glow from
                // radius 2 to 4.
                float pulse = 0.5F + 0.5F * Mth.sin(t * 0.10F);
                glow(g, cx, cy, 2.0F + pulse * 2.0F, 0xFFF4D890, 0.6F + pulse * 0.4F);
            }
            case 2 -> {
                float charge = core.chargeFraction();
                dust(g, cx, cy, t, 112, 30);
                // Accretion spiral drifting inward.
                for (int i = 0; i < 24; i++) {
                    float angle = i * 2.4F + t * 0.02F;
                    // Each point's radius falls from 38 to 4 at 0.6 pixels per tick, then wraps
                    // back out; i * 13 staggers the points, e.g. i = 0 at t = 10 sits at 38 - 6 =
                    // 32.
                    float radius = 38.0F - ((t * 0.6F + i * 13) % 34.0F);
                    plot(g, cx + Mth.cos(angle) * radius, cy + Mth.sin(angle) * radius,
                            0xFFFFC080, 0.3F + (1.0F - radius / 38.0F) * 0.7F);
                }
                // Flicker swings between 0.8 and 1.0, scaling both glows; with full charge the
                // outer glow reaches radius 16 and the inner 7.5.
                float flicker = 0.9F + 0.1F * Mth.sin(t * 0.7F);
                glow(g, cx, cy, flicker * (3.0F + 13.0F * charge), EMBER, 1.0F);
                glow(g, cx, cy, flicker * (1.5F + 6.0F * charge), 0xFFFFF0C0, 1.0F);
            }
            case 3 -> {
                // A surge only shakes and recolours the swirl while feeding; the wobble moves the
                // center up to 1.5 pixels on a diagonal.
                boolean surging = core.surgeTicks() > 0 && core.feeding();
                float wobble = surging ? 1.5F * Mth.sin(t * 2.3F) : 0.0F;
                // The swirl radius grows from 12 to 38 with progress, and spin rises from 0.04 to
                // 0.07 with instability.
                swirl(g, cx + wobble, cy - wobble,
                        12.0F + 26.0F * core.progressFraction(), t, core.galaxySeed(),
                        surging ? RED : CYAN, surging ? 0xFFFFA060 : MAGENTA, 3,
                        0.04F + 0.03F * core.instability() / 100.0F);
                glow(g, cx + wobble, cy - wobble, 4.0F, surging ? 0xFFFFD0C0 : 0xFFE8F8FF, 1.0F);
            }
            case 4 -> {
                // Timeline: ticks 0 to 99 shrink a white glow from radius 15 toward 1; ticks 100
                // to 119 leave one white pixel; from 120 a full-view flash fades over 40 ticks
                // while the galaxy grows.
                float p = core.birthTicks() / 600.0F;
                if (core.birthTicks() < 100) {
                    glow(g, cx, cy, 1.0F + 14.0F * (1.0F - core.birthTicks() / 100.0F), 0xFFFFFFFF, 1.0F);
                } else if (core.birthTicks() < 120) {
                    plot(g, cx, cy, 0xFFFFFFFF, 1.0F);
                } else {
                    float flash = Math.max(0.0F, 1.0F - (core.birthTicks() - 120) / 40.0F);
                    if (flash > 0.0F) {
                        // The flash strength starts at 230 and goes through FxSettings.flash
                        // before being shifted into the alpha byte; the 84 by 84 fill matches the
                        // view.
                        g.fill(cx - 42, cy - 42, cx + 42, cy + 42,
                                FxSettings.flash((int) (flash * 230.0F)) << 24 | 0xFFFFFF);
                    }
                    // Scale reaches its full 36 once p * 1.4 hits 1, about 429 ticks in.
                    galaxy(g, cx, cy, 6.0F + 30.0F * Math.min(1.0F, p * 1.4F), t,
                            core.galaxySeed(), core.galaxyTraits());
                }
            }
            case 5 -> {
                dust(g, cx, cy, t, 80, 30);
                galaxy(g, cx, cy, 36.0F, t, core.galaxySeed(), core.galaxyTraits());
            }
            default -> {
            }
        }
    }

    private static void dust(GuiGraphicsExtractor g, int cx, int cy, float t, int alphaMax, int count) {
        // A fixed seed gives the same star positions every frame; only brightness changes over
        // time.
        long seed = 0xD057L;
        for (int i = 0; i < count; i++) {
            // A 64-bit linear congruential step; x comes from bits 20 and up and y from bits 40
            // and up.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // floorMod by 84 minus 42 places each star from -42 to 41 around the center, inside
            // the scissored view.
            int x = (int) Math.floorMod(seed >>> 20, (long) VIEW) - VIEW / 2;
            int y = (int) Math.floorMod(seed >>> 40, (long) VIEW) - VIEW / 2;
            // Adding i offsets each star's phase, so stars twinkle out of step.
            float twinkle = 0.5F + 0.5F * Mth.sin(t * 0.09F + i);
            g.fill(cx + x, cy + y, cx + x + 1, cy + y + 1,
                    (int) (alphaMax * twinkle) << 24 | 0xB8C8FF);
        }
    }

    private static void swirl(GuiGraphicsExtractor g, float cx, float cy, float radius,
                              float t, long seed, int innerColor, int outerColor, int arms, float spin) {
        // A fixed seed yields the same stars each frame; each point draws two floats in order, so
        // changing the draw order reshuffles the whole swirl.
        Random rng = new Random(seed ^ 0x51A7L);
        for (int i = 0; i < 260; i++) {
            int arm = i % arms;
            float r = rng.nextFloat();
            // Points run from 12% to 100% of the radius; inner points rotate faster, by the (1.6 -
            // r) factor, and are brighter.
            float dist = radius * (0.12F + 0.88F * r);
            float angle = arm * Mth.TWO_PI / arms + r * 4.2F + t * spin * (1.6F - r)
                    + (rng.nextFloat() - 0.5F) * 0.7F;
            // The y axis is squashed to 0.78 for a tilted disc, and colour blends from the inner
            // to the outer colour as r grows.
            plot(g, cx + Mth.cos(angle) * dist, cy + Mth.sin(angle) * dist * 0.78F,
                    lerp(innerColor, outerColor, r), 0.35F + (1.0F - r) * 0.65F);
        }
    }

    private static void galaxy(GuiGraphicsExtractor g, int cx, int cy, float scale,
                               float t, long seed, int traits) {
        GalaxyDraw.Shape shape = GalaxyDraw.shape(seed, traits);
        // Only every second star of the shape is drawn, at half density.
        for (int i = 0; i < shape.stars().length; i += 2) { // every second star
            GalaxyDraw.Star star = shape.stars()[i];
            float angle = star.angle() + t * 0.008F * (1.6F - star.r());
            // The y is squashed to 0.62 and then offset by the star's own y, both scaled together;
            // the alpha min keeps stars beyond r = 1 at the dimmest level.
            plot(g, cx + Mth.cos(angle) * star.r() * scale,
                    cy + (Mth.sin(angle) * star.r() * 0.62F + star.y()) * scale,
                    star.rgb() | 0xFF000000,
                    0.35F + (1.0F - Math.min(1.0F, star.r()) * 0.8F) * 0.65F);
        }
        glow(g, cx, cy, 3.5F, shape.coreRgb() | 0xFF000000, 1.0F);
    }

    private static void glow(GuiGraphicsExtractor g, float cx, float cy, float radius, int rgb, float strength) {
        // Scans the bounding square of the rounded-up radius and keeps pixels within the circle.
        int r = (int) Math.ceil(radius);
        for (int y = -r; y <= r; y++) {
            for (int x = -r; x <= r; x++) {
                // Distance is normalised by the radius, floored at 0.5 to avoid dividing by zero;
                // alpha falls off quadratically, e.g. radius 2 at pixel (1,1) gives dist 0.707 and
                // half strength.
                float dist = Mth.sqrt(x * x + y * y) / Math.max(0.5F, radius);
                if (dist <= 1.0F) {
                    plot(g, cx + x, cy + y, rgb, strength * (1.0F - dist * dist));
                }
            }
        }
    }

    private static void plot(GuiGraphicsExtractor g, float x, float y, int rgb, float alpha) {
        // Alpha is clamped to 0..1 and scaled to a byte; a zero result draws nothing.
        int a = (int) (Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F);
        if (a <= 0) {
            return;
        }
        int px = Math.round(x);
        int py = Math.round(y);
        // The given colour's own alpha byte is replaced by the computed one.
        g.fill(px, py, px + 1, py + 1, a << 24 | (rgb & 0xFFFFFF));
    }

    private static int lerp(int a, int b, float t) {
        // The blend factor is clamped so r values outside 0..1 still give a valid mix.
        return GuiSkin.mix(a, b, Mth.clamp(t, 0.0F, 1.0F));
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        this.drawLabels(g);
        // Surge call to action along the bottom of the cosmos view (blinks unless held).
        GenesisCoreBlockEntity core = this.core();
        // The banner shows only during a stage-3 surge.
        if (core != null && core.stage() == 3
                && core.surgeTicks() > 0) {
            boolean held = !core.feeding();
            // While feeding it blinks, six ticks on and six off; while held it stays lit.
            if (held || (int) (this.time(0.0F) / 6.0F) % 2 == 0) {
                Component hint = Component.translatable(held
                        ? "gui.singulo.genesis.screen.surge_held"
                        : "gui.singulo.genesis.screen.surge");
                // Text wraps to 78 pixels and stacks upward from y 103, so two lines start at 83;
                // x0 of 14 equals OX + VIEW_X and the box is 84 wide, as wide as the view.
                java.util.List<FormattedCharSequence> lines = this.font.split(hint, 78);
                int x0 = 14;
                int y = 103 - lines.size() * 10;
                g.fill(x0, y - 2,
                        x0 + 84, 105,
                        held ? 0xC0103848 : 0xC0601010);
                for (FormattedCharSequence line : lines) {
                    // Each line is centred on the box's midpoint, x0 + 42.
                    g.text(this.font, line, x0 + 42 - this.font.width(line) / 2, y,
                            held ? CYAN : 0xFFFFE0E0, false);
                    y += 10;
                }
            }
        }
    }

    private static int phaseColor(int stage) {
        // Stages 5 and up, and any unknown stage, share magenta.
        return switch (stage) {
            case 0 -> 0xFF9AA0B8;
            case 1 -> 0xFFF4D890;
            case 2 -> EMBER;
            case 3 -> CYAN;
            case 4 -> 0xFFFFFFFF;
            default -> MAGENTA;
        };
    }

    private static String percent(float fraction) {
        // Rounds to a whole percent, e.g. 0.456 gives "46%".
        return String.format("%.0f%%", fraction * 100.0F);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click the frame handles is consumed before slot handling runs.
        if (this.clickFrame(event.x(), event.y(), event.button())) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }
}
