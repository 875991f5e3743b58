// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.language.I18n: only what this mod calls.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

// Holds the translations put into it; an unknown key reads back as itself, formatted with its arguments.
public class I18n {
    private static final Map<String, String> LANGUAGE = new HashMap<>();

    private I18n() {
    }

    public static void setLanguage(Map<String, String> language) {
        LANGUAGE.clear();
        LANGUAGE.putAll(language);
    }

    public static String get(String translateKey, Object... parameters) {
        String format = LANGUAGE.getOrDefault(translateKey, translateKey);
        try {
            return String.format(format, parameters);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return LANGUAGE.containsKey(key);
    }
}
