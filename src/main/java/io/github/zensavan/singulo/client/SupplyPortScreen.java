/*
 * Draws and drives the supply port menu's eight entries, each an item slot with a mode button, a
 * minus button, a plus button and the rank number between them. Positions come from
 * SupplyPortMenu's entry layout offset by the screen corner, and the same helpers feed drawing,
 * tooltips and click handling so all three agree. Controls of an entry whose stack is empty are
 * drawn disabled, give no control tooltip and take no clicks. A left click on a control sends one
 * numbered inventory button press through the client game mode, and mode and rank are read from
 * the menu each time they are drawn.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.android.work.SupplyPortMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The supply port screen: 8 entries, each an item slot with mode and rank
 * controls beside it, drawn in the shared {@link FramedScreen} chrome.
 */
public class SupplyPortScreen extends FramedScreen<SupplyPortMenu> {

    // Widget offsets from an entry's corner
    private static final int BUTTON = 12;
    /**
     * Offsets are pixels from the entry's corner: with 12-pixel buttons, minus spans 34 to 46 and
     * plus starts at 56, leaving the 10 pixels from RANK_DX for the rank number.
     */
    private static final int MODE_DX = 20;
    private static final int MINUS_DX = 34;
    private static final int RANK_DX = 46;
    private static final int PLUS_DX = 56;
    private static final int BUTTON_DY = 2;

    public SupplyPortScreen(
        SupplyPortMenu menu, Inventory inventory, Component title
    ) {
        super(menu, inventory, title, 176, 206);
    }

    /**
     * Screen coordinates of entry i: the menu's layout position plus the screen's left and top
     * edge, so drawing, hover tests and clicks all hit the same spots.
     */
    private int ex(int i) {
        return this.leftPos + SupplyPortMenu.entryX(i);
    }

    private int ey(int i) {
        return this.topPos + SupplyPortMenu.entryY(i);
    }

    /**
     * An entry counts as used when its stack is not empty; every control of an unused entry is
     * inert.
     */
    private boolean used(int i) {
        return !this.menu.entry(i).isEmpty();
    }

    /**
     * Modes 1 and 2 pick single-direction icons; any other value, including 0, shows the two-way
     * icon.
     */
    private static Panel.Icon modeIcon(int mode) {
        return switch (mode) {
            case 1 -> Panel.Icon.OUT;
            case 2 -> Panel.Icon.IN;
            default -> Panel.Icon.IN_OUT;
        };
    }

    // Disabled for an empty entry, hovered while the mouse is over the button

    private Panel.Press press(
        int i, int x, int y, int mouseX, int mouseY
    ) {
        // Disabled is checked first, so an empty entry never shows a hover state.
        if (!used(i)) {
            return Panel.Press.DISABLED;
        }
        return Panel.inside(mouseX, mouseY, x, y, BUTTON, BUTTON)
            ? Panel.Press.HOVER
            : Panel.Press.NORMAL;
    }

    @Override
    public void extractBackground(
        GuiGraphicsExtractor g, int mouseX, int mouseY, float partial
    ) {
        drawFrame(g, mouseX, mouseY);
        for (int i = 0; i < 8; i++) {
            int x = ex(i);
            int y = ey(i);
            Panel.slot(g, this.skin, x, y);
            int by = y + BUTTON_DY;
            boolean live = used(i);
            int ink = live ? this.skin.text() : this.skin.lo();
            // The int returned by Panel.button is added to each icon's y, so the glyph moves with
            // whatever offset the button reports for its press state.
            Panel.icon(g, x + MODE_DX + 3,
                by + 3 + Panel.button(g, this.skin,
                    x + MODE_DX, by, BUTTON, BUTTON,
                    press(i, x + MODE_DX, by, mouseX, mouseY)),
                modeIcon(this.menu.mode(i)), ink);
            Panel.minusIcon(g, x + MINUS_DX + 4,
                by + 3 + Panel.button(g, this.skin,
                    x + MINUS_DX, by, BUTTON, BUTTON,
                    press(i, x + MINUS_DX, by, mouseX, mouseY)), ink);
            Panel.plusIcon(g, x + PLUS_DX + 4,
                by + 4 + Panel.button(g, this.skin,
                    x + PLUS_DX, by, BUTTON, BUTTON,
                    press(i, x + PLUS_DX, by, mouseX, mouseY)), ink);
            if (live) {
                // The rank is centred on x + 51, midway between the minus button's right edge at
                // 46 and the plus button's left edge at 56; a string 6 pixels wide starts at x +
                // 48.
                String rank = Integer.toString(this.menu.rank(i));
                g.text(this.font, rank,
                    x + RANK_DX + 5 - this.font.width(rank) / 2,
                    by + 2,
                    this.skin.text(), false);
            }
        }
    }

    @Override
    public void extractRenderState(
        GuiGraphicsExtractor g, int mouseX, int mouseY, float partial
    ) {
        super.extractRenderState(g, mouseX, mouseY, partial);
        for (int i = 0; i < 8; i++) {
            int x = ex(i);
            int y = ey(i) + BUTTON_DY;
            // The empty-entry hint tests the 16 by 16 slot area at the entry corner, not the
            // button row, and shows the entry name with a hint line in its own colour.
            if (!used(i) && Panel.inside(mouseX, mouseY,
                x, ey(i), 16, 16)) {
                g.setComponentTooltipForNextFrame(this.font, List.of(
                    Component.translatable("gui.singulo.supply_port.entry"),
                    Component.translatable(
                            "gui.singulo.supply_port.entry.hint")
                        .withStyle(st -> st.withColor(0xFF8A949E))),
                    mouseX, mouseY);
                // Each tooltip returns early, so at most one is set per frame and the default
                // tooltip from extractTooltip is skipped.
                return;
            }
            if (used(i)) {
                if (Panel.inside(mouseX, mouseY, x + MODE_DX, y,
                    BUTTON, BUTTON)) {
                    // The mode number is appended to the key, giving one translation per mode
                    // value.
                    g.setTooltipForNextFrame(this.font,
                        Component.translatable(
                            "gui.singulo.supply_port.mode."
                                + this.menu.mode(i)),
                        mouseX, mouseY);
                    return;
                }
                // One area spans from the minus button's left edge to the plus button's right edge
                // (34 to 68, width 34), so minus, plus and the rank between them share the rank
                // tooltip.
                if (Panel.inside(mouseX, mouseY, x + MINUS_DX, y,
                    PLUS_DX + BUTTON - MINUS_DX, BUTTON)) {
                    g.setTooltipForNextFrame(this.font,
                        Component.translatable(
                            "gui.singulo.supply_port.rank",
                            this.menu.rank(i)),
                        mouseX, mouseY);
                    return;
                }
            }
        }
        extractTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double mx = click.x();
        double my = click.y();
        int button = click.button();
        // Only left clicks are handled; for any other button the loop condition skips every entry
        // and the click reaches super.
        for (int i = 0; i < 8 && button == 0; i++) {
            if (!used(i)) {
                continue;
            }
            int bx = ex(i);
            int y = ey(i) + BUTTON_DY;
            // Button ids are i * 3 + offset: minus (0), plus (1), mode (2)
            int id = -1;
            if (Panel.inside(mx, my, bx + MODE_DX, y, BUTTON, BUTTON)) {
                id = 2;
            } else if (Panel.inside(mx, my, bx + MINUS_DX, y, BUTTON, BUTTON)) {
                id = 0;
            } else if (Panel.inside(mx, my, bx + PLUS_DX, y,
                BUTTON, BUTTON)) {
                id = 1;
            }
            // Without a client game mode the click is not consumed and falls through to super.
            if (id >= 0 && this.minecraft != null
                    && this.minecraft.gameMode != null) {
                // Each entry owns three ids; the plus button of entry 2 sends 2 * 3 + 1 = 7.
                this.minecraft.gameMode.handleInventoryButtonClick(
                    this.menu.containerId, i * 3 + id);
                return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The title is passed through AndroidStationScreen.fit with the width from titleWidth(),
        // while the inventory label is drawn unchanged.
        AndroidStationScreen.fit(g, this.font, this.title,
            this.titleLabelX, this.titleLabelY, titleWidth(), this.skin.text());
        g.text(this.font, this.playerInventoryTitle,
            this.inventoryLabelX, this.inventoryLabelY, this.skin.text(), false);
    }
}
