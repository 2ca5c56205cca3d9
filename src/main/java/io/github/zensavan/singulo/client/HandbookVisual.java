/*
 * Reads a handbook page's picture data from JSON and draws its recipe rows. read requires "icon"
 * and treats "links", "search_items", "rows", "blueprint", "action" and "caption" as optional.
 * Item ids are looked up in the item registry, and any that are not found become an empty stack.
 * Each row's inputs and outputs become tokens. Row.draw spreads them over equal-width columns,
 * asks each Token to draw itself, and returns the hovered token's name.
 */
package io.github.zensavan.singulo.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.zensavan.singulo.multiblock.Blueprints;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

import org.jspecify.annotations.Nullable;

// The pictorial part of a handbook page, read from JSON. Icons are resolved through the registry.
record HandbookVisual(ItemStack icon, List<String> links, List<ItemStack> searchItems,
                      List<Row> rows, Blueprints.@Nullable Kind blueprint,
                      @Nullable Component action, @Nullable Component caption) {
    /**
     * A missing "icon" key makes json.get return null, and the read then fails; all other keys
     * fall back to empty lists or null.
     */
    static HandbookVisual read(JsonObject json) {
        List<String> links = new ArrayList<>();
        if (json.has("links")) json.getAsJsonArray("links").forEach(entry -> links.add(entry.getAsString()));
        List<Row> rows = new ArrayList<>();
        List<ItemStack> searchItems = new ArrayList<>();
        // Search items are frozen with List.copyOf before the record is built, while links and
        // rows are passed as the lists built here.
        if (json.has("search_items")) json.getAsJsonArray("search_items").forEach(entry -> searchItems.add(item(entry.getAsString())));
        if (json.has("rows")) for (JsonElement element : json.getAsJsonArray("rows")) {
            JsonObject row = element.getAsJsonObject();
            // Title, action and caption hold translation keys; a row without "reading" gets an
            // empty string.
            rows.add(new Row(Component.translatable(row.get("title").getAsString()),
                    tokens(row, "inputs"), tokens(row, "outputs"),
                    row.has("reading") ? row.get("reading").getAsString() : ""));
        }
        return new HandbookVisual(item(json.get("icon").getAsString()), links, List.copyOf(searchItems), rows,
                json.has("blueprint") ? Blueprints.Kind.byId(json.get("blueprint").getAsString()) : null,
                json.has("action") ? Component.translatable(json.get("action").getAsString()) : null,
                json.has("caption") ? Component.translatable(json.get("caption").getAsString()) : null);
    }

    private static ItemStack item(String id) {
        return BuiltInRegistries.ITEM.get(Identifier.parse(id)).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Returns an empty list when the key is absent. Every token needs "amount", and "fluid" takes
     * precedence over "item" when both are present.
     */
    private static List<Token> tokens(JsonObject row, String key) {
        List<Token> tokens = new ArrayList<>();
        if (!row.has(key)) return tokens;
        for (JsonElement element : row.getAsJsonArray(key)) {
            JsonObject token = element.getAsJsonObject();
            String amount = token.get("amount").getAsString();
            if (token.has("fluid")) {
                Fluid fluid = BuiltInRegistries.FLUID.getValue(Identifier.parse(token.get("fluid").getAsString()));
                tokens.add(new Token(ItemStack.EMPTY, fluid, amount));
            } else {
                tokens.add(new Token(item(token.get("item").getAsString()), null, amount));
            }
        }
        return tokens;
    }

    // A token is an item or fluid icon with its amount beneath; its name is what the cursor reports.
    private record Token(ItemStack stack, @Nullable Fluid fluid, String amount) {
        Component name() {
            // Fluids report their fluid type's description; items report the stack's hover name.
            return fluid == null ? stack.getHoverName() : fluid.getFluidType().getDescription();
        }

        /**
         * Draws a 16-pixel icon centred on centre. A fluid fills a well inset by one pixel on each
         * side. The amount is centred 17 pixels below the top.
         */
        void draw(GuiGraphicsExtractor graphics, Font font, int centre, int y) {
            if (fluid == null) {
                graphics.item(stack, centre - 8, y);
            } else {
                Panel.well(graphics, centre - 8, y, 16, 16);
                FluidDraw.fill(graphics, fluid, centre - 7, y + 1, 14, 14);
                // Gas tiles carry their chemical symbol.
                String id = BuiltInRegistries.FLUID.getKey(fluid).getPath();
                // Matches on the registry path alone, so only fluids whose path is exactly oxygen
                // or hydrogen get a symbol.
                if (id.equals("oxygen") || id.equals("hydrogen")) {
                    graphics.centeredText(font, id.equals("oxygen") ? "O₂" : "H₂", centre, y + 4, 0xFFFFFFFF);
                }
            }
            if (!amount.isEmpty()) {
                graphics.text(font, amount, centre - font.width(amount) / 2, y + 17, 0xFF3C4650, false);
            }
        }
    }

    // Inputs, then a step mark, then outputs. A row without outputs shows its reading in their place.
    record Row(Component title, List<Token> inputs, List<Token> outputs, String reading) {
        /**
         * Full slot height including spacing; the background fills HEIGHT - 3, leaving a 3-pixel
         * gap before the next row.
         */
        static final int HEIGHT = 45;

        // Hover names are returned for the caller to show.
        @Nullable Component draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int pointerX, int pointerY) {
            // Reserves at least one output slot so the reading has a place. For example, 2 inputs,
            // 1 output and width 200 give 3 slots of (200 - 8) / 3 = 64 pixels.
            int slots = inputs.size() + Math.max(1, outputs.size());
            int cell = (width - 8) / slots;
            graphics.fill(x, y, x + width, y + HEIGHT - 3, 0xFFF5F7F8);
            graphics.fill(x, y, x + 2, y + HEIGHT - 3, 0xFF5391A4);
            graphics.text(font, title, x + 6, y + 3, 0xFF245B70, false);
            Component hover = null;
            for (int i = 0; i < slots; i++) {
                int column = x + 4 + i * cell;
                int centre = column + cell / 2;
                if (i > 0) {
                    // The mark sits on a column's left edge: an arrow before the first output slot
                    // and a plus between other slots. Column 0 gets none, so a row with no inputs
                    // starts with no mark.
                    String mark = i == inputs.size() ? "→" : "+";
                    graphics.text(font, mark, column - font.width(mark) / 2, y + 18, 0xFF51717C, false);
                }
                if (i == inputs.size() && outputs.isEmpty()) {
                    graphics.text(font, reading, centre - font.width(reading) / 2, y + 18, 0xFF245B70, false);
                } else {
                    Token token = i < inputs.size() ? inputs.get(i) : outputs.get(i - inputs.size());
                    token.draw(graphics, font, centre, y + 13);
                    // The hit box is inset 4 pixels from each side of the column and spans 28
                    // pixels down from y + 12.
                    if (Panel.inside(pointerX, pointerY, centre - cell / 2 + 4, y + 12, cell - 8, 28)) hover = token.name();
                }
            }
            return hover;
        }
    }
}
