/*
 * Turns a multiblock layout into a flat plan that a handbook page can page through one storey at a
 * time. The constructor asks Blueprints for the layout at its default size, facing north at the
 * origin, and bins each non-air block by Y into a layer. Each layer keeps grid cells relative to
 * the bounding box's minimum corner plus a block count. The current layer index is the only
 * mutable state: turn changes it, and both height and draw read it. Give height and draw the same
 * width, or the reserved space and the drawing will disagree.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.multiblock.Blueprints;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;

// A blueprint laid flat: one storey at a time, on a grid, with a count per block beside it.
final class HandbookBlueprint {
    /**
     * Cell coordinates start at zero at the box's minimum X and Z, so they index grid columns and
     * rows directly.
     */
    private record Part(int x, int z, Block block) {
    }
    /**
     * Counts keep insertion order, so the table lists blocks in the order the layout map first
     * yields them.
     */
    private record Layer(List<Part> parts, Map<Block, Integer> counts) {
    }

    private final List<Layer> layers = new ArrayList<>();
    /**
     * One icon stack per distinct block, built once and shared by every layer.
     */
    private final Map<Block, ItemStack> icons = new LinkedHashMap<>();
    private final int columns;
    private final int depth;
    /**
     * Index into layers; turn keeps it within 0 to layers.size() - 1.
     */
    private int layer;

    HandbookBlueprint(Blueprints.Kind kind) {
        Map<BlockPos, BlockState> blocks = Blueprints.layout(kind, BlockPos.ZERO, Direction.NORTH, kind.defaultSize());
        // An empty layout makes orElseThrow throw, so every blueprint kind must place at least one
        // position.
        BoundingBox box = BoundingBox.encapsulatingPositions(blocks.keySet()).orElseThrow();
        columns = box.getXSpan();
        depth = box.getZSpan();
        layer = -box.minY(); // Start on the storey at the layout's origin.
        for (int y = 0; y < box.getYSpan(); y++) {
            layers.add(new Layer(new ArrayList<>(), new LinkedHashMap<>()));
        }
        blocks.forEach((pos, state) -> {
            // Air positions still widened the bounding box above, so a storey holding only air
            // becomes an empty layer rather than vanishing.
            if (state.isAir()) return;
            Block block = state.getBlock();
            Layer slice = layers.get(pos.getY() - box.minY());
            slice.parts.add(new Part(pos.getX() - box.minX(), pos.getZ() - box.minZ(), block));
            slice.counts().merge(block, 1, Integer::sum);
            icons.computeIfAbsent(block, key -> key.asItem().getDefaultInstance());
        });
    }

    /**
     * Picks the smaller of two sizes: half the width less 6, split over the columns, and 94 pixels
     * split over the depth. The result is clamped to 4..16. For example, width 200, 5 columns and
     * depth 3 give min(18, 31) = 18, clamped to 16.
     */
    private int cellSize(int width) {
        return Math.max(4, Math.min(16, Math.min((width / 2 - 6) / columns, 94 / depth)));
    }

    /**
     * Adds 22 pixels for the header and margins to the taller of the grid and the count table,
     * which has 15 pixels per row. It reads the current layer, so the height can change after
     * turn.
     */
    int height(int width) {
        int grid = cellSize(width) * depth;
        return 22 + Math.max(grid, layers.get(layer).counts().size() * 15);
    }

    /**
     * Clamps the step, so asking to go past either end leaves the layer as it was and returns
     * false.
     */
    boolean turn(int delta) {
        int next = Math.clamp(layer + delta, 0, layers.size() - 1);
        if (next != layer) {
            layer = next;
            return true;
        }
        return false;
    }

    /**
     * Returns the name of the block under the pointer, from either the grid or the table, or null.
     */
    @Nullable Component draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int pointerX, int pointerY) {
        graphics.fill(x, y, x + width, y + height(width), 0xFFF5F7F8);

        graphics.text(font, Component.translatable("guide.singulo.visual.layer", layer + 1, layers.size()), x + 5, y + 4, 0xFF245B70, false);
        // Arrows are greyed out where there is no storey to step to.
        if (layers.size() > 1) for (int dir : new int[] {-1, 1}) {
            // The minus button sits 34 pixels in from the right edge and the plus button 17, each
            // 15 wide.
            int buttonX = x + width - (dir < 0 ? 34 : 17);
            boolean reachable = layer + dir >= 0 && layer + dir < layers.size();
            boolean under = reachable && Panel.inside(pointerX, pointerY, buttonX, y + 1, 15, 12);
            graphics.fill(buttonX, y + 1, buttonX + 15, y + 13, under ? 0xFFBEDBE3 : 0xFFD6DBE0);
            graphics.text(font, dir < 0 ? "−" : "+", buttonX + 5, y + 3, reachable ? 0xFF3C4650 : 0xFF8B95A0, false);
        }

        int size = cellSize(width);
        // Centres the plan in the left half: width 200, 5 columns at 16 gives x + (100 - 80) / 2 =
        // x + 10.
        int planLeft = x + (width / 2 - columns * size) / 2;
        int planTop = y + 17;
        graphics.fill(planLeft, planTop, planLeft + columns * size, planTop + depth * size, 0xFFD7E1E5);
        // Draws columns + 1 one-pixel lines so both outer edges are closed; the extra pixel in
        // length fills the bottom-right corner.
        for (int i = 0; i <= columns; i++) graphics.fill(planLeft + i * size, planTop, planLeft + i * size + 1, planTop + depth * size + 1, 0xFFC4CAD0);
        for (int i = 0; i <= depth; i++) graphics.fill(planLeft, planTop + i * size, planLeft + columns * size, planTop + i * size + 1, 0xFFC4CAD0);
        Component hover = null;
        Layer slice = layers.get(layer);
        for (Part part : slice.parts()) {
            int cx = planLeft + part.x() * size;
            int cy = planTop + part.z() * size;
            drawIcon(graphics, icons.get(part.block()), cx, cy, size);
            // Table rows are tested after the grid, so a table hit replaces a grid hit.
            if (Panel.inside(pointerX, pointerY, cx, cy, size, size)) hover = part.block().getName();
        }

        int tableX = x + width / 2 + 3;
        int rowY = planTop;
        for (Map.Entry<Block, Integer> entry : slice.counts().entrySet()) {
            Block block = entry.getKey();
            drawIcon(graphics, icons.get(block), tableX, rowY, 13);
            String count = "×" + entry.getValue();
            int countX = x + width - 4 - font.width(count);
            String name = block.getName().getString();
            int nameWidth = countX - tableX - 18;
            // Shortens the name to leave room for the ellipsis, so the name never runs into the
            // right-aligned count.
            if (font.width(name) > nameWidth) name = font.plainSubstrByWidth(name, nameWidth - font.width("…")) + "…";
            graphics.text(font, name, tableX + 15, rowY + 3, 0xFF3C4650, false);
            graphics.text(font, count, countX, rowY + 3, 0xFF245B70, false);
            if (Panel.inside(pointerX, pointerY, tableX, rowY, x + width - tableX, 15)) hover = block.getName();
            rowY += 15;
        }
        return hover;
    }

    /**
     * Scales the 16-pixel item render down to size, so 13 gives 0.8125. The push and pop keep the
     * translation and scale from leaking into later draws.
     */
    private static void drawIcon(GuiGraphicsExtractor graphics, ItemStack icon, int x, int y, int size) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(size / 16f, size / 16f);
        graphics.item(icon, 0, 0);
        graphics.pose().popMatrix();
    }
}
