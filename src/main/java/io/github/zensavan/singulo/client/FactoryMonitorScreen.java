/*
 * Client screen that shows a monitor snapshot: energy produced, consumed and stored, a scrollable
 * list of stalled machines, and a drone summary strip. receive either opens a new screen, or, when
 * not reopening, swaps the data into the open screen if both share the same monitor position, then
 * re-clamps the scroll. While the screen is open, tick asks the server for fresh data every 20
 * ticks. extractBackground draws the frame and extractRenderState draws all content. At most one
 * tooltip is shown, and a later hovered region overwrites an earlier one.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.energy.EnergyText;
import io.github.zensavan.singulo.machine.MachineReport;
import io.github.zensavan.singulo.monitor.FactoryMonitor;
import io.github.zensavan.singulo.network.MonitorRequestPayload;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * 工場モニターの画面（クライアント側）。
 *
 * 電力の要約、停止中の機械の一覧、ドローンの要約を表示する。
 */
public final class FactoryMonitorScreen extends Screen {

    private static final int W = 248;
    private static final int H = 200;
    /**
     * Six visible rows of 18 px: from LIST_Y = 62 the list box is 6 * 18 + 2 = 110 px tall, so it
     * ends at 172, just above the drone strip at 176.
     */
    private static final int ROW = 18;
    private static final int ROWS = 6;
    private static final int LIST_Y = 62;
    private static final int DRONE_Y = 176;
    private static final int DRONE_H = 16;

    private final GuiSkin skin = GuiSkin.STANDARD;
    /**
     * Replaced in place by receive; the monitor position inside it decides which open screen an
     * update belongs to.
     */
    private FactoryMonitor.Snapshot snapshot;
    /**
     * Index of the first visible stalled row, kept within 0..maxScroll.
     */
    private int scroll;
    /**
     * Ticks since opening; it drives the 20 tick polling in tick.
     */
    private int ticks;

    private FactoryMonitorScreen(FactoryMonitor.Snapshot snapshot) {
        super(Component.translatable("gui.singulo.monitor.title"));
        this.snapshot = snapshot;
    }

    /** reopen=false なら「いま開いているモニターへの更新」だけ受け付ける（ポーリング用）。 */
    public static void receive(FactoryMonitor.Snapshot snapshot, boolean reopen) {
        Minecraft mc = Minecraft.getInstance();
        if (reopen) {
            mc.setScreen(new FactoryMonitorScreen(snapshot));
        } else if (mc.screen instanceof FactoryMonitorScreen open
                && open.snapshot.monitor().equals(snapshot.monitor())) {
            open.snapshot = snapshot;
            // The new list may be shorter: scroll 5 with a new list of 8 rows gives maxScroll 2,
            // so scroll becomes 2.
            open.scroll = Math.min(open.scroll, open.maxScroll());
        }
    }

    /**
     * Centres the panel; a screen 400 px wide gives left = 76.
     */
    private int left() { return (this.width - W) / 2; }
    private int top() { return (this.height - H) / 2; }
    /**
     * Ten stalled rows give 4; six or fewer give 0, which disables scrolling and hides the
     * scrollbar.
     */
    private int maxScroll() { return Math.max(0, snapshot.stalled().size() - ROWS); }

    public void tick() {
        // 画面が開いている間だけ、20 tick ごとに更新を要求する。
        // 送るのは monitor の座標のみで、内容は常にサーバーの真値。
        if (++ticks % 20 == 0) {
            ClientPacketDistributor.sendToServer(new MonitorRequestPayload(snapshot.monitor()));
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel event moves exactly one row whatever the scroll amount, upward for positive
        // scrollY, and the event is always consumed.
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, maxScroll());
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractBackground(g, mx, my, pt);
        int left = left(), top = top();
        Panel.frame(g, skin, left, top, W, H);
        Panel.header(g, skin, left, top, W);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        int left = left(), top = top();
        // Every read below goes through this one reference.
        var snap = snapshot;

        g.text(font, title, left + 8, top + 6, skin.text(), false);
        var range = Component.translatable("gui.singulo.monitor.range", snap.range());
        // Right-aligns the range text 8 px from the panel's right edge; rangeX is reused for its
        // hover box.
        int rangeX = left + W - 8 - font.width(range);
        g.text(font, range, rangeX, top + 6, skin.dim(), false);
        // 範囲の内訳はツールチップで示す
        List<Component> tip = null;
        if (Panel.inside(mx, my, rangeX, top + 4, font.width(range), 10)) {
            tip = List.of(Component.translatable("gui.singulo.monitor.range.tip",
                    snap.racks(), 4, 8, 2));
        }

        // 電力帯：produce / consume / stored の三連
        int bw = 75, by = top + 22;
        String[] kinds = {"produce", "consume", "stored"};
        for (int i = 0; i < 3; i++) {
            // Three 75 px bands with 4 px gaps sit at offsets 7, 86 and 165, so the last ends at
            // 240, inside the 248 px panel.
            int bx = left + 7 + i * (bw + 4);
            Panel.inset(g, skin, bx, by, bw, 30, skin.fill());
            g.text(font, Component.translatable("gui.singulo.monitor." + kinds[i]), bx + 4, by + 4, 0xFFC8D0D8, false);
            // 桁あふれは折り返さず縮小で受け止める──数字が 2 行化すると一目で読めない
            String value = switch (i) {
                case 0 -> "+" + EnergyText.of(snap.produce()) + " FE/t";
                case 1 -> "-" + EnergyText.of(snap.consume()) + " FE/t";
                default -> EnergyText.of(snap.stored()) + " FE";
            };
            // Consumption switches to the warning colour only when it exceeds production.
            fitted(g, value, bx + 4, by + 16, bw - 8,
                    i == 0 ? 0xFF5BD07E : i == 1 ? (snap.consume() > snap.produce() ? 0xFFF0B450 : 0xFFFFFFFF) : 0xFFFFFFFF);
            // The gauge and its tooltip need a positive capacity, which also keeps the ratio from
            // dividing by zero.
            if (i == 2 && snap.capacity() > 0) {
                Panel.gauge(g, skin, bx + 3, by + 26, bw - 6, 2,
                        (double) snap.stored() / snap.capacity(), 0xFF5BD07E);
                if (Panel.inside(mx, my, bx, by, bw, 30)) {
                    tip = Panel.energyLines(snap.stored(), snap.capacity());
                }
            }
        }

        // 停止一覧：一行＝何が・どう止まっているか・座標＋方角
        int ly = top + LIST_Y;
        g.text(font, Component.translatable("gui.singulo.monitor.stalled", snap.stalled().size()),
                left + 8, ly - 10, skin.text(), false);
        var counts = Component.translatable("gui.singulo.monitor.machines", snap.machines(), snap.running());
        g.text(font, counts, left + W - 8 - font.width(counts), ly - 10, skin.dim(), false);
        Panel.inset(g, skin, left + 7, ly, W - 14, ROW * ROWS + 2, skin.fill());
        if (snap.stalled().isEmpty()) {
            var none = Component.translatable("gui.singulo.monitor.none");
            g.text(font, none, left + W / 2 - font.width(none) / 2, ly + ROW * ROWS / 2 - 4, 0xFF5BD07E, false);
        }
        // Draws at most ROWS rows starting at scroll, stopping early at the end of the list.
        for (int i = 0; i < ROWS && scroll + i < snap.stalled().size(); i++) {
            FactoryMonitor.Stalled row = snap.stalled().get(scroll + i);
            int y = ly + 1 + i * ROW;
            // Odd rows get a faint band so long lists are easier to follow.
            if (i % 2 == 1) g.fill(left + 8, y, left + W - 8, y + ROW, 0x18FFFFFF);
            g.item(row.icon(), left + 9, y + 1);
            // 右端は座標＋方角で固定し、名前と理由は残りの幅に合わせて切り詰める
            var pos = where(snap.monitor(), row.pos());
            int posRight = left + W - 10;
            g.text(font, pos, posRight - font.width(pos), y + 5, 0xFFA8B4C0, false);
            int nameX = left + 28;
            int nameW = 78;
            String name = clip(row.icon().getHoverName().getString(), nameW);
            g.text(font, name, nameX, y + 5, 0xFFFFFFFF, false);

            int reasonX = nameX + nameW + 4;
            // The reason fits between the name column (ending at left + 106) and the position
            // text, less a 4 px gap, so its width is 124 minus the position width; if that is zero
            // or less, clip returns an empty string.
            String reason = clip(row.reason().getString(), posRight - font.width(pos) - 4 - reasonX);
            g.text(font, reason, reasonX, y + 5, color(row.state()), false);

            // Hovering a row shows the full name, the reason in its state colour and the exact
            // coordinates, which the row itself may truncate.
            if (Panel.inside(mx, my, left + 8, y, W - 16, ROW)) {
                tip = List.of(row.icon().getHoverName(),
                        row.reason().copy().withStyle(s -> s.withColor(color(row.state()))),
                        Component.translatable("gui.singulo.monitor.at",
                                row.pos().getX(), row.pos().getY(), row.pos().getZ())
                                .withStyle(s -> s.withColor(0xFF8A949E)));
            }
        }
        if (maxScroll() > 0) {
            int trackH = ROW * ROWS;
            // The bar height matches the visible share of the list and is at least 8 px: 12
            // stalled rows give 108 * 6 / 12 = 54.
            int barH = Math.max(8, trackH * ROWS / snap.stalled().size());
            // Continuing that example, maxScroll is 6 and scroll 3 puts the bar (108 - 54) * 3 / 6
            // = 27 px below the top; the maxScroll check above rules out dividing by zero.
            int barY = ly + 1 + (trackH - barH) * scroll / maxScroll();
            g.fill(left + W - 9, barY, left + W - 8, barY + barH, 0xFF9DA8B2);
        }

        // ドローン帯：要約を常に、内訳は tooltip に
        int dy = top + DRONE_Y;
        var totals = snap.droneTotals();
        Panel.inset(g, skin, left + 7, dy, W - 14, DRONE_H, skin.fill());
        int dx = left + 10;
        // At three-quarter scale the 16 px icon becomes 12 px, centred in the 16 px strip with (16
        // - 12) / 2 = 2 px above it.
        g.pose().pushMatrix();
        g.pose().translate(dx, dy + (DRONE_H - 12) / 2);
        g.pose().scale(0.75f, 0.75f);
        g.item(new ItemStack(SinguloBlocks.DRONE_STATION.get()), 0, 0);
        g.pose().popMatrix();
        int tx = dx + 16;
        // Centres 8 px text in the strip: (16 - 8) / 2 = 4.
        int ty = dy + (DRONE_H - 8) / 2;
        if (totals.stations() == 0) {
            g.text(font, Component.translatable("gui.singulo.monitor.no_drones"), tx, ty, skin.dim(), false);
        } else {
            String[] parts = {
                "\u2302 " + totals.stations(),                   // ステーション数
                "\u2192 " + totals.flying(),                     // 飛行中
                "\u25cb " + totals.idle(),                       // 待機
                "\u26a0 " + totals.trouble()                     // 問題あり
            };
            int[] colors = {skin.text(),
                    totals.flying() > 0 ? 0xFF5BD07E : skin.dim(),
                    skin.dim(),
                    totals.trouble() > 0 ? 0xFFF0B450 : skin.dim()};
            for (int i = 0; i < parts.length; i++) {
                g.text(font, parts[i], tx, ty, colors[i], false);
                // Each part advances x by its own width plus a 14 px gap.
                tx += font.width(parts[i]) + 14;
            }
        }
        // The per-station tooltip needs a non-empty station list and replaces any tooltip chosen
        // earlier.
        if (!snap.drones().isEmpty() && Panel.inside(mx, my, left + 7, dy, W - 14, DRONE_H)) {
            List<Component> line = new ArrayList<>();
            line.add(Component.translatable("gui.singulo.monitor.drones",
                    totals.stations(), totals.flying(), totals.idle(), totals.trouble()));
            for (var st : snap.drones()) {
                var sl = Component.translatable("gui.singulo.monitor.station",
                        where(snap.monitor(), st.pos()), st.flying(), st.idle());
                // The problem text is appended, in the warning colour, only when it is non-empty.
                line.add(st.problem().getString().isEmpty() ? sl
                        : sl.copy().append(" ").append(
                        st.problem().copy().withStyle(s -> s.withColor(0xFFF0B450))));
            }
            tip = line;
        }

        // Drawn last so it sits above all other content, wrapped at 220 px.
        if (tip != null) Panel.tooltip(g, font, tip, 220, mx, my);
    }

    /** 収まらない値だけ縮小して描く。幅に収まればそのまま描く */
    private void fitted(GuiGraphicsExtractor g, String text, int x, int y, int maxWidth, int color) {
        int width = font.width(text);
        if (width <= maxWidth) {
            g.text(font, text, x, y, color, false);
            return;
        }
        // Example: text 100 px wide in a 67 px slot gives s = 0.67.
        float s = (float) maxWidth / width;
        g.pose().pushMatrix();
        // Shifting down by lineHeight * (1 - s) puts the bottom of the shrunk text where full-size
        // text would end, so it stays level with the neighbouring values.
        g.pose().translate(x, y + font.lineHeight * (1 - s));
        g.pose().scale(s, s);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }

    /** 幅に収まる分だけを残す（…つき）。 */
    private String clip(String text, int maxWidth) {
        // Zero or negative room yields an empty string rather than a lone ellipsis.
        if (maxWidth <= 0) return "";
        if (font.width(text) <= maxWidth) return text;
        // Reserves the ellipsis's width first, so the result still fits within maxWidth.
        return font.plainSubstrByWidth(text, maxWidth - font.width("…")) + "…";
    }

    private static int color(MachineReport.State state) {
        // Any state not listed falls to the default, the same colour this screen uses for
        // warnings.
        return switch (state) {
            case RUN -> 0xFF5BD07E;
            case IDLE, OFF -> 0xFFA3AEB8;
            case BROKEN -> 0xFFF06A6A;
            default -> 0xFFF0B450;
        };
    }

    /** 絶対座標を「何ブロックのどの方角」に。 */
    static Component where(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();
        int dz = to.getZ() - from.getZ();
        // Distance is horizontal only and rounded; height is reported separately below.
        int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        Component dir;
        // Covers targets directly above or below as well as the monitor itself.
        if (dist == 0) {
            dir = Component.translatable("gui.singulo.monitor.dir.here");
        } else {
            // atan2(dx, -dz) measures clockwise from north, which is negative z, so eight 45°
            // sectors index n to nw: dx = 3, dz = -3 gives 45°, step 1 (ne); dx = -1, dz = 0 gives
            // -90°, so -2 becomes 6 (w).
            int step = Math.floorMod((int) Math.round(
                    Math.toDegrees(Math.atan2(dx, -dz)) / 45.0), 8);
            dir = Component.translatable("gui.singulo.monitor.dir."
                    + new String[]{"n", "ne", "e", "se", "s", "sw", "w", "nw"}[step]);
        }
        var where = Component.translatable("gui.singulo.monitor.where", dist, dir);
        // A height difference of 1 is ignored; 2 or more adds up or down with the absolute count.
        if (Math.abs(dy) >= 2) {
            where = where.copy().append(Component.translatable(
                    dy > 0 ? "gui.singulo.monitor.up" : "gui.singulo.monitor.down", Math.abs(dy)));
        }
        return where;
    }

    /**
     * Keeps the game running in single player while the screen is open, so polling sees live
     * state.
     */
    public boolean isPauseScreen() {
        return false;
    }
}
