// Stand-in for Minecraft's ComponentSerialization (codecs of text components); the real class ships with the game.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapLike;
import io.netty.buffer.ByteBuf;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.jspecify.annotations.Nullable;

/**
 * The JSON-shaped form of components: a plain string, or a map with "text" or "translate" (+ "with"),
 * style keys ("color", "bold", "italic", ...) and "extra" for siblings.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return ops.mergeToPrimitive(prefix, write(input, ops));
        }

        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(c -> Pair.of(c, ops.empty()));
        }
    };

    /** Components over the network, as JSON text. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(RegistryFriendlyByteBuf buf) {
            // Reads an int byte count followed by UTF-8 JSON. The game sends components as NBT
            // instead, so this wire form does not match the game's.
            return readJson(buf);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Component value) {
            writeJson(buf, value);
        }
    };
    /**
     * Here this is the same object as STREAM_CODEC, where the game builds a separate trusted codec
     * without the usual NBT size quota.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private ComponentSerialization() {
    }

    private static Component readJson(ByteBuf buf) {
        byte[] bytes = new byte[buf.readInt()];
        buf.readBytes(bytes);
        JsonElement json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    private static void writeJson(ByteBuf buf, Component value) {
        byte[] bytes = CODEC.encodeStart(JsonOps.INSTANCE, value).getOrThrow().toString().getBytes(StandardCharsets.UTF_8);
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    static <T> T write(Component c, DynamicOps<T> ops) {
        Map<T, T> map = new LinkedHashMap<>();
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            map.put(ops.createString("translate"), ops.createString(t.getKey()));
            if (t.getFallback() != null) {
                map.put(ops.createString("fallback"), ops.createString(t.getFallback()));
            }
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : t.getArgs()) {
                    args.add(writeArg(arg, ops));
                }
                map.put(ops.createString("with"), ops.createList(args.stream()));
            }
        } else {
            map.put(ops.createString("text"), ops.createString(contents.text()));
        }
        Style style = c.getStyle();
        if (style.getColor() != null) {
            map.put(ops.createString("color"), ops.createString(style.getColor().serialize()));
        }
        putFlag(map, ops, "bold", style.boldRaw());
        putFlag(map, ops, "italic", style.italicRaw());
        putFlag(map, ops, "underlined", style.underlinedRaw());
        putFlag(map, ops, "strikethrough", style.strikethroughRaw());
        putFlag(map, ops, "obfuscated", style.obfuscatedRaw());
        if (style.getClickEvent() instanceof ClickEvent.OpenUrl url) {
            map.put(ops.createString("click_event"), ops.createMap(Map.of(
                    ops.createString("action"), ops.createString("open_url"),
                    ops.createString("url"), ops.createString(url.uri().toString()))));
        }
        if (style.getHoverEvent() instanceof HoverEvent.ShowText show) {
            map.put(ops.createString("hover_event"), ops.createMap(Map.of(
                    ops.createString("action"), ops.createString("show_text"),
                    ops.createString("value"), write(show.value(), ops))));
        }
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : c.getSiblings()) {
                extra.add(write(sibling, ops));
            }
            map.put(ops.createString("extra"), ops.createList(extra.stream()));
        }
        return ops.createMap(map);
    }

    private static <T> void putFlag(Map<T, T> map, DynamicOps<T> ops, String key, @Nullable Boolean value) {
        if (value != null) {
            map.put(ops.createString(key), ops.createBoolean(value));
        }
    }

    private static <T> T writeArg(Object arg, DynamicOps<T> ops) {
        if (arg instanceof Component c) {
            return write(c, ops);
        }
        if (arg instanceof Boolean b) {
            return ops.createBoolean(b);
        }
        if (arg instanceof Number n) {
            return ops.createNumeric(n);
        }
        return ops.createString(String.valueOf(arg));
    }

    static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
        Optional<String> plain = ops.getStringValue(input).result();
        if (plain.isPresent()) {
            return DataResult.success(Component.literal(plain.get()));
        }
        Optional<MapLike<T>> maybeMap = ops.getMap(input).result();
        if (maybeMap.isEmpty()) {
            Optional<List<T>> list = ops.getStream(input).result().map(s -> s.toList());
            if (list.isPresent() && !list.get().isEmpty()) {
                List<T> parts = list.get();
                DataResult<Component> first = read(ops, parts.get(0));
                if (first.result().isEmpty()) {
                    return first;
                }
                MutableComponent out = first.result().get().copy();
                for (int i = 1; i < parts.size(); i++) {
                    read(ops, parts.get(i)).result().ifPresent(out::append);
                }
                return DataResult.success(out);
            }
            return DataResult.error(() -> "Not a component: " + input);
        }
        MapLike<T> map = maybeMap.get();
        MutableComponent out;
        String key = string(ops, map.get("translate"));
        if (key != null) {
            List<Object> args = new ArrayList<>();
            T with = map.get("with");
            if (with != null) {
                for (T arg : ops.getStream(with).result().map(s -> s.toList()).orElse(List.of())) {
                    Optional<String> s = ops.getStringValue(arg).result();
                    Optional<Number> n = ops.getNumberValue(arg).result();
                    if (s.isPresent()) {
                        args.add(s.get());
                    } else if (n.isPresent()) {
                        args.add(n.get());
                    } else {
                        read(ops, arg).result().ifPresent(args::add);
                    }
                }
            }
            out = Component.translatableWithFallback(key, string(ops, map.get("fallback")), args.toArray());
        } else {
            // A map with neither translate nor text becomes empty text here, where the game
            // rejects it. The game also reads content keys such as keybind, score, selector and
            // nbt, which are treated here as plain text maps.
            String text = string(ops, map.get("text"));
            out = Component.literal(text == null ? "" : text);
        }
        Style style = Style.EMPTY;
        String color = string(ops, map.get("color"));
        if (color != null) {
            style = style.withColor(TextColor.parseColor(color).result().orElse(null));
        }
        style = style.withBold(flag(ops, map.get("bold"))).withItalic(flag(ops, map.get("italic")))
                .withUnderlined(flag(ops, map.get("underlined"))).withStrikethrough(flag(ops, map.get("strikethrough")))
                .withObfuscated(flag(ops, map.get("obfuscated")));
        T click = map.get("click_event");
        if (click != null) {
            MapLike<T> clickMap = ops.getMap(click).result().orElse(null);
            // The action key is never read: any click_event with a url string becomes open_url,
            // and the game's other click actions are dropped.
            String url = clickMap == null ? null : string(ops, clickMap.get("url"));
            if (url != null) {
                style = style.withClickEvent(new ClickEvent.OpenUrl(URI.create(url)));
            }
        }
        T hover = map.get("hover_event");
        if (hover != null) {
            MapLike<T> hoverMap = ops.getMap(hover).result().orElse(null);
            // The action key is never read here either: any hover_event whose value parses becomes
            // show_text, and the game's other hover actions are lost.
            T value = hoverMap == null ? null : hoverMap.get("value");
            if (value != null) {
                Optional<Component> shown = read(ops, value).result();
                if (shown.isPresent()) {
                    style = style.withHoverEvent(new HoverEvent.ShowText(shown.get()));
                }
            }
        }
        out.setStyle(style);
        T extra = map.get("extra");
        if (extra != null) {
            for (T part : ops.getStream(extra).result().map(s -> s.toList()).orElse(List.of())) {
                read(ops, part).result().ifPresent(out::append);
            }
        }
        return DataResult.success(out);
    }

    private static <T> @Nullable String string(DynamicOps<T> ops, @Nullable T value) {
        return value == null ? null : ops.getStringValue(value).result().orElse(null);
    }

    private static <T> @Nullable Boolean flag(DynamicOps<T> ops, @Nullable T value) {
        return value == null ? null : ops.getBooleanValue(value).result().orElse(null);
    }
}
