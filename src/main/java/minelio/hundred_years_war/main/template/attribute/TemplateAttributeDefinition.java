/*
 * Describes one custom template attribute: its key, its value type, a default value, a required
 * flag and optional numeric bounds. normalise turns any raw JSON value into the canonical shape
 * for that type. It coerces strings, numbers and booleans into one another, wraps single values
 * into arrays for list types, and falls back to the default when a value cannot be read. The
 * default is kept as a private deep copy and handed out only as fresh copies, so callers cannot
 * change it through a returned element.
 */
package minelio.hundred_years_war.main.template.attribute;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

/**
 * 定义模板自定义属性的类型、默认值等元数据。
 */
public class TemplateAttributeDefinition {
    private final String key;
    private final TemplateAttributeType type;
    /**
     * Never null, because a missing default is stored as JsonNull.
     */
    private final JsonElement defaultValue;
    private final boolean required;
    /**
     * Optional bounds, where null means no limit on that side. Only the INTEGER and DOUBLE cases
     * of normalise apply them.
     */
    private final Double minimum;
    private final Double maximum;

    public TemplateAttributeDefinition(String key, TemplateAttributeType type, JsonElement defaultValue,
            boolean required) {
        this(key, type, defaultValue, required, null, null);
    }

    public TemplateAttributeDefinition(String key, TemplateAttributeType type, JsonElement defaultValue,
            boolean required, Double minimum, Double maximum) {
        this.key = key;
        this.type = type;
        // The deep copy stops later edits to the caller's element from changing this definition.
        this.defaultValue = defaultValue == null ? JsonNull.INSTANCE : defaultValue.deepCopy();
        this.required = required;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public String getKey() {
        return key;
    }

    public TemplateAttributeType getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Each call returns a new deep copy, so the caller may mutate it.
     */
    public JsonElement createDefaultValue() {
        return clone(defaultValue);
    }

    public JsonElement normalise(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            // A missing value returns the default as stored, with no parsing and no bounds
            // applied.
            return createDefaultValue();
        }
        return switch (type) {
            case BOOLEAN -> new JsonPrimitive(parseBoolean(element, asBoolean(defaultValue, false)));
            // An unreadable scalar falls back to the definition's default before bounds apply. For
            // an INTEGER with default 5, the input "abc" yields 5.
            case INTEGER -> new JsonPrimitive(applyNumericBounds(parseInteger(element, asInteger(defaultValue, 0))));
            case DOUBLE -> new JsonPrimitive(applyFloatingBounds(parseDouble(element, asDouble(defaultValue, 0D))));
            case STRING -> new JsonPrimitive(parseString(element, asString(defaultValue, "")));
            // List types use fixed per-item fallbacks of 0 or the empty string instead of the
            // definition's default.
            case STRING_LIST -> normaliseStringList(element);
            case INTEGER_LIST -> normaliseIntegerList(element);
            case DOUBLE_LIST -> normaliseDoubleList(element);
            case JSON -> clone(element);
            case TAGS -> normaliseTagList(element);
        };
    }

    /**
     * The int is widened to compare with the Double bounds, and a clamped result is truncated by
     * intValue. With maximum 10.0, a value of 12 yields 10.
     */
    private int applyNumericBounds(int value) {
        if (minimum != null && value < minimum) {
            return minimum.intValue();
        }
        if (maximum != null && value > maximum) {
            return maximum.intValue();
        }
        return value;
    }

    /**
     * With minimum 0 and maximum 1, the value 1.4 becomes 1.0 and -0.5 becomes 0.0.
     */
    private double applyFloatingBounds(double value) {
        double adjusted = value;
        if (minimum != null && adjusted < minimum) {
            adjusted = minimum;
        }
        if (maximum != null && adjusted > maximum) {
            adjusted = maximum;
        }
        return adjusted;
    }

    private static JsonElement clone(JsonElement element) {
        if (element == null) {
            return JsonNull.INSTANCE;
        }
        return element.deepCopy();
    }

    /**
     * A non-array value becomes a one-element array, and empty strings are dropped. For example,
     * ["a", "", 3] gives ["a", "3"].
     */
    private static JsonElement normaliseStringList(JsonElement element) {
        JsonArray array = new JsonArray();
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> {
                String text = parseString(item, "");
                if (!text.isEmpty()) {
                    array.add(text);
                }
            });
        } else {
            String value = parseString(element, "");
            if (!value.isEmpty()) {
                array.add(value);
            }
        }
        return array;
    }

    private static JsonElement normaliseIntegerList(JsonElement element) {
        JsonArray array = new JsonArray();
        if (element.isJsonArray()) {
            // Unreadable items become 0 instead of being dropped, so the output has the same
            // length as the input array.
            element.getAsJsonArray().forEach(item -> array.add(parseInteger(item, 0)));
        } else {
            array.add(parseInteger(element, 0));
        }
        return array;
    }

    private static JsonElement normaliseDoubleList(JsonElement element) {
        JsonArray array = new JsonArray();
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> array.add(parseDouble(item, 0D)));
        } else {
            array.add(parseDouble(element, 0D));
        }
        return array;
    }

    /**
     * Works like the string list but lower-cases each item with Locale.ROOT, so "Stone" and
     * "STONE" both become "stone" whatever the system locale is.
     */
    private static JsonElement normaliseTagList(JsonElement element) {
        JsonArray array = new JsonArray();
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> {
                String text = parseString(item, "").toLowerCase(Locale.ROOT);
                if (!text.isEmpty()) {
                    array.add(text);
                }
            });
        } else {
            String value = parseString(element, "").toLowerCase(Locale.ROOT);
            if (!value.isEmpty()) {
                array.add(value);
            }
        }
        return array;
    }

    /**
     * Accepts JSON booleans and numbers, where non-zero means true. It also accepts the trimmed,
     * case-insensitive words true, 1, yes, false, 0 and no. Anything else, including objects and
     * arrays, returns defaultValue.
     */
    private static boolean parseBoolean(JsonElement element, boolean defaultValue) {
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                return primitive.getAsInt() != 0;
            }
            if (primitive.isString()) {
                String raw = primitive.getAsString().trim().toLowerCase(Locale.ROOT);
                if ("true".equals(raw) || "1".equals(raw) || "yes".equals(raw)) {
                    return true;
                }
                if ("false".equals(raw) || "0".equals(raw) || "no".equals(raw)) {
                    return false;
                }
            }
        }
        return defaultValue;
    }

    private static int parseInteger(JsonElement element, int defaultValue) {
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return primitive.getAsInt();
            }
            if (primitive.isString()) {
                try {
                    // Trimming lets " 42 " parse as 42. A decimal string such as "4.2" fails and
                    // returns defaultValue.
                    return Integer.parseInt(primitive.getAsString().trim());
                } catch (NumberFormatException ignored) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    private static double parseDouble(JsonElement element, double defaultValue) {
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return primitive.getAsDouble();
            }
            if (primitive.isString()) {
                try {
                    return Double.parseDouble(primitive.getAsString().trim());
                } catch (NumberFormatException ignored) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Objects and arrays come back as their JSON text, so {"a":1} gives the string {"a":1}.
     * Numbers and booleans come back as their literal text, such as "5" or "true".
     */
    private static String parseString(JsonElement element, String defaultValue) {
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            if (primitive.isBoolean() || primitive.isNumber()) {
                return primitive.getAsString();
            }
        }
        if (element.isJsonObject() || element.isJsonArray()) {
            return element.toString();
        }
        return defaultValue;
    }

    /**
     * These helpers read the stored default. The constructor turns a null default into JsonNull,
     * so a definition without a default resolves to false, 0, 0.0 or the empty string.
     */
    private static boolean asBoolean(JsonElement element, boolean defaultValue) {
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        return parseBoolean(element, defaultValue);
    }

    private static int asInteger(JsonElement element, int defaultValue) {
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        return parseInteger(element, defaultValue);
    }

    private static double asDouble(JsonElement element, double defaultValue) {
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        return parseDouble(element, defaultValue);
    }

    private static String asString(JsonElement element, String defaultValue) {
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        return parseString(element, defaultValue);
    }
}
