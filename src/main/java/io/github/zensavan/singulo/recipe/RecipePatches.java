/*
 * Lets a higher-priority pack replace a recipe JSON with a patch, which is an object whose only
 * key is singulo:patch. The patch's changes are deep-merged into the nearest lower pack's full
 * recipe with the same id. expand rewrites an already loaded id-to-JSON map, and read resolves a
 * single id on demand; both go through resolve. resolve walks the resource stack from the top
 * down, collecting patch layers until it reaches a full recipe, then applies those layers from
 * lowest to highest so upper packs win. merge works on objects key by key, with null deleting a
 * key; it edits arrays by index and replaces any other value outright.
 */
package io.github.zensavan.singulo.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.github.zensavan.singulo.Singulo;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

/**
 * 「更新専用」レシピ: {@code singulo:patch} キーを持つ JSON は、下位パックにある同じ id のレシピへ重ねるパッチとして読む。
 */
public final class RecipePatches {
  private static final String MARKER = "singulo:patch";
  /**
   * Maps an id to its file, e.g. mymod:foo to mymod:recipe/foo.json.
   */
  private static final FileToIdConverter FILES = FileToIdConverter.json("recipe");

  private RecipePatches() {}

  private static boolean isPatch(final JsonElement json) {
    return json.isJsonObject() && json.getAsJsonObject().has(MARKER);
  }

  /** マーカー付きの JSON 群を、下位の同 id レシピへ重ねた結果に置き換える（マーカー無しは素通し）。 */
  public static Map<Identifier, JsonElement> expand(
      final Map<Identifier, JsonElement> recipes, final ResourceManager resources) {
    // The map is copied only at the first patch found, so a map with no patches is returned as the
    // same instance.
    var result = recipes;
    // Iterates the original map, so the puts and removes on the copy never disturb the loop.
    for (final var entry : recipes.entrySet()) {
      if (!isPatch(entry.getValue())) {
        continue;
      }
      if (result == recipes) {
        result = new LinkedHashMap<>(recipes);
      }
      final var id = entry.getKey();
      try {
        result.put(
            id,
            resolve(resources.getResourceStack(FILES.idToFile(id)), entry.getValue()));
      } catch (final IOException | IllegalArgumentException | JsonParseException e) {
        Singulo.LOGGER.error("Cannot load recipe {}: {}", id, e.getMessage());
        // The id is left out entirely rather than loaded as the raw patch JSON.
        result.remove(id); // 設定ミスは当該レシピの故障にとどめ、全体のリロードは巻き込まない
      }
    }
    return result;
  }

  /**
   * The pack id is kept only to prefix error messages from that layer.
   */
  private record Layer(String pack, JsonObject changes) {}

  /** id のレシピを読み、パッチであれば下位の同 id レシピへ重ねた結果を返す。 */
  public static JsonObject read(final ResourceManager resources, final Identifier id)
      throws IOException {
    final var file = FILES.idToFile(id);
    // Only the top-priority file is read here; resolve receives it as the top so it is not parsed
    // twice.
    final var top = readObject(resources.getResourceOrThrow(file));
    return isPatch(top) ? resolve(resources.getResourceStack(file), top) : top;
  }

  private static JsonObject readObject(final Resource resource) throws IOException {
    try (BufferedReader reader = resource.openAsReader()) {
      return GsonHelper.parse(reader);
    } catch (final IOException | JsonParseException e) {
      // Prefixes the source pack id so a parse error names the pack it came from.
      throw new IOException(resource.sourcePackId() + ": " + e.getMessage(), e);
    }
  }

  private static JsonObject resolve(final List<Resource> stack, final JsonElement top)
      throws IOException {
    final List<Layer> layers = new ArrayList<>();
    // getResourceStack lists lowest priority first, so the walk starts at the top pack.
    for (var index = stack.size() - 1; index >= 0; index--) {
      final var resource = stack.get(index);
      // 最上位の要素は読み直さず、渡された JSON を使う。
      final var json = index == stack.size() - 1 ? top : readObject(resource);
      // The first non-patch JSON met going down is the base; packs below it are never read.
      if (!isPatch(json)) {
        final var base = json.getAsJsonObject();
        // Layers were added top-first, so reversing applies the lowest patch first. With base A,
        // then B setting x to 1, then C setting x to 2, B runs before C and x ends as 2.
        for (final var layer : layers.reversed()) { // 上に積まれた層ほど後から勝つ
          try {
            // Every layer is a checked object, so merge takes its object branch and edits base in
            // place; its return value is not needed.
            merge(base, layer.changes(), "");
          } catch (final IllegalArgumentException e) {
            // 失敗したパッチのパックを指す。
            throw new IllegalArgumentException(layer.pack() + ": " + e.getMessage(), e);
          }
        }
        return base;
      }
      final var changes = json.getAsJsonObject();
      // パッチはマーカーだけを持ち、その値はオブジェクトでなければならない。
      if (changes.size() != 1 || !changes.get(MARKER).isJsonObject()) {
        throw new IllegalArgumentException(
            resource.sourcePackId() + ": expected an object containing only " + MARKER);
      }
      layers.add(new Layer(resource.sourcePackId(), changes.getAsJsonObject(MARKER)));
    }
    // Reached only when every file in the stack is a patch; getFirst is the top pack.
    throw new IllegalArgumentException(
        "no lower-priority base recipe for patch in "
            + (layers.isEmpty() ? "resource stack" : layers.getFirst().pack()));
  }

  private static JsonElement merge(final JsonElement base, final JsonElement changes, final String path) {
    if (!changes.isJsonObject()) {
      // Primitives and arrays in a patch replace the whole value; the copy keeps later in-place
      // merges from editing the patch's own JSON.
      return changes.deepCopy();
    }
    // 配列は添字をキーにしたオブジェクトで既存の要素を書き換える。要素の削除や追加は配列ごと置き換える。
    if (base.isJsonArray()) {
      final var array = base.getAsJsonArray();
      for (final var entry : changes.getAsJsonObject().entrySet()) {
        final var key = entry.getKey();
        int index;
        try {
          index = Integer.parseInt(key);
        } catch (final NumberFormatException e) {
          throw new IllegalArgumentException("expected an array index at " + path + "/" + key);
        }
        // 「01」のような表記は拒否し、添字の書き方を一意にする。
        if (index < 0 || index >= array.size() || !Integer.toString(index).equals(key)) {
          // With an array of size 3, keys such as "3" or "-1" land here.
          throw new IllegalArgumentException(
              "invalid array index at " + path + "/" + key + " (size " + array.size() + ")");
        }
        // null cannot delete an array element, because that would shift the later indices.
        if (entry.getValue().isJsonNull()) {
          throw new IllegalArgumentException(
              "replace the array to remove an entry at " + path + "/" + key);
        }
        // For example {"0":"minecraft:stick"} under a key holding an array replaces only its first
        // element.
        array.set(index, merge(array.get(index), entry.getValue(), path + "/" + key));
      }
      return array;
    }
    // A missing key arrives as JsonNull and a primitive cannot hold keys, so both start over as an
    // empty object that the changes fill in.
    final var object = base.isJsonObject() ? base.getAsJsonObject() : new JsonObject();
    for (final var entry : changes.getAsJsonObject().entrySet()) {
      final var key = entry.getKey();
      if (entry.getValue().isJsonNull()) {
        // Removing a key that is absent changes nothing.
        object.remove(key);
        continue;
      }
      // 値の中にマーカーがあってもパッチとして展開しない。
      object.add(
          key,
          merge(
              object.has(key) ? object.get(key) : JsonNull.INSTANCE,
              entry.getValue(),
              path + "/" + key));
    }
    return object;
  }
}
