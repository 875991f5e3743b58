// Stand-in for Minecraft 1.21.1 net.minecraft.network.chat.Component: only what this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jetbrains.annotations.Nullable;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    /** The text cut to at most maxLength characters. */
    default String getString(int maxLength) {
        String text = getString();
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    /**
     * Copies every sibling recursively, so a later change to an original sibling does not reach
     * the copy. Minecraft's copy makes a new sibling list but shares the sibling components
     * themselves.
     */
    default MutableComponent copy() {
        MutableComponent copy = MutableComponent.create(getContents());
        copy.setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parentStyle) {
        Style style = getStyle().applyTo(parentStyle);
        Optional<T> result = getContents().visit(consumer, style);
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    default List<Component> toFlatList() {
        List<Component> list = new ArrayList<>();
        visit((style, text) -> {
            if (!text.isEmpty()) {
                list.add(literal(text).withStyle(style));
            }
            return Optional.empty();
        }, Style.EMPTY);
        return list;
    }

    static Component nullToEmpty(@Nullable String text) {
        return text != null ? literal(text) : CommonComponents.EMPTY;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(ComponentContents.EMPTY);
    }

    /** Text components as JSON: text or translate (with its arguments), the style's colour and flags, and extra for the siblings. */
    class Serializer {
        private Serializer() {
        }

        /**
         * The registries argument is ignored here, while Minecraft encodes through its component
         * codec with them. Only plain text and translatable contents, colour, the five style flags
         * and siblings are written, and any other contents become an empty text.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return serialize(component).toString();
        }

        @Nullable
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return json == null ? null : deserialize(JsonParser.parseString(json));
        }

        @Nullable
        public static MutableComponent fromJson(@Nullable JsonElement json, HolderLookup.Provider registries) {
            return json == null ? null : deserialize(json);
        }

        private static JsonElement serialize(Component component) {
            JsonObject json = new JsonObject();
            ComponentContents contents = component.getContents();
            if (contents instanceof TranslatableContents translatable) {
                json.addProperty("translate", translatable.getKey());
                if (translatable.getFallback() != null) {
                    json.addProperty("fallback", translatable.getFallback());
                }
                if (translatable.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.getArgs()) {
                        with.add(arg instanceof Component argument ? serialize(argument) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    json.add("with", with);
                }
            } else if (contents instanceof PlainTextContents plain) {
                json.addProperty("text", plain.text());
            } else {
                json.addProperty("text", "");
            }
            Style style = component.getStyle();
            if (style.getColor() != null) {
                json.addProperty("color", style.getColor().serialize());
            }
            if (style.isBold()) json.addProperty("bold", true);
            if (style.isItalic()) json.addProperty("italic", true);
            if (style.isUnderlined()) json.addProperty("underlined", true);
            if (style.isStrikethrough()) json.addProperty("strikethrough", true);
            if (style.isObfuscated()) json.addProperty("obfuscated", true);
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.getSiblings()) {
                    extra.add(serialize(sibling));
                }
                json.add("extra", extra);
            }
            return json;
        }

        private static MutableComponent deserialize(JsonElement json) {
            if (json.isJsonPrimitive()) {
                return literal(json.getAsString());
            }
            if (json.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement element : json.getAsJsonArray()) {
                    MutableComponent part = deserialize(element);
                    if (result == null) {
                        result = part;
                    } else {
                        result.append(part);
                    }
                }
                return result != null ? result : empty();
            }
            if (!json.isJsonObject()) {
                throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
            }
            JsonObject object = json.getAsJsonObject();
            MutableComponent result;
            if (object.has("translate")) {
                String key = object.get("translate").getAsString();
                String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
                Object[] args = new Object[0];
                if (object.has("with")) {
                    JsonArray with = object.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement arg = with.get(i);
                        args[i] = arg.isJsonPrimitive() ? arg.getAsString() : deserialize(arg);
                    }
                }
                result = translatableWithFallback(key, fallback, args);
            } else if (object.has("text")) {
                result = literal(object.get("text").getAsString());
            } else {
                result = empty();
            }
            Style style = Style.EMPTY;
            if (object.has("color")) {
                String color = object.get("color").getAsString();
                if (color.startsWith("#")) {
                    style = style.withColor(TextColor.fromRgb(Integer.parseInt(color.substring(1), 16)));
                } else {
                    // An unknown colour name gives a style with no colour here, while Minecraft's
                    // parser rejects such input with an error.
                    style = style.withColor(ChatFormatting.getByName(color));
                }
            }
            if (object.has("bold")) style = style.withBold(object.get("bold").getAsBoolean());
            if (object.has("italic")) style = style.withItalic(object.get("italic").getAsBoolean());
            if (object.has("underlined")) style = style.withUnderlined(object.get("underlined").getAsBoolean());
            if (object.has("strikethrough")) style = style.withStrikethrough(object.get("strikethrough").getAsBoolean());
            if (object.has("obfuscated")) style = style.withObfuscated(object.get("obfuscated").getAsBoolean());
            result.setStyle(style);
            if (object.has("extra")) {
                for (JsonElement element : object.getAsJsonArray("extra")) {
                    result.append(deserialize(element));
                }
            }
            return result;
        }
    }
}
