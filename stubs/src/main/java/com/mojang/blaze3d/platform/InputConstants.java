// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.platform.InputConstants: only what this mod calls.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/**
 * Keys are plain values; no window is asked whether a key is down.
 */
public class InputConstants {
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_2 = 50;
    public static final int KEY_3 = 51;
    public static final int KEY_4 = 52;
    public static final int KEY_5 = 53;
    public static final int KEY_6 = 54;
    public static final int KEY_7 = 55;
    public static final int KEY_8 = 56;
    public static final int KEY_9 = 57;
    public static final int KEY_A = 65;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    /** The game's names of the shift, control and alt keys; other keys are named by their code here. */
    private static final Map<Integer, String> KEYSYM_NAMES = Map.of(
            KEY_LSHIFT, "left.shift", KEY_LCONTROL, "left.control", KEY_LALT, "left.alt",
            344, "right.shift", 345, "right.control", 346, "right.alt");
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /**
     * Here this finds only keys already made through getOrCreate and throws for any other name,
     * whereas the game also parses a prefixed numeric name such as key.keyboard.65 into a new key.
     */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            for (Key key : type.map.values()) {
                if (key.getName().equals(name)) {
                    return key;
                }
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /**
     * Always false in this stub; the game's version asks GLFW whether the key is held down in that
     * window.
     */
    public static boolean isKeyDown(long window, int key) {
        return false;
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return this.type;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        public Component getDisplayName() {
            return Component.translatable(this.name);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || this.getClass() != other.getClass()) {
                return false;
            }
            Key key = (Key) other;
            return this.value == key.value && this.type == key.type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.type, this.value);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final Map<Integer, Key> map = new ConcurrentHashMap<>();
        private final String defaultPrefix;

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key getOrCreate(int keyCode) {
            return this.map.computeIfAbsent(keyCode, code -> {
                // Mouse button 0 is named key.mouse.1 here, while the game names the first three
                // buttons key.mouse.left, key.mouse.right and key.mouse.middle.
                String name = this.defaultPrefix + "." + (code == -1 ? "unknown" : this == MOUSE ? String.valueOf(code + 1)
                        : this == KEYSYM ? KEYSYM_NAMES.getOrDefault(code, String.valueOf(code)) : String.valueOf(code));
                return new Key(name, this, code);
            });
        }
    }
}
