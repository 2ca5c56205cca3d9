// Stand-in for Minecraft's GsonHelper (JSON reading helpers); the real class ships with the game.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.io.Reader;

public final class GsonHelper {
    private GsonHelper() {
    }

    /** Reads a JSON object; anything else throws {@link JsonParseException}. */
    public static JsonObject parse(Reader reader) {
        JsonElement element = JsonParser.parseReader(reader);
        if (!element.isJsonObject()) {
            throw new JsonParseException("Expected a JSON object, got " + element);
        }
        return element.getAsJsonObject();
    }

    public static JsonObject parse(String text) {
        return parse(new java.io.StringReader(text));
    }
}
