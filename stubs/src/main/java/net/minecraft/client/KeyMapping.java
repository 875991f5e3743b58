// Stand-in for Minecraft 1.21.1 net.minecraft.client.KeyMapping: only what this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

/**
 * A named key binding: it holds its key, whether it is down and how many clicks are pending.
 * Every mapping made is kept by name, and the static click/set calls reach the mappings bound to a key.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        ALL.put(name, this);
    }

    private static List<KeyMapping> boundTo(InputConstants.Key key) {
        List<KeyMapping> found = new ArrayList<>();
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) {
                found.add(mapping);
            }
        }
        return found;
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : boundTo(key)) {
            mapping.clickCount++;
        }
    }

    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : boundTo(key)) {
            mapping.setDown(held);
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.release();
        }
    }

    /**
     * Empty here; Minecraft rebuilds its lookup from keys to mappings.
     */
    public static void resetMapping() {
    }

    public boolean isDown() {
        return this.isDown;
    }

    public String getCategory() {
        return this.category;
    }

    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    private void release() {
        this.clickCount = 0;
        this.setDown(false);
    }

    public String getName() {
        return this.name;
    }

    public InputConstants.Key getDefaultKey() {
        return this.defaultKey;
    }

    public InputConstants.Key getKey() {
        return this.key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Categories and names compare as plain strings here; Minecraft orders categories by a
        // fixed sort order and names by their translated text.
        return this.category.equals(other.category) ? this.name.compareTo(other.name) : this.category.compareTo(other.category);
    }

    public boolean same(KeyMapping binding) {
        return this.key.equals(binding.key);
    }

    public boolean isUnbound() {
        return this.key.equals(InputConstants.UNKNOWN);
    }

    public boolean matches(int keysym, int scancode) {
        if (keysym == InputConstants.UNKNOWN.getValue()) {
            return this.key.getType() == InputConstants.Type.SCANCODE && this.key.getValue() == scancode;
        }
        return this.key.getType() == InputConstants.Type.KEYSYM && this.key.getValue() == keysym;
    }

    public boolean matchesMouse(int key) {
        return this.key.getType() == InputConstants.Type.MOUSE && this.key.getValue() == key;
    }

    public Component getTranslatedKeyMessage() {
        return this.key.getDisplayName();
    }

    public boolean isDefault() {
        return this.key.equals(this.defaultKey);
    }

    public String saveString() {
        return this.key.getName();
    }

    public void setDown(boolean value) {
        this.isDown = value;
    }
}
